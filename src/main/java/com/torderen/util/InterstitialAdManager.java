/*
 * Shows full-screen interstitials from AdMob and Facebook through one process-wide instance that
 * is rebound to the latest activity. initSdks must run before init, because init builds AdMob
 * slots only when admobReady is set. preloadAds picks a slot from the activity's interstitial time
 * ratio, and loadAdmobAd throttles requests by posting delayed retries. showInterstitial weighs a
 * loaded Facebook ad against the lowest loaded AdMob slot by comparing shown counts. The listeners
 * clear the showing flag, run the dismiss callback and start the next load.
 */
package com.torderen.util;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.torderen.AbGActivity;
import com.torderen.PrefsStore;
import com.torderen.tangram.R;
import com.torderen.GameHost.Task2;

import java.util.ArrayList;

public class InterstitialAdManager {
	/**
	 * Created lazily in getInstance; its activity field is replaced on every getInstance call.
	 */
	private static InterstitialAdManager instance;
	
	AbGActivity activity;
	
	/**
	 * Set on Facebook errors and cleared whenever an ad is displayed. While it is set, Facebook is
	 * chosen only if no AdMob slot is loaded.
	 */
	private boolean fbFailed;
	private InterstitialAdListener fbListener = null;
	private InterstitialAd fbAd;
	private int fbShownCount = 0;
	/**
	 * Starting at 0.5 keeps fbShownCount / admobShownCount defined. The first ratio is 0 / 0.5 =
	 * 0, which is below any positive target, so the first show prefers Facebook.
	 */
	private double admobShownCount = 0.5;
	/**
	 * Read from the remote config key "fb_to_admob_ratio" in init.
	 */
	private double fbTargetRatio;

	/**
	 * Set in showInterstitial and read by the ad listener callbacks.
	 */
	volatile Task2 dismissCallback = null;
	volatile boolean adShowing = false;
	private ArrayList<AdSlot> adSlots;
	private CallbackManager callbackManager;
	private boolean admobReady = false;

	/**
	 * showInterstitial uses this to enforce a 3 s gap between shows and to clear a showing flag
	 * older than 120 s.
	 */
	private long lastShownTime;
	private volatile long fbLastLoad;
	private volatile boolean fbLoadQueued;

	// No-op logger
	final void log(String tag, String message) {
	}

	private InterstitialAdManager() {
		adSlots = new ArrayList<AdSlot>();
		fbLoadQueued = false;
		fbFailed = false;
	}

