/*
 * Runs the first screen set's jobs end to end, with each test starting from Started.app(33) so
 * that the v1 menu, maps and dialogs are shown. Taps go to positions read by reflection from the
 * shown screen; the map's node table is pointToLevel and its node radius is nodeRadius. Outcomes
 * are read back from the progress manager and its preferences, toasts and dialogs, started
 * intents, and log entries under the ShareDialog tag. Some tests call solveLevel directly to set
 * up progress without playing.
 */
package com.torderen.tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.torderen.device.Device;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.board.LevelGroup;
import com.torderen.tangram.board.PieceLayout;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.util.EffectQueue;
import com.torderen.util.IntPair;
import com.torderen.util.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The jobs of the first screen set, which installs first made before version 34 get: the first
 * installed version is stored before the start.
 */
@RunWith(RobolectricTestRunner.class)
public class V1JobsTest {
    private static final int OLD_VERSION = 33;
    /**
     * Assigned at the start of each test; JUnit makes a new instance for each test, so no device
     * is shared between tests.
     */
    private Device device;

    private ProgressManager state() {
        return device.getActivity().getState();
    }

    private PuzzleLevel playFirstChineseLevel() {
        return Ui.playFirstChineseLevel(device, "pointToLevel");
    }

    private String sharedText() {
        // A share shows up as one log entry under the ShareDialog tag since ShadowLog was last
        // cleared; its message is the shared text.
        final List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("ShareDialog");
        assertEquals(1, shared.size());
        return shared.get(0).msg;
    }

    @Test
    public void mapsRefuseLockedLevelsAndOpenOpenOnes() {
        device = Started.app(OLD_VERSION);
        Ui.refuseLockedThenPlayFirst(device, "pointToLevel", "nodeRadius", "Level locked.\nUnlock it by solving other levels.");
    }

    @Test
    public void solvingShowsLevelClearedAndBackReturnsToTheOpenedMap() {
        device = Started.app(OLD_VERSION);
        final String starsKey = PuzzleLevel.LevelType.CHINA.getStarsKey(false);
        // The Chinese map's stars before playing, with the type's max board size as the default;
        // the map's label must later read this plus the level's capacity.
        final int stars = state().getPreferences().getInt(starsKey, PuzzleLevel.LevelType.CHINA.getMaxBoardSize());
        final PuzzleLevel level = playFirstChineseLevel();
        Solutions.solve(device);
        device.advance(3000);
        assertTrue(state().getGame().isFinished());
        // In this screen set PLAY stays shown after the level is finished, even 3 seconds later,
        // and back leads to the map.
        assertEquals(ScreenName.PLAY, Ui.screen(device).getScreenName());
        device.back();
        Started.waitFor(device, ScreenName.MAP);
        assertTrue(level.isSolved());
        // Every link between level 0 and a level below 42, in either direction, must have opened
        // its other end. For a link (0, 5), level 5 must no longer be UNREACHABLE; links to levels
        // 42 and above are not checked.
        for (IntPair link : PieceLayout.getChinaMapLinks()) {
            if (link.first == 0 && link.second < 42 || link.second == 0 && link.first < 42) {
                assertNotEquals(PuzzleLevel.SolveState.UNREACHABLE, state().getLevels(false)[link.first == 0 ? link.second : link.first].getState());
            }
        }
        // The label holds the bare count: with 10 stars before and a capacity of 3, it must read
        // "13".
        assertEquals("" + (stars + level.getCapacity()),
                ((TextView) device.getActivity().findViewById(R.id.map_text_number_stars)).getText().toString());
    }

    @Test
    public void theFirstScrollShowsItsStatsAndSharesThem() {
        device = Started.app(OLD_VERSION);
        // the level before the first scroll, solved earlier
        state().solveLevel(state().getLevels(false)[24]);
        Ui.menu(device, 1, ScreenName.MAP);
        // Index -1 in the node table is the first scroll rather than a level; tapping it opens the
        // stats dialog.
        Ui.level(device, -1, "pointToLevel", R.id.map_image_map);
        device.advance(300);
        final AlertDialog dialog = (AlertDialog) device.getShownDialog();
        assertEquals("- The First Scroll -", shadowOf(dialog).getTitle().toString());
        final String stats = ((TextView) dialog.findViewById(R.id.scrollDialogTextView1)).getText().toString();
        assertTrue(stats, stats.contains("Cleared levels: 1"));
        // Clearing the log right before Share makes sharedText see only this share.
        ShadowLog.clear();
        assertTrue(device.press(device.getActivity().getString(R.string.share_button_text)));
        assertTrue(sharedText(), sharedText().contains("Cleared 1 level on Chinese map, without hints!"));
    }

