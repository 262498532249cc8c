/* Stand-in for the Facebook core SDK (its set-up entry point): does nothing. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
