package com.torderen.tangram.screen.v2;

import android.graphics.Bitmap;

import com.torderen.FragmentHolderScreen;
import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.ProgressManager;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.board.TangramGame;
import com.torderen.tangram.screen.levelcleared.LevelClearedScreen;
import com.torderen.util.UiUtils;

import java.util.ArrayList;

/**
 * Plays the level that the map or the art levels loaded into the game before switching here. A
 * solved level is marked and rewarded; after the end animation the level-cleared panel shows in
 * the fragment holder, and closing it comes back here, where the screen leaves for the one before.
 */
public class PlayScreen2 extends Screen {
    private final GameHost host;
    private TangramGame game;
    /** True once the end of the current level has been handled. */
    private boolean ended;
    private int winScore;
    /** The panel to show once the end animation is over; null once shown. */
    private LevelClearedScreen levelCleared;
    private boolean clearedShown;

    public PlayScreen2(GameHost host) {
        this.host = host;
    }

    @Override
    public void update(double timestep) {
        final ArrayList<GRendererView.InputEvents.TouchEvent> touches = host.getInputEvents().drainTouches();
        host.getInputEvents().clear();
        if (!game.isFinished()) {
            ended = false;
            clearedShown = false;
            game.onTouch(timestep, touches);
            game.update(timestep);
            final String message = game.consumeMessage();
            if (message != null) {
                UiUtils.showToast(host.getActivity(), message);
            }
        }
        if (game.isFinished() && !ended) {
            ended = true;
            endLevel(game.getPuzzle());
        } else if (clearedShown) {
            // back here from the level-cleared panel
            host.endFragment();
        }
    }

    private void endLevel(PuzzleLevel level) {
        final ProgressManager state = host.getState();
        final boolean master = state.isMasterMode();
        winScore = level.getStars(master);
        int bonus = 0;
        for (Achievement2 achievement : state.solveLevel(level)) {
            bonus += achievement.getPoints();
            host.isAchievementUnlocked(achievement.getId());
        }
        final int totalStars = state.getPreferences().getInt("prefTotalStars", 0);
        host.setAchievementProgress("YOUR_LEADERBOARD_ID", totalStars, false);
        host.signOut();
        levelCleared = new LevelClearedScreen(host, level, new Achievement2.Stats(level.type, master, totalStars),
                bonus, game.getTimeText(), false, new GameHost.Task2() {
                    @Override
                    public void run() {
                        host.endFragment();
                    }
                });
    }

    @Override
    public boolean render(double timestep, Bitmap backbuffer) {
        if (!game.isFinished()) {
            game.draw(timestep, backbuffer);
        } else if (!game.animateLevelEnd(timestep, backbuffer, winScore) && levelCleared != null) {
            levelCleared.setBuffer(backbuffer.copy(Bitmap.Config.ARGB_8888, false));
            ((FragmentHolderScreen) host.getScreenCreator().createScreen(ScreenFactory.ScreenName.FREGMENT_HOLDER))
                    .setScreenFragment(levelCleared);
            levelCleared = null;
            clearedShown = true;
            host.setScreen(ScreenFactory.ScreenName.FREGMENT_HOLDER);
        }
        return true;
    }

    @Override
    public void hide(boolean animated) {
        game.setPaused(true);
    }

    @Override
    public void show2() {
        game = host.getState().getAdTracker();
        game.setPaused(false);
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.PLAY;
    }
}
