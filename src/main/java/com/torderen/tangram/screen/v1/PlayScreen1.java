package com.torderen.tangram.screen.v1;

import android.graphics.Bitmap;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.board.TangramGame;
import com.torderen.util.UiUtils;

import java.util.ArrayList;

/**
 * Plays the level that the map or the art levels loaded into the game before switching here. A
 * solved level is marked and rewarded, then the level-cleared animation runs until back returns
 * to the screen before.
 */
public class PlayScreen1 extends Screen {
    protected final GameHost host;
    protected TangramGame game;
    /** True once the end of the current level has been handled. */
    private boolean ended;
    /** Stars shown by the level-cleared animation. */
    protected int winScore;

    public PlayScreen1(GameHost host) {
        this.host = host;
    }

    @Override
    public void update(double timestep) {
        // Touches are taken before the queue is cleared, so this frame's touches still reach the
        // game; other queued events are dropped.
        final ArrayList<GRendererView.InputEvents.TouchEvent> touches = host.getInputEvents().drainTouches();
        host.getInputEvents().clear();
        if (!game.isFinished()) {
            // Reset while a level runs, so the next finish, after another level is loaded, is
            // handled again.
            ended = false;
            game.onTouch(timestep, touches);
            game.update(timestep);
            final String message = game.consumeMessage();
            if (message != null) {
                UiUtils.showToast(host.getActivity(), message);
            }
        }
        // update runs every frame, and ended keeps endLevel to once per finish.
        if (game.isFinished() && !ended) {
            ended = true;
            endLevel(game.getPuzzle());
        }
    }

    /** Marks the solved level and rewards it, once. */
    protected void endLevel(PuzzleLevel level) {
        // Read before solveLevel marks the level. An already-solved level shows 0 stars, a new one
        // its capacity.
        winScore = level.isSolved() ? 0 : level.getCapacity();
        host.getState().solveLevel(level);
    }

    @Override
    public boolean render(double timestep, Bitmap backbuffer) {
        if (game.isFinished()) {
            game.showLevelCleared(timestep, backbuffer, winScore);
        } else {
            game.draw(timestep, backbuffer);
        }
        return true;
    }

    @Override
    public void hide(boolean animated) {
        game.setPaused(true);
    }

    @Override
    public void show() {
        // Fetched on every show, because the previous screen loads the level into the game before
        // switching here.
        game = host.getState().getGame();
        game.setPaused(false);
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.PLAY;
    }
}
