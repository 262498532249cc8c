/* Stand-in for the Play Games SDK: leaderboard calls (answered by Games as "not signed in"). */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Declares only four of the real interface's calls, plus two of its result types.
 */
public interface Leaderboards {
    Intent getAllLeaderboardsIntent(GoogleApiClient client);

    Intent getLeaderboardIntent(GoogleApiClient client, String id, int timeSpan, int collection);

    PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String id, long score);

    PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String id, int timeSpan,
            int collection, int maxResults, boolean forceReload);

    interface SubmitScoreResult {
        Status getStatus();

        void release();
    }

    interface LoadScoresResult {
        Status getStatus();

        LeaderboardScoreBuffer getScores();

        void release();
    }
}
