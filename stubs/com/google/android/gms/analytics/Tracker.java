/* Stand-in for the Google Analytics SDK: a tracker that records and sends nothing. */
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
    }

    public void setAppVersion(String version) {
    }

    public void setAppName(String name) {
    }

    public void send(Map<String, String> hit) {
    }
}
