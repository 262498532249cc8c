package com.torderen.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torderen.tangram.R;

import java.util.HashMap;
import java.util.Map;

/**
 * App trackers are tied to GoogleAnalytics account associated with the given resource file
 */

public final class AnalyticsManager {

	/**
	 * Only APP is handled in getTracker; a new constant needs its own case there or getTracker
	 * throws IllegalArgumentException.
	 */
	public enum TrackerTarget {
		APP
	}

	/**
	 * Created once by initialize and never cleared, so later calls with another Context keep the
	 * first one.
	 */
	private static AnalyticsManager instance;

	private final Context appContext;
	private final Map<TrackerTarget, Tracker> trackers = new HashMap<>();

	private AnalyticsManager(Context context) {
		// Keeps the application context so the singleton does not hold on to an Activity.
		appContext = context.getApplicationContext();
		FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Throws IllegalStateException until initialize has run.
	 */
	public static synchronized AnalyticsManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("Call initialize() before getInstance()");
		return instance;
	}

	/**
	 * Builds each tracker lazily on first use and reuses it afterwards; synchronized so two
	 * threads never both create one.
	 */
	public synchronized Tracker getTracker(final TrackerTarget trackerId) {
		if (!trackers.containsKey(trackerId)) {
			switch (trackerId) {
				case APP:
					Tracker t = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
					t.enableAdvertisingIdCollection(true);
					trackers.put(trackerId, t);
					break;
				default:
					throw new IllegalArgumentException("Unhandled analytics target " + trackerId);
			}
		}
		return trackers.get(trackerId);
	}

	/**
	 * Repeat calls are ignored, so the first Context passed wins.
	 */
	public static synchronized void initialize(Context context) {
		if (instance == null)
			instance = new AnalyticsManager(context);
	}

	/**
	 * Unlike the event methods, this initializes the singleton on demand, so it works even before
	 * initialize has run.
	 */
	public static void logException(Context c, Throwable throwable, boolean fatal) {
		// Crashlytics failures are swallowed so reporting to Analytics still goes ahead.
		try {
			FirebaseCrashlytics.getInstance().recordException(throwable);
		} catch (Exception ignored) {
		}
		if (instance == null)
			initialize(c);
		StringBuilder feed = new StringBuilder();
		// If the package lookup fails the version prefix is just left out.
		try {
			feed.append("v").append(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode).append(" ");
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		feed.append(fatal ? "Fatal " : "").append(throwable.getClass().getSimpleName());
		if (throwable.getMessage() != null)
			feed.append("(").append(throwable.getMessage()).append(")");
		feed.append(" in: ");
		// Keeps at most 8 frames and stops adding once the text reaches 340 chars; one frame may
		// push it past that.
		int added = 0;
		for (int i = 0; i < throwable.getStackTrace().length && added < 8 && feed.length() < 340; i++) {
			// The first 4 frames always go in; after that only frames whose class name contains
			// com.torderen. A single "... " marks where frame 4 was skipped.
			if (i < 4 || throwable.getStackTrace()[i].getClassName().contains("com.torderen")) {
				// The package name is shortened to "my" to save room in the description.
				feed.append(throwable.getStackTrace()[i].getClassName().replace(c.getPackageName(), "my")).append(".")
						.append(throwable.getStackTrace()[i].getMethodName()).append("(f:")
						.append(throwable.getStackTrace()[i].getLineNumber()).append(")").append("; ");
				added++;
			} else if (i == 4)
				feed.append("... ");
		}
		feed.append("{").append(Thread.currentThread().getName()).append("}");
		instance.getTracker(TrackerTarget.APP).send(new HitBuilders.ExceptionBuilder().setDescription(feed.toString()).setFatal(fatal).build());
	}

	public static void logError(Context c, Throwable throwable, boolean fatal) {
		logException(c, throwable, fatal);
	}

	public static void logEvent(String action) {
		logEventWithCategory(action, "General");
	}

	/**
	 * Throws IllegalStateException if initialize has not run.
	 */
	public static void logEventWithCategory(String action, String category) {
		if (instance == null)
			throw new IllegalStateException("analytics trackers instance not initialized ");
		instance.getTracker(TrackerTarget.APP).send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}

	/**
	 * Sets the screen name on the shared tracker, so later hits also carry it until it is changed.
	 */
	public static void trackScreen(String screenName) {
		if (instance == null)
			throw new IllegalStateException("analytics trackers instance not initialized ");
		Tracker t = instance.getTracker(TrackerTarget.APP);
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

}
