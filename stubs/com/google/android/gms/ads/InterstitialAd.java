/* Stand-in for the AdMob SDK: an ad slot that never fills; loadAd() reports "no fill" (3) later on the main thread. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    /** Error code passed to onAdFailedToLoad: the request got no ad. */
    private static final int NO_FILL = 3;

    private volatile AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void loadAd(AdRequest request) {
        final AdListener current = listener;
        if (current == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                current.onAdFailedToLoad(NO_FILL);
            }
        });
    }

    /** Never loaded, so there is nothing to show. */
    public void show() {
    }
}
