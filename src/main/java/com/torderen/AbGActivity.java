/*
 * Base activity for the game: it owns the render view, the stack of screens, the orientation
 * sensors, the Play Games connection, cloud saves, leaderboards, remote config and sharing, and
 * hands them to screens through GameHost. onCreate only sizes a full-screen buffer and draws the
 * loading screen once the surface exists; initGame then runs 50 ms later and builds preferences,
 * remote config, the API client, ads and the screen factory before installing the loading screen.
 * Screen changes go through setScreenAnimated and finishOrPopScreen, which share the transitioning
 * and screenLoaded flags with onPause and registerSensorsAndSync to keep show and hide paired.
 * Sign-in outcomes arrive in onConnected, onConnectionFailed and onActivityResult, which run and
 * clear the single pendingSignInCallback. Subclasses supply leaderboard ids, saved-game text and
 * the callbacks declared abstract near the end.
 */
package com.torderen;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torderen.tangram.GService;
import com.torderen.tangram.ProgressManager;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.AppState;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.BackgroundExecutor;
import com.torderen.util.InterstitialAdManager;
import com.torderen.util.RatingAndIntegrity;
import com.torderen.util.RemoteConfigStore;
import com.torderen.util.UiUtils;
import com.torderen.f.playservices.PlayServicesHelper;
import com.torderen.f.sensors.OrientationSensor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Passes itself to the Google API client builder as both the connection callbacks and the
 * connection-failure listener, so those callbacks below are driven by the client built in
 * connectGoogleApi.
 */
public abstract class AbGActivity extends Activity implements GameHost {
    /**
     * The one dialog shown through showDialog; a newer dialog dismisses it, and onStop dismisses
     * it too.
     */
    private Dialog dialog;
    private PopupMenu popupMenu;
    /**
     * App tracker from AnalyticsManager, labelled in initGame with the version and the app label.
     */
    private Tracker tracker;
    /**
     * Decided once per install on the first run, stored in preferences, and read back in initGame.
     */
    private boolean trackGameplayEvents;

    /**
     * Most recently created activity, set in onCreate; callbacks compare themselves against it so
     * work that finishes after a newer activity was created does not touch the older one.
     */
    private static volatile AbGActivity instance;
    /**
     * Null until initGame calls connectGoogleApi, which only happens when the installed version is
     * at least 34; uses are guarded by isSignedIn or a null check.
     */
    private volatile GoogleApiClient googleApiClient;
    /**
     * Created on the first onConnected and kept across reconnects.
     */
    private volatile LeaderboardCache leaderboardCache;
    /**
     * Set on each connect; LeaderboardCache finds this player's rows by matching their display
     * name.
     */
    private Player currentPlayer;

    /**
     * Ad manager created in initGame; it also receives activity results and is destroyed in
     * onDestroy.
     */
    private InterstitialAdManager appServices;
    /**
     * Null until initGame builds it.
     */
    private ProgressManager gameState;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magneticSensor;
    /**
     * Created only when both the accelerometer and the magnetic sensor exist; registered on resume
     * and unregistered on pause.
     */
    private OrientationSensor orientationListener;

    /**
     * Pixel size read once in onCreate; the screen buffer and getScale use it.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Buffer the loading screen is drawn into before the game itself starts.
     */
    private Bitmap screenBitmap;
    GRendererView renderView;

    /**
     * Null until initGame; setScreenAnimated throws if called before then.
     */
    private GameHost.ScreenCreator screenFactory;
    private ShareDialog shareManager;
    /**
     * Holds the subclass defaults plus the Firebase Remote Config instance when one could be
     * obtained.
     */
    private RemoteConfigStore remoteConfig;

    // Current screen (may change between frames)
    volatile Screen currentScreen;
    /**
     * True from the start of a screen change until the new screen is shown; while set, new screen
     * changes, back navigation and the show or hide done on pause and resume are skipped.
     */
    volatile boolean transitioning;
    /**
     * Starts as LOADING and is set to the screen being left on each change.
     */
    volatile com.torderen.tangram.ScreenFactory.ScreenName previousScreenName;
    /**
     * Bumped once per completed change, forward or back, so callers can compare two reads to
     * detect that the screen changed.
     */
    volatile int screenChangeCount;
    // Whether the current screen has been shown
    volatile boolean screenLoaded;
    /**
     * Both this and initialized must be true before registerSensorsAndSync acts; onResume can run
     * before initGame finishes, so whichever of the two comes last does the work.
     */
    private boolean resumed;
    private boolean initialized;

    /**
     * Set while the sign-in resolution activity (request 9001) is open, so further connection
     * failures are ignored until its result arrives.
     */
    private boolean signInInProgress;
    /**
     * True when the user asked to sign in, as opposed to a silent attempt; only then, or when
     * resolveInitSignIn is set, does a failure lead to a resolution.
     */
    private boolean signInRequested;
    /**
     * Single slot for the work to run when the current sign-in attempt ends; a new setSignedIn
     * call overwrites it, and the handlers that run it clear it.
     */
    private Task2 pendingSignInCallback;
    /**
     * Read from preferences in connectGoogleApi; it is stored true after a user-requested sign-in
     * succeeds, and lets the first failure of the automatic connect show a resolution once.
     */
    private boolean resolveInitSignIn;

    /**
     * Set in initGame from the default locale, after any forced switch to English.
     */
    public static boolean isEnglish = true;
    public static boolean isEnglishOrSpanish = true;
    public static boolean isRussian = false;

    final LinkedList<Screen> screenHistory = new LinkedList<Screen>();

    /**
     * Time of the last onCreate; static, so it carries across activity instances.
     */
    private static long lastCreateTime;

    public AbGActivity() {
        previousScreenName = com.torderen.tangram.ScreenFactory.ScreenName.LOADING;
        screenChangeCount = 0;
        screenLoaded = false;

        signInInProgress = false;
        signInRequested = false;
        resolveInitSignIn = false;
        pendingSignInCallback = null;
    }

    public static AbGActivity getInstance() {
        return instance;
    }

