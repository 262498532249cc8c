/*
 * Last step of the background sign-in chain: after the second silent attempt it logs success or
 * failure, only for the first-launch attempt.
 */
package com.torderen;

import com.torderen.util.AnalyticsManager;

class SignInResultLogger implements GameHost.Task2 {
	final SignInRetryTask retryTask;
	SignInResultLogger(SignInRetryTask retryTask) {
		this.retryTask = retryTask;
	}

	@Override
	public void run() {
		SignInInitTask task = retryTask.callback.task;
		if (task.firstAttempt) {
			if (!task.activity.isSignedIn()) {
				AnalyticsManager.logEvent("(v2)Init google signin in bg - FAILED");
			}
			else {
				AnalyticsManager.logEvent("(v2)Init google signin in bg - SUCCESS-2");
			}
		}
	}
}
