/*
 * Builds the array of puzzle levels for one level type and rebuilds single levels. loadLevels
 * picks the type's goal shapes and configs, then for each index reads that level's saved JSON from
 * the shared AppState store under a key from levelKey. When nothing is stored or the JSON fails to
 * parse, it constructs a fresh level instead. rebuildLevel makes a new shape for an existing level
 * while keeping its config, solve state and hint flag, checks tile area against shape area, and
 * saves the result over the stored JSON.
 */
package com.torderen.tangram.board;

import com.torderen.AbGActivity;
import com.torderen.PrefsStore;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.Point;
import com.torderen.util.Polygon;

import com.torderen.tangram.board.PuzzleLevel.LevelConfig;
import com.torderen.tangram.board.PuzzleLevel.LevelType;

import org.json.JSONException;

/**
 * Loads and rebuilds puzzle levels.
 */
public class LevelLoader
{
    /**
     * The LevelConfig constructor adds DEFAULT_ORIGIN to a non-null origin, so subtracting it here
     * keeps each absolute origin: (250, 460) is passed as (10, 10) and comes back as (250, 460).
     * Each copy gets tileIndex 0, variant 0 and a zero offset, while difficulty and current moves
     * carry over and scoring is recomputed from them.
     */
    private static LevelConfig[] shiftConfigs(LevelConfig[] unscaledConfigs)
    {
        LevelConfig[] scaledConfigs = new LevelConfig[unscaledConfigs.length];
        final Point zeroOffset = new Point(0f, 0f);
        for (int i = 0; i < unscaledConfigs.length; i++)
        {
            final LevelConfig unscaled = unscaledConfigs[i];
            scaledConfigs[i] = new LevelConfig(unscaled.layout, unscaled.mirroredIndices,
                    new Point(unscaled.origin.x - LevelConfig.DEFAULT_ORIGIN.x,
                            unscaled.origin.y - LevelConfig.DEFAULT_ORIGIN.y),
                    unscaled.tileCount, unscaled.moves, unscaled.getDifficulty(), 0, 0, zeroOffset);
        }
        return scaledConfigs;
    }

    /**
     * EURO maps to "true", CHINA to "false" and art types to their enum name, with "_MM" added for
     * scaled levels: EURO index 3 scaled gives "LevelId_3_true_MM", ART2 index 0 unscaled gives
     * "LevelId_0_ART2".
     */
    private static String levelKey(int levelIndex, LevelType levelType, boolean scaled) {
        String modifier = (levelType == LevelType.EURO || levelType == LevelType.CHINA)
                ? String.valueOf(levelType == LevelType.EURO)
                : levelType.name();
        return "LevelId_" + levelIndex + "_" + modifier + (!scaled ? "" : "_MM");
    }

    public static PuzzleLevel[] loadLevels(LevelType levelType, boolean restart, boolean scaled, boolean useArtOpenFlags) {

        Polygon[] shapes;
        LevelConfig[] configs;

        int levelCount;

        if (levelType == LevelType.EURO) {
            shapes = PieceLayout.createEuroShapes(scaled, false, -1);
            configs = PieceLayout.euroLevels;
            if (scaled) configs = shiftConfigs(configs);
        }
        else if (levelType == LevelType.CHINA) {
            shapes = PieceLayout.createChinaShapes(scaled, false, -1);
            configs = PieceLayout.chinaLevels;
            if (scaled) configs = shiftConfigs(configs);
        }
        else if (levelType.isArt())
        {
            shapes = ArtLevelData.getArtPolygons(levelType, scaled);
            configs = ArtLevelData.getArtConfigs(levelType);
            if (scaled) configs = shiftConfigs(configs);
        }
        else
        {
            throw new IllegalStateException();
        }

        // The count comes from the shapes array, so configs and the art open flags must have at
        // least as many entries.
        levelCount = shapes.length;

        PuzzleLevel[] loadedLevels = new PuzzleLevel[levelCount];

        // When used, an art level's open flag makes it UNSOLVED, and an unset flag makes it
        // UNREACHABLE.
        boolean[] artOpen = (levelType.isArt() && useArtOpenFlags) ? ArtLevelData.getOpenFlags(levelType) : null;
        final PrefsStore prefsStore = AppState.getInstance();

        for (int levelIndex = 0; levelIndex < levelCount; levelIndex++)
        {
            final String levelKey = levelKey(levelIndex, levelType, scaled);
            // With restart set, the stored JSON is cleared first, so every level of the type is
            // built fresh below.
            if (restart) prefsStore.clearLevelJson(levelKey);
            String levelJson = prefsStore.getLevelJson(levelKey);

            // A JSONException leaves the slot null, so an unreadable save falls through to a fresh
            // level rather than failing the whole load.
            if (levelJson != null) try {
                loadedLevels[levelIndex] = PuzzleLevel.fromJson(levelJson, levelKey, levelIndex, levelType, configs[levelIndex]);
            } catch (JSONException ignore) { }

            PuzzleLevel.SolveState artState = (artOpen != null)
                    ? (artOpen[levelIndex] ? PuzzleLevel.SolveState.UNSOLVED : PuzzleLevel.SolveState.UNREACHABLE)
                    : null;

            if (loadedLevels[levelIndex] == null) {
                loadedLevels[levelIndex] = new PuzzleLevel(levelKey, levelIndex, levelType, shapes[levelIndex], levelType.getTileShapes(scaled), true, configs[levelIndex], artState, false);
            }
        }
        return loadedLevels;
    }

    public static PuzzleLevel rebuildLevel(PuzzleLevel level, boolean scaled)
    {
        final LevelType levelType = level.type;
        final int levelIndex = level.getIndex();

        String levelKey = levelKey(levelIndex, levelType, scaled);

        final Polygon newShape;
        if (levelType.isArt())
        {
            newShape = ArtLevelData.createArtShape(levelType, levelIndex, scaled);
        }
        else if (levelType == LevelType.EURO)
        {
            newShape = PieceLayout.createEuroShapes(scaled, true, levelIndex)[0];
        }
        else if (levelType == LevelType.CHINA)
        {
            newShape = PieceLayout.createChinaShapes(scaled, true, levelIndex)[0];
        }
        else
        {
            throw new IllegalStateException();
        }
        // The old config, solve state and hint flag carry over, but snapped flags start cleared;
        // the key follows the scaled argument, so save writes under the scaled or unscaled key.
        PuzzleLevel newLevel = new PuzzleLevel(levelKey, levelIndex, levelType, newShape,
                levelType.getTileShapes(scaled), true, level.getConfig(), level.getState(), level.isHintUsed());

        double totalPieceArea = 0;
        for (int i = 0; i < newLevel.tiles.length; i++)
        {
            totalPieceArea += newLevel.tiles[i].getArea();
        }
        double shapeArea = newLevel.shape.getArea();

        // Tile areas must sum to within 1% of the shape area: for a shape area of 1000, totals
        // from 990 to 1010 pass. A mismatch is only logged; the level is still saved and returned.
        if (totalPieceArea < (shapeArea * 0.99) || totalPieceArea > (shapeArea * 1.01))
        {
            String shapeErrorMessage = "SCALED SHAPE PROBLEM: ("
                    + levelType.name() + " TilesArea=" + totalPieceArea + ", ShapeArea=" + shapeArea;
            AnalyticsManager.logException(AbGActivity.getInstance(), new IllegalStateException(shapeErrorMessage), true);
        }
        newLevel.save();
        return newLevel;
    }

}