    @Test
    public void artGroupToLevelToPlaySolved() {
        device = Started.app(OLD_VERSION);
        Ui.menu(device, 2, ScreenName.ART_GROUPS);
        final LevelGroup group = state().getArtGroups()[0];
        // The group's origin is its tap point on the art-groups screen. nodePositions gives each
        // level's point inside the art-levels image, which tapIn swipes into view.
        Ui.tap(device, group.origin);
        Started.waitFor(device, ScreenName.ART_LEVELS);
        final Point[] nodes = Ui.field(Ui.screen(device), "nodePositions");
        Ui.tapIn(device, R.id.artlevels_image, nodes[0]);
        Started.waitFor(device, ScreenName.PLAY);
        assertSame(group.levels[0], state().getGame().getPuzzle());
        // Solutions knows the first art group's first level, so this solve lays all seven pieces.
        Solutions.solve(device);
        assertTrue(state().getGame().isFinished());
        device.back();
        Started.waitFor(device, ScreenName.ART_LEVELS);
        assertTrue(group.levels[0].isSolved());
    }

    @Test
    public void masterModeFromTheMenuAndBack() {
        device = Started.app(OLD_VERSION);
        // Button 3 toggles master mode without opening a screen; the same button turns it off
        // again at the end.
        Ui.menu(device, 3, null);
        assertTrue(state().isMasterMode());
        // Master versions of levels carry the _MM suffix in their id.
        assertTrue(playFirstChineseLevel().levelId.endsWith("_MM"));
        device.back();
        Started.waitFor(device, ScreenName.MAP);
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        Ui.menu(device, 3, null);
        assertFalse(state().isMasterMode());
    }

    @Test
    public void theShareButtonSharesTheGamesPage() {
        device = Started.app(OLD_VERSION);
        ShadowLog.clear();
        // Button 4 shares the game's store page without a screen change; the log is read after
        // device.settle().
        Ui.menu(device, 4, null);
        device.settle();
        assertTrue(sharedText(), sharedText().contains("link https://play.google.com/store/apps/details?id=com.torderen.tangram"));
    }

    @Test
    public void theGiftOnTheNamedOpeningsLeadsToThePromotedApp() {
        device = Started.app(OLD_VERSION);
        // the menu opens for the second to the fourth time
        for (int opening = 2; opening <= 4; opening++) {
            Ui.menu(device, 0, ScreenName.MAP);
            device.back();
            Started.waitFor(device, ScreenName.MAIN_MENU);
        }
        device.advance(1500);
        assertFalse(((EffectQueue) Ui.field(Ui.screen(device), "promoEffects")).size() == 0);
        // The gift's tap point is promoPos on the menu. The promo screen's button then starts a
        // VIEW intent whose data names the promoted app's package.
        Ui.tap(device, (Point) Ui.field(Ui.screen(device), "promoPos"));
        Started.waitFor(device, ScreenName.PROMO);
        Ui.tap(device, (Point) Ui.field(Ui.screen(device), "buttonPosition"));
        final Intent store = shadowOf(device.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=com.torderen.flow.free.connect.pipe"));
        // once opened, the gift no longer wiggles
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        device.advance(1500);
        assertTrue(((EffectQueue) Ui.field(Ui.screen(device), "promoEffects")).size() == 0);
    }

    @Test
    public void theMenuReadsTheNewLevelNotificationsSetting() {
        device = Started.app(OLD_VERSION);
        // The flag starts false. After the setting changes it is expected true only once the menu
        // has been shown again, after the trip to the map and back.
        assertFalse((Boolean) Ui.field(Ui.screen(device), "notificationsOff"));
        // Button 5 opens the settings as a dialog, not a screen. Pressing the
        // disabled-notifications item and then back leaves the main menu shown with the preference
        // set.
        Ui.menu(device, 5, null);
        device.settle();
        assertTrue(device.press(device.getActivity().getString(R.string.settings_notifications_disabled_title)));
        device.back();
        assertEquals(ScreenName.MAIN_MENU, Ui.screen(device).getScreenName());
        assertTrue(state().getPreferences().areNewLevelNotificationsDisabled());
        Ui.menu(device, 0, ScreenName.MAP);
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        assertTrue((Boolean) Ui.field(Ui.screen(device), "notificationsOff"));
    }

    @Test
    public void afterPlayTheMapAsksForAnInterstitialAndTheRating() {
        device = Started.app(OLD_VERSION);
        // Thirteen European-map levels are solved directly, without playing them, before the
        // Chinese level is played.
        for (int i = 0; i < 13; i++) {
            state().solveLevel(state().getLevels(true)[i]);
        }
        playFirstChineseLevel();
        // long enough in the game for an interstitial to be due
        device.advance(200000);
        Solutions.solve(device);
        assertTrue(device.getActivity().getInterstitialTimeRatio() >= 1);
        device.back();
        Started.waitFor(device, ScreenName.MAP);
        // none was shown, so the map was bound at once and the time towards the next one stays
        assertFalse((Boolean) Ui.field(Ui.screen(device), "dialogShown"));
        assertTrue(device.getActivity().getInterstitialTimeRatio() >= 1);
        // One more second lets the map show the rating dialog. Pressing maybe-later records a
        // single ask under NumTimesAskedToRate.
        device.advance(1000);
        assertNotNull(device.getShownDialog());
        assertEquals(device.getActivity().getString(R.string.r_please_rate_our_game),
                shadowOf((AlertDialog) device.getShownDialog()).getTitle().toString());
        assertTrue(device.press(device.getActivity().getString(R.string.r_maybe_later)));
        assertEquals(1, state().getPreferences().getInt("NumTimesAskedToRate", 0));
    }
}
