/*
 * Stand-in for the Play Games SDK: leaderboard time spans and collections. The game indexes an
 * Integer[3][2] with them: spans are 0 daily (not named by the game), 1 weekly, 2 all time;
 * collections are 0 public, 1 social.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    public static final int TIME_SPAN_WEEKLY = 1;
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
    public static final int COLLECTION_SOCIAL = 1;

    private LeaderboardVariant() {
    }
}
