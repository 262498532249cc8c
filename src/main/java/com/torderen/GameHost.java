/*
 * Interface the hosting activity implements for screens and fragments, on top of the game services
 * callbacks it inherits. It covers screen switching and creation, ending fragments, scaling,
 * dialogs, ads, sharing, remote configuration, progress state, input events and the orientation
 * sensor.
 */
package com.torderen;

import android.app.Activity;
import android.app.Dialog;

import com.torderen.tangram.ProgressManager;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.f.sensors.OrientationSensor;

public interface GameHost extends GameServicesClient {
	
	public double getInterstitialTimeRatio();
	public float getScale(boolean scaleForHeight);
	public void showDialog(Dialog dialog);
	public Screen getCurrentScreen();
	public ScreenCreator getScreenCreator();
	public void setScreen(ScreenName screenName);
	public void endFragment();

	void shareScreenshot(int screenMarginTop, int screenMarginBottom, String label);

	public interface BaseTask extends Runnable {
    	public void run();
    }

	/**
	 * Runnable-style callback used here for frame callbacks, sign-in callbacks and tasks run
	 * around interstitials; redeclaring run adds no members.
	 */
	public interface Task2 extends BaseTask {
		public void run();
    }
	
	public interface ScreenCreator {
		Screen createScreen(ScreenName screenName);
	}

	/**
	 * Typed lookup by key, returned by getRemoteConfig.
	 */
	public interface ValueReader {
		public boolean getBoolean(String key);
		public long getLong(String key);
		public double getDouble(String key);
	}
	
	public void loadAssets();
	public boolean showInterstitialIfDue(Task2 task);
    public Activity getActivity();
	public boolean isUsageShorterThan(int secs);
	public ValueReader getRemoteConfig();
	int getAppVersion();
	ProgressManager getState();
	boolean isTrackingGameplay();
	public int getScreenChangeCount();
	public void resetTimeSpent();
	public void shareText(String text);
	
	/**
	 * The input queue that FragmentHolderScreen passes to its fragment each update.
	 */
	public GRendererView.InputEvents getInputEvents();
	OrientationSensor getOrientationSensor();

	void reloadAds();

	void setScreenAnimated(ScreenName screenName, boolean animated);

	ScreenName getPreviousScreenName();
}
