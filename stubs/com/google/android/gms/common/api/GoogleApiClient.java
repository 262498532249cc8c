/* Stand-in for the Play services SDK: never signs in; connect() reports a failure later on the main thread. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    /** Error code carried by every failure: Play services are missing here. */
    private static final int SERVICE_MISSING = 1;

    private final List<OnConnectionFailedListener> failedListeners;

    private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
        this.failedListeners = failedListeners;
    }

    public boolean isConnected() {
        return false;
    }

    /**
     * False even between connect() and the posted failure; the SDK reports connecting then.
     */
    public boolean isConnecting() {
        return false;
    }

    /** Posts onConnectionFailed to each listener; never calls back before returning. */
    public void connect() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        for (final OnConnectionFailedListener listener : failedListeners) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionFailed(new ConnectionResult(SERVICE_MISSING));
                }
            });
        }
    }

    public void disconnect() {
    }

    public static class Builder {
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Never connects, so these callbacks are never called and need not be kept. */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<>(failedListeners));
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
