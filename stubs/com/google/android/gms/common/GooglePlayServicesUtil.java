/* Stand-in for the Play services SDK: has no error dialogs, so callers show their own message. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always null here, so a caller must check before calling show() on it.
        return null;
    }
}
