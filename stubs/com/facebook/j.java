/* Stand-in for the Facebook core SDK (its set-up entry point under the name the game calls): does nothing. */
package com.facebook;

import android.app.Application;

public final class j {
    private j() {
    }

    public static void C(Application application) {
    }
}
