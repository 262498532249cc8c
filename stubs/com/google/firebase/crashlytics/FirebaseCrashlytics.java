/* Stand-in for Firebase Crashlytics: records and reports nothing. */
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Crashlytics would record this as a non-fatal report; here it is dropped.
     */
    public void recordException(Throwable throwable) {
    }
}
