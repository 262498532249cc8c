/*
 * Checks board rules without the UI: AppState reads settings from the default preferences on every
 * call, achievements have unique ids and keep their unlocked flag across a process reset, and
 * every art level's shape has the area of its tiles. Each test starts from Device.resetProcess,
 * and preferences written earlier in the same test are still there after a reset, so init reads
 * them back.
 */
package com.torderen.tangram.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torderen.device.Device;
import com.torderen.util.Polygon;
import com.torderen.util.UiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;

/** The rules that the board's own classes hold: settings, achievements and the art levels. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Each test begins from a reset process; unlockedAchievementsAreKept makes the same call
        // mid-test to stand for a restart.
        Device.resetProcess();
    }

    @Test
    public void settingsAreReadLive() {
        final AppState state = AppState.init(context);
        // A second init returns the same instance.
        assertSame(state, AppState.init(context));
        assertTrue(state.isSoundEnabled());
        assertFalse(state.areNewLevelNotificationsDisabled());
        // the settings screen writes the default preferences directly
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefSoundEnabled", false).putBoolean("prefNewLevelNotificationsDisabled", true).commit();
        // The getters see the direct write without any reload, so AppState keeps no copy of these
        // two flags.
        assertFalse(state.isSoundEnabled());
        assertTrue(state.areNewLevelNotificationsDisabled());
    }

    @Test
    public void unlockedAchievementsAreKept() {
        AppState.init(context);
        final Achievement2[] all = Achievement2.createAll();
        // There are between 1 and 21 achievements.
        assertTrue(all.length > 0 && all.length <= 21);
        final HashSet<String> ids = new HashSet<String>();
        for (Achievement2 achievement : all) {
            // HashSet.add returns false for a repeated id, so a duplicate fails here; each
            // achievement must also be the object registered under its id.
            assertTrue(ids.add(achievement.getId()));
            assertSame(achievement, Achievement2.achievementsById.get(achievement.getId()));
            assertFalse(achievement.isUnlocked());
        }
        // Only achievement 1 is unlocked, so after the reset the check can tell a flag kept per id
        // from one set on all.
        all[1].setUnlocked(true);
        Device.resetProcess();
        AppState.init(context);
        final Achievement2[] again = Achievement2.createAll();
        assertTrue(again[1].isUnlocked());
        assertFalse(again[0].isUnlocked());
    }

    @Test
    public void artLevelsHaveTilesThatFillTheirShape() {
        // The art shapes are built for a 480 by 720 screen; usableHeight is private, so it is set
        // through reflection.
        UiUtils.screenWidth = 480;
        UiUtils.screenHeight = 720;
        ReflectionHelpers.setStaticField(UiUtils.class, "usableHeight", 720);
        for (PuzzleLevel.LevelType type : PuzzleLevel.LevelType.allArtTypes()) {
            final Polygon[] levels = ArtLevelData.getArtPolygons(type, false);
            final PuzzleLevel.LevelConfig[] configs = ArtLevelData.getArtConfigs(type);
            final boolean[] open = ArtLevelData.getOpenFlags(type);
            // The first level of every art type is open.
            assertTrue(open[0]);
            for (int i = 0; i < levels.length; i++) {
                double tiles = 0;
                for (Polygon tile : ArtLevelData.getArtTiles(false)) {
                    tiles += tile.getArea();
                }
                // The tiles together must match the level's area within 1 %: a level of area 10
                // 000 allows tiles summing to 9 900 through 10 100.
                assertEquals(type + " " + i, levels[i].getArea(), tiles, levels[i].getArea() * 0.01);
                // createArtShape must give the same area as the polygon list, to within 1e-6.
                assertEquals(levels[i].getArea(), ArtLevelData.createArtShape(type, i, false).getArea(), 1e-6);
                // Each level's layout index must pick a row of exactly seven positions.
                assertEquals(7, ArtLevelData.artPositionTable[configs[i].layout].length);
            }
        }
    }
}
