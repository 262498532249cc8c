package com.torderen.tangram.board;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torderen.PrefsStore;

/**
 * The one PrefsStore of the app, on the default preferences that the settings screen writes. The
 * settings are read live, since the settings screen writes them past the cache.
 */
public class AppState extends PrefsStore {
    /** Coins of a fresh install. */
    public static final int DEFAULT_SCORE = 10;
    /** Default of the in-game "AutoRotationEnabled" switch. */
    public static boolean soundEnabled = true;

    /**
     * Null until init runs, and getInstance returns it as it stands.
     */
    private static AppState instance;

    private final SharedPreferences settings;

    private AppState(SharedPreferences prefs) {
        super(prefs);
        settings = prefs;
    }

    /**
     * Synchronized so that two first calls cannot build two stores. The application context keeps
     * the singleton from holding an activity.
     */
    public static synchronized AppState init(Context context) {
        if (instance == null) {
            instance = new AppState(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
        }
        return instance;
    }

    public static AppState getInstance() {
        return instance;
    }

    // keys and defaults as in res/xml/settings.xml
    public boolean isSoundEnabled() {
        // Read from the preferences directly rather than through the PrefsStore cache. Keys and
        // defaults must match the settings screen's.
        return settings.getBoolean("prefSoundEnabled", true);
    }

    public boolean isBackgroundMusicEnabled() {
        return settings.getBoolean("prefMusicEnabled", true);
    }

    public boolean isTimerEnabled() {
        return settings.getBoolean("prefTimerEnabled", true);
    }

    public boolean isAutorotateEnabled() {
        return settings.getBoolean("prefAutorotateEnabled", true);
    }

    public boolean isTileOutlineShown() {
        return settings.getBoolean("prefTileOutlineShown", true);
    }

    public boolean areNewLevelNotificationsDisabled() {
        return settings.getBoolean("prefNewLevelNotificationsDisabled", false);
    }
}