    /**
     * Loads achievements on a background thread with a blocking await and hands them to the
     * subclass; the buffer and the result are released right after the callback, so
     * onAchievementsLoaded must copy anything it keeps. forceReload asks for fresh data instead of
     * the local cache.
     */
    private void loadAchievements(final boolean forceReload) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    // Checked inside the task because the connection can drop between scheduling
                    // and running.
                    if (!isSignedIn()) {
                        return null;
                    }
                    Achievements.LoadAchievementsResult r =
                            Games.Achievements.load(googleApiClient, forceReload).await();
                    if (r.getStatus().isSuccess()) {
                        AchievementBuffer achievementBuffer = r.getAchievements();
                        onAchievementsLoaded(achievementBuffer);
                        achievementBuffer.release();
                    }
                    r.release();
                } catch (Exception e) {
                    AnalyticsManager.logException(AbGActivity.this, e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Schedules a silent sign-in attempt 7 seconds out; only the very first call after install
     * marks its chain as the first attempt, whose outcome gets logged.
     */
    private void startSignInInBackground() {
        boolean firstAttempt;
        // The preference defaults to true and is written false at once, so firstAttempt is true
        // only on the first call ever.
        if (getState().getPreferences().getBoolean("prefStartInitAttemptToSigninInBg", true)) {
            getState().getPreferences().setBoolean("prefStartInitAttemptToSigninInBg", false);
            AnalyticsManager.logEvent("(v2)Init google signin in bg - STARTED");
            firstAttempt = true;
        }
        else {
            firstAttempt = false;
        }

        // SignInInitTask tries silently and, if still signed out, SignInRetryCallback tries once
        // more 500 ms later.
        UiUtils.postDelayed(new SignInInitTask(this, firstAttempt), 7000, false, this);
    }

    /**
     * Reads both snapshots as UTF-8 text and lets the subclass choose; if the first cannot be read
     * the second wins without being read, and if only the second fails the first wins.
     */
    private Snapshot pickNewerSnapshot(Snapshot a, Snapshot b) {
        String aData;
        try {
            aData = new String(a.getSnapshotContents().readFully(), "UTF-8");
        } catch (Exception ex) {
            return b;
        }
        String bData;
        try {
            bData = new String(b.getSnapshotContents().readFully(), "UTF-8");
        } catch (Exception ex) {
            return a;
        }

        // Whenever isSnapshotNewer returns false, ties included, the second snapshot is kept.
        return isSnapshotNewer(aData, bData) ? a : b;
    }

    /**
     * Opens the named snapshot in the background, then optionally passes its text to the subclass
     * and optionally overwrites it with fresh data; a conflict keeps the newer copy and reopens,
     * up to numberOfTries more times. An opened snapshot is closed by a commit when saving and by
     * a discard otherwise.
     */
    private void openSavedGameSnapshot(final String saveFileName, final boolean loadData, final boolean saveData, final int numberOfTries) {
        // Checked here and again inside the task, since sign-out can happen in between.
        if (saveFileName == null || !isSignedIn()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    if (!isSignedIn()) return null;

                    // The third argument creates the snapshot when it does not exist yet.
                    Snapshots.OpenSnapshotResult r = Games.Snapshots.open(googleApiClient, saveFileName, true).await();

                    if (!isSignedIn()) { return null; }

                    if (!r.getStatus().isSuccess()) {
                        // Only a conflict goes on to pick a winner and retry; other failures
                        // give up.
                        if (r.getStatus().getStatusCode() != GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                            return null;
                        }
                        // The conflict result carries both competing copies; the subclass
                        // comparison decides which one resolves the conflict.
                        Snapshot newerSnapshot = pickNewerSnapshot(r.getSnapshot(), r.getConflictingSnapshot());
                        if (r.getConflictId() != null && newerSnapshot != null) {
                            Games.Snapshots.resolveConflict(googleApiClient, r.getConflictId(), newerSnapshot).await();
                        }
                        // Each retry schedules a new background task; with the 3 that callers
                        // pass, the open runs at most four times, with counts 3, 2, 1 and 0, and a
                        // conflict at 0 just gives up.
                        if (numberOfTries > 0) {
                            openSavedGameSnapshot(saveFileName, loadData, saveData, numberOfTries - 1);
                        }
                        return null;
                    }

                    Snapshot s = r.getSnapshot();
                    String sdata;
                    try {
                        sdata = new String(s.getSnapshotContents().readFully(), "UTF-8");
                    } catch (Exception ex) {
                        // invalid data
                        Games.Snapshots.discardAndClose(googleApiClient, s);
                        return null;
                    }
                    // An empty snapshot is not passed to the subclass.
                    if (loadData && sdata.length() > 0) {
                        onSavedGameLoaded(sdata);
                    }
                    // Loading runs before saving, so with both flags the subclass sees the old
                    // text before it is replaced by what buildSavedGameData returns.
                    if (saveData) {
                        String gameData = buildSavedGameData();
                        byte[] gameDataBytes = gameData.getBytes("UTF-8");
                        s.getSnapshotContents().writeBytes(gameDataBytes);

                        // Only the contents and this description from a string resource are set on
                        // the snapshot.
                        SnapshotMetadataChange metadata = new SnapshotMetadataChange.Builder()
                                .setDescription(getString(R.string.devNameForSavedGamesSnapshot))
                                .build();
                        Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(
                                googleApiClient, s, metadata).await();
                        if (!commitResult.getStatus().isSuccess()) {
                            // a failed commit is ignored
                        }
                    } else {
                        // A read-only open discards so the snapshot is released without writing.
                        Games.Snapshots.discardAndClose(googleApiClient, s);
                    }
                } catch (Exception e) {
                    AnalyticsManager.logException(AbGActivity.this, e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Builds the client for games plus the Drive app folder that saved games need, and connects at
     * once unless the user earlier signed out by hand.
     */
    private void connectGoogleApi() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
                .build();

        // Read before connecting so onConnectionFailed sees it on this first attempt.
        resolveInitSignIn = gameState.getPreferences().getBoolean("prefResolveInitSignInGoogleApi", false);
        if (!gameState.getPreferences().getBoolean("prefOnlySignInManuallyIntoGoogleApi", false)) {
            if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                googleApiClient.connect();
                // The delayed background attempt only logs if this connect has already succeeded
                // by then.
                startSignInInBackground();
            }
        }
    }

    /**
     * Logs a launch from a notification and removes the extra, so the same intent, which onResume
     * reads again on every resume, is counted once.
     */
    private void handleNotificationIntent(Intent intent) {
        try {
            int notificationId = intent.getIntExtra("intentExtraNotificationId", -1);
            // -1 means the extra is absent.
            if (notificationId != -1) {
                AnalyticsManager.initialize(this);
                AnalyticsManager.logEvent("Notification: App opened from notif ID = " + notificationId + ".");
                intent.removeExtra("intentExtraNotificationId");
            }
        }
        catch (RuntimeException rex) {
            // Ignore it
        }
    }

    /**
     * Runs once, 50 ms after the surface is first created; the order matters because later steps
     * read gameState, remoteConfig and preferences built earlier, and screenFactory must exist
     * before setScreen.
     */
    private void initGame() {
        // This function runs after the opening screen is already drawn
        AnalyticsManager.initialize(this);

        tracker = AnalyticsManager.getInstance().getTracker(AnalyticsManager.TrackerTarget.APP);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version shows as name then code, e.g. name 2.1 and code 45 give 2.1(45).
            tracker.setAppVersion(pInfo.versionName + "(" + getAppVersion() + ")");
            ApplicationInfo applicationInfo = getApplicationInfo();
            tracker.setAppName("" + getString(applicationInfo.labelRes));
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }

        BackgroundExecutor.init(this);
        String lang = Locale.getDefault().getLanguage();
        isEnglish = lang.equals("en");
        isEnglishOrSpanish = lang.equals("en") || lang.equals("es");
        // A first installed version below 38 forces English; below 40 it forces English too unless
        // the language is English or Spanish. For example 39 with German becomes English, 39 with
        // Spanish stays, and -1, meaning nothing was stored, keeps the device locale.
        int firstInstalledVersion = AppState.init(this).getInt("FirstInstalledGameVersion", -1);
        if (firstInstalledVersion != -1 && firstInstalledVersion < 38) {
            setLocale("en");
        }
        if (firstInstalledVersion != -1 && firstInstalledVersion < 40 && !isEnglishOrSpanish) {
            setLocale("en");
        }
        // Recomputed because setLocale may have changed the default locale since the first
        // reading.
        lang = Locale.getDefault().getLanguage();
        isEnglish = lang.equals("en");
        isEnglishOrSpanish = lang.equals("en") || lang.equals("es");
        isRussian = lang.equals("ru");

        gameState = new ProgressManager(this);
        // Chosen once per install and stored: about 5 percent of users at random, or any user
        // whose RatingAndIntegrity.getCachedDays() is below 6269.
        if (!gameState.getPreferences().contains("trackGameplayEventsForThisUser")) {
            gameState.getPreferences().setBoolean("trackGameplayEventsForThisUser", Math.random() < 0.05 || RatingAndIntegrity.getCachedDays() < 6269);
        }
        trackGameplayEvents = gameState.getPreferences().getBoolean("trackGameplayEventsForThisUser", false);
        remoteConfig = new RemoteConfigStore();
        remoteConfig.setDefaults(buildRemoteConfigDefaults(), this);
        // If the instance cannot be obtained the failure is logged; registerSensorsAndSync checks
        // getConfig for null before fetching.
        try {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            remoteConfig.setConfig(config);
        }
        catch (Exception ex) {
            AnalyticsManager.logException(this, new IllegalStateException("FirebaseRemoteConfig.getInstance() failed", ex), false);
        }
        // Installs below version 34 use the first screen set and never create a client, so sign-in
        // calls return early and isSignedIn stays false.
        if (gameState.getInstalledVersion() >= 34) {
            try {
                connectGoogleApi();
            } catch (Error err) {
                AnalyticsManager.logException(this, err, false);
            }
        }

        appServices = InterstitialAdManager.getInstance(this);
        appServices.initSdks();

        screenFactory = new ScreenFactory(this, gameState.getInstalledVersion() < 34 ? com.torderen.tangram.ScreenFactory.ScreenSet.FIRST_SET : com.torderen.tangram.ScreenFactory.ScreenSet.SECOND_SET_V34);

        // Seeding the counter randomly means the value seen by getScreenChangeCount differs between
        // launches even before any screen change.
        screenChangeCount = new Random().nextInt();
        // The loading screen has no previous screen, so ScreenChangeTask installs it without a
        // fade.
        setScreen(com.torderen.tangram.ScreenFactory.ScreenName.LOADING);
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Orientation needs both sensors; without either, getOrientationSensor returns null.
        if (accelerometer != null && magneticSensor != null) {
            orientationListener = new OrientationSensor(rotation);
        }

        // Set before registerSensorsAndSync at the end, so that call can act if onResume already
        // ran.
        initialized = true;
        // Cancels a notification still shown from an earlier run, then forgets its id.
        int currentlyShownNotificationId = gameState.getPreferences().getInt("currentlyShownNotificationId", -1);
        if (currentlyShownNotificationId != -1) {
            NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            m.cancel(currentlyShownNotificationId);
            gameState.getPreferences().setInt("currentlyShownNotificationId", -1);
        }

        // Stores the last index of GService.UPDATES, e.g. 4 for five entries.
        gameState.getPreferences().setInt("prefsLastNotificationId", GService.UPDATES.length - 1);

        appServices.init();

        shareManager = new ShareDialog(this);
        registerSensorsAndSync();
    }

    /**
     * Changes the default locale and the base context's resources so strings load in that
     * language; API 17 and later use setLocale, older versions set the field.
     */
    private void setLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = getBaseContext().getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(config, dm);
    }

    /**
     * Acts only once both initialized and resumed are true: shows the current screen again if a
     * pause hid it, registers the orientation listener for both sensors and starts a remote config
     * fetch.
     */
    private void registerSensorsAndSync() {
        if (initialized && resumed) {
            if (currentScreen != null) {
                // screenLoaded is false before the first show or after onPause hid the screen;
                // during a transition the screen change task does the show instead.
                if (!screenLoaded && !transitioning) {
                    currentScreen.show();
                    screenLoaded = true;
                }
            }
            if (accelerometer != null && magneticSensor != null) {
                sensorManager.registerListener(orientationListener,
                    accelerometer, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(orientationListener,
                    magneticSensor, SensorManager.SENSOR_DELAY_UI);
            }
            try {
                if (remoteConfig.getConfig() != null) {
                    // The argument is the cache expiration, so values fetched within the last 30
                    // minutes are reused rather than fetched again.
                    Task<Void> fetchTask = remoteConfig.getConfig().fetch(30 * 60); // 1800 seconds
                    fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // When the task succeeds but the status still reports no fetch
                                // yet, RemoteConfigStore.fetch is asked to fetch.
                                if (remoteConfig.getConfig().getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET) {
                                    remoteConfig.fetch(AbGActivity.this);
                                }
                            }
                        }
                    });
                }
            }
            catch (Exception ex) {
                AnalyticsManager.logException(AbGActivity.this, ex, true);
            }
        }
    }

    @Override
    public ValueReader getRemoteConfig() {
        return remoteConfig;
    }

    @Override
    public boolean isTrackingGameplay() {
        return trackGameplayEvents;
    }

    @Override
    public void loadAssets() {
        TangramResources.initialize(this);
    }

    @Override
    public int getScreenChangeCount() {
        return screenChangeCount;
    }

    /**
     * Calculates the scale factor of the game from the screen width.
     *
     * @param scaleForHeight true if the game is in the landscape mode.
     * @return the scale factor of the game.
     */
    @Override
    public float getScale(boolean scaleForHeight) {
        // Uses the width read in onCreate; nothing shown here updates it afterwards.
        return getDisplayScale(scaleForHeight, getResources(), screenWidth);
    }

    /**
     * Displays a dialog associated with this activity.
     * @param dialog dialog instance to be displayed on the screen.
     */
    @Override
    public void showDialog(Dialog dialog) {
        // Only one dialog is tracked, so the old one is dismissed before the reference is
        // replaced.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        this.dialog = dialog;
        this.dialog.show();
    }

    @Override
    public Screen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Opens one leaderboard or, when the id is null or a scope is out of range (time 0 to 2,
     * collection 0 to 1), the list of all boards; signs in first if needed, with the same task as
     * the sign-in callback. For example timeScope 3 opens the list with a hint toast after 3
     * seconds.
     */
    @Override
    public void showLeaderboard(String boardId, int timeScope, int socialScope, boolean refreshRanks) {
        final String leaderboardId    = boardId;
        final boolean showAll = leaderboardId == null || timeScope < 0 || timeScope > 2 || socialScope < 0 || socialScope > 1;
        final int timeSpan = timeScope;
        final int collection = socialScope;
        Task2 submitScoreTask = new Task2() {
            @Override
            public void run() {
                // Rechecked because, when run as a sign-in callback, the attempt may have failed
                // or a newer activity may exist.
                if (isSignedIn() && AbGActivity.this == AbGActivity.instance) {
                    Intent i;
                    if (showAll) {
                        i = Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient);
                        UiUtils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UiUtils.showToastTimed(AbGActivity.this, Html.fromHtml(getString(R.string.g_select_leaderboard_and_then_ALL_to_see_all_scores)), true);
                            }
                        }, 3000, false, AbGActivity.this);
                    }
                    else {
                        i = Games.Leaderboards.getLeaderboardIntent(googleApiClient, leaderboardId, timeSpan, collection);
                        // The hint appears for the public collection only, 2.5 seconds after the
                        // board opens.
                        if (socialScope == LeaderboardVariant.COLLECTION_PUBLIC) {
                            UiUtils.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtils.showToastTimed(AbGActivity.this, Html.fromHtml(getString(R.string.g_select_ALL_to_see_all_scores)), true);
                                }
                            }, 2500, false, AbGActivity.this);
                        }
                    }
                    // Request code 9102 has no branch of its own in onActivityResult; the result
                    // only reaches the ad manager.
                    startActivityForResult(i, 9102);
                    // Ranks reload in the background while the board is on screen.
                    if (refreshRanks) {
                        leaderboardCache.refreshAllScores(googleApiClient);
                    }
                }
            }
        };

        boolean alreadyLoggedIn = isSignedIn();
        if (alreadyLoggedIn) {
            submitScoreTask.run();
        }
        else {
            // A user-driven sign-in: a failure can show the resolution UI, and the task runs after
            // a connect, a failure or the resolution result.
            setSignedIn(true, false, submitScoreTask);
        }
    }

    public boolean showInterstitial(final Task2 task) {
        return appServices.showInterstitial(task);
    }

    /**
     * Does nothing when the share dialog cannot show photo content.
     */
    public void shareBitmap(Bitmap bitmap) {
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
            SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
            photoBuilder.setBitmap(bitmap);
            builder.addPhoto(photoBuilder.build());
            SharePhotoContent content = builder.build();
            shareManager.show(content);
        }
    }

    @Override
    public boolean needsConnect() {
        // Also true when no client exists, as on installs below version 34.
        return googleApiClient == null || (!googleApiClient.isConnected() && !googleApiClient.isConnecting());
    }

    public InterstitialAdManager getAppServices() {
        return appServices;
    }

    /**
     * Returns the screen factory of the game.
     *
     * @return the screen factory of the game.
     */
    @Override
    public GameHost.ScreenCreator getScreenCreator() {
        return screenFactory;
    }

    /**
     * Finishes the current screen and makes the previous screen active.
     */
    private void finishOrPopScreen(final boolean deliverBackEvent) {
        // Back navigation: the current screen may consume back first, then the screen fades out
        // and the last one in history is restored, or the activity finishes when history is empty.
        // Posted to the UI thread, where ScreenChangeTask also runs, so the two do not edit the
        // history at the same time.
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deliverBackEvent) {
                    if (currentScreen != null) {
                        // A screen that consumes back stays; endFragment skips this step.
                        if (currentScreen.handleBack(AbGActivity.this)) {
                            return;
                        }
                    }
                }

                // Checked after handleBack, so a screen can still react to back during a
                // transition.
                if (transitioning) {
                    return;
                }

                // With nothing to go back to, back closes the activity.
                if (screenHistory.isEmpty()) {
                    AbGActivity.this.finish();
                    return;
                }

                // Set before the fade so another back press or setScreen during the fade is
                // ignored.
                transitioning = true;
                screenLoaded = false;
                Task2 switchScreenTask = new Task2() {
                    @Override
                    public void run() {
                        // hide(true), the same argument onPause passes when finishing, is used
                        // because the popped screen is not put back into history.
                        currentScreen.hide(true);
                        previousScreenName = currentScreen.getScreenName();

                        // Rechecked after the fade, which completes asynchronously.
                        if (screenHistory.isEmpty()) {
                            AbGActivity.this.finish();
                            return;
                        }

                        currentScreen = screenHistory.removeLast();
                        screenChangeCount++;

                        // Input queued for the old screen is dropped so the restored one does not
                        // receive it.
                        getInputEvents().clear();
                        getInputEvents().drainTouches();

                        currentScreen.show();
                        screenLoaded = true;

                        transitioning = false;
                        // Fading back in waits for the first frame of the restored screen, so the
                        // old frame is not revealed.
                        renderView.setOnDrawFrameCallbackOnce(new Task2() {
                            @Override
                            public void run() {
                                UiUtils.fadeScreen(false, AbGActivity.this, null);
                            }
                        });
                        AnalyticsManager.trackScreen(currentScreen.getScreenName().name());
                    }
                };

                UiUtils.fadeScreen(true, AbGActivity.this, switchScreenTask);
            }
        });
    }

    /**
     * Sets current screen by screen name.
     * @param screenName screen name.
     */
    @Override
    public synchronized void setScreen(com.torderen.tangram.ScreenFactory.ScreenName screenName) {
        // Non-animated, so the screen being left is kept in history unless it is an overlay, and
        // back returns to it.
        setScreenAnimated(screenName, false);
    }

    /**
     * Terminates current fragment and activates previous one.
     */
    @Override
    public void endFragment() {
        // Pops without offering the back event to the current screen.
        finishOrPopScreen(false);
    }

    public Bitmap getScreenBitmap() {
        return screenBitmap;
    }

    /**
     * With connectToService true it connects: silentlyIfNotLogged true is a background attempt
     * that keeps the callback as given, false is a user request that clears the manual-only
     * preference and wraps the callback to remember success. With connectToService false it signs
     * out, disconnects and runs the callback at once.
     */
    @Override
    public void setSignedIn(boolean connectToService, boolean silentlyIfNotLogged, final Task2 callback) {
        // No client on old installs; the callback is then not run.
        if (googleApiClient == null) {
            return;
        }
        if (connectToService) {
            // Overwrites any callback still waiting from an earlier attempt.
            pendingSignInCallback = callback;
            if (!silentlyIfNotLogged) {
                signInRequested = true;
                gameState.getPreferences().setBoolean("prefOnlySignInManuallyIntoGoogleApi", false);
                pendingSignInCallback = new Task2() {
                    @Override
                    public void run() {
                        if (isSignedIn()) {
                            // Remembers that the user once signed in, so the next launch's
                            // automatic connect may show a resolution on failure.
                            gameState.getPreferences().setBoolean("prefResolveInitSignInGoogleApi", true);
                        }
                        if (callback != null) {
                            callback.run();
                            return;
                        }
                    }
                };
            }
            googleApiClient.connect();
        } else {
            signInRequested = false;
            try {
                // Sign-out errors are ignored so the disconnect below still happens.
                Games.signOut(googleApiClient);
            } catch (Exception ex) {
                // ignore;
            }
            googleApiClient.disconnect();
            // A user sign-out makes later launches skip the automatic connect in connectGoogleApi.
            if (!silentlyIfNotLogged) {
                gameState.getPreferences().setBoolean("prefOnlySignInManuallyIntoGoogleApi", true);
            }
            if (callback != null) {
                callback.run();
            }
        }
    }

    @Override
    public void saveGameToCloud() {
        // Writes the current game to the primary slot.
        if (hasSavedGame()) {
            // Save-only open with 3 conflict retries, reached only when the subclass reports a
            // saved game.
            openSavedGameSnapshot("PRIMARY_SAVE_GAME_SNAPSHOT_SLOT", false, true, 3);
        }
    }

    @Override
    public boolean isSignedIn() {
        // Connected, not merely connecting; false when there is no client.
        return googleApiClient != null && googleApiClient.isConnected();
    }

    @Override
    public boolean unlockAchievement(String achievementId) {
        // Returns true when the unlock is sent.
        if (isSignedIn()) {
            // True means the unlock was sent while connected, not that the server confirmed it.
            Games.Achievements.unlock(googleApiClient, achievementId);
            return true;
        }
        else {
            // Nothing is kept for later, unlike submitLeaderboardScore, which stores the best
            // offline score.
            return false;
        }
    }

    @Override
    public int getAppVersion() {
        // Returns this package's versionCode, or -1 when the lookup fails.
        try {
            return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            return -1;
        }
    }

    @Override
    public ProgressManager getState() {
        return gameState;
    }

    /**
     * Same pattern as showLeaderboard: runs now if connected, otherwise requests sign-in with the
     * task as its callback.
     */
    @Override
    public void showAchievements() {
        Task2 onSignInDone = new Task2() {
            @Override
            public void run() {
                if (isSignedIn() && AbGActivity.this == AbGActivity.instance) {
                    Intent i = Games.Achievements.getAchievementsIntent(googleApiClient);
                    startActivityForResult(i, 9101);
                }
            }
        };

        boolean alreadyLoggedIn = isSignedIn();
        if (alreadyLoggedIn) {
            onSignInDone.run();
        }
        else {
            setSignedIn(true, false, onSignInDone);
        }
    }

    /**
     * Null until the first successful connection.
     */
    protected final LeaderboardCache getLeaderboardCache() {
        return leaderboardCache;
    }

    public final Player getCurrentPlayer() {
        return currentPlayer;
    }

    /**
     * Handles the sign-in resolution (9001) and the saved-game picker (9009); afterwards each
     * result is also passed to the ad manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 9001) {
                // The resolution UI has closed, so both flags reset whatever the outcome.
                signInRequested = false;
                signInInProgress = false;
                // On success it reconnects and onConnected runs the callback; on cancel or failure
                // the callback runs now so the waiting caller is not left waiting.
                if (resultCode == Activity.RESULT_OK && googleApiClient != null && !googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                } else {
                    if (pendingSignInCallback != null) {
                        pendingSignInCallback.run();
                        pendingSignInCallback = null;
                    }
                }
            } else if (requestCode == 9009 && data != null) {
                // Creating a new save from the picker is not supported; only existing saves can be
                // picked.
                if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_NEW)) {
                    UiUtils.showToast(this, "Not Supported");
                }
                else if (data.hasExtra(Snapshots.EXTRA_SNAPSHOT_METADATA)) {
                    // Load a snapshot.
                    SnapshotMetadata snapshotMetadata = (SnapshotMetadata) data.getParcelableExtra(Snapshots.EXTRA_SNAPSHOT_METADATA);
                    String currentSaveName = snapshotMetadata.getUniqueName();
                    // The picked save is loaded and then overwritten with current data, with 3
                    // conflict retries.
                    openSavedGameSnapshot(currentSaveName, true, true, 3);
                }
            }
            appServices.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            AnalyticsManager.logException(this, e, true);
        }
    }

    @Override
    public void onBackPressed() {
        finishOrPopScreen(true);
    }

    /**
     * Runs after every successful connection: loads the primary save if the subclass has one,
     * reloads achievements, refreshes ranks, submits scores kept while offline, then runs the
     * waiting callback and onSignedIn.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
        // Load-only; saving goes through saveGameToCloud.
        if (hasSavedGame()) {
            openSavedGameSnapshot("PRIMARY_SAVE_GAME_SNAPSHOT_SLOT", true, false, 3);
        }
        loadAchievements(false);
        if (leaderboardCache == null) {
            leaderboardCache = new LeaderboardCache(getLeaderboardIds());
        }
        leaderboardCache.refreshAllScores(googleApiClient);
        for (String leaderboardId : getLeaderboardIds()) {
            // -1 marks no pending score; a pending one, e.g. 1200, is submitted without a toast
            // and the preference is reset to -1.
            long score = getState().getPreferences().getLong("prefScoreToSubmitOnSignIn_" + leaderboardId, -1);
            if (score != -1) {
                submitLeaderboardScore(leaderboardId, score, false);
                getState().getPreferences().setLong("prefScoreToSubmitOnSignIn_" + leaderboardId, -1L);
            }
        }
        // Runs only for the current activity instance.
        if (pendingSignInCallback != null && AbGActivity.this == AbGActivity.instance) {
            pendingSignInCallback.run();
            pendingSignInCallback = null;
        }
        onSignedIn();
    }

    /**
     * Failures of silent attempts just end the attempt by running the callback; a user request or
     * the one-time init resolve instead hands the result to PlayServicesHelper with request code
     * 9001, whose outcome comes back in onActivityResult.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolution is already showing; its result will arrive in onActivityResult.
        if (signInInProgress) {
            return;
        }
        if (!signInRequested && !resolveInitSignIn) {
            if (pendingSignInCallback != null && AbGActivity.this == AbGActivity.instance) {
                pendingSignInCallback.run();
                pendingSignInCallback = null;
            }
            return;
        }
        // Both triggers are consumed here, so a later failure without a new request stays silent.
        signInRequested = false;
        resolveInitSignIn = false;
        signInInProgress = true;
        // When this returns false no resolution is pending, so the flag resets and the callback
        // runs now.
        if (!PlayServicesHelper.resolveOrShowError(this, googleApiClient,
                connectionResult, 9001, getString(R.string.google_api_signin_other_error))) {
            signInInProgress = false;
            if (pendingSignInCallback != null && AbGActivity.this == AbGActivity.instance) {
                pendingSignInCallback.run();
                pendingSignInCallback = null;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once; onConnected runs again when that succeeds.
        googleApiClient.connect();
    }

    /**
     * Only sets up the window, buffer and render view; initGame waits until the surface exists and
     * the loading screen has been drawn into it.
     */
    @Override
    public void onCreate(Bundle state) {
        // Two creations within 1000 ms make RatingAndIntegrity.restartApp run.
        if (System.currentTimeMillis() - lastCreateTime < 1000) {
            RatingAndIntegrity.restartApp(this);
        }
        lastCreateTime = System.currentTimeMillis();
        // Set first so callbacks from an older activity see that they were replaced.
        instance = this;
        initialized = false;
        resumed = false;
        currentScreen = null;
        screenLoaded = false;
        super.onCreate(state);

        // Get the device metrics
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Free memory before allocating the screen bitmap
        System.gc();
        // At 4 bytes per pixel a 1080x1920 screen takes 1080*1920*4 = 8,294,400 bytes.
        screenBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
                Bitmap.Config.ARGB_8888);
        UiUtils.setScreenSize(this, screenWidth, screenHeight);
        setContentView(R.layout.game);
        renderView = (GRendererView) findViewById(R.id.gameRenderView);
        // After the first surfaceCreated, the delayed task runs initGame and then removes this
        // callback, so later surface re-creations do not start the game again.
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Draws with getScale(true) straight into the buffer and blits it, so the loading
                // screen is visible while initGame runs.
                LoadingScreen.drawLoadingScreen(AbGActivity.this, getScale(true),
                        screenBitmap);
                renderView.blitBuffer();
                // The delay hands control back to the UI thread first, so the blitted frame can
                // appear before initGame starts.
                UiUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initGame();
                        if (surfaceCallback != null) {
                            renderView.getHolder().removeCallback(surfaceCallback);
                        }
                    }
                }, 50, false, AbGActivity.this);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        };
        renderView.getHolder().addCallback(surfaceCallback);
    }

    /**
     * Kept in a field so the delayed task can remove it from the holder.
     */
    private SurfaceHolder.Callback surfaceCallback;

    @Override
    protected void onDestroy() {
        // appServices is null if the activity is destroyed before initGame ran.
        if (appServices != null) {
            appServices.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A notification tap on a running activity arrives only here, since getIntent in onResume
        // still returns the launch intent.
        handleNotificationIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        // Cleared first so registerSensorsAndSync does nothing until the next onResume.
        resumed = false;
        renderView.stop();
        if (currentScreen != null) {
            // Hidden only if fully shown and not mid-change; registerSensorsAndSync shows it again
            // on resume, and isFinishing tells the screen whether the activity is going away.
            if (screenLoaded && !transitioning) {
                screenLoaded = false;
                currentScreen.hide(isFinishing());
            }
        }
        // One call unregisters the listener from both sensors.
        if (orientationListener != null) {
            sensorManager.unregisterListener(orientationListener);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        renderView.start();
        resumed = true;
        // Does nothing until initGame has run; initGame calls it itself at the end.
        registerSensorsAndSync();

        GService.scheduleUpdateAlarm(this);

        // The extra was removed the first time, so later resumes with the same intent do not log
        // again.
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onStop() {
        // Popups and dialogs are dismissed on every stop; the disconnect and the preference flush
        // only happen when finishing.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (isFinishing()) {
            try {
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    googleApiClient.disconnect();
                }
                gameState.getPreferences().flush();
            }
            catch (RuntimeException ex) {
                // ignoring exception on stop
            }
        }
        super.onStop();
    }

    /**
     * Connected: submits in the background and, on success, reloads that board's ranks. Offline:
     * keeps only the highest pending score per board for onConnected; for example pending 800,
     * then 500 keeps 800, then 900 replaces it.
     */
    @Override
    public void submitLeaderboardScore(final String boardId, final long score, final boolean showRankToast) {
        // Null ids and negative scores are dropped; -1 is also the no-pending marker in
        // preferences.
        if (boardId == null || score < 0) {
            return;
        }
        if (isSignedIn()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Leaderboards.SubmitScoreResult r = Games.Leaderboards.submitScoreImmediate(googleApiClient, boardId, score).await();
                        if (r.getStatus().isSuccess()) {
                            leaderboardCache.submitAndCheckBest(boardId, showRankToast);
                        }
                        r.release();
                    } catch (Exception e) {
                        AnalyticsManager.logException(AbGActivity.this, e, false);
                    }
                    return null;
                }
            }.execute();
        } else if (score > getState().getPreferences().getLong("prefScoreToSubmitOnSignIn_" + boardId, -1)) {
            getState().getPreferences().setLong("prefScoreToSubmitOnSignIn_" + boardId, score);
        }
    }

    /**
     * Shares this package's store page as a link with the text as its quote; does nothing when
     * link content cannot be shown.
     */
    @Override
    public void shareText(String text) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            builder.setContentUrl(uri);
            if (text != null) {
                builder.setQuote(text);
            }
            shareManager.show(builder.build());
        }
    }

    @Override
    public GRendererView.InputEvents getInputEvents() {
        // The queue belongs to the render view; each screen change clears it.
        return renderView.getAllEvents();
    }

    @Override
    public OrientationSensor getOrientationSensor() {
        return orientationListener;
    }

    /**
     * Returns the name of the screen that was left by the last screen change.
     *
     * @return the name of the previously shown screen.
     */
    @Override
    public com.torderen.tangram.ScreenFactory.ScreenName getPreviousScreenName() {
        return previousScreenName;
    }

    public boolean isScreenLoaded() {
        return screenLoaded;
    }

    /**
     * Turns the width from onCreate into the game scale for getScale.
     */
    public abstract float getDisplayScale(boolean scaleToMaxWidth, Resources res, float screenWidth);

    /**
     * Read on every connect; a null array or a null entry makes the LeaderboardCache constructor
     * throw.
     */
    protected abstract String[] getLeaderboardIds();

    /**
     * Called at the end of onConnected, after the pending callback.
     */
    protected abstract void onSignedIn();

    /**
     * Gates both the load on connect and saveGameToCloud.
     */
    protected abstract boolean hasSavedGame();
    /**
     * Called on a background thread, only with non-empty UTF-8 text.
     */
    protected abstract void onSavedGameLoaded(String savedData);
    /**
     * Called on a background thread; the result is written as UTF-8.
     */
    protected abstract String buildSavedGameData();
    /**
     * Decides conflicts: true keeps the first argument, false the second.
     */
    protected abstract boolean isSnapshotNewer(String aData, String bData);

    /**
     * Applied in initGame before the remote instance is attached.
     */
    protected abstract Map<String, Object> buildRemoteConfigDefaults();

    /**
     * Called on a background thread; the buffer is released right after it returns.
     */
    protected abstract void onAchievementsLoaded(AchievementBuffer achievementBuffer);
    /**
     * Called from a background thread after rank loads, only for the current activity.
     */
    protected abstract void onLeaderboardsRefreshed();

    /**
     * Transitions to a screen by its name.
     * @param screenName screen name.
     * @param animated when true, the previous screen is not kept in the back history.
     */
    @Override
    public synchronized void setScreenAnimated(com.torderen.tangram.ScreenFactory.ScreenName screenName, boolean animated) {
        // Synchronized and guarded by transitioning, so one change runs at a time; the new screen
        // is created here but installed later on the UI thread by ScreenChangeTask and
        // ScreenChangeFinisher.
        if (screenFactory == null) {
            throw new IllegalStateException("screenFactory isn't craeted yet.");
        }
        // Requests during a transition are dropped, not queued.
        if (transitioning) {
            return;
        }
        Screen newScreen = screenFactory.createScreen(screenName);
        // If the factory returns the screen already shown, nothing changes.
        if (newScreen == currentScreen) {
            return;
        }
        final Screen previousScreen = currentScreen;
        // Set before posting, so calls arriving before the UI task runs are dropped.
        transitioning = true;
        screenLoaded = false;
        UiUtils.runOnUiThread(new ScreenChangeTask(this, screenName, previousScreen, animated, newScreen));
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Caches this player's rank per board in a 3x2 table indexed by the library's time span (daily
     * 0, weekly 1, all time 2) and collection (public 0, social 1); only the weekly and all-time
     * rows are ever filled. Ranks load with blocking calls on background threads.
     */
    public class LeaderboardCache {
        private final String[] leaderboardIds;
        private final HashMap<String, Integer[][]> ranksByBoard;

        public LeaderboardCache(String[] board) {
            // Ids become map keys and API arguments, so a null array or entry is rejected up
            // front.
            if (board == null) {
                throw new IllegalStateException();
            }
            for (int i = 0; i < board.length; i++) {
                if (board[i] == null) {
                    throw new IllegalStateException();
                }
            }
            this.leaderboardIds = board;
            // Cells start null, meaning not loaded yet.
            ranksByBoard = new HashMap<String, Integer[][]>();
            for (int i = 0; i < leaderboardIds.length; i++) {
                Integer[][] ranks = new Integer[3][2];
                ranksByBoard.put(leaderboardIds[i], ranks);
            }
        }

        /**
         * Loads one entry centred on the player, forcing fresh data; if its display name matches,
         * the numeric rank goes into ranks[timeScope][socialScope] and the display text is
         * returned, otherwise the cell keeps its old value and null is returned.
         */
        private String loadPlayerRank(Integer[][] ranks, String leaderboardId, String playerName, int timeScope, int socialScope) {
            String playerRank = null;
            if (isSignedIn()) {
                Leaderboards.LoadScoresResult resultNearBest = Games.Leaderboards.loadPlayerCenteredScores(googleApiClient, leaderboardId, timeScope, socialScope, 1, true).await();
                // Stale data after a network error still counts, so a cached rank can be used
                // offline.
                if (resultNearBest.getStatus().isSuccess() || resultNearBest.getStatus().getStatusCode() == GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA) {
                    LeaderboardScoreBuffer bufBest = resultNearBest.getScores();
                    if (bufBest != null) {
                        for (int i = 0; i < bufBest.getCount(); i++) {
                            LeaderboardScore s = bufBest.get(i);
                            if (s != null && s.getScoreHolderDisplayName().equals(playerName)) {
                                ranks[timeScope][socialScope] = (int) s.getRank();
                                playerRank = s.getDisplayRank();
                            }
                        }
                    }
                    bufBest.release();
                }
                resultNearBest.release();
            }
            return playerRank;
        }

        /**
         * Drops the notification when this activity has been replaced.
         */
        private void notifyScoresRefreshed() {
            if (AbGActivity.this != AbGActivity.instance) {
                return;
            }
            onLeaderboardsRefreshed();
        }

        /**
         * Returns null for an unknown board or a cell not loaded yet; for example weekly public
         * reads ranks[1][0].
         */
        public Integer getCachedRank(String leaderboardId, boolean weekly, boolean publicScope) {
            int timeScope   = weekly ? LeaderboardVariant.TIME_SPAN_WEEKLY : LeaderboardVariant.TIME_SPAN_ALL_TIME;
            int socialScope = !publicScope ? LeaderboardVariant.COLLECTION_SOCIAL : LeaderboardVariant.COLLECTION_PUBLIC;
            Integer[][] ranks = ranksByBoard.get(leaderboardId);
            if (ranks == null) {
                return null;
            }
            else {
                return ranks[timeScope][socialScope];
            }
        }

        /**
         * Reloads the weekly and all-time, public and social ranks of every board in the
         * background, then notifies once; does nothing without a connected client or a known
         * player.
         */
        public void refreshAllScores(final GoogleApiClient googleApiClient) {
            if (googleApiClient == null || !googleApiClient.isConnected()) {
                return;
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Rows are matched by name, so without a player nothing can be found.
                        String playerName = currentPlayer != null ? currentPlayer.getDisplayName() : null;
                        if (playerName == null) {
                            return null;
                        }
                        for (int j = 0; j < leaderboardIds.length; j++) {
                            String leaderboardId = leaderboardIds[j];
                            Integer[][] ranks = ranksByBoard.get(leaderboardId);
                            // Four loads per board, so three boards cost twelve blocking calls.
                            for (int timeScope = LeaderboardVariant.TIME_SPAN_WEEKLY; timeScope <= LeaderboardVariant.TIME_SPAN_ALL_TIME; timeScope++) {
                                for (int socialScope = LeaderboardVariant.COLLECTION_PUBLIC; socialScope <= LeaderboardVariant.COLLECTION_SOCIAL; socialScope++) {
                                    loadPlayerRank(ranks, leaderboardId, playerName, timeScope, socialScope);
                                }
                            }
                        }
                        notifyScoresRefreshed();
                    }
                    catch (Exception e) {
                        AnalyticsManager.logException(getInstance(), e, false);
                    }
                    return null;
                }
            }.execute();
        }

        /**
         * Reloads one board's four ranks after a submit and, when asked, toasts the weekly public
         * rank if it improved: old 12 and new 9 toasts, old null and new 40 toasts, 12 to 12 does
         * not.
         */
        public void submitAndCheckBest(String leaderboardId, boolean showSubmitMessage) {
            final String boardId = leaderboardId;
            final boolean showRankToast = showSubmitMessage;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String playerName = currentPlayer != null ? currentPlayer.getDisplayName() : null;
                        if (playerName == null) {
                            return null;
                        }
                        Integer[][] ranks = ranksByBoard.get(boardId);
                        // Read before reloading so the new value can be compared with it.
                        Integer oldRank = ranks[LeaderboardVariant.TIME_SPAN_WEEKLY][LeaderboardVariant.COLLECTION_PUBLIC];
                        for (int timeScope = LeaderboardVariant.TIME_SPAN_WEEKLY; timeScope <= LeaderboardVariant.TIME_SPAN_ALL_TIME; timeScope++) {
                            for (int socialScope = LeaderboardVariant.COLLECTION_PUBLIC; socialScope <= LeaderboardVariant.COLLECTION_SOCIAL; socialScope++) {
                                String displayRank = loadPlayerRank(ranks, boardId, playerName, timeScope, socialScope);
                                if (showRankToast && displayRank != null) {
                                    if (timeScope == LeaderboardVariant.TIME_SPAN_WEEKLY && socialScope == LeaderboardVariant.COLLECTION_PUBLIC) {
                                        Integer newRank = ranks[LeaderboardVariant.TIME_SPAN_WEEKLY][LeaderboardVariant.COLLECTION_PUBLIC];
                                        if ((oldRank == null && newRank != null) ||
                                                (oldRank != null && newRank < oldRank)) {
                                            if (AbGActivity.this == AbGActivity.instance) {
                                                UiUtils.showToastTimed(AbGActivity.this, Html.fromHtml(getString(R.string.g_new_weekly_rank) + " <big><b>" + displayRank + "</b></big>"), true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AnalyticsManager.logException(getInstance(), e, false);
                    }
                    // Notifies after an exception too, but not when the player name is unknown.
                    notifyScoresRefreshed();
                    return null;
                }
            }.execute();
        }
    }
}
