/* Stand-in for the Play services SDK: the status of a games call; here every call fails. */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // False even for code 0, which the SDK's Status counts as success.
        return false;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
