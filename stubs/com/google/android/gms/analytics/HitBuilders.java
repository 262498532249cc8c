/* Stand-in for the Google Analytics SDK: hit builders that keep nothing; build() gives a new empty map. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Every setter ignores its argument and build() returns an empty map, unlike the real builders,
 * whose maps carry the values that were set.
 */
public final class HitBuilders {
    private HitBuilders() {
    }

    public static final class EventBuilder {
        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public EventBuilder setLabel(String label) {
            return this;
        }

        public EventBuilder setValue(long value) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static final class ExceptionBuilder {
        public ExceptionBuilder setDescription(String description) {
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static final class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
