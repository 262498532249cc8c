/*
 * Drives the whole app under Robolectric through the jobs a player does: opening maps and levels,
 * solving them, settings, achievements, master mode, the rate prompt, store links, sign-in, ads,
 * sharing, saved progress, alarms, the compass and leaving. Each test starts the app with
 * Started.app(0), either itself or through a helper, and stores it in the shared device field. It
 * then taps, presses and advances time through the Ui and Started helpers, and checks the
 * activity's ProgressManager, preferences, views, dialogs, toasts and started intents.
 * solveAnotherAndReturnToTheMap relies on the device that reachTheRatePrompt set up.
 */
package com.torderen.tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torderen.device.Device;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.board.LevelGroup;
import com.torderen.tangram.board.PieceLayout;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.screen.levelcleared.AchievementPopup;
import com.torderen.util.IntPair;
import com.torderen.util.InterstitialAdManager;
import com.torderen.util.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The jobs of the second screen set, which a fresh install gets, run as a player runs them. */
@RunWith(RobolectricTestRunner.class)
public class V2JobsTest {
    /**
     * Each test assigns this before any helper runs; state() and every helper read it.
     */
    private Device device;

    /**
     * Looks the activity up on every call rather than keeping it, so after Started.again rebuilds
     * the activity the checks read the new activity's state.
     */
    private ProgressManager state() {
        return device.getActivity().getState();
    }

    private PuzzleLevel playFirstChineseLevel() {
        // Every level these tests play goes through Ui with the "pointToIndex" field name; the
        // caller gets the PuzzleLevel that Ui hands back.
        return Ui.playFirstChineseLevel(device, "pointToIndex");
    }

    /** Lays the level, waits for the level-cleared panel and closes it. */
    private void solveAndClose(ScreenName back) {
        // The order matters: the level-cleared panel lives on the FREGMENT_HOLDER screen, so its
        // close button can only be found once that screen is up, and only after closing does the
        // game return to the screen passed as back.
        Solutions.solve(device);
        Started.waitFor(device, ScreenName.FREGMENT_HOLDER);
        Ui.fragmentButton(device, "closeButtonPos");
        Started.waitFor(device, back);
    }

    /** Solves the Chinese map's first level, then opens the achievements with the trophy. */
    private void openAchievementsAfterASolvedLevel() {
        // One solved level is what leaves the first achievement unlocked and the second still
        // locked for the tests that use this helper.
        device = Started.app(0);
        playFirstChineseLevel();
        solveAndClose(ScreenName.MAP);
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        // The trophy is tapped at the point the main menu keeps in its achievementsPos field, so
        // the tap follows the menu's own layout.
        Ui.tap(device, (Point) Ui.field(Ui.screen(device), "achievementsPos"));
        Started.waitFor(device, ScreenName.ACHIEVEMENTS);
    }

    @Test
    public void mapsRefuseLockedLevelsAndOpenOpenOnes() {
        device = Started.app(0);
        // Ui gets both field names and the locked-level message it must see before it plays the
        // first level.
        Ui.refuseLockedThenPlayFirst(device, "pointToIndex", "circleRadius",
                device.getActivity().getString(R.string.g_level_locked_unlock_it_by_solving_other_levels));
    }

    @Test
    public void solvingALevelShowsThePanelAndOpensItsNeighbours() {
        device = Started.app(0);
        final PuzzleLevel level = playFirstChineseLevel();
        solveAndClose(ScreenName.MAP);
        assertTrue(level.isSolved());
        // Each Euro-map link with level 0 at either end names a neighbour; a link (0, 3) or (3, 0)
        // both lead to level 3, which must have left UNREACHABLE after the solve.
        for (IntPair link : PieceLayout.getEuroMapLinks()) {
            if (link.first == 0 || link.second == 0) {
                assertNotEquals(PuzzleLevel.SolveState.UNREACHABLE, state().getLevels(false)[link.first == 0 ? link.second : link.first].getState());
            }
        }
        // With only one level solved, the saved star total equals that level's stars and the
        // solved count is 1.
        final int stars = state().getPreferences().getInt("prefTotalStars", 0);
        assertEquals(level.getStars(false), stars);
        assertEquals(1, state().getPreferences().getInt("prefTotalNumSolvedLevels", 0));
        // The map's star counter must show the same total as text, so saved and drawn totals can't
        // drift apart unnoticed.
        assertEquals("" + stars, ((TextView) device.getActivity().findViewById(R.id.map_text_number_stars)).getText().toString());
    }

