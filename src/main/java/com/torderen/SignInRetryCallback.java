/*
 * Runs when the first silent attempt ends: if still signed out it schedules SignInRetryTask after
 * 500 ms, otherwise it logs success for the first-launch attempt.
 */
package com.torderen;

import com.torderen.util.AnalyticsManager;
import com.torderen.util.UiUtils;

class SignInRetryCallback implements GameHost.Task2 {
	final SignInInitTask task;
	SignInRetryCallback(SignInInitTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (!task.activity.isSignedIn()) {
			UiUtils.postDelayed(new SignInRetryTask(this), 500, false, task.activity);
		}
		else if (task.firstAttempt) {
			AnalyticsManager.logEvent("(v2)Init google signin in bg - SUCCESS-1");
		}
	}
}
