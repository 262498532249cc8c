/* Stand-in for the Play Games SDK: looks up the signed-in player (see Games: there is none). */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    Player getCurrentPlayer(GoogleApiClient client);
}
