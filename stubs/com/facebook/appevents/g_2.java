/* Stand-in for the Facebook app-events SDK (its activation call under the name the game calls): logs nothing. */
package com.facebook.appevents;

import android.app.Application;

public final class g_2 {
    private g_2() {
    }

    public static void a(Application application) {
    }
}
