/*
 * Checks playing a level and how it ends, with each test starting the app past the package check
 * on the main menu. Two tests load the Chinese map's first level through play and lay pieces with
 * Solutions, using real drags through the game's touch handling. They then check the game's
 * finished flag, the level's solve state, the fragment holder's panel and where back leads. A
 * third test loads a level whose stored pieces all sit on one spot and checks that the game turns
 * the loaded level's own pieces. The last test calls solveLevel directly and checks the
 * solved-level count, stars, coins and unlocked achievements stored in the preferences.
 */
package com.torderen.tangram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torderen.FragmentHolderScreen;
import com.torderen.device.Device;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.board.AppState;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.board.TangramGame;
import com.torderen.tangram.screen.levelcleared.LevelClearedScreen;
import com.torderen.util.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The PLAY screen and the end of a level. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /** Loads the first level of the Chinese map and shows PLAY, as the map does on a tap. */
    private static PuzzleLevel play(Device device) {
        final ProgressManager state = device.getActivity().getState();
        final PuzzleLevel level = state.getLevels(false)[0];
        // The game is loaded directly with the manager's current master mode, so PLAY is reached
        // from the main menu without passing through the map.
        state.getGame().loadPuzzle(level, false, state.isMasterMode());
        device.getActivity().setScreen(ScreenName.PLAY);
        Started.waitFor(device, ScreenName.PLAY);
        return level;
    }

    @Test
    public void aSolvedLevelEndsMarkedSolvedWithThePanel() {
        final Device device = Started.app(0);
        final PuzzleLevel level = play(device);
        Solutions.solve(device);
        // The finished flag and the SOLVED state are set by the time Solutions.solve returns; only
        // the panel needs a wait.
        assertTrue(device.getActivity().getState().getGame().isFinished());
        assertEquals(PuzzleLevel.SolveState.SOLVED, level.getState());
        Started.waitFor(device, ScreenName.FREGMENT_HOLDER);
        // The fragment holder keeps its shown fragment in a private field named fragment, read
        // here by reflection.
        final Object panel = ReflectionHelpers.getField(device.getActivity().getCurrentScreen(), "fragment");
        assertTrue(panel instanceof LevelClearedScreen);
        // closing the panel leaves PLAY for the screen before it
        device.back();
        Started.waitFor(device, ScreenName.MAIN_MENU);
        // The previous screen is PLAY because play switched straight from the main menu to PLAY.
        assertEquals(ScreenName.PLAY, device.getActivity().getPreviousScreenName());
    }

    @Test
    public void aLevelNotCoveredDoesNotEnd() {
        final Device device = Started.app(0);
        final PuzzleLevel level = play(device);
        final TangramGame game = device.getActivity().getState().getGame();
        // the last piece stays where it lay
        final com.torderen.util.Point away = level.tiles[3].getLocation();
        Solutions.solve(device, 6);
        // Two more seconds give the level time to end if it were going to; the game must still be
        // unfinished and PLAY still shown.
        device.advance(2000);
        assertFalse(game.isFinished());
        assertFalse(level.isSolved());
        assertEquals(ScreenName.PLAY, device.getActivity().getCurrentScreen().getScreenName());
        // The tolerance is half a pixel, so laying the other six pieces must not have shifted
        // piece 3.
        assertEquals(away.x, level.tiles[3].getLocation().x, 0.5f);
    }

    @Test
    public void piledUpPiecesAreLaidOutAnew() {
        final Device device = Started.app(0);
        final ProgressManager state = device.getActivity().getState();
        final PuzzleLevel level = state.getLevels(false)[0];
        // a layout kept with every piece on the same spot
        for (Polygon tile : level.tiles) {
            // Every stored tile is put at (100, 100) before loading; loadPuzzle then holds a
            // different level object, as assertNotSame checks.
            tile.setLocation(100, 100, true);
        }
        final TangramGame game = state.getGame();
        game.loadPuzzle(level, false, false);
        final PuzzleLevel loaded = game.getPuzzle();
        assertNotSame(level, loaded);
        // the pieces that the game turns and moves are the new level's
        final Polygon[][] turns = ReflectionHelpers.getField(game, "rotationStates");
        final int[] turn = ReflectionHelpers.getField(game, "rotationIndex");
        for (int i = 0; i < loaded.tiles.length; i++) {
            assertSame(loaded.tiles[i], turns[i][turn[i]]);
        }
    }

    @Test
    public void solvingRewardsOnce() {
        final Device device = Started.app(0);
        final ProgressManager state = device.getActivity().getState();
        final AppState prefs = state.getPreferences();
        final PuzzleLevel level = state.getLevels(false)[0];
        // The map's star count before solving, read with the type's max board size as the default.
        // After one solve it is expected to be this count plus the level's capacity.
        final int mapStars = prefs.getInt(level.type.getStarsKey(false), level.type.getMaxBoardSize());
        final List<Achievement2> unlocked = state.solveLevel(level);
        assertTrue(level.isSolved());
        // Both totals are read with a default of 0, so after one solve they must equal 1 and the
        // level's non-master stars.
        assertEquals(1, prefs.getInt("prefTotalNumSolvedLevels", 0));
        assertEquals(level.getStars(false), prefs.getInt("prefTotalStars", 0));
        assertEquals(mapStars + level.getCapacity(), prefs.getInt(level.type.getStarsKey(false), 0));
        // the first solved level completes the first achievement, whose coins come on top
        assertEquals(1, unlocked.size());
        assertTrue(unlocked.get(0).isUnlocked());
        // The coin total is the starting score, plus the level's non-master coins, plus the points
        // of the one achievement just unlocked.
        assertEquals(AppState.DEFAULT_SCORE + level.getCoins(false) + unlocked.get(0).getPoints(),
                prefs.getInt("prefTotalCoins", 0));
        // solving it again earns nothing
        assertTrue(state.solveLevel(level).isEmpty());
        assertEquals(1, prefs.getInt("prefTotalNumSolvedLevels", 0));
        assertEquals(level.getStars(false), prefs.getInt("prefTotalStars", 0));
        // a master level is worth two stars more
        state.toggleMasterMode();
        // After the toggle, getLevels(false) gives the master version of the first level, worth
        // two stars more than its plain version.
        final PuzzleLevel master = state.getLevels(false)[0];
        assertEquals(master.getStars(false) + 2, master.getStars(true));
        state.solveLevel(master);
        // Total stars add the plain solve's plain stars to the master solve's master stars, so the
        // master version counts even though its plain version was already solved.
        assertEquals(level.getStars(false) + master.getStars(true), prefs.getInt("prefTotalStars", 0));
        assertTrue(Achievement2.achievementsById.get("YOUR_ACHIEVEMENT_ID_5").isUnlocked());
    }
}
