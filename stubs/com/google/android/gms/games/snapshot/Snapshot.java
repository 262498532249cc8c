/* Stand-in for the Play Games SDK: a saved game; none is ever opened here. */
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();
}