    @Test
    public void artGroupToLevelToPlaySolved() {
        device = Started.app(0);
        // Main-menu item 2 leads to the art groups screen, which the helper waits for.
        Ui.menu(device, 2, ScreenName.ART_GROUPS);
        final LevelGroup[] groups = Ui.field(Ui.screen(device), "levelGroups");
        // Tapping a group's origin opens its levels and records that group as the selected art
        // group.
        Ui.tap(device, groups[0].origin);
        Started.waitFor(device, ScreenName.ART_LEVELS);
        assertSame(groups[0], state().getSelectedArtGroup());
        final Point[] nodes = Ui.field(Ui.screen(device), "nodePositions");
        // Node 0 is the group's first level, which the next lines check by identity.
        Ui.tapIn(device, R.id.artlevels_image, nodes[0]);
        Started.waitFor(device, ScreenName.PLAY);
        final PuzzleLevel level = state().getGame().getPuzzle();
        assertSame(groups[0].levels[0], level);
        // From an art level, closing the panel returns to the art levels screen, not to the map.
        solveAndClose(ScreenName.ART_LEVELS);
        assertTrue(level.isSolved());
        // the link from the first level opens the second
        assertEquals(PuzzleLevel.SolveState.UNSOLVED, groups[0].levels[1].getState());
    }

    @Test
    public void settingsChangeWhatTheGameReads() {
        device = Started.app(0);
        // Item 5 opens settings as a fragment over the main menu, so no screen is waited for and
        // settle lets the fragment transaction finish.
        Ui.menu(device, 5, null);
        device.settle();
        assertNotNull(device.getActivity().getFragmentManager().findFragmentByTag("settingsFragmentTag"));
        assertTrue(state().getPreferences().isTimerEnabled());
        // Pressing the timer row turns the timer preference off at once, before settings are left.
        assertTrue(device.press(device.getActivity().getString(R.string.settings_timer_title)));
        assertFalse(state().getPreferences().isTimerEnabled());
        // Back removes the settings fragment and leaves the main menu in place.
        device.back();
        assertEquals(null, device.getActivity().getFragmentManager().findFragmentByTag("settingsFragmentTag"));
        assertEquals(ScreenName.MAIN_MENU, Ui.screen(device).getScreenName());
        // a level now starts without its timer
        playFirstChineseLevel();
        // A null time text is how the game shows a level running without a timer.
        assertEquals(null, state().getGame().getTimeText());
    }