	/**
	 * The slot index is captured in the listener so that failure counts, retries and logs address
	 * the right slot.
	 */
	private void attachListener(com.google.android.gms.ads.InterstitialAd ad, final int adSlotIndex) {
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				adShowing = false;
				log("AdsHandler", "AdMob - onAdClosed, index:" + adSlotIndex);
				activity.resetTimeSpent();
				if (dismissCallback != null)
					dismissCallback.run();

				// The dismiss callback runs first, and then the next AdMob load is chosen by
				// preloadAds.
				preloadAds();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				log("AdsHandler", "onAdFailedToLoad, errorCode=" + errorCode
						+ ". Retrying to load... index:" + adSlotIndex);
				// A failure bumps the slot's counter and schedules one retry after 16 s, but only
				// if the activity is resumed when that retry runs.
				adSlots.get(adSlotIndex).failedAttempts++;
				UiUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activity.isResumed()) {
							loadAdmobAd(adSlotIndex);
							preloadAds();
						}
					}
				}, 16000, false, activity);
			}

			@Override
			public void onAdLeftApplication() {
				log("AdsHandler", "AdMob - onAdLeftApplication, index:" + adSlotIndex);
				if (activity.isTrackingGameplay()) {
					AnalyticsManager.logEventWithCategory("Clicked on ad. From "
							+ activity.getPreviousScreenName() + " to "
							+ activity.getCurrentScreen().getScreenName(),
							"Interstitial Ads");
				}
				recordAdEvent(true);			
			}

			@Override
			public void onAdLoaded() {
				log("AdsHandler", "AdMob - onAdLoaded, index: " + adSlotIndex + ", after num failed attempts: " + adSlots.get(adSlotIndex).failedAttempts);
				// A successful load resets the slot's failure count.
				adSlots.get(adSlotIndex).failedAttempts = 0;
			}

			@Override
			public void onAdOpened() {
				adShowing = true;
				log("AdsHandler", "AdMob - onAdOpened, index:" + adSlotIndex);
				if (activity.isTrackingGameplay()) {
					AnalyticsManager.logEventWithCategory("Opened ad. From "
							+ activity.getPreviousScreenName() + " to "
							+ activity.getCurrentScreen().getScreenName(),
							"Interstitial Ads");
				}
				// false records a show; the click path above passes true.
				recordAdEvent(false);
			}
		});
	}
	
	/**
	 * Returns the lowest index whose ad is loaded (or also loading when isLoading is true), or -1
	 * if there is none. Lower indexes have lower thresholds.
	 */
	private static int findLoadedIndex(ArrayList<AdSlot> adSlots, boolean isLoading) {
		for (int i = 0; i < adSlots.size(); i++) {
			com.google.android.gms.ads.InterstitialAd ad = adSlots.get(i).ad;
			if (ad.isLoaded() || (isLoading && ad.isLoading()))
				return i;
		}
		return -1;
	}

	public static InterstitialAdManager getInstance(AbGActivity activity) {
		// A null activity is rejected because every callback dereferences it.
		if (activity == null)
			throw new IllegalStateException();
		
		if (instance == null)
			instance = new InterstitialAdManager();
		
		// Each call rebinds the shared instance, so later callbacks use the activity from the most
		// recent getInstance call.
		instance.activity = activity;
		return instance;
	}

	/**
	 * Both totals persist in preferences. Every 10th show (10, 20, …) sends the shown/clicked
	 * totals to analytics.
	 */
	void recordAdEvent(boolean wasClicked) {
		PrefsStore prefs = activity.getState().getPreferences();
		
		if (wasClicked) {
			prefs.setInt(
					"prefNumTimesInterstitialAdClicked",
					prefs.getInt(
							"prefNumTimesInterstitialAdClicked", 0) + 1);
		} else {
			int shown = prefs.getInt(
					"prefNumTimesInterstitialAdShown", 0) + 1;
			prefs.setInt("prefNumTimesInterstitialAdShown",
					shown);
			
			if ((shown % 10) == 0) {
				int clicked = prefs.getInt(
						"prefNumTimesInterstitialAdClicked", 0);
				
				AnalyticsManager.logEventWithCategory("NumShown/NumClicks: " + shown + "/" + clicked, "Interstitial Ads");
				
				log("AdsHandler", "Stats: NumShown/NumClicks: " + shown + "/" + clicked);
			}
		}
	}
	
	public void init() {
		// Facebook setup errors are logged and do not stop the AdMob setup below.
		try {
			fbAd = new InterstitialAd(activity, activity.getString(R.string.FB_AD_INTERSTITIAL_PLACEMENT_ID));
			fbTargetRatio = activity.getRemoteConfig().getDouble("fb_to_admob_ratio");
			
			loadFacebookAd();
		} catch (Exception e) {
			AnalyticsManager.logException(activity, e, false);
		}

		// admobReady is set only by a successful initSdks, so without it no AdMob slots exist and
		// later AdMob calls return early.
		if (admobReady) {
			// Create interstitial ads
			adSlots.clear();
			adSlots.add((new AdSlot(new com.google.android.gms.ads.InterstitialAd(activity), activity.getString(R.string.interstitial_ad_unit_id_v4), 0.0, "v4")));
			adSlots.add((new AdSlot(new com.google.android.gms.ads.InterstitialAd(activity), activity.getString(R.string.interstitial_ad_unit_id_v3), 0.2, "v3")));
			adSlots.add((new AdSlot(new com.google.android.gms.ads.InterstitialAd(activity), activity.getString(R.string.interstitial_ad_unit_id_v2), 0.5, "v2")));
			adSlots.add((new AdSlot(new com.google.android.gms.ads.InterstitialAd(activity), activity.getString(R.string.interstitial_ad_unit_id_v1), 0.75, "v1")));
			adSlots.add((new AdSlot(new com.google.android.gms.ads.InterstitialAd(activity), activity.getString(R.string.interstitial_ad_unit_id_v0), 0.9, "v0")));
			// Enforces non-decreasing thresholds, which the backward scan in preloadAds relies on.
			for (int i = 0; i < adSlots.size() - 1; i++)
				if (adSlots.get(i).threshold > adSlots.get(i + 1).threshold)
					throw new IllegalStateException("Incorrect interstitial configuration for index: " + i + ", " + (i+1));
		
			for (int i = 0; i < adSlots.size(); i++)
				attachListener(adSlots.get(i).ad, i);
			
			preloadAds();
		}

		adShowing = false;
	}

	public void reloadAds() {
		preloadAds();
		loadFacebookAd();
	}

	/**
	 * Picks the highest slot whose threshold is below the activity's time fraction. Example:
	 * fraction 0.6 selects index 2, the last slot with a threshold below 0.6 (0.5). All lower
	 * slots are loaded too.
	 */
	final synchronized void preloadAds() {
		double fraction = activity.getInterstitialTimeRatio();
		int loadIndex;
		for (loadIndex = adSlots.size()-1; loadIndex >= 0; loadIndex--)
			if (adSlots.get(loadIndex).threshold < fraction)
				break;
		// When the fraction is at or below 0.0, the lowest threshold, no slot qualifies and slot 0
		// is used.
		if (loadIndex < 0)
			loadIndex = 0;
		
		log("AdsHandler", "Time fract is: " + ((int)(fraction * 1000)) / 1000.0 + ", index is: " + loadIndex);
		
		// Lower slots are loaded only if they are idle and unqueued; the chosen slot goes through
		// the full checks in loadAdmobAd.
		for (int i = 0; i < loadIndex; i++) {
			com.google.android.gms.ads.InterstitialAd ad = adSlots.get(i).ad;
			if (!ad.isLoaded() && !ad.isLoading() && !adSlots.get(i).loadQueued) 
				loadAdmobAd(i);
		}
		loadAdmobAd(loadIndex);
	}
	
	final synchronized void loadAdmobAd(final int slot) {
		// While the activity is paused this posts a 5 s retry and still runs the checks below,
		// which then stop at the resumed check.
		if (!activity.isResumed()) {
			UiUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAdmobAd(slot);
				}
			}, 5000, false, activity);
			log("AdsHandler", "Delaying call to admobLoadInterstitial since activity isn't running, " + slot);
		}
		
		if (adSlots.isEmpty())
			return;
		final AdSlot adSlot = adSlots.get(slot);

		// Any loaded slot at or below the requested index makes this request unnecessary. For
		// example, if slot 1 is loaded and slot 3 is requested, nothing is loaded.
		int bestLoadedIndex = findLoadedIndex(adSlots, false);
		if (bestLoadedIndex != -1 && bestLoadedIndex <= slot) {
			if (bestLoadedIndex < slot)
				log("AdsHandler", "better interstitial is loaded. best: " + bestLoadedIndex + ", requested: " + slot);
			else
				log("AdsHandler", "ad already loaded, index:" + slot);
			return;
		}

		log("AdsHandler", "called: admobLoadInterstitial(), index:" + slot);

		// A queued retry already exists for this slot, so another is not posted.
		if (adSlot.loadQueued) {
			log("AdsHandler", "AdMob - ads loading is already queued up, index:" + slot);
			return;
		}

		if (adSlots.isEmpty() || !admobReady || !activity.isResumed()) {
			log("AdsHandler", "AdMob - not inited (is inited: " + admobReady + ") , or activity not running (is running: " + activity.isResumed() + ")");
			return;
		}

		if (adSlot.ad.isLoaded() || adSlot.ad.isLoading()) {
			log("AdsHandler",
					"AdMob - index:" + slot + " is already loaded/loading: "
							+ adSlot.ad.isLoaded() + " "
							+ adSlot.ad.isLoading());
			return;
		}

		// A request made less than 15 s ago on this slot defers the load by 16 s and marks it
		// queued. For example, a request 10 s ago leads to a retry 16 s from now.
		if (adSlot.lastRequestTime + 16000 - 1000 > System
				.currentTimeMillis()) {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// The queued flag is cleared even while paused, so that the delayed retry
					// that loadAdmobAd posts then loads the slot once the activity is resumed.
					adSlot.loadQueued = false;
					loadAdmobAd(slot);
				}
			};

			log("AdsHandler", "AdMob - queued up ad loading, index:" + slot);
			adSlot.loadQueued = true;
			UiUtils.postDelayed(runnable, 16000, false, activity);
			return;
		}

		final AdRequest request = new AdRequest.Builder().build();

		log("AdsHandler", "AdMob - STARTING LOADING AD (index: " + slot + ")");
		try{
			// The time is stamped before loadAd, so the 15 s throttle applies even if loadAd
			// throws. Exceptions here are discarded.
			adSlot.lastRequestTime = System.currentTimeMillis();
			adSlot.loadQueued = false;
			adSlot.ad.loadAd(request);
		} catch (Exception e) {
		}
	}

	/**
	 * One AdMob ad unit with the time-fraction threshold at which it becomes the preferred slot.
	 * The volatile fields are written by posted runnables and listener callbacks.
	 */
	class AdSlot {
		public final com.google.android.gms.ads.InterstitialAd ad;
		public final double threshold;
		public final String label;
		public volatile long lastRequestTime = 0;
		public volatile boolean loadQueued = false;
		public volatile int failedAttempts = 0;
		
		public AdSlot(com.google.android.gms.ads.InterstitialAd ad, String adUnitId,
				double threshold, String label) {
			this.ad = ad;
			this.ad.setAdUnitId(adUnitId);
			this.threshold = threshold;
			this.label = label;
		}

	}

	/**
	 * admobReady is set only if the AdMob initialization succeeds, and ad audio is muted.
	 */
	public void initSdks() {
		try {
            MobileAds.initialize(activity, activity.getString(R.string.ad_mob_app_id));
            MobileAds.setAppVolume(0.001f); // mute ad audio
            MobileAds.setAppMuted(true);
            admobReady = true;
		} catch (Exception e) {
			AnalyticsManager.logException(activity,
			        new IllegalStateException("MobileAds.initialize() failed", e), false);
		}

		try{
			com.facebook.FacebookSdk.sdkInitialize(activity.getApplication());
			com.facebook.appevents.AppEventsLogger.activateApp(activity.getApplication());
			
			callbackManager = CallbackManager.Factory.create();
		} catch (NoClassDefFoundError er){
		}
	}

	public void destroy() {
		if (fbAd != null) {
			fbAd.destroy();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Follows the same queue-and-retry pattern as loadAdmobAd, with a 20 s retry and a 19 s
	 * throttle window.
	 */
	private synchronized void loadFacebookAd() {
		if (!activity.isResumed()) {
			UiUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadFacebookAd();
				}
			}, 5000, false, activity);
			log("AdsHandler", "Delaying call to fbLoadInterstitial since activity isn't running");
		}
		
		log("AdsHandler", "called: fbLoadInterstitial()");

		if (fbLoadQueued) {
			log("AdsHandler", "Facebook - ads loading is already queued up");
			return;
		}

		// A load started less than 19 s ago defers this one by 20 s. fbLoadQueued stops duplicate
		// retries from being posted.
		if (fbLastLoad + 20000 - 1000 > System
				.currentTimeMillis()) {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					fbLoadQueued = false;
					loadFacebookAd();
				}
			};

			log("AdsHandler", "Facebook - queued up ad loading");
			fbLoadQueued = true;
			UiUtils.postDelayed(runnable, 20000, false, activity);
			return;
		}

		// Loads only when the remote config key "use_fb_ads" is true, no ad is already loaded and
		// the activity is resumed.
		if (activity.getRemoteConfig().getBoolean("use_fb_ads") && !fbAd.isAdLoaded() && activity.isResumed()) {
			try {
				fbLastLoad = System.currentTimeMillis();
				fbLoadQueued = false;
				log("AdsHandler", "Facebook - STARTING LOADING AD");
				fbAd.loadAd(fbAd.buildLoadAdConfig().withAdListener(createFbListener()).withCacheFlags(CacheFlag.ALL).build());
			} catch (Exception er) {
				// On failure the ad object is destroyed, recreated and loaded once more. A second
				// failure sets fbFailed and reports the error.
				try{
					log("ERROR calling on loadAd()", er.getMessage());
					fbAd.destroy();
					fbAd = new InterstitialAd(activity, activity.getString(R.string.FB_AD_INTERSTITIAL_PLACEMENT_ID));
					fbLastLoad = System.currentTimeMillis();
					fbLoadQueued = false;
					log("AdsHandler", "Facebook - STARTING LOADING AD after exception: " + er.getMessage());
					fbAd.loadAd(fbAd.buildLoadAdConfig().withAdListener(createFbListener()).withCacheFlags(CacheFlag.ALL).build());	
				} catch (Exception er2) {
					fbFailed = true;
					AnalyticsManager.logError(activity, er2, true);
				}
			}
		} else if (fbAd.isAdLoaded()) {
			log("AdsHandler", "Facebook - Ad is already loaded");
		}
	}

	private InterstitialAdListener createFbListener() {
		// A new listener is built for each load request and stored in fbListener.
		fbListener = new InterstitialAdListener() {
			/***** Facebook callbacks *****/
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				log("AdsHandler", "Facebook - onInterstitialDisplayed()");
				adShowing = true;
				fbFailed = false;
				if (activity.isTrackingGameplay()) {
					AnalyticsManager.logEventWithCategory(
							"FB-AD showing", "Interstitial Ads");
				}
				recordAdEvent(false);
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				log("AdsHandler", "Facebook - onInterstitialDismissed()");
				adShowing = false;
				activity.resetTimeSpent();

				if (dismissCallback != null) {
					dismissCallback.run();
				}
				// The dismiss callback runs before the next Facebook ad is requested.
				loadFacebookAd();
			}

			@Override
			public void onError(Ad ad, AdError error) {
				fbFailed = true;
				log("AdsHandler", "Facebook - onError() " + error.getErrorCode() + " " + error.getErrorMessage());
				// Codes 1000 and 1002 return without scheduling a retry. Code 1001 with a "no
				// fill" message is only logged. All other errors are reported, and every
				// non-returning path retries after 20 s if the activity is resumed.
				if (error.getErrorCode() == 1000) {
					// Ignore, no retry
					return;
				} else if (error.getErrorCode() == 1002) {
					// Ignore, no retry
					return;
				} else if (error.getErrorCode() == 1001 && error.getErrorMessage().toLowerCase().startsWith("no fill")) {
					log("AdsHandler", "Facebook - no fill");
				} else {
					AnalyticsManager.logException(activity, new RuntimeException("FB AD error: " + error.getErrorCode() + " " + error.getErrorMessage()), false);
					AnalyticsManager.logEventWithCategory("FB ADD error: " + error.getErrorCode() + " " + error.getErrorMessage(), "Interstitial Ads");
				}

				UiUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activity.isResumed())
							loadFacebookAd();
					}
				}, 20000, false, activity);
			}

			@Override
			public void onAdLoaded(Ad ad) {
				log("AdsHandler", "Facebook - onAdLoaded()");
			}

			@Override
			public void onAdClicked(Ad ad) {
				log("AdsHandler", "Facebook - onAdClicked()");
				if (activity.isTrackingGameplay()) {
					AnalyticsManager.logEventWithCategory(
							"FB-AD clicked", "Interstitial Ads");
				}
				recordAdEvent(true);
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				log("AdsHandler", "Facebook - onLoggingImpression()");
			}
		};
		return fbListener;
	}

	/**
	 * Returns true only when a show call was made without throwing; every other path returns
	 * false.
	 */
	public synchronized boolean showInterstitial(Task2 dismissCallback) {
		// Clears a showing flag that is still set more than 120 s after the last show.
		if (adShowing && lastShownTime < System.currentTimeMillis() - 120000) {
			// Reset a showing flag that was never cleared
			adShowing = false;
		}

		if (adShowing
				|| lastShownTime > System.currentTimeMillis() - 3000) {
			log("AdsHandler", "Interstitial Ad is already shown.");
			return false;
		} else if (!activity.isResumed()) {
			log("AdsHandler", "Not showing interstitial Ad since activity isn't in running state!");
			return false;
		} else {
			this.dismissCallback = dismissCallback;
			log("AdsHandler",
					"AD SHOWING STATS - #fb: " + fbShownCount + ", #admob: "
							+ admobShownCount + ", current ratio: "
							+ (fbShownCount / admobShownCount)
							+ ", target ratio: " + fbTargetRatio);

			// Facebook is chosen when it is enabled and loaded, and either its ratio is below
			// target with no recent failure, or no AdMob slot is loaded. For example, 2 Facebook
			// shows against 4.5 AdMob shows gives 0.44, which is below a target of 0.5, so
			// Facebook is shown.
			if (activity.getRemoteConfig().getBoolean("use_fb_ads") && activity.isResumed() && fbAd != null
					&& fbAd.isAdLoaded()
					&& (((fbShownCount / admobShownCount) < fbTargetRatio && !fbFailed) || findLoadedIndex(adSlots, false) == -1)) {
				try {
					log("AdsHandler", "Facebook - trying to show ad...");
					fbShownCount++;
					lastShownTime = System.currentTimeMillis();
					fbAd.show();
				} catch (Exception e) {
					AnalyticsManager.logException(activity, e, false);
					return false;
				}
			} else if (adSlots.isEmpty()) {
				return false;
			} else if (findLoadedIndex(adSlots, false) >= 0) {
				log("AdsHandler", "AdMob - Showing Interstitial Ad.");
				if (activity.isTrackingGameplay()) {
					AnalyticsManager.logEventWithCategory(
							"Calling .show() on ad.", "Interstitial Ads");
				}

				try {
					fbFailed = false;
					admobShownCount++;
					lastShownTime = System.currentTimeMillis();
					// Shows the first loaded slot, which has the lowest threshold, and only that
					// one.
					for (int i = 0; i < adSlots.size(); i++) {
						if (adSlots.get(i).ad.isLoaded()) {
							adSlots.get(i).ad.show();
							AnalyticsManager.logEventWithCategory("Showing interstitial: " + adSlots.get(i).label, "Interstitial Ads");
							break;
						}
					}
				} catch (Exception e) {
					return false;
				}
			} else if (findLoadedIndex(adSlots, true) == -1) {
				log("AdsHandler",
						"AdMob - Interstitial Ad NOT loaded and NOT loading!");						
				if (activity.isTrackingGameplay()) {
					AnalyticsManager.logEventWithCategory(
							"Ad not loaded or loading.", "Interstitial Ads");
				}
				preloadAds();
				return false;
			} else {
				log("AdsHandler", "AdMob - Interstitial Ad is still loading...");
				return false;
			}

			return true;
		}
	}

}
