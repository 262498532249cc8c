/*
 * Checks how the app starts on the device. Under its own package name, the package check crashes
 * the main thread within five seconds and sets the detected flag. Past that crash, the main menu
 * shown depends on the first installed version. Started.app handles the crash for the last two
 * tests, while the first test repeats the wait by hand to check its timing.
 */
package com.torderen.tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torderen.device.Device;
import com.torderen.tangram.screen.v1.MainMenuScreen1;
import com.torderen.tangram.screen.v2.MainMenuScreen2;
import com.torderen.util.RatingAndIntegrity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: GActivity through the loading screen to a main menu, behind the package check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theCheckCrashesTheAppUnderThisPackage() {
        final Device device = Device.start(0);
        assertEquals("com.torderen.tangram", device.getActivity().getPackageName());
        Throwable crash = null;
        int waited = 0;
        // Advances in steps of 100 ms, for up to 6 seconds, and stops at the first throw. waited
        // gains 100 even on the step that throws, so a crash in the very first step leaves waited
        // at 100.
        for (; waited < 6000 && crash == null; waited += 100) {
            try {
                device.advance(100);
            } catch (Throwable thrown) {
                crash = thrown;
            }
        }
        assertNotNull(crash);
        assertTrue(RatingAndIntegrity.isHackDetected());
        // posted at most five seconds after the progress was built
        assertTrue(waited <= 5200);
        assertTrue(crash instanceof NullPointerException || crash instanceof IndexOutOfBoundsException
                || crash instanceof OutOfMemoryError || crash instanceof IllegalThreadStateException);
    }

    @Test
    public void aFreshInstallGetsTheSecondScreenSet() {
        final Device device = Started.app(0);
        assertTrue(device.getActivity().getCurrentScreen() instanceof MainMenuScreen2);
        // A fresh install, passed as 0, is stored as version 40 both in the state and under
        // FirstInstalledGameVersion.
        assertEquals(40, device.getActivity().getState().getInstalledVersion());
        assertEquals(40, device.getActivity().getState().getPreferences().getInt("FirstInstalledGameVersion", -1));
    }

    @Test
    public void anOlderInstallGetsTheFirstScreenSet() {
        final Device device = Started.app(33);
        assertTrue(device.getActivity().getCurrentScreen() instanceof MainMenuScreen1);
        // An install first made at 33 keeps 33 and gets the first menu class.
        assertEquals(33, device.getActivity().getState().getInstalledVersion());
    }
}
