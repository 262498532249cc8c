package com.torderen;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Game services sign-in, leaderboards and achievements, plus the Google API client connection
 * callbacks.
 */
public interface GameServicesClient extends GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	public void signIn();
	public void signOut();

	public boolean isSignedIn();

	public void showLeaderboard(boolean connect, boolean silently, final GameHost.Task2 callback);
	public boolean isAchievementUnlocked(String achievementId);
	/**
	 * With showRankToast set, a better weekly rank is shown in a toast once the score is
	 * submitted.
	 */
	public void setAchievementProgress(String leaderboardId, long score, boolean showRankToast);
	public void submitScore(String leaderboardId, int timeSpan, int collection, boolean refreshRanks);
	boolean isConnecting();
}
