/* Stand-in for the Play Games SDK: status codes the game compares with; no result here carries them. */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_NETWORK_ERROR_STALE_DATA = 3;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

    private GamesStatusCodes() {
    }
}
