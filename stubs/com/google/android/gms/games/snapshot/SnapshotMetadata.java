/* Stand-in for the Play Games SDK: describes a saved game picked in the saved-games screen, which never opens here. */
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    String getUniqueName();
}
