package com.torderen.tangram.screen.v2;

import android.graphics.Bitmap;

import com.torderen.FragmentHolderScreen;
import com.torderen.GameHost;
import com.torderen.tangram.ProgressManager;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.screen.levelcleared.LevelClearedScreen;
import com.torderen.tangram.screen.v1.PlayScreen1;

/**
 * The PLAY screen with the second set's end: after the end animation the level-cleared panel
 * shows in the fragment holder, and closing it comes back here, where the screen leaves for the
 * one before. The solved level also unlocks its achievements on the game services, submits the
 * stars and saves the game to the cloud.
 */
public class PlayScreen2 extends PlayScreen1 {
    /** The panel to show once the end animation is over; null once shown. */
    private LevelClearedScreen levelCleared;
    private boolean clearedShown;

    public PlayScreen2(GameHost host) {
        super(host);
    }

    @Override
    public void update(double timestep) {
        super.update(timestep);
        // clearedShown is set once the panel has been shown. Coming back with the level still
        // finished means the panel was closed, so the screen leaves.
        if (clearedShown && game.isFinished()) {
            // back here from the level-cleared panel
            host.endFragment();
        }
    }

    @Override
    protected void endLevel(PuzzleLevel level) {
        final ProgressManager state = host.getState();
        final boolean master = state.isMasterMode();
        // Stars of the mode the level was played in.
        winScore = level.getStars(master);
        // Reset so that update does not leave before the new panel has been shown.
        clearedShown = false;
        int bonus = 0;
        // Each achievement returned by solveLevel adds its points to the bonus and is unlocked on
        // the game services.
        for (Achievement2 achievement : state.solveLevel(level)) {
            bonus += achievement.getPoints();
            host.unlockAchievement(achievement.getId());
        }
        // Read after solveLevel, so the total includes this level.
        final int totalStars = state.getPreferences().getInt("prefTotalStars", 0);
        host.submitLeaderboardScore("YOUR_LEADERBOARD_ID", totalStars, false);
        host.saveGameToCloud();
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
            // A copy, because the backbuffer is drawn over in later frames.
            levelCleared.setBuffer(backbuffer.copy(Bitmap.Config.ARGB_8888, false));
            ((FragmentHolderScreen) host.getScreenCreator().createScreen(ScreenFactory.ScreenName.FREGMENT_HOLDER))
                    .setScreenFragment(levelCleared);
            levelCleared = null;
            clearedShown = true;
            host.setScreen(ScreenFactory.ScreenName.FREGMENT_HOLDER);
        }
        return true;
    }
}
