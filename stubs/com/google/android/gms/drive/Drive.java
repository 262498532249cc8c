/* Stand-in for the Drive SDK: only the API and scope that the sign-in client asks for; nothing connects. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_APPFOLDER = new Scope();

    private Drive() {
    }
}
