/* Stand-in for the Play Games SDK: one achievement and its state; none are ever loaded here. */
package com.google.android.gms.games.achievement;

public interface Achievement {
    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;

    int getState();

    String getAchievementId();
}
