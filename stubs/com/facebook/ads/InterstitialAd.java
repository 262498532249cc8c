/*
 * Stand-in for the Facebook Audience Network SDK: an interstitial that never loads; loadAd()
 * reports a network error (1000) later on the main thread.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Never loads an ad: isAdLoaded is always false and show does nothing, and loadAd does not fetch
 * an ad as the real SDK does but only posts onError with code 1000 to the main thread.
 */
public final class InterstitialAd implements Ad {
    private static final int NETWORK_ERROR = 1000;

    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        final InterstitialAdListener listener = config.listener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(InterstitialAd.this, new AdError(NETWORK_ERROR, "Network Error"));
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    /** Never loaded, so there is nothing to show. */
    public void show() {
    }

    public void destroy() {
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        private InterstitialAdLoadConfigBuilder() {
        }

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The flags are ignored, since nothing is cached.
         */
        public InterstitialAdLoadConfigBuilder withCacheFlags(CacheFlag flags) {
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static final class InterstitialLoadAdConfig {
        private final InterstitialAdListener listener;

        private InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
