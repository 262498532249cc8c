/*
 * Second silent sign-in attempt, reporting its outcome through SignInResultLogger.
 */
package com.torderen;

class SignInRetryTask implements Runnable {
	final SignInRetryCallback callback;
	SignInRetryTask(SignInRetryCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.task.activity.setSignedIn(true, true, new SignInResultLogger(this));
	}
}
