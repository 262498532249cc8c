package com.torderen.tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.torderen.device.Device;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.board.LevelGroup;
import com.torderen.tangram.board.PieceLayout;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.util.IntPair;
import com.torderen.util.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the second screen set, which a fresh install gets, run as a player runs them. */
@RunWith(RobolectricTestRunner.class)
public class V2JobsTest {
    private Device device;

    private ProgressManager state() {
        return device.getActivity().getState();
    }

    /** From the main menu to the Chinese map and into its first level. */
    private PuzzleLevel playFirstChineseLevel() {
        Ui.menu(device, 1, ScreenName.MAP);
        Ui.level(device, 0, "pointToIndex", R.id.map_image_map);
        Started.waitFor(device, ScreenName.PLAY);
        return state().getAdTracker().getPuzzle();
    }

    /** Lays the level, waits for the level-cleared panel and closes it. */
    private void solveAndClose(ScreenName back) {
        Solutions.solve(device);
        Started.waitFor(device, ScreenName.FREGMENT_HOLDER);
        Ui.fragmentButton(device, "closeButtonPos");
        Started.waitFor(device, back);
    }

    @Test
    public void mapsRefuseLockedLevelsAndOpenOpenOnes() {
        device = Started.app(0);
        Ui.menu(device, 1, ScreenName.MAP);
        assertFalse(state().isEnabled());
        final PuzzleLevel[] chinese = state().getLevels(false);
        int locked = 0;
        while (chinese[locked].getState() != PuzzleLevel.SolveState.UNREACHABLE) {
            locked++;
        }
        Ui.level(device, locked, "pointToIndex", R.id.map_image_map);
        device.advance(300);
        assertEquals(device.getActivity().getString(R.string.g_level_locked_unlock_it_by_solving_other_levels),
                ShadowToast.getTextOfLatestToast());
        assertEquals(ScreenName.MAP, Ui.screen(device).getScreenName());
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        Ui.menu(device, 0, ScreenName.MAP);
        assertTrue(state().isEnabled());
        Ui.level(device, 0, "pointToIndex", R.id.map_image_map);
        Started.waitFor(device, ScreenName.PLAY);
        assertSame(state().getLevels(true)[0], state().getAdTracker().getPuzzle());
    }

    @Test
    public void solvingALevelShowsThePanelAndOpensItsNeighbours() {
        device = Started.app(0);
        final PuzzleLevel level = playFirstChineseLevel();
        solveAndClose(ScreenName.MAP);
        assertTrue(level.isSolved());
        for (IntPair link : PieceLayout.getConnections()) {
            if (link.first == 0 || link.second == 0) {
                assertNotEquals(PuzzleLevel.SolveState.UNREACHABLE, state().getLevels(false)[link.first == 0 ? link.second : link.first].getState());
            }
        }
        final int stars = state().getPreferences().getInt("prefTotalStars", 0);
        assertEquals(level.getStars(false), stars);
        assertEquals(1, state().getPreferences().getInt("prefTotalNumSolvedLevels", 0));
        assertEquals("" + stars, ((TextView) device.getActivity().findViewById(R.id.map_text_number_stars)).getText().toString());
    }

    @Test
    public void artGroupToLevelToPlaySolved() {
        device = Started.app(0);
        Ui.menu(device, 2, ScreenName.ART_GROUPS);
        final LevelGroup[] groups = Ui.field(Ui.screen(device), "levelGroups");
        Ui.tap(device, groups[0].origin);
        Started.waitFor(device, ScreenName.ART_LEVELS);
        assertSame(groups[0], state().getSelectedPiece());
        final Point[] nodes = Ui.field(Ui.screen(device), "nodePositions");
        Ui.tapIn(device, R.id.artlevels_image, nodes[0]);
        Started.waitFor(device, ScreenName.PLAY);
        final PuzzleLevel level = state().getAdTracker().getPuzzle();
        assertSame(groups[0].levels[0], level);
        solveAndClose(ScreenName.ART_LEVELS);
        assertTrue(level.isSolved());
        // the link from the first level opens the second
        assertEquals(PuzzleLevel.SolveState.UNSOLVED, groups[0].levels[1].getState());
    }

    @Test
    public void settingsChangeWhatTheGameReads() {
        device = Started.app(0);
        Ui.menu(device, 5, null);
        device.settle();
        assertNotNull(device.getActivity().getFragmentManager().findFragmentByTag("settingsFragmentTag"));
        assertTrue(state().getPreferences().isTimerEnabled());
        assertTrue(device.press(device.getActivity().getString(R.string.settings_timer_title)));
        assertFalse(state().getPreferences().isTimerEnabled());
        device.back();
        assertEquals(null, device.getActivity().getFragmentManager().findFragmentByTag("settingsFragmentTag"));
        assertEquals(ScreenName.MAIN_MENU, Ui.screen(device).getScreenName());
        // a level now starts without its timer
        playFirstChineseLevel();
        assertEquals(null, state().getAdTracker().getTimeText());
    }

    @Test
    public void backLeavesTheMapThenEndsTheActivity() {
        device = Started.app(0);
        Ui.menu(device, 0, ScreenName.MAP);
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        device.back();
        device.advance(500);
        assertTrue(device.getActivity().isFinishing());
    }
}
