/* Stand-in for the Play Games SDK: saved-game calls (answered by Games as "not signed in": no saved game). */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Snapshots {
    String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.snapshot.EXTRA_SNAPSHOT_NEW";
    String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.snapshot.EXTRA_SNAPSHOT_METADATA";

    PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing);

    PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot);

    PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change);

    void discardAndClose(GoogleApiClient client, Snapshot snapshot);

    interface OpenSnapshotResult {
        Status getStatus();

        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    interface CommitSnapshotResult {
        Status getStatus();
    }
}
