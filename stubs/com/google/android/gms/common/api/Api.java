/* Stand-in for the Play services SDK: names an API to add to a client; carries nothing. */
package com.google.android.gms.common.api;

public final class Api {
}
