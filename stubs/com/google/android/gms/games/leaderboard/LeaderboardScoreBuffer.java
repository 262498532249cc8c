/* Stand-in for the Play Games SDK: a list of leaderboard scores; always empty here. */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScoreBuffer {
    public int getCount() {
        return 0;
    }

    public LeaderboardScore get(int index) {
        throw new IndexOutOfBoundsException("empty buffer, index " + index);
    }

    public void release() {
    }
}
