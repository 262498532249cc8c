package com.torderen.tangram.board;

import com.torderen.util.Point;
import com.torderen.util.Polygon;

import com.torderen.tangram.board.PuzzleLevel.LevelConfig;
import com.torderen.tangram.board.PuzzleLevel.LevelType;

/**
 * The art levels: each art group takes three of the block shapes of the Chinese set, which the
 * seven standard tiles cover, with copies of their configs, tile tables and hint tiles.
 */
public class ArtLevelData {
    private static final int LEVELS_PER_GROUP = 3;

    public static final Point[][] artPositionTable = PieceLayout.chinaPositions;
    public static final int[][] artOrientationTable = PieceLayout.chinaOrientations;
    /** All art levels use the stricter win threshold. */
    public static final int[][] artDisplayFlags = new int[10][LEVELS_PER_GROUP];

    /**
     * Block shape of level i of an art group: the blocks from 11 on, three to a group, which are
     * none of the early Chinese levels.
     */
    private static int blockIndex(LevelType type, int i) {
        // Groups use blocks 11 on, three each. Art index 2, level 1 gives 11 + 6 + 1 = 18, and
        // groups 0..9 use blocks 11..40.
        return 11 + LEVELS_PER_GROUP * type.artIndex() + i;
    }

    public static Polygon[] getArtTiles(boolean scaled) {
        return PieceLayout.createChinaPieces(scaled);
    }

    public static Polygon createArtShape(LevelType type, int i, boolean scaled) {
        // The returned array's first shape is the level's outline.
        return PieceLayout.createChinaShapes(scaled, true, blockIndex(type, i))[0];
    }

    public static Polygon[] getArtPolygons(LevelType type, boolean scaled) {
        final Polygon[] shapes = new Polygon[LEVELS_PER_GROUP];
        for (int i = 0; i < shapes.length; i++) {
            shapes[i] = createArtShape(type, i, scaled);
        }
        return shapes;
    }

    /**
     * New config objects, so that no art level shares a config with a Chinese level.
     */
    public static LevelConfig[] getArtConfigs(LevelType type) {
        final LevelConfig[] configs = new LevelConfig[LEVELS_PER_GROUP];
        for (int i = 0; i < configs.length; i++) {
            final LevelConfig c = PieceLayout.chinaLevels[blockIndex(type, i)];
            // The origin is stored relative to DEFAULT_ORIGIN, as the difference of the two
            // points. The other fields are passed through unchanged.
            configs[i] = new LevelConfig(c.layout, c.mirroredIndices,
                    new Point(c.origin.x - LevelConfig.DEFAULT_ORIGIN.x, c.origin.y - LevelConfig.DEFAULT_ORIGIN.y),
                    c.tileCount, c.moves, c.getDifficulty(), c.tileIndex, c.variant, c.offset);
        }
        return configs;
    }

    /**
     * Which levels are open at the start: the first one; the links of the group open the rest.
     */
    public static boolean[] getOpenFlags(LevelType type) {
        final boolean[] open = new boolean[LEVELS_PER_GROUP];
        // Only level 0 starts open; the others stay false.
        open[0] = true;
        return open;
    }
}
