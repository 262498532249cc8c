package com.torderen.device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the game on the device and plays it from typed commands (see LauncherSession). Robolectric
 * hosts the app, so the session runs as a Robolectric test class.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        // Run through JUnit so that the Robolectric runner hosts the app; the trace of each
        // failure is printed below.
        final Result result = new JUnitCore().run(LauncherSession.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the session ended without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