    @Test
    public void achievementsListAndPopupShowWhatSolvingUnlocked() {
        openAchievementsAfterASolvedLevel();
        final ListView list = (ListView) device.getActivity().findViewById(R.id.list_of_achievements);
        // The list has exactly one row per achievement in the state.
        assertEquals(state().getAchievements().length, list.getAdapter().getCount());
        final Achievement2 first = (Achievement2) list.getAdapter().getItem(0);
        assertTrue(first.isUnlocked());
        assertFalse(((Achievement2) list.getAdapter().getItem(1)).isUnlocked());
        // a locked one shows its progress, an unlocked one none
        final View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.textViewAdditionlDesc).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.textViewAdditionlDesc).getVisibility());
        // Pressing the unlocked achievement's title opens its popup inside the fragment holder.
        assertTrue(device.press(first.getTitle()));
        Started.waitFor(device, ScreenName.FREGMENT_HOLDER);
        assertTrue(Ui.field(Ui.screen(device), "fragment") instanceof AchievementPopup);
    }

    @Test
    public void masterModeSwitchesTheMapsLevelsAndBack() {
        device = Started.app(0);
        // Item 4 toggles master mode without leaving the menu; 300 ms lets the toggle and its
        // toast run.
        Ui.menu(device, 4, null);
        device.advance(300);
        assertTrue(state().isMasterMode());
        assertEquals(device.getActivity().getString(R.string.g_master_mode_is_enabled), ShadowToast.getTextOfLatestToast());
        final PuzzleLevel level = playFirstChineseLevel();
        // In master mode the same map position opens a level whose id ends in _MM.
        assertTrue(level.levelId.endsWith("_MM"));
        // Two backs return to the main menu, where item 4 can be pressed again.
        device.back();
        Started.waitFor(device, ScreenName.MAP);
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        Ui.menu(device, 4, null);
        device.advance(300);
        assertFalse(state().isMasterMode());
        assertEquals(device.getActivity().getString(R.string.g_master_mode_is_disabled), ShadowToast.getTextOfLatestToast());
        // With master mode off, the map opens the plain level again.
        assertFalse(playFirstChineseLevel().levelId.endsWith("_MM"));
    }

    /** Thirteen levels solved before, some use of the app, then the fourteenth from the Chinese map. */
    private void reachTheRatePrompt() {
        device = Started.app(0);
        // Thirteen levels are marked solved through the state directly, without the UI, so only
        // the fourteenth goes through the panel.
        for (int i = 0; i < 13; i++) {
            state().solveLevel(state().getLevels(true)[i]);
        }
        // 30 seconds of app time pass before the fourteenth level, as part of the setup the prompt
        // needs here.
        device.advance(30000);
        playFirstChineseLevel();
        solveAndClose(ScreenName.MAP);
        // The prompt comes a moment after the map is back, so one more second passes before the
        // dialog is checked.
        device.advance(1000);
        assertNotNull(device.getShownDialog());
        assertEquals(device.getActivity().getString(R.string.r_please_rate_our_game),
                shadowOf((AlertDialog) device.getShownDialog()).getTitle().toString());
    }

    /** Back to the map after one more solved level, where the prompt would come again. */
    private void solveAnotherAndReturnToTheMap() {
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        // Level 1 of getLevels(false) is solved directly, so the solved count rises once more
        // before the map reopens.
        state().solveLevel(state().getLevels(false)[1]);
        // Item 1 reopens the map, and the extra second is where the prompt would show again.
        Ui.menu(device, 1, ScreenName.MAP);
        device.advance(1000);
    }

    @Test
    public void ratingOpensTheStorePageAndIsRemembered() {
        reachTheRatePrompt();
        assertTrue(device.press(device.getActivity().getString(R.string.r_rate_now)));
        // The rate button starts a view intent for the store page whose data carries the game's
        // package id.
        final Intent store = shadowOf(device.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=com.torderen.tangram"));
        // HasRatedGame is set by that press and keeps the next map visit free of the prompt.
        assertTrue(state().getPreferences().getBoolean("HasRatedGame", false));
        solveAnotherAndReturnToTheMap();
        assertEquals(null, device.getShownDialog());
    }

    @Test
    public void neverStopsTheRatePrompt() {
        reachTheRatePrompt();
        // The decline button opens no store page.
        assertTrue(device.press(device.getActivity().getString(R.string.r_dont_ask_again)));
        assertEquals(null, shadowOf(device.getActivity()).getNextStartedActivity());
        solveAnotherAndReturnToTheMap();
        assertEquals(null, device.getShownDialog());
        // The ask counter stays at the one prompt shown, so declining stops later prompts instead
        // of showing them again.
        assertEquals(1, state().getPreferences().getInt("NumTimesAskedToRate", 0));
    }

    @Test
    public void theRibbonOpensThePaidAppsStorePage() {
        device = Started.app(0);
        // The ribbon is hit 3 pixels in from the left and bottom edges of the screen bitmap.
        device.tap(3, device.getActivity().getScreenBitmap().getHeight() - 3);
        final Intent store = shadowOf(device.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link names the app given by the adsFreeVersion string.
        assertTrue(store.getDataString().contains(device.getActivity().getString(R.string.adsFreeVersion)));
    }

    @Test
    public void signInFailsThroughTheGamesOwnDialogs() {
        device = Started.app(0);
        // Under Robolectric the sign-in fails, and the game shows its own message for that failure
        // in an AlertDialog.
        final String error = device.getActivity().getString(R.string.google_api_signin_other_error);
        Ui.tap(device, (Point) Ui.field(Ui.screen(device), "signInPos"));
        device.advance(300);
        assertEquals(error, shadowOf((AlertDialog) device.getShownDialog()).getMessage().toString());
        assertFalse(device.getActivity().isSignedIn());
        // A failed sign-in leaves the activity wanting to connect again; back closes the dialog
        // before play goes on.
        assertTrue(device.getActivity().needsConnect());
        device.back();
        // the leaderboard button of the level-cleared panel asks to sign in first, and fails alike
        playFirstChineseLevel();
        Solutions.solve(device);
        Started.waitFor(device, ScreenName.FREGMENT_HOLDER);
        // The leaderboard button needs a signed-in player, so it tries to sign in, shows the same
        // error and starts no activity.
        Ui.fragmentButton(device, "leaderboardPos");
        device.advance(300);
        assertEquals(error, shadowOf((AlertDialog) device.getShownDialog()).getMessage().toString());
        assertEquals(null, shadowOf(device.getActivity()).getNextStartedActivity());
    }

    @Test
    public void afterPlayTheMapAsksForAnInterstitialAndGoesOnWithoutOne() {
        device = Started.app(0);
        playFirstChineseLevel();
        // long enough in the game for an interstitial to be due
        device.advance(200000);
        Solutions.solve(device);
        Started.waitFor(device, ScreenName.FREGMENT_HOLDER);
        // A ratio of 1 or more means an interstitial is due when the panel closes.
        assertTrue(device.getActivity().getInterstitialTimeRatio() >= 1);
        Ui.fragmentButton(device, "closeButtonPos");
        Started.waitFor(device, ScreenName.MAP);
        // no interstitial was shown, so the time towards the next one was not reset, and the map
        // was bound at once
        assertTrue(device.getActivity().getInterstitialTimeRatio() >= 1);
        // closing stays false, showing the map is not held back waiting for an ad.
        assertFalse((Boolean) Ui.field(Ui.screen(device), "closing"));
        assertNotNull(device.getActivity().findViewById(R.id.map_root));
    }

    @Test
    public void adLoadsThatFellDueWhileTheGameWasLeftRunOnceItIsBack() {
        device = Started.app(0);
        final InterstitialAdManager ads = device.getActivity().getAppServices();
        // a second refresh at once comes too soon for both networks, so their loads wait
        device.getActivity().reloadAds();
        device.getActivity().reloadAds();
        // The first ad slot's request time and fbLastLoad are read before the pause, as the
        // baseline the postponed loads must pass.
        final Object slot = ((List<?>) Ui.field(ads, "adSlots")).get(0);
        final long admobBefore = Ui.field(slot, "lastRequestTime");
        final long fbBefore = Ui.field(ads, "fbLastLoad");
        final ActivityController<?> controller = Ui.field(device, "controller");
        // The activity is paused and stopped for 25 seconds, so the postponed loads fall due while
        // it is away.
        controller.pause().stop();
        device.advance(25000);
        // After resuming, 6 more seconds let the loads run, and both request times must have moved
        // forward.
        controller.restart().start().resume();
        device.advance(6000);
        assertTrue((Long) Ui.field(slot, "lastRequestTime") > admobBefore);
        assertTrue((Long) Ui.field(ads, "fbLastLoad") > fbBefore);
        // set up before the ad SDK was, a manager has no AdMob slots to reload
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "instance", null);
        // Clearing the static instance through reflection makes getInstance build a new manager.
        final InterstitialAdManager early = InterstitialAdManager.getInstance(device.getActivity());
        early.init();
        // The test passes as long as init and reloadAds on that manager return without throwing.
        early.reloadAds();
    }

    @Test
    public void anAchievementIsSharedAsACroppedScreenshot() {
        openAchievementsAfterASolvedLevel();
        // Achievement 0 is unlocked after the one solved level, so pressing its title opens its
        // popup.
        assertTrue(device.press(state().getAchievements()[0].getTitle()));
        Started.waitFor(device, ScreenName.FREGMENT_HOLDER);
        final Object popup = Ui.field(Ui.screen(device), "fragment");
        // The log is cleared first so that only the share this button makes is counted.
        ShadowLog.clear();
        Ui.fragmentButton(device, "sharePos");
        final List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("ShareDialog");
        assertEquals(1, shared.size());
        final int width = device.getActivity().getScreenBitmap().getWidth();
        // The crop runs from 1.2 paddings above topY to 0.3 paddings below coinsY, and the
        // expected photo height adds 12 % of the width; for width 480, topY 100, coinsY 400 and
        // padding 20, top is 76, bottom 406, and the height is 330 + 57 = 387.
        final int top = (int) ((Float) Ui.field(popup, "topY") - (Float) Ui.field(popup, "padding") * 1.2f);
        final int bottom = (int) ((Float) Ui.field(popup, "coinsY") + (Float) Ui.field(popup, "padding") * 0.3f);
        assertTrue(shared.get(0).msg, shared.get(0).msg.endsWith("photo " + width + "x" + (bottom - top + (int) (width * 0.12f))));
    }

    @Test
    public void progressIsKeptWhenTheActivityIsBuiltAgain() {
        device = Started.app(0);
        playFirstChineseLevel();
        solveAndClose(ScreenName.MAP);
        final int stars = state().getPreferences().getInt("prefTotalStars", 0);
        final int coins = state().getPreferences().getInt("prefTotalCoins", 0);
        // Started.again builds the activity anew on the same device, and state() then reads the
        // new one.
        Started.again(device);
        // The solved level, stars, coins, solved count and first achievement must all come back
        // from storage.
        assertTrue(state().getLevels(false)[0].isSolved());
        assertEquals(stars, state().getPreferences().getInt("prefTotalStars", 0));
        assertEquals(coins, state().getPreferences().getInt("prefTotalCoins", 0));
        assertEquals(1, state().getPreferences().getInt("prefTotalNumSolvedLevels", 0));
        assertTrue(state().getAchievements()[0].isUnlocked());
    }

    @Test
    public void resumingSetsTheUpdateAlarmOnce() {
        device = Started.app(0);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) device.getActivity().getSystemService(Context.ALARM_SERVICE));
        // Starting the app schedules exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm wakes the device and repeats every three hours.
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // Leaving and returning resumes the activity again, yet no second alarm is added.
        device.leaveAndReturn();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theSensorsTurnTheCompassNeedle() {
        device = Started.app(0);
        // The main menu's compass angle before any sensor reading is the baseline.
        final float before = (Float) Ui.field(Ui.screen(device), "compassAngle");
        // lying flat, the magnetic field pointing along the screen's width
        device.sense(new float[] {0, 0, 9.81f}, new float[] {30, 0, -30});
        // After 300 ms, the orientation sensor's azimuth must differ from the baseline by more
        // than 0.1, and the compass field must follow it to within 0.02.
        device.advance(300);
        final float azimuth = device.getActivity().getOrientationSensor().getAzimuth();
        assertNotEquals(before, azimuth, 0.1f);
        assertEquals(azimuth, (Float) Ui.field(Ui.screen(device), "compassAngle"), 0.02f);
    }

    @Test
    public void backLeavesTheMapThenEndsTheActivity() {
        device = Started.app(0);
        // Item 0 opens the map.
        Ui.menu(device, 0, ScreenName.MAP);
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        // A second back on the main menu must finish the activity within 500 ms.
        device.back();
        device.advance(500);
        assertTrue(device.getActivity().isFinishing());
    }
}
