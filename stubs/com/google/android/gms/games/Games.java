/*
 * Stand-in for the Play Games SDK: the player is never signed in, so every call here answers
 * "not signed in": results fail, buffers are empty, there is no current player.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

/**
 * The real Play Games SDK talks to the games service, but here every call is answered at once by
 * one shared SignedOut object, and nothing is sent or stored.
 */
public final class Games {
    /** Status code of every result here; differs from the codes in GamesStatusCodes. */
    private static final int NOT_SIGNED_IN = 4;

    private static final SignedOut SIGNED_OUT = new SignedOut();

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final Achievements Achievements = SIGNED_OUT;
    public static final Leaderboards Leaderboards = SIGNED_OUT;
    public static final Snapshots Snapshots = SIGNED_OUT;
    public static final Players Players = SIGNED_OUT;

    private Games() {
    }

    /**
     * Does nothing, since no client ever signs in here.
     */
    public static void signOut(GoogleApiClient client) {
    }

    /** Answers every games call as for a player who is not signed in. */
    private static final class SignedOut implements Achievements, Leaderboards, Snapshots, Players {
        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
            // await() returns a new failed result at once instead of blocking until the service
            // answers.
            return () -> new FailedResult();
        }

        /**
         * Does nothing: the unlock is neither sent nor remembered.
         */
        @Override
        public void unlock(GoogleApiClient client, String id) {
        }

        /** An intent with no target: there is no achievements screen here. */
        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent();
        }

        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent();
        }

        @Override
        public Intent getLeaderboardIntent(GoogleApiClient client, String id, int timeSpan, int collection) {
            return new Intent();
        }

        @Override
        public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String id, long score) {
            // The score is dropped, and the result's status fails, whatever the score.
            return () -> new FailedResult();
        }

        @Override
        public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String id,
                int timeSpan, int collection, int maxResults, boolean forceReload) {
            return () -> new FailedResult();
        }

        @Override
        public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing) {
            return () -> new FailedResult();
        }

        @Override
        public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
                Snapshot snapshot) {
            return () -> new FailedResult();
        }

        @Override
        public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
                SnapshotMetadataChange change) {
            return () -> new FailedResult();
        }

        @Override
        public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        }

        @Override
        public Player getCurrentPlayer(GoogleApiClient client) {
            return null;
        }
    }

    /** A failed result of any games call: no achievements, no scores, no snapshot. */
    private static final class FailedResult implements Achievements.LoadAchievementsResult,
            Leaderboards.SubmitScoreResult, Leaderboards.LoadScoresResult, Snapshots.OpenSnapshotResult,
            Snapshots.CommitSnapshotResult {
        @Override
        public Status getStatus() {
            return new Status(NOT_SIGNED_IN);
        }

        @Override
        public AchievementBuffer getAchievements() {
            return new AchievementBuffer();
        }

        @Override
        public LeaderboardScoreBuffer getScores() {
            return new LeaderboardScoreBuffer();
        }

        @Override
        public Snapshot getSnapshot() {
            return null;
        }

        @Override
        public Snapshot getConflictingSnapshot() {
            return null;
        }

        @Override
        public String getConflictId() {
            return null;
        }

        @Override
        public void release() {
        }
    }
}
