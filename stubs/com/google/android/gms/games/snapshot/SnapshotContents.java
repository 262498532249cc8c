/* Stand-in for the Play Games SDK: the bytes of a saved game; none is ever opened here. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    byte[] readFully() throws IOException;

    void writeBytes(byte[] content);
}
