/* Stand-in for the Play Games SDK: achievement calls (answered by Games as "not signed in"). */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Achievements {
    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);

    void unlock(GoogleApiClient client, String id);

    Intent getAchievementsIntent(GoogleApiClient client);

    interface LoadAchievementsResult {
        Status getStatus();

        AchievementBuffer getAchievements();

        void release();
    }
}
