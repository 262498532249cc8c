package com.torderen.tangram.board;

import com.torderen.GameHost;
import com.torderen.tangram.R;
import com.torderen.util.Point;
import com.torderen.util.UiUtils;

/**
 * One group of art levels as the art screens show it: a ring on the groups screen and a column of
 * level nodes on the levels screen.
 */
public class LevelGroup {
    private static final int[] NAMES = {R.string.art_group_0, R.string.art_group_1, R.string.art_group_2,
            R.string.art_group_3, R.string.art_group_4, R.string.art_group_5, R.string.art_group_6,
            R.string.art_group_7, R.string.art_group_8, R.string.art_group_9};
    /** Ring centres in the 480x720 design frame: rows of three and two. */
    private static final float[][] ORIGINS = {{80, 170}, {240, 170}, {400, 170}, {160, 320}, {320, 320},
            {80, 470}, {240, 470}, {400, 470}, {160, 620}, {320, 620}};

    /** Art index 0..9. */
    public final int groupId;
    public final String name;
    /** The group's levels, the same array that the progress holds. */
    public final PuzzleLevel[] levels;
    /** Per level, the offset of its shape inside its node. */
    public final Point[] positions;
    /** Unlock links: a locked level linked to a solved one opens. */
    public final int[][] unlockLinks;
    /** Level nodes per column. */
    public final int[] nodesPerColumn;
    /** Index of the goal level, marked on the screens. */
    public final int goalLevelIndex;
    /** The level whose shape stands for the group. */
    public final int iconLevelIndex;
    /** Ring centre in screen pixels. */
    public Point origin;

    private LevelGroup(GameHost host, int groupId, PuzzleLevel[] levels) {
        this.groupId = groupId;
        // groupId indexes NAMES and ORIGINS, so at most ten groups fit. An eleventh throws an
        // index error.
        this.name = host.getActivity().getString(NAMES[groupId]);
        this.levels = levels;
        positions = new Point[levels.length];
        // One link per neighbouring pair, so three levels give {0,1} and {1,2}. An empty levels
        // array makes a negative array size here.
        unlockLinks = new int[levels.length - 1][];
        for (int i = 0; i < levels.length; i++) {
            positions[i] = new Point(0f, 0f);
            if (i > 0) {
                unlockLinks[i - 1] = new int[] {i - 1, i};
            }
        }
        // A single column holding every level.
        nodesPerColumn = new int[] {levels.length};
        goalLevelIndex = levels.length - 1;
        iconLevelIndex = 0;
        // Converted from the 480x720 design frame to screen pixels once, at construction.
        origin = UiUtils.toLayoutPoint(new Point(ORIGINS[groupId][0], ORIGINS[groupId][1]));
    }

    public static LevelGroup[] createGroups(GameHost host, PuzzleLevel[][] grouped) {
        final LevelGroup[] groups = new LevelGroup[grouped.length];
        for (int i = 0; i < grouped.length; i++) {
            // A group's id is its position in grouped.
            groups[i] = new LevelGroup(host, i, grouped[i]);
        }
        return groups;
    }
}
