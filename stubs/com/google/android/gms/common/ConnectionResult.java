/* Stand-in for the Play services SDK: the outcome of a failed connect, which never has a resolution here. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    /** There is nothing to start, so this always fails. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution: Play services are not available");
    }

    public int getErrorCode() {
        return errorCode;
    }
}
