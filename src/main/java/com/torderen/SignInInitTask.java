/*
 * First silent sign-in attempt, posted 7 seconds after connect starts: if still signed out it
 * tries with SignInRetryCallback, otherwise it logs early success.
 */
package com.torderen;

import com.torderen.util.AnalyticsManager;

class SignInInitTask implements Runnable {
	final AbGActivity activity;
	final boolean firstAttempt;
	SignInInitTask(AbGActivity activity, boolean firstAttempt) {
		this.activity = activity;
		this.firstAttempt = firstAttempt;
	}

	@Override
	public void run() {
		if (!activity.isSignedIn()) {
			activity.setSignedIn(true, true, new SignInRetryCallback(this));
		}
		else if (firstAttempt) {
			AnalyticsManager.logEvent("(v2)Init google signin in bg - SUCCESS-0");
		}
	}
}
