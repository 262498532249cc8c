package com.torderen.tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torderen.device.Device;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.util.RatingAndIntegrity;

/**
 * Starts the app on the device as the job tests need it: behind the package check, whose crash
 * must come first, and on the main menu.
 */
public final class Started {
    private Started() {
    }

    /** Fresh install (0) or an install first made at the given version. */
    public static Device app(int firstInstalledVersion) {
        final Device device = Device.start(firstInstalledVersion);
        behindTheCheck(device);
        return device;
    }

    /** The activity built again in a new process, as after the app was ended. */
    public static void again(Device device) {
        device.restart();
        behindTheCheck(device);
    }

    private static void behindTheCheck(Device device) {
        Throwable crash = null;
        // At most 6 s of clock in 100 ms steps; the check's crash must come within it.
        for (int i = 0; i < 60 && crash == null; i++) {
            try {
                device.advance(100);
            } catch (Throwable thrown) {
                crash = thrown;
            }
        }
        assertNotNull("the package check crashes the app", crash);
        assertTrue(RatingAndIntegrity.isHackDetected());
        // The crash only ends the loop; the main menu is waited for afterwards.
        waitFor(device, ScreenName.MAIN_MENU);
    }

    /**
     * Lets the clock run until the screen is shown; loading takes real time on its own thread, so
     * the wait is bounded by real time.
     */
    public static void waitFor(Device device, ScreenName screen) {
        // The deadline is wall time, not looper time, since loading runs on its own thread.
        final long end = Device.realMillis() + 60000;
        while (!isShown(device, screen) && Device.realMillis() < end) {
            device.advance(100);
        }
        assertEquals(screen, device.getActivity().getCurrentScreen().getScreenName());
        // 300 ms more lets the screen's posted work run before the test acts.
        device.advance(300);
    }

    private static boolean isShown(Device device, ScreenName screen) {
        // A screen that is set but not yet loaded does not count as shown.
        return device.getActivity().getCurrentScreen() != null && device.getActivity().isScreenLoaded()
                && device.getActivity().getCurrentScreen().getScreenName() == screen;
    }
}
