/* Stand-in for the Play Games SDK: metadata for a saved-game commit; nothing is committed here, so nothing is kept. */
package com.google.android.gms.games.snapshot;

/**
 * The description is dropped here; the SDK's builder keeps it for the commit.
 */
public final class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
