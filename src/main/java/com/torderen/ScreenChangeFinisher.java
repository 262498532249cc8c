/*
 * Finishes a forward screen change on the UI thread once any fade-out is done: hides the old
 * screen, installs and shows the new one with fresh input, clears transitioning, and fades back in
 * after the next drawn frame.
 */
package com.torderen;

import com.torderen.util.AnalyticsManager;
import com.torderen.util.UiUtils;

class ScreenChangeFinisher implements GameHost.Task2 {
	final ScreenChangeTask task;

	ScreenChangeFinisher(ScreenChangeTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (!UiUtils.maxTextureKnown) {
			UiUtils.loadMaxTextureSize();
		}
		if (task.previousScreen != null) {
			task.previousScreen.hide(false);
			task.activity.previousScreenName = task.previousScreen.getScreenName();
			// Animated changes and overlay screens are not kept for back navigation.
			if (!task.animated && !task.previousScreen.isOverlay()) {
				task.activity.screenHistory.add(task.previousScreen);
			}
		}
		task.activity.currentScreen = task.newScreen;
		task.activity.screenChangeCount++;
		task.activity.getInputEvents().clear();
		task.activity.getInputEvents().drainTouches();
		task.activity.currentScreen.show();
		task.activity.screenLoaded = true;
		task.activity.transitioning = false;
		if (task.previousScreen != null) {
			task.activity.renderView.setOnDrawFrameCallbackOnce(new ScreenRedrawCallback(this));
		}
		AnalyticsManager.trackScreen(task.activity.currentScreen.getScreenName().name());
	}
}
