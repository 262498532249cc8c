/* Stand-in for the Play Games SDK: one leaderboard entry; none are ever loaded here. */
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    String getScoreHolderDisplayName();

    long getRank();

    String getDisplayRank();
}
