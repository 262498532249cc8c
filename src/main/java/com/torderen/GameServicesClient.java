package com.torderen;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Game services sign-in, leaderboards and achievements, plus the Google API client connection
 * callbacks.
 */
public interface GameServicesClient extends GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	public void showAchievements();
	public void saveGameToCloud();

	public boolean isSignedIn();

	public void setSignedIn(boolean connect, boolean silently, final GameHost.Task2 callback);
	public boolean unlockAchievement(String achievementId);
	/**
	 * With showRankToast set, a better weekly rank is shown in a toast once the score is
	 * submitted.
	 */
	public void submitLeaderboardScore(String leaderboardId, long score, boolean showRankToast);
	public void showLeaderboard(String leaderboardId, int timeSpan, int collection, boolean refreshRanks);
	boolean needsConnect();
}
