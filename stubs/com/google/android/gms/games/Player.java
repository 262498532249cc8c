/* Stand-in for the Play Games SDK: a signed-in player; none exists here. */
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
    String getDisplayName();

    Uri getHiResImageUri();
}
