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

	public void showLeaderboard(boolean isPersonalCenter, boolean refresh, final GameHost.Task2 onUpdateUi);
	public boolean isAchievementUnlocked(String ome);
	/**
	 * With increment set, value is presumably added to the current progress rather than replacing
	 * it.
	 */
	public void setAchievementProgress(String ome, long value, boolean increment);
	public void submitScore(String leaderboardName, int totalScoreStars, int currentLevelStars, boolean refresh);
	boolean isConnecting();
}
