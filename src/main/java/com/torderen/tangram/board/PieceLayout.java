/*
 * Holds the fixed data for two puzzle sets, named euro and china, as static tables and factory
 * methods. Piece placements and orientations sit in paired 2-D arrays, and level settings sit in
 * two 42-entry arrays of PuzzleLevel.LevelConfig. Each map is a node list, index pairs into that
 * list, and an array of small offsets. The six map getters build their array on the first call and
 * then hand back that stored array. The shape and piece factories build new Polygon objects on
 * every call, on a base scale of 9.5 for china and 1.4 for euro, multiplied by 0.9 when smaller is
 * true.
 */
package com.torderen.tangram.board;

import com.torderen.util.IntPair;
import com.torderen.util.Point;
import com.torderen.util.Polygon;

/**
 * Every member is static and nothing is kept per instance, so the class is used through its name.
 * The only fields ever reassigned are the six private caches below; the public tables are final
 * references, though the arrays they point to can still be written.
 */
public class PieceLayout {

    /**
     * Null until getEuroMapNodes or getChinaMapNodes first runs. After that the getter returns
     * this same array object, so an element a caller replaces stays replaced for every later
     * caller.
     */
    private static Point[] euroNodeCache, chinaNodeCache;
    /**
     * Filled by getEuroMapLinks and getChinaMapLinks in the same build-once way. Each pair holds
     * two indices into the matching node array, so a link cache and its node cache are only
     * meaningful together.
     */
    private static IntPair[] euroLinkCache, chinaLinkCache;
    /**
     * Filled by getEuroMapYOffsets and getChinaMapYOffsets. No code in this class sets any of the
     * six caches back to null, so once a getter has run, the stored array is what every later call
     * returns.
     */
    private static int[] euroYOffsetCache, chinaYOffsetCache;

    /**
     * Seventeen rows of seven points each. Seven matches the number of pieces that
     * createChinaPieces and createEuroPieces build. The last row uses fractional coordinates
     * while the others are whole numbers, so it cannot be assumed to sit on an integer grid.
     */
    public static final Point[][] euroPositions
            = {{new Point(52, 255), new Point(113, 111), new Point(210,
            81), new Point(58, 173), new Point(310, 182), new Point(358,
            66), new Point(426, 134)}, {new Point(66, 264), new Point(128,
            111), new Point(230, 81), new Point(72, 177), new Point(359,
            118), new Point(308, 237), new Point(410, 237)}, {new Point(64,
            264), new Point(125, 111), new Point(227, 81), new Point(69,
            177), new Point(361, 121), new Point(406, 245), new Point(406,
            388)}, {new Point(55, 212), new Point(91, 111), new Point(193,
            81), new Point(88, 302), new Point(363, 121), new Point(408,
            245), new Point(408, 388)}, {new Point(65, 233), new Point(52,
            392), new Point(115, 139), new Point(102, 320), new Point(368,
            101), new Point(413, 225), new Point(413, 368)}, {new Point(65,
            243), new Point(65, 340), new Point(115, 149), new Point(273,
            53), new Point(362, 118), new Point(413, 238), new Point(413,
            382)}, {new Point(88, 210), new Point(50, 309), new Point(81,
            81), new Point(274, 53), new Point(362, 118), new Point(413,
            238), new Point(413, 382)}, {new Point(88, 253), new Point(128,
            406), new Point(98, 145), new Point(156, 321), new Point(311,
            104), new Point(363, 389), new Point(401, 206)}, {new Point(177, 
            333), new Point(124, 248), new Point(318, 293), new Point(376,
            136), new Point(268, 162), new Point(132, 156), new Point(179,
            66)}, {new Point(83, 296), new Point(318, 248), new Point(82,
            411), new Point(334, 157), new Point(149, 193), new Point(381,
            361), new Point(239, 97)}, {new Point(72, 269), new Point(148,
            99), new Point(261, 93), new Point(78, 168), new Point(365,
            157), new Point(72, 550), new Point(407, 552)}, {new Point(79,
            342), new Point(115, 430), new Point(84, 236), new Point(240,
            588), new Point(387, 398), new Point(238, 78), new Point(386,
            268)}, {new Point(127, 72), new Point(221, 110), new Point(138,
            185), new Point(366, 211), new Point(338, 102), new Point(52,
            309), new Point(111, 450)}, {new Point(386, 171), new Point(386,
            281), new Point(376, 568), new Point(196, 145), new Point(95,
            203), new Point(316, 100), new Point(162, 630)}, {new Point(60,
            307), new Point(110, 134), new Point(209, 108), new Point(65,
            210), new Point(332, 120), new Point(240, 659), new Point(411,
            246)}, {new Point(91, 422), new Point(391, 421), new Point(127,
            92), new Point(217, 173), new Point(116, 231), new Point(365, 
            269), new Point(323, 169)}, {new Point(422.22223f, 96.66667f),
        new Point(356.6667f, 127.77778f), new Point(337.7778f,
            244.44446f), new Point(278.8889f, 88.88889f), new Point(
                    106.66667f, 136.66667f), new Point(201.11111f, 230f),
        new Point(103.333336f, 268.8889f)}};

    /**
     * Seventeen rows of seven values each, the same shape as euroPositions. Keep the two tables
     * the same length and width if entries are added or removed.
     */
    public static final int[][] euroOrientations = {
        {0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 0, 2, 0},
        {0, 0, 0, 0, 0, 1, 0}, {5, 0, 0, 2, 0, 1, 0},
        {2, 4, 1, 4, 0, 1, 0}, {2, 7, 1, 1, 0, 1, 0},
        {1, 4, 0, 1, 0, 1, 0}, {2, 4, 1, 4, 0, 1, 0},
        {0, 1, 0, 3, 1, 2, 2}, {7, 4, 0, 4, 0, 1, 2},
        {0, 0, 0, 0, 0, 1, 0}, {2, 7, 1, 2, 1, 3, 3},
        {3, 0, 2, 1, 1, 1, 0}, {4, 7, 4, 6, 1, 1, 1},
        {0, 0, 0, 0, 0, 3, 0}, {4, 0, 7, 6, 1, 3, 3},
        {5, 0, 5, 1, 0, 1, 1}
    };

    /**
     * Ten rows of seven points each. This table has the same shape as chinaOrientations, so rows
     * should be added or removed in both together.
     */
    public static final Point[][] chinaPositions = {
        {new Point(265, 149), new Point(373,
            42), new Point(55, 134), new Point(
                    121, 44), new Point(280, 57), new Point(
                            155, 160), new Point(73, 300)}, {new Point(50,
            84), new Point(243, 184), new Point(406,
            55), new Point(357, 196), new Point(
                    102, 158), new Point(169, 55), new Point(
                                            310, 107)}, {new Point(210, 42),
        new Point(105, 178), new Point(63,
            112), new Point(133, 58), new Point(194,
            162), new Point(315, 73), new Point(
                    384, 147)}, {new Point(32, 378), new Point(62, 304),
        new Point(55, 207), new Point(191,
            196), new Point(366, 152), new Point(
                    151, 107), new Point(292, 55)}, {new Point(98, 188), new Point(
                        176, 157), new Point(239,
            79), new Point(348, 173), new Point(
                        82, 281), new Point(98, 73), new Point(380,
                                                73)}, {new Point(265, 149), new Point(
                            373, 42), new Point(
                                                    134, 55), new Point(44,
            121), new Point(
                                                            280, 57), new Point(
            155, 160), new Point(
                                                                                    73, 300)},
        {new Point(50, 84), new Point(
                                                                                388, 184), new Point(406,
            55), new Point(
                                                                                            276, 196), new Point(
                    102, 158), new Point(169, 55), new Point(
                                                                                                    310, 107)},
        {new Point(106, 42), new Point(
                                                                                                            209, 178), new Point(63,
            107), new Point(132,
                                                                                                                            162), new Point(
                            195, 57), new Point(315,
                                                                                                                            73), new Point(
                    384, 147)}, {new Point(32, 378), new Point(62, 304),
                new Point(55, 207), new Point(261,
                    196), new Point(367, 153), new Point(151, 107),
            new Point(292, 55)}, {new Point(304, 156), new Point(
                381, 192), new Point(239,
                    79), new Point(131, 172), new Point(82, 281),
            new Point(98, 73),
            new Point(380, 73)}
    };

    /**
     * Ten rows of seven values each, matching chinaPositions row for row.
     */
    public static final int[][] chinaOrientations = {
        {6, 6, 6, 0, 0, 2, 6},
        {3, 1, 4, 0, 1, 1, 5},
        {4, 2, 3, 3, 0, 6, 2},
        {3, 7, 6, 0, 1, 5, 1},
        {2, 6, 5, 3, 0, 6, 4},
        {6, 6, 6, 2, 0, 2, 6},
        {3, 1, 4, 0, 1, 1, 5},
        {4, 2, 3, 1, 0, 6, 2},
        {3, 7, 6, 0, 1, 5, 1},
        {4, 0, 5, 1, 0, 6, 4}
    };

    /**
     * Forty-two configurations, each built from nine arguments in this order: int, int array,
     * Point, int, int, double, int, int, Point. Every entry here passes null for the int array.
     * The third argument is either null or a Point such as (0, 40). The first argument stays
     * within 0–15, the seventh within 0–6 and the eighth within 0–7. The fourth and fifth
     * arguments grow unevenly along the list, from 3 and 0 in the first entry to 20 and 45 in the
     * last. chinaLevels also holds 42 entries and ends on 20 and 45.
     */
    public static final PuzzleLevel.LevelConfig[] euroLevels
            = {new PuzzleLevel.LevelConfig(2, null,
                    new Point(0f, 40f), 3, 0, 2.2, 4, 1, new Point(-26.6, -46.6)), new PuzzleLevel.LevelConfig(
                            1, null, new Point(0f, 60f), 3, 0, 2.6, 6, 2, new Point(-45.5,
                                    -4.4)), new PuzzleLevel.LevelConfig(2, null, new Point(0f,
                                            -5f), 3, 0, 2.4, 4, 0, new Point(0.0, -45.5)), new PuzzleLevel.LevelConfig(
                                                    1, null, new Point(0f,
                                                            18f), 5, 9, 3.6, 3, 1, new Point(-79.5, 97.3)), new PuzzleLevel.LevelConfig(
                                                                    6, null, null, 4, 6, 2.9, 3, 2, new Point(-58.1, -3.6)), new PuzzleLevel.LevelConfig(
                                                                            7, null, null, 3, 0, 2.3, 2, 7, new Point(9.6, -51.2)), new PuzzleLevel.LevelConfig(8, null,
                                                                                    new Point(0f, 30f), 3, 5, 2.4, 6, 2, new Point(
                                                                                            118.9, 0.0)), new PuzzleLevel.LevelConfig(3, null, null, 4, 6,
                                                                                                    2.8, 3, 5, new Point(58.1, -119.5)), new PuzzleLevel.LevelConfig(2, null,
                                                                                                            null, 4, 6, 2.7, 3, 4, new Point(15.1, -121.4)), new PuzzleLevel.LevelConfig(
                                                                                                                    5, null, null, 4, 7, 2.6, 6, 0, new Point(-45.4, 27.8)), new PuzzleLevel.LevelConfig(
                                                                                                                            9, null, new Point(0f, 30f), 5, 8, 3, 1, 1, new Point(95.7, 39)), new PuzzleLevel.LevelConfig(
                                                                                                                                    6, null, new Point(0f, 10f), 5, 8, 3.1, 3, 5,
                                                                                                                                    new Point(-58.1, 67.7)), new PuzzleLevel.LevelConfig(2, null, null, 5, 8, 3,
                                                                                                                                            0, 1, new Point(116.7, 119.3)), new PuzzleLevel.LevelConfig(3, null, null, 5,
                                                                                                                                                    9, 3.2, 1, 0, new Point(60.7, -128.8)), new PuzzleLevel.LevelConfig(0, null,
                                                                                                                                                            null, 6, 10, 3.1, 0, 5, new Point(-60.7, 26.6)), new PuzzleLevel.LevelConfig(
                                                                                                                                                                    10, null, null, 5, 12, 3.2, 6, 0, new Point(118.9, -59.4)), new PuzzleLevel.LevelConfig(
                                                                                                                                                                            5, null, null, 8, 17, 4, 3, 2, new Point(-122.5, 15.1)), new PuzzleLevel.LevelConfig(
                                                                                                                                                                                    6, null, new Point(-16f, 3f), 8, 17, 4.2, 1, 5, new Point(45.5,
                                                                                                                                                                                            52.5)), new PuzzleLevel.LevelConfig(0, null, null, 6, 12, 2.8, 4, 0, new Point(0,
                                                                                                                                                                                                    -123.2)), new PuzzleLevel.LevelConfig(6, null, new Point(0f, -15f), 7, 16,
                                                                                                                                                                                                            3.3, 3, 6, new Point(59.4, -34.5)), new PuzzleLevel.LevelConfig(3,
                                                                                                                                                                                                                    null, null, 6, 14, 2.9, 0, 2, new Point(0, 156.2)), new PuzzleLevel.LevelConfig(
                                                                                                                                                                                                                            11, null, new Point(0f, -150f), 8, 18, 3.3, 0, 0, new Point(-95.7,
                                                                                                                                                                                                                                    -167.8)), new PuzzleLevel.LevelConfig(0, null, new Point(0f, 20f), 8, 18,
                                                                                                                                                                                                                                    3.1, 0, 1, new Point(60.7, -109.9)), new PuzzleLevel.LevelConfig(1, null,
                                                                                                                                                                                                                                            new Point(0f, 20f), 8, 19, 3.6, 0, 4, new Point(-134, -15.1)), new PuzzleLevel.LevelConfig(
                                                                                                                                                                                                                                                    2, null, new Point(0f, -62f), 9, 19, 3.9, 2, 4, new Point(30.3, -189.5)),
                        new PuzzleLevel.LevelConfig(1, null,
                                new Point(0, 24f), 9, 21, 4,
                                4, 1, new Point(-40.5, 121.9)),
                        new PuzzleLevel.LevelConfig(0, null, null, 9, 21, 3.7,
                                2, 4, new Point(89.5, 68.9)),
                        new PuzzleLevel.LevelConfig(1, null, null,
                                10, 23, 3.9, 5, 3, new Point(-91.6, -102.3)),
                        new PuzzleLevel.LevelConfig(1, null, new Point(
                                    0, 35f), 10, 23, 4.1, 4, 0,
                                new Point(91, 13.6)),
                        new PuzzleLevel.LevelConfig(3, null,
                                new Point(-14f, 0f), 10, 24, 4, 0, 3, new Point(-88.4, 74)),
                        new PuzzleLevel.LevelConfig(6, null, null,
                                11, 24, 3.8, 2, 5, new Point(69.6, -95.5)),
                        new PuzzleLevel.LevelConfig(12, null, null, 11, 26,
                                4.4, 3, 6, new Point(25.2, -179.9)),
                        new PuzzleLevel.LevelConfig(13, null,
                                new Point(0, -35f), 11, 27, 4.2, 2, 7,
                                new Point(-64.3, -9.6)),
                        new PuzzleLevel.LevelConfig(5, null, null,
                                12, 28, 4.4, 4, 0, new Point(18.8, 109.9)),
                        new PuzzleLevel.LevelConfig(14, null, null, 10, 25,
                                3.6, 0, 6, new Point(95.7, 143.6)),
                        new PuzzleLevel.LevelConfig(5, null, null, 12,
                                32, 4.6, 1, 3, new Point(-18.8, 178)),
                        new PuzzleLevel.LevelConfig(3, null,
                                new Point(-12f, -38f), 13, 33, 4.8, 0,
                                3, new Point(-53.1, 202.3)),
                        new PuzzleLevel.LevelConfig(5, null, null, 13,
                                35, 4.7, 2, 3, new Point(8.1, -140.2)),
                        new PuzzleLevel.LevelConfig(1, null,
                                new Point(0, 25f), 14, 36, 5.3, 0,
                                7, new Point(91.6, 87.1)),
                        new PuzzleLevel.LevelConfig(2, null, null, 14, 38, 5,
                                0, 1, new Point(74.7, -15.1)),
                        new PuzzleLevel.LevelConfig(15, null,
                                new Point(0f, 30f), 12, 39, 3.8, 5, 3,
                                new Point(153.8, 59.4)),
                        new PuzzleLevel.LevelConfig(0, null, null, 20, 45, 5.4, 0, 5,
                                new Point(-98.4, -64.3))
                    };

    /**
     * A second list of level configurations. Unlike euroLevels, some entries pass an int array
     * in the second argument instead of null.
     */
    public static final PuzzleLevel.LevelConfig[] chinaLevels = {
        new PuzzleLevel.LevelConfig(1, null,
                new Point(0f, 15f), 3, 0, 3.4, 3,
                1, new Point(102.9, 65.3)),
        new PuzzleLevel.LevelConfig(0, null,
                new Point(0f, 25f), 3, 0, 2.3,
                6, 2, new Point(-31.6, -15.8)),
        new PuzzleLevel.LevelConfig(2, null,
                new Point(0f, 20f), 4, 0, 2.8, 2,
                1, new Point(89.5, -72.7)),
        new PuzzleLevel.LevelConfig(3, null,
                null, 3, 5, 2.1,
                6, 7, new Point(63.3, 24.9)),
        new PuzzleLevel.LevelConfig(0, null, null, 3,
                6, 2.3, 6, 7, new Point(-22.3, 100.7)),
        new PuzzleLevel.LevelConfig(0, null, new Point(0f,
                    -10f), 4, 6, 2.9, 5, 5,
                new Point(-44.7, -67.1)),
        new PuzzleLevel.LevelConfig(4, null, new Point(0f,
                    -15f), 3, 5, 2.4, 4, 0,
                new Point(47.5, 95)),
        new PuzzleLevel.LevelConfig(3, null, null, 4,
                6, 2.7, 2, 0, new Point(-102, 51.7)),
        new PuzzleLevel.LevelConfig(1, null, new Point(0f,
                    20f), 3, 0, 2.2, 4, 1,
                new Point(47.5, 47.5)),
        new PuzzleLevel.LevelConfig(7, new int[]{3},
                new Point(0f, 25f), 4, 7, 3, 1, 4,
                new Point(-63.3, 80.5)),
        new PuzzleLevel.LevelConfig(3, null, null, 5,
                8, 2.7, 3, 2, new Point(-52.5, -78.6)),
        new PuzzleLevel.LevelConfig(2, null, null, 5,
                8, 2.8, 4, 1, new Point(-67.1, 27.9)),
        new PuzzleLevel.LevelConfig(9, new int[]{3},
                new Point(0f, -15f), 5, 8, 3.2, 2,
                0, new Point(-1.9, -174.1)),
        new PuzzleLevel.LevelConfig(1, null, null, 5,
                10, 3.3, 1, 5, new Point(126.6,
                        31.6)),
        new PuzzleLevel.LevelConfig(0, null, null, 8,
                12, 3.3, 1, 6, new Point(-130.6, 43.5)),
        new PuzzleLevel.LevelConfig(0, null, null, 6,
                12, 2.9, 2, 2, new Point(-63.3, 134.3)),
        new PuzzleLevel.LevelConfig(1, null, new Point(0f,
                    10f), 6, 12, 3.3, 4, 0,
                new Point(-33.5, -167.9)),
        new PuzzleLevel.LevelConfig(3, null, new Point(0f,
                    5f), 6, 12, 2.4, 6, 6,
                new Point(89.5, 67.1)),
        new PuzzleLevel.LevelConfig(2, null, null, 7,
                14, 3.6, 4, 1, new Point(0.0, 117.5)),
        new PuzzleLevel.LevelConfig(2, null, null, 7,
                14, 3, 2, 0, new Point(-116.7, -61.3)),
        new PuzzleLevel.LevelConfig(6, new int[]{3},
                new Point(0f, -5f), 7, 15, 3.1, 6,
                2, new Point(22.3, 134.3)),
        new PuzzleLevel.LevelConfig(3, null, new Point(0f,
                    20f), 6, 14, 2.7, 6, 3,
                new Point(19.7, 75.2)),
        new PuzzleLevel.LevelConfig(0, null, new Point(15f,
                    -30f), 9, 18, 3.6, 3, 2,
                new Point(82.2, 188)),
        new PuzzleLevel.LevelConfig(0, null, null, 12,
                25, 4.8, 4, 1, new Point(134.3,
                        15.6)),
        new PuzzleLevel.LevelConfig(2, null, null, 10,
                26, 3.7, 2, 1, new Point(89.5, -89.5)),
        new PuzzleLevel.LevelConfig(3, null, new Point(10f,
                    0f), 9, 18, 2.8, 1, 6,
                new Point(-40.5, 146.9)),
        new PuzzleLevel.LevelConfig(0, null, new Point(0f,
                    15f), 8, 18, 2.4, 4, 0,
                new Point(47.5, -47.5)),
        new PuzzleLevel.LevelConfig(0, null, new Point(0f,
                    20f), 10, 22, 4, 4, 1,
                new Point(67.1, 44.7)),
        new PuzzleLevel.LevelConfig(4, null, null,
                12, 24, 3.9, 5, 5, new Point(86.7, 83.9)),
        new PuzzleLevel.LevelConfig(1, null, null, 10,
                22, 3.4, 4, 0, new Point(0, -89.5)),
        new PuzzleLevel.LevelConfig(4, null, new Point(0f,
                    -20f), 12, 25, 3.7, 4, 1,
                new Point(82.5, 0)),
        new PuzzleLevel.LevelConfig(5, new int[]{3},
                new Point(25f, 5f), 11, 23, 3.3, 0, 6, new Point(39.5,
                        -3.9)),
        new PuzzleLevel.LevelConfig(2, null, new Point(0f,
                    15f), 11, 20, 4.3, 3, 2,
                new Point(47.5, -142.5)),
        new PuzzleLevel.LevelConfig(3, null, null, 12,
                25, 4.4, 4, 1, new Point(51.4,
                        -150.4)),
        new PuzzleLevel.LevelConfig(1, null, new Point(0f,
                    20f), 14, 26, 4.6, 1, 1,
                new Point(-126.6, -47.5)),
        new PuzzleLevel.LevelConfig(0, null, null, 12,
                25, 4.2, 1, 2, new Point(47.5, -146.4)),
        new PuzzleLevel.LevelConfig(1, null, null, 15,
                31, 4.6, 3, 0, new Point(-33.5, 176.3)),
        new PuzzleLevel.LevelConfig(2, null, new Point(-10f,
                    -20f), 14, 30, 4.8, 6, 4,
                new Point(-39.5, 158.3)),
        new PuzzleLevel.LevelConfig(1, null, null, 16,
                33, 5, 5, 0, new Point(0, -131.5)),
        new PuzzleLevel.LevelConfig(2, null, new Point(0f,
                    30f), 15, 35, 4.7, 1, 0,
                new Point(-61.3, -182)),
        new PuzzleLevel.LevelConfig(4, null, new Point(17f,
                    15f), 15, 37, 4.3, 1, 0,
                new Point(-26.8, -239.9)),
        new PuzzleLevel.LevelConfig(9, new int[]{3},
                new Point(-7f, 0f), 20, 45, 5.4, 1,
                5, new Point(-67.1, 215.5)),};

    /**
     * Index pairs into the China map's node list. The highest index used is 43, so getChinaMapNodes must keep at
     * least 44 points or a lookup through these pairs would run past its end. The array is built
     * once and then returned from the cache.
     */
    public static final IntPair[] getChinaMapLinks() {
        // A non-null cache is the only sign that the array was already built, and then the same
        // instance is returned, not a copy.
        if (chinaLinkCache != null) {
            return chinaLinkCache;
        }
        // The assignment is also an expression, so this one statement stores the new array in the
        // cache and returns it. The list holds 51 pairs, and every node index from 0 to 43 appears
        // in at least one of them. Pairs are not kept in ascending order, for example (3, 1) and
        // (17, 16), so neither end can be taken as the smaller index. Node 42 appears only in (24,
        // 42).
        return chinaLinkCache = new IntPair[]{
            new IntPair(0, 3), new IntPair(3, 1), new IntPair(
                    1, 2), new IntPair(2, 8), new IntPair(
                            0, 4), new IntPair(3, 6), new IntPair(1,
            7), new IntPair(7, 11), new IntPair(
                    4, 5), new IntPair(5, 6), new IntPair(6,
                    10), new IntPair(10, 14), new IntPair(5,
                    9), new IntPair(11, 15), new IntPair(
                            9, 12), new IntPair(12, 13), new IntPair(
                                    12, 17), new IntPair(13, 18), new IntPair(
                                            17, 18), new IntPair(17, 16), new IntPair(
                                                    16, 22), new IntPair(14, 18), new IntPair(
                                                            18, 24), new IntPair(24, 23),
            new IntPair(
                    24, 42), new IntPair(24, 25), new IntPair(
                            15, 19), new IntPair(19, 20), new IntPair(
                                    20, 25), new IntPair(25, 26), new IntPair(
                                            26, 31), new IntPair(31, 30), new IntPair(
                                                    21, 22), new IntPair(22, 28), new IntPair(
                                                            28, 29), new IntPair(29, 30), new IntPair(
                                                                    27, 28), new IntPair(27, 32), new IntPair(
                                                                            28, 34), new IntPair(34, 35), new IntPair(
                                                                                    30, 35), new IntPair(35, 39), new IntPair(39,
                                                                                    38), new IntPair(38, 40), new IntPair(
                                                                                            34, 37), new IntPair(37, 38), new IntPair(
                                                                                                    38, 41), new IntPair(41,
                                                                                                    43), new IntPair(32,
                                                                                                    33), new IntPair(
                                                                                            32, 36), new IntPair(
                                                                                                    33, 37)
        };
    }

    /**
     * Follows the same build-once pattern as the other map getters. The values are whole numbers
     * from −3 to 0, and no value is positive.
     */
    public static final int[] getChinaMapYOffsets() {
        if (chinaYOffsetCache != null) {
            return chinaYOffsetCache;
        }
        // The rows of four in the source are only layout; the result is one flat int array.
        // Seventeen entries are nonzero, at indices 4, 7, 8, 9, 13, 14, 15, 19, 21, 23, 25, 28,
        // 31, 38, 39, 40 and 41, and the most negative is −3.
        return chinaYOffsetCache = new int[]{
            0, 0, 0, 0,

            -3, 0, 0, -1,

            -3, -1, 0, 0,

            0, -3, -3, -3,

            0, 0, 0, -1,

            0, -3, 0, -1,

            0, -1, 0, 0,

            -2, 0, 0, -3,

            0, 0, 0, 0,

            0, 0, -1, -2,

            -3, -3
        };
    }

    /**
     * Node positions whose coordinates run far wider than the 0–700 range of the level tables; x
     * goes up to 1764. The indices used by getChinaMapLinks address this array, so removing or
     * reordering points changes which nodes each pair joins.
     */
    public static final Point[] getChinaMapNodes() {
        // Same null-check guard as getChinaMapLinks; a caller always gets the cached array once it
        // exists.
        if (chinaNodeCache != null) {
            return chinaNodeCache;
        }
        // x mostly rises with the index, from 181 at node 0 to 1764 at nodes 41 and 43, so nearby
        // indices tend to sit in the same column. Node 42 at (1137, 505) breaks that order, and
        // the only pair that reaches it is (24, 42). y stays between 118 and 703.
        return chinaNodeCache = new Point[]{
            new Point(181, 211), new Point(178, 520), new Point(
                    178, 642), new Point(249, 364), new Point(338,
            139), new Point(443, 218), new Point(416, 380), new Point(
                                                    343, 520), new Point(298, 684), new Point(
                                                            609, 162), new Point(542, 354), new Point(
                                                                    461, 636), new Point(778, 158), new Point(
                                                                            698, 305), new Point(
                                                                            655, 478), new Point(
                                                                                    622, 636), new Point(
                                                                                    995, 170),
            new Point(
                    852, 263), new Point(819, 427), new Point(
                            737, 579), new Point(852, 698), new Point(
                                    1218, 118), new Point(1200, 240), new Point(
                                            1051, 323), new Point(986, 431), new Point(
                                                    974, 591), new Point(1133, 647), new Point(
                                                            1383, 155), new Point(1363, 313), new Point(
                                                                    1221, 405), new Point(
                                                                            1303, 553), new Point(
                                                                                    1246, 703), new Point(
                                                                                            1550, 130), new Point(
                                                                                                    1527, 254), new Point(
                                                                                                            1446, 403), new Point(
                                                                                                                    1427, 562), new Point(
                                                                                                                            1679, 237), new Point(
                                                                                                                                    1618, 400), new Point(
                                                                                                                                            1652, 562), new Point(
                                                                                                                                                    1542, 683), new Point(
                                                                                                                                                            1700, 672), new Point(
                                                                                                                                                                    1764, 498), new Point(
                                                                                                                                                                            1137, 505), new Point(
                                                                                                                                                                                    1764, 378)
        };
    }

    /**
     * Index pairs into the node list from getEuroMapNodes. The highest index used is 43, so that list
     * needs at least 44 points. Node 16 appears in several pairs, including the one that reaches
     * 42.
     */
    public static final IntPair[] getEuroMapLinks() {
        // Returns the stored pairs without rebuilding once they exist, so changes to the node list
        // have no effect on a cache that is already filled.
        if (euroLinkCache != null) {
            return euroLinkCache;
        }
        // Forty-eight pairs, touching every node index from 0 to 43. Several pairs run from a
        // higher index to a lower one, such as (8, 7), (7, 6) and (30, 29), so the ends carry no
        // order. Node 7 and node 16 each join four or more pairs; for node 16 those are (11, 16),
        // (16, 15), (16, 17), (16, 21) and (16, 42).
        return euroLinkCache = new IntPair[]{
            new IntPair(0, 1), new IntPair(1, 3), new IntPair(
                    1, 4), new IntPair(2, 4), new IntPair(
                            2, 5), new IntPair(5, 9), new IntPair(4,
            8), new IntPair(9, 12), new IntPair(
                    12, 13), new IntPair(8, 7), new IntPair(7,
                    6), new IntPair(7, 11), new IntPair(7,
                    10), new IntPair(13, 18), new IntPair(
                            10, 14), new IntPair(11, 16), new IntPair(16, 15),
            new IntPair(
                    16, 17), new IntPair(17, 18), new IntPair(
                            16, 21), new IntPair(14, 19), new IntPair(
                                    18, 22), new IntPair(22, 26), new IntPair(
                                            19, 20), new IntPair(20, 23), new IntPair(
                                                    20, 24), new IntPair(23, 30), new IntPair(
                                                            24, 25), new IntPair(25, 26), new IntPair(
                                                                    26, 27), new IntPair(25, 28), new IntPair(
                                                                            28, 32), new IntPair(27, 32), new IntPair(
                                                                                    32, 37), new IntPair(28, 31), new IntPair(30, 29), new IntPair(29, 33), new IntPair(
                                                                                            31, 35), new IntPair(33,
                                                                                            34), new IntPair(35, 34), new IntPair(
                                                                                                    35, 36), new IntPair(
                                                                                                    36, 37), new IntPair(
                                                                                                    36, 40), new IntPair(
                                                                                                    34, 39), new IntPair(
                                                                                                    39, 38), new IntPair(
                                                                                                    39, 41), new IntPair(
                                                                                                    16, 42), new IntPair(
                                                                                                    41, 43)
        };
    }

    /**
     * Built once and then served from euroYOffsetCache. Unlike the china offsets, these include
     * positive values; they range from −4 to 2.
     */
    public static final int[] getEuroMapYOffsets() {
        if (euroYOffsetCache != null) {
            return euroYOffsetCache;
        }
        // One flat array; the rows of ten are only layout. Ten entries are nonzero, at indices 6,
        // 7, 8 (−4, −2, −3), 11, 14, 18, 30, 34, 36 and 37, and every other entry is 0.
        return euroYOffsetCache = new int[]{
            0, 0, 0, 0, 0, 0, -4, -2, -3, 0,
            0, 1, 0, 0, 1, 0, 0, 0, 2, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 0, 0, 0, 1, 0, 2, -1, 0, 0,
            0, 0
        };
    }

    /**
     * Node points addressed by the pairs in getEuroMapLinks. Their order is part of that contract,
     * so inserting a point shifts every later index.
     */
    public static final Point[] getEuroMapNodes() {
        // Returns the same array object on every call after the first, like the other map getters.
        if (euroNodeCache != null) {
            return euroNodeCache;
        }
        // x climbs roughly with the index, from 173 at node 2 to 1770 at node 41, while y stays
        // between 124 and 700. Node 42 at (907, 404) sits out of that order; its only link is (16,
        // 42), and node 16 at (743, 432) is close to it.
        return euroNodeCache = new Point[]{
            new Point(183, 222), new Point(183, 346), new Point(
                    173, 595), new Point(325, 265), new Point(
                            285, 474), new Point(287, 675), new Point(
                                    375, 124), new Point(474, 261), new Point(
                                            416, 373), new Point(
                                                    411, 562), new Point(637, 201), new Point(
                                                            574, 400), new Point(547, 533), new Point(
                                                                    515, 700), new Point(
                                                                            756, 124), new Point(
                                                                                    748, 303), new Point(
                                                                                            743, 432), new Point(
                                                                                                    715, 557), new Point(675,
                                                                                                            667), new Point(
                                                                                                                    983, 148), new Point(
                                                                                                                            970,
                                                                                                                            274), new Point(
                                                                                                                                    856, 512), new Point(
                                                                                                                                            850, 661), new Point(
                                                                                                                                                    1132, 215), new Point(1126,
                                                                                                                                                            371), new Point(
                                                                                                                                                                    1015, 502), new Point(979, 629), new Point(
                                                                                                                                                                            1109, 679), new Point(
                                                                                                                                                                                    1194,
                                                                                                                                                                                    518), new Point(
                                                                                                                                                                                            1346, 151), new Point(
                                                                                                                                                                                                    1300, 269), new Point(
                                                                                                                                                                                                            1307, 450), new Point(
                                                                                                                                                                                                                    1292, 612), new Point(1477,
                                                                                                                                                                                                                            151), new Point(
                                                                                                                                                                                                                                    1529, 308), new Point(
                                                                                                                                                                                                                                            1426, 381), new Point(
                                                                                                                                                                                                                                                    1516, 524), new Point(
                                                                                                                                                                                                                                                            1452,
                                                                                                                                                                                                                                                            698), new Point(
                                                                                                                                                                                                                                                                    1709, 229), new Point(
                                                                                                                                                                                                                                                                            1641, 382), new Point(
                                                                                                                                                                                                                                                                                    1598, 672), new Point(
                                                                                                                                                                                                                                                                                            1770,
                                                                                                                                                                                                                                                                                            434), new Point(
                                                                                                                                                                                                                                                                                                    907, 404), new Point(1747, 560)
        };
    }

    /**
     * Builds the china outline shapes on the same 9.5 or 8.55 scale as createChinaPieces. The
     * shoelace area of each of the 42 vertex lists, in the coordinates written here, comes to 800,
     * which equals the total area of the seven china pieces. With limitCount false, count is
     * ignored and all 42 slots are filled. With limitCount true and count 7, the result has length
     * 1, only branch 7 runs, and it writes slot 0. A count of 42, or any negative count, leaves
     * that single slot null.
     */
    public static final Polygon[] createChinaShapes(boolean smaller,
            boolean limitCount, int count) {
        // A boxed Float. The *= unboxes it, multiplies and boxes the result again, so smaller
        // gives 9.5 × 0.9 ≈ 8.55. Every Polygon built in this call receives the same value.
        Float scale = 9.5f;
        if (smaller) {
            scale *= 0.9f;
        }
        // f = 10·√2/2 ≈ 7.071, so f² = 50, f·√2 = 10, and 2f ≈ 14.142 is the diagonal of a 10 by
        // 10 square. Vertices written as k·f therefore lie on a grid turned 45 degrees whose
        // diagonal steps match the 10-unit steps of the integer vertices.
        float f = (float) (10.0 * Math.sqrt(2.0)) / 2f;
        // When the full list is asked for, count is forced to −1 so that every count == k test
        // below is false and each ternary picks slot k. Without this, a stray count of 3 would
        // make branch 3 overwrite slot 0 and leave slot 3 null.
        if (!limitCount) {
            count = -1;
        }
        // One slot for a single shape, or 42 slots, one per branch below. Each branch writes only
        // its own slot, so a skipped branch leaves its entry null.
        Polygon[] polyList = new Polygon[limitCount ? 1 : 42];
        // Branch 0 needs no ternary because its full-list index and the single-shape slot are both
        // 0. Its eight vertices give a shoelace sum of −1600, so the area is 800.
        if (!limitCount || count == 0) {
            polyList[0] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 10), new Point(0, 30), new Point(
                        10, 30), new Point(10, 40), new Point(
                                30, 20), new Point(30, 10), new Point(
                                        20, 0), new Point(10, 0)
            });
        }
        // A 20 by 30 rectangle (600) with a triangle of base 20 and height 10 on top and another
        // below (100 each), 800 in total. Its lowest point is at y = −10, below the origin.
        if (!limitCount || count == 1) {
            polyList[count == 1 ? 0 : 1] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 30), new Point(
                        10, 40), new Point(20, 30), new Point(
                                20, 0), new Point(10, -10)
            });
        }
        // All coordinates are multiples of f. The shoelace sum in f units is −32, so the area is
        // 16·f² = 16 × 50 = 800. The all-f outlines 4, 5, 7, 11, 16, 17, 18, 20, 25, 27, 28, 29,
        // 36, 38 and 41 reach the same 16·f².
        if (!limitCount || count == 2) {
            polyList[count == 2 ? 0 : 2] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(1 * f, 1 * f), new Point(
                        -1 * f, 3 * f), new Point(0 * f, 4 * f), new Point(
                                4 * f, 4 * f), new Point(5 * f, 3 * f), new Point(
                                        3 * f, 1 * f), new Point(4 * f, 0 * f)
            });
        }
        // The big triangle (0,0), (20,20), (40,0) holds 400. Cutting its tip above y = 20 − f
        // removes f² = 50, the hexagon around (20, 20) adds 6·f² = 300, and the trapezoid dipping
        // to y = −f adds 3·f² = 150. That gives 400 − 50 + 300 + 150 = 800.
        if (!limitCount || count == 3) {
            polyList[count == 3 ? 0 : 3] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(20 - 1 * f, 20 - 1 * f), new Point(20 - 2 * f, 20), new Point(20 - 1 * f, 20 + 1 * f), new Point(20 + 1 * f, 20 + 1 * f), new Point(20 + 2 * f, 20), new Point(20 + 1 * f, 20 - 1 * f), new Point(40, 0), new Point(20 + 2 * f, 0), new Point(20 + 1 * f, -1 * f), new Point(20 - 1 * f, -1 * f), new Point(20 - 2 * f, 0)
            });
        }
        // A four-sided shape with a vertical side of 2f at x = 0, a vertical side of 6f at x = 4f
        // and width 4f. Its area is (2f + 6f)/2 × 4f = 16·f² = 800.
        if (!limitCount || count == 4) {
            polyList[count == 4 ? 0 : 4] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(0 * f, 2 * f), new Point(4 * f, 6 * f), new Point(4 * f, 0 * f)
            });
        }
        // The left edge zigzags into negative x, at (−1·f, 3·f) and (−1·f, 5·f). The shape is
        // still one outline, and its ten points give a shoelace sum of −32·f², for an area of 800.
        if (!limitCount || count == 5) {
            polyList[count == 5 ? 0 : 5] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(0 * f, 2 * f), new Point(-1 * f, 3 * f), new Point(0 * f, 4 * f), new Point(-1 * f, 5 * f), new Point(2 * f, 8 * f), new Point(2 * f, 6 * f), new Point(3 * f, 5 * f), new Point(2 * f, 4 * f), new Point(3 * f, 3 * f)
            });
        }
        // A 20 by 40 rectangle (800) with a peak on top of base 20 and height 10 (+100) and a
        // notch of the same size cut up from the bottom (−100), which leaves 800.
        if (!limitCount || count == 6) {
            polyList[count == 6 ? 0 : 6] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 40), new Point(10, 50), new Point(20, 40), new Point(20, 0), new Point(10, 10)
            });
        }
        // Eight all-f points whose top edge steps between heights 4f and 5f. The shoelace sum is
        // −32·f², giving 800.
        if (!limitCount || count == 7) {
            polyList[count == 7 ? 0 : 7] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(0 * f, 2 * f), new Point(1 * f, 3 * f), new Point(1 * f, 5 * f), new Point(2 * f, 4 * f), new Point(3 * f, 5 * f), new Point(4 * f, 4 * f), new Point(4 * f, 0 * f)
            });
        }
        // Two squares joined on the line y = 0 with a saw-toothed lower edge reaching y = −20. The
        // ten-point shoelace sum is −1600, an area of 800.
        if (!limitCount || count == 8) {
            polyList[count == 8 ? 0 : 8] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 20), new Point(20, 0), new Point(40, 20), new Point(40, 0), new Point(30, -10), new Point(30, -20), new Point(20, -10), new Point(10, -20), new Point(10, -10)
            });
        }
        // 10 + 2f ≈ 24.14 and 10 − 2f ≈ −4.14, so the last two points hang a trapezoid below the
        // rectangle. It has parallel sides 20 and 4f and height 2f − 10, so its area is (10 +
        // 2f)(2f − 10) = 4f² − 100 = 100. The 20 by 40 rectangle of 800 loses 100 at the top notch
        // and gains that 100, leaving 800.
        if (!limitCount || count == 9) {
            polyList[count == 9 ? 0 : 9] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 40), new Point(10, 30), new Point(20, 40), new Point(20, 0), new Point(10 + 2 * f, 10 - 2 * f), new Point(10 - 2 * f, 10 - 2 * f)
            });
        }
        // Mixes multiples of f with fixed offsets of 20 and 30 measured from x = 3f. In the
        // shoelace sum the −20·a and +20·a terms cancel (a = 3f), leaving −20·f² − 600 = −1600 and
        // an area of 800.
        if (!limitCount || count == 10) {
            polyList[count == 10 ? 0 : 10] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(0 * f, 2 * f), new Point(2 * f, 2 * f), new Point(3 * f, 1 * f), new Point(3 * f, -3 * f), new Point(3 * f - 20, -3 * f), new Point(3 * f - 30, 10 - 3 * f), new Point(3 * f - 20, 20 - 3 * f)
            });
        }
        // Eleven all-f points, with notches at (1·f, 1·f) on the left and (3·f, 1·f) on the right.
        // The shoelace sum is −32·f², giving 800.
        if (!limitCount || count == 11) {
            polyList[count == 11 ? 0 : 11] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(1 * f, 1 * f), new Point(0 * f, 2 * f), new Point(0 * f, 4 * f), new Point(1 * f, 5 * f), new Point(2 * f, 4 * f), new Point(3 * f, 5 * f), new Point(4 * f, 4 * f), new Point(4 * f, 2 * f), new Point(3 * f, 1 * f), new Point(4 * f, 0 * f)
            });
        }
        // A 20 by 40 column from y = −20 to 20 with a peak on top (+100) and a step cut from the
        // lower left corner (−100). The shoelace sum is −1600, an area of 800.
        if (!limitCount || count == 12) {
            polyList[count == 12 ? 0 : 12] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 20), new Point(10, 30), new Point(20, 20), new Point(20, -20), new Point(10, -10), new Point(10, -20), new Point(0, -10)
            });
        }
        // Six points that form a zigzag band between x = 0 and x = 40. The shoelace terms add to
        // −1600, so the area is 800.
        if (!limitCount || count == 13) {
            polyList[count == 13 ? 0 : 13] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 20), new Point(20, 0), new Point(40, 20), new Point(40, 0), new Point(20, -20)
            });
        }
        // The first edge runs along y = 0 to x = 10, and the last point reaches down to y = −20.
        // The shoelace sum is 0 + 100 + 0 − 1500 − 200 + 0 = −1600, an area of 800.
        if (!limitCount || count == 14) {
            polyList[count == 14 ? 0 : 14] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(30, 30), new Point(30, -20), new Point(20, -20)
            });
        }
        // Two vertices sit 20 to the right of x = 0 at heights 4f ± 20. In the shoelace sum the
        // −80·f and +80·f terms cancel, leaving −800 − 16·f² = −1600, an area of 800.
        if (!limitCount || count == 15) {
            polyList[count == 15 ? 0 : 15] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(0 * f, 4 * f), new Point(0 * f + 20, 4 * f + 20), new Point(0 * f + 20, 4 * f - 20), new Point(4 * f, 0 * f)
            });
        }
        // Six all-f points; the point (2·f, −2·f) puts part of the outline below the origin. The
        // shoelace sum is −32·f², giving 800.
        if (!limitCount || count == 16) {
            polyList[count == 16 ? 0 : 16] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(0 * f, 4 * f), new Point(1 * f, 5 * f), new Point(3 * f, 3 * f), new Point(3 * f, -1 * f), new Point(2 * f, -2 * f)
            });
        }
        // A shape 4f wide and 6f tall, with a V cut in the top down to (2·f, 4·f) and a V cut up
        // from the bottom to (2·f, 2·f). Its area is 16·f² = 800.
        if (!limitCount || count == 17) {
            polyList[count == 17 ? 0 : 17] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(0 * f, 6 * f), new Point(2 * f, 4 * f), new Point(4 * f, 6 * f), new Point(4 * f, 0 * f), new Point(2 * f, 2 * f)
            });
        }
        // Six all-f points spanning 6f across, with the lowest point (3·f, −3·f) below the origin.
        // The shoelace sum is −32·f², an area of 800.
        if (!limitCount || count == 18) {
            polyList[count == 18 ? 0 : 18] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(2 * f, 2 * f), new Point(3 * f, 1 * f), new Point(4 * f, 2 * f), new Point(6 * f, 0 * f), new Point(3 * f, -3 * f)
            });
        }
        // A 30 by 30 square (900) with a notch of base 20 and height 10 cut from its top-left edge
        // (−100), giving 800.
        if (!limitCount || count == 19) {
            polyList[count == 19 ? 0 : 19] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 30), new Point(10, 20), new Point(20, 30), new Point(30, 30), new Point(30, 0)
            });
        }
        // Six all-f points that run along y = 0 and reach both 4f above and 4f below it. The
        // shoelace sum is −32·f², an area of 800.
        if (!limitCount || count == 20) {
            polyList[count == 20 ? 0 : 20] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(2 * f, 0 * f), new Point(2 * f, 4 * f), new Point(6 * f, 0 * f), new Point(4 * f, 0 * f), new Point(4 * f, -4 * f)
            });
        }
        // An L shape: a 20 by 30 block (600) plus a 10 by 20 column on top of its right half
        // (200), giving 800.
        if (!limitCount || count == 21) {
            polyList[count == 21 ? 0 : 21] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 30), new Point(10, 30), new Point(10, 50), new Point(20, 50), new Point(20, 0)
            });
        }
        // The y of the fifth point, 2f + (−2f − 10), simplifies to −10. Over all seven points the
        // f terms in the shoelace sum cancel, leaving −28·f² − 200 = −1400 − 200 = −1600, an area
        // of 800.
        if (!limitCount || count == 22) {
            polyList[count == 22 ? 0 : 22] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(4 * f, 4 * f), new Point(4 * f, 0 * f), new Point(2 * f + 10, -2 * f + 10), new Point(2 * f + 10, 2 * f + (-2 * f - 10)), new Point(2 * f + 10 + f, -2 * f - 10 + f), new Point(2 * f + 10 + f, -2 * f - 10 - f)
            });
        }
        // The lower half mixes f with fixed offsets of 10 around (3·f, −1·f), forming a small
        // diamond. The shoelace sum reduces to −28·f² − 200 = −1600, an area of 800.
        if (!limitCount || count == 23) {
            polyList[count == 23 ? 0 : 23] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(3 * f, 3 * f), new Point(6 * f, 0 * f), new Point(5 * f, -1 * f), new Point(3 * f + 10, -1 * f), new Point(3 * f, -1 * f - 10), new Point(3 * f - 10, -1 * f), new Point(1 * f, -1 * f)
            });
        }
        // A square of side 4f ≈ 28.28 with area 16·f² = 800. Its side is 20√2, the hypotenuse of
        // the two large triangles from createChinaPieces.
        if (!limitCount || count == 24) {
            polyList[count == 24 ? 0 : 24] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(0 * f, 4 * f), new Point(4 * f, 4 * f), new Point(4 * f, 0 * f)
            });
        }
        // Six all-f points with one vertex at (3·f, −1·f), below the origin. The shoelace sum is
        // −32·f², giving 800.
        if (!limitCount || count == 25) {
            polyList[count == 25 ? 0 : 25] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(0 * f, 4 * f), new Point(2 * f, 6 * f), new Point(3 * f, 5 * f), new Point(3 * f, -1 * f), new Point(2 * f, 0 * f)
            });
        }
        // A 20 by 20 square (400) with a triangle on top and one below. Each triangle has base 4f
        // and height 2f, so each adds 4·f² = 200, for a total of 800.
        if (!limitCount || count == 26) {
            polyList[count == 26 ? 0 : 26] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 20), new Point(10 - 2 * f, 20), new Point(10, 20 + 2 * f), new Point(10 + 2 * f, 20), new Point(20, 20), new Point(20, 0), new Point(10 + 2 * f, 0), new Point(10, 0 - 2 * f), new Point(10 - 2 * f, 0)
            });
        }
        // Eleven all-f points: the left side zigzags between x = 0 and x = f, and the right side
        // between 3f and 4f. The shoelace sum is −32·f², an area of 800.
        if (!limitCount || count == 27) {
            polyList[count == 27 ? 0 : 27] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(1 * f, 1 * f), new Point(0 * f, 2 * f), new Point(1 * f, 3 * f), new Point(0 * f, 4 * f), new Point(2 * f, 6 * f), new Point(4 * f, 4 * f), new Point(3 * f, 3 * f), new Point(4 * f, 2 * f), new Point(3 * f, 1 * f), new Point(4 * f, 0 * f)
            });
        }
        // Eight all-f points whose right side drops to (3·f, −3·f). The shoelace sum is −32·f², an
        // area of 800.
        if (!limitCount || count == 28) {
            polyList[count == 28 ? 0 : 28] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(1 * f, 1 * f), new Point(1 * f, 3 * f), new Point(2 * f, 4 * f), new Point(3 * f, 3 * f), new Point(3 * f, 1 * f), new Point(5 * f, -1 * f), new Point(3 * f, -3 * f)
            });
        }
        // Eleven all-f points with a wavy top between heights 2f and 3f and a flat bottom at y =
        // −f. The shoelace sum is −32·f², giving 800.
        if (!limitCount || count == 29) {
            polyList[count == 29 ? 0 : 29] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(1 * f, 1 * f), new Point(1 * f, 3 * f), new Point(2 * f, 2 * f), new Point(3 * f, 3 * f), new Point(4 * f, 2 * f), new Point(5 * f, 3 * f), new Point(5 * f, 1 * f), new Point(6 * f, 0 * f), new Point(5 * f, -1 * f), new Point(1 * f, -1 * f)
            });
        }
        // Three vertices around x = 10 + f bulge out to the right of the inner edge at x = 20. In
        // the shoelace sum the f terms cancel and the f² terms add to −200, leaving −1600 and an
        // area of 800.
        if (!limitCount || count == 30) {
            polyList[count == 30 ? 0 : 30] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 60), new Point(20, 40), new Point(1 * f + 10, 30 + 1 * f), new Point(2 * f + 10, 30), new Point(1 * f + 10, 30 - 1 * f), new Point(20, 20)
            });
        }
        // The left edge saws between x = 0 and x = 10 every 10 units of height. The terms
        // alternate +100k and −100k and cancel, leaving −800 − 1200 = −2000 plus 400 from the step
        // at y = 40. The sum is −1600, an area of 800.
        if (!limitCount || count == 31) {
            polyList[count == 31 ? 0 : 31] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(10, 10), new Point(0, 10), new Point(10, 20), new Point(0, 20), new Point(10, 30), new Point(0, 30), new Point(10, 40), new Point(0, 40), new Point(20, 60), new Point(20, 0)
            });
        }
        // A 20 by 50 rectangle (1000) with a 100-unit notch cut into the top and another into the
        // bottom, leaving 800.
        if (!limitCount || count == 32) {
            polyList[count == 32 ? 0 : 32] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 50), new Point(10, 40), new Point(20, 50), new Point(20, 0), new Point(10, 10)
            });
        }
        // Six points spanning x from 0 to 30 and y from −20 to 20. The shoelace sum is −200 − 1200
        // − 400 + 200 = −1600, an area of 800.
        if (!limitCount || count == 33) {
            polyList[count == 33 ? 0 : 33] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(20, 20), new Point(30, 20), new Point(30, -20), new Point(10, -20), new Point(10, 0)
            });
        }
        // The second vertex has negative x, at (−10, 0), so this outline extends left of its first
        // point. The shoelace sum is −200 − 600 − 400 − 400 = −1600, an area of 800.
        if (!limitCount || count == 34) {
            polyList[count == 34 ? 0 : 34] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(-10, 0), new Point(10, 20), new Point(30, 0), new Point(20, 0), new Point(20, -20), new Point(0, -20)
            });
        }
        // The vertex (−10, 20) juts left of x = 0. The shoelace sum is 100 − 600 − 500 − 600 =
        // −1600, an area of 800.
        if (!limitCount || count == 35) {
            polyList[count == 35 ? 0 : 35] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 10), new Point(-10, 20), new Point(10, 40), new Point(20, 30), new Point(20, 0)
            });
        }
        // Twelve all-f points with both sides zigzagging. The shoelace sum is −32·f², an area of
        // 800.
        if (!limitCount || count == 36) {
            polyList[count == 36 ? 0 : 36] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(1 * f, 1 * f), new Point(1 * f, 3 * f), new Point(0 * f, 4 * f), new Point(1 * f, 5 * f), new Point(0 * f, 6 * f), new Point(4 * f, 6 * f), new Point(3 * f, 5 * f), new Point(4 * f, 4 * f), new Point(3 * f, 3 * f), new Point(3 * f, 1 * f), new Point(4 * f, 0 * f)
            });
        }
        // A 20-unit wide column with a 30-unit point on the right and a notch cut into the left at
        // (10, 30). The shoelace sum is −200 + 400 − 1800 = −1600, an area of 800.
        if (!limitCount || count == 37) {
            polyList[count == 37 ? 0 : 37] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 20), new Point(10, 30), new Point(0, 40), new Point(0, 60), new Point(30, 30)
            });
        }
        // Thirteen points, the most of any china outline, in f units. The shoelace terms add to
        // −32·f², so the area is again 800.
        if (!limitCount || count == 38) {
            polyList[count == 38 ? 0 : 38] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(2 * f, 2 * f), new Point(1 * f, 3 * f), new Point(2 * f, 4 * f), new Point(1 * f, 5 * f), new Point(5 * f, 5 * f), new Point(4 * f, 4 * f), new Point(5 * f, 3 * f), new Point(4 * f, 2 * f), new Point(6 * f, 0 * f), new Point(4 * f, 0 * f), new Point(3 * f, 1 * f), new Point(2 * f, 0 * f)
            });
        }
        // Seven points stepping down from (10, 40) to a 30-unit base. The shoelace sum is −300 −
        // 100 − 400 − 200 − 600 = −1600, an area of 800.
        if (!limitCount || count == 39) {
            polyList[count == 39 ? 0 : 39] = new Polygon(scale, false, true, new Point[]{
                new Point(0, 0), new Point(0, 30), new Point(10, 40), new Point(10, 30), new Point(20, 20), new Point(30, 20), new Point(30, 0)
            });
        }
        // With a = 3f, the shoelace sum is −300 − a² − 5·f² − 4·a·f, which is −300 − 450 − 250 −
        // 600 = −1600, an area of 800.
        if (!limitCount || count == 40) {
            polyList[count == 40 ? 0 : 40] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(3 * f - 10, 3 * f - 10), new Point(3 * f - 10, 3 * f + 10), new Point(3 * f, 3 * f + 10), new Point(3 * f, 1 * f), new Point(5 * f, -1 * f), new Point(3 * f, -3 * f)
            });
        }
        // A shape 4f wide and 8f tall, the tallest all-f outline here. The shoelace sum is −32·f²,
        // giving 800.
        if (!limitCount || count == 41) {
            polyList[count == 41 ? 0 : 41] = new Polygon(scale, false, true, new Point[]{
                new Point(0 * f, 0 * f), new Point(1 * f, 1 * f), new Point(1 * f, 7 * f), new Point(2 * f, 8 * f), new Point(3 * f, 7 * f), new Point(3 * f, 1 * f), new Point(4 * f, 0 * f)
            });
        }
        // In full mode every branch has run, so all 42 slots are set. In single mode, slot 0 is
        // null unless count was within 0–41.
        return polyList;
    }

    /**
     * Builds the 42 outline shapes on a base scale of 1.4, or 1.26 when smaller is true (1.4 ×
     * 0.9). The vertices use a whole-number grid where 92 ≈ 65·√2 and 130 ≈ 92·√2, so the
     * 45-degree edges come out in whole numbers. The limitCount and count rules are the same as in
     * createChinaShapes: one slot for a chosen index, null if that index is outside 0–41, or all 42
     * slots otherwise.
     */
    public static final Polygon[] createEuroShapes(boolean smaller,
            boolean limitCount, int count) {
        Float scale = 1.4f;
        if (smaller) {
            scale *= 0.9f;
        }
        // As in createChinaShapes, this makes every ternary below resolve to the shape's own index when
        // the full list is requested.
        if (!limitCount) {
            count = -1;
        }
        Polygon[] polyList = new Polygon[limitCount ? 1 : 42];
        // Slot 0 again needs no ternary, because the full-list index and the single-shape slot
        // coincide. The ten vertices give a shoelace area of 40,834. The coordinates are built
        // from steps of 92 and 65, for example 157 = 92 + 65 and 314 = 222 + 92.
        if (!limitCount || count == 0) {
            polyList[0] = new Polygon(scale, true, true, new Point[]{
                new Point(157, 0), new Point(92, 65), new Point(
                        92, 157), new Point(0, 249), new Point(
                                92, 249), new Point(157, 314), new Point(
                                        222, 249), new Point(314, 249), new Point(
                                                222, 157), new Point(222, 65)
            });
        }
        if (!limitCount || count == 1) {
            // A 222 by 130 rectangle (28,860) topped by a trapezoid with parallel sides 222 and 38
            // and height 92. The trapezoid adds (222 + 38)/2 × 92 = 11,960, for 40,820 in the
            // unscaled coordinates.
            polyList[count == 1 ? 0 : 1] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 130), new Point(
                        92, 222), new Point(130, 222), new Point(
                                222, 130), new Point(222, 0)
            });
        }
        if (!limitCount || count == 2) {
            // A 130 by 314 rectangle (40,820) with a top peak of base 130 and height 65 (+4,225)
            // and a matching notch cut up from the bottom (−4,225). The area stays 40,820.
            polyList[count == 2 ? 0 : 2] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 314), new Point(
                        65, 379), new Point(130, 314), new Point(
                                130, 0), new Point(65, 65)
            });
        }
        if (!limitCount || count == 3) {
            // The six vertices give a shoelace sum of −81,696, so the area is 40,848.
            polyList[count == 3 ? 0 : 3] = new Polygon(scale, true, true, new Point[]{
                new Point(92, 0), new Point(0, 92), new Point(
                        157, 249), new Point(314, 92), new Point(
                                222, 0), new Point(157, 65)
            });
        }
        if (!limitCount || count == 4) {
            // Twelve points whose top and bottom both zigzag in steps of 65 and 130. 287 is 222 +
            // 65, and 195 is 130 + 65.
            polyList[count == 4 ? 0 : 4] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(65, 130), new Point(
                        0, 195), new Point(0, 287), new Point(
                                65, 222), new Point(130, 287), new Point(
                                        195, 222), new Point(260, 287), new Point(
                                                260, 195), new Point(195, 130), new Point(
                                                        195, 0), new Point(130, 65)
            });
        }
        if (!limitCount || count == 5) {
            // Built first into a local, so that rotate can be applied before the polygon is placed
            // in the array.
            Polygon o = new Polygon(scale, true, true, new Point[]{
                new Point(222, 0), new Point(157, 65), new Point(
                        157, 157), new Point(92, 92), new Point(
                                0, 92), new Point(157, 249), new Point(
                                        157, 379), new Point(249, 379), new Point(
                                                314, 314), new Point(222, 222)
            });
            // rotate is called on o and its result, if any, is not used, so the entry stored next
            // is o itself as it stands after the call. Nine outlines get this treatment: 5, 6, 10,
            // 15, 21, 31, 32, 34 and 40.
            o.rotate(1.0);
            // Slot 0 in single mode, slot 5 otherwise, using the same ternary rule as the
            // unrotated branches.
            polyList[count == 5 ? 0 : 5] = o;
        }
        if (!limitCount || count == 6) {
            // Ten points reaching from x = 0 to x = 314. It is rotated by the same 1.0 as outline
            // 5 before it is stored.
            Polygon o = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(0, 65), new Point(
                        0, 287), new Point(65, 222), new Point(
                                65, 130), new Point(157, 222), new Point(
                                        157, 92), new Point(222, 157), new Point(
                                                314, 157), new Point(157, 0)
            });
            o.rotate(1.0);
            polyList[count == 6 ? 0 : 6] = o;
        }
        if (!limitCount || count == 7) {
            // Ten points with notches stepping down to (65, 92) and (195, 92) from the top edge at
            // height 157.
            polyList[count == 7 ? 0 : 7] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(0, 65), new Point(
                        0, 157), new Point(65, 92), new Point(
                                65, 222), new Point(195, 222), new Point(
                                        195, 92), new Point(260, 157), new Point(
                                                260, 65), new Point(195, 0)
            });
        }
        if (!limitCount || count == 8) {
            // The peak at (111, 352) sits 92 above the line y = 260. 19 and 203 are 111 − 92 and
            // 111 + 92, so the point has 45-degree sides.
            polyList[count == 8 ? 0 : 8] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(0, 65), new Point(
                        65, 130), new Point(65, 260), new Point(
                                19, 260), new Point(111, 352), new Point(
                                        203, 260), new Point(157, 260), new Point(
                                                157, 130), new Point(222, 65),
                new Point(157, 0)
            });
        }
        if (!limitCount || count == 9) {
            // An arrow-like outline: a column 130 wide (from 92 to 222) sits on a triangle whose
            // base runs from 0 to 314 at y = 157 and whose tip is at (157, 314).
            polyList[count == 9 ? 0 : 9] = new Polygon(scale, true, true, new Point[]{
                new Point(157, 0), new Point(92, 65), new Point(92, 157), new Point(0, 157), new Point(157, 314), new Point(314, 157), new Point(222, 157), new Point(222, 65)
            });
        }
        if (!limitCount || count == 10) {
            // Eight points. 406 is 119 + 287, so the long edge from (0, 119) to (287, 406) runs at
            // 45 degrees. The outline is rotated before it is stored.
            Polygon o = new Polygon(scale, true, true, new Point[]{
                new Point(287, 0), new Point(222, 65), new Point(222, 157), new Point(195, 184), new Point(157, 184), new Point(92, 119), new Point(0, 119), new Point(287, 406)
            });
            o.rotate(1.0);
            polyList[count == 10 ? 0 : 10] = o;
        }
        if (!limitCount || count == 11) {
            // The V cut from the top edge meets at (130, 130), and the point at the bottom ends at
            // (130, 352), which is 287 + 65.
            polyList[count == 11 ? 0 : 11] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 92), new Point(65, 157), new Point(65, 287), new Point(130, 352), new Point(195, 287), new Point(195, 157), new Point(260, 92), new Point(260, 0), new Point(130, 130)
            });
        }
        if (!limitCount || count == 12) {
            // 38 is 195 − 157, so the edge from (157, 38) to (0, 195) drops 157 over 157 units and
            // runs at 45 degrees.
            polyList[count == 12 ? 0 : 12] = new Polygon(scale, true, true, new Point[]{
                new Point(157, 0), new Point(157, 38), new Point(0, 195), new Point(92, 287), new Point(184, 287), new Point(184, 195), new Point(249, 130), new Point(249, 0)
            });
        }
        if (!limitCount || count == 13) {
            // A plain 130 by 314 rectangle, 40,820 in the unscaled coordinates.
            polyList[count == 13 ? 0 : 13] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 314), new Point(130, 314), new Point(130, 0)
            });
        }
        if (!limitCount || count == 14) {
            // Nine points. The base (0, 222) to (314, 222) widens through (65, 287) and (249,
            // 287), and a V cut into the top meets at (157, 65).
            polyList[count == 14 ? 0 : 14] = new Polygon(scale, true, true, new Point[]{
                new Point(92, 0), new Point(92, 222), new Point(0, 222), new Point(65, 287), new Point(249, 287), new Point(314, 222), new Point(222, 222), new Point(222, 0), new Point(157, 65)
            });
        }
        if (!limitCount || count == 15) {
            // 27 is 92 − 65, one of the short grid steps. This outline is rotated by 1.0 before it
            // is stored.
            Polygon o = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(65, 92), new Point(0, 27), new Point(0, 249), new Point(65, 314), new Point(65, 222), new Point(157, 314), new Point(157, 184), new Point(222, 249), new Point(222, 157)
            });
            o.rotate(1.0);
            polyList[count == 15 ? 0 : 15] = o;
        }
        if (!limitCount || count == 16) {
            // An octagon within a 222 by 222 box with corners cut by 65. Its area is 222² − 4 ×
            // 65²/2 = 49,284 − 8,450 = 40,834. The ninth point repeats the first.
            polyList[count == 16 ? 0 : 16] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(0, 65), new Point(0, 157), new Point(65, 222), new Point(157, 222), new Point(222, 157), new Point(222, 65), new Point(157, 0), new Point(65, 0)
            });
        }
        if (!limitCount || count == 17) {
            // Seven points. The lower-left edge runs from (0, 157) to (130, 287), 130 by 130, at
            // 45 degrees.
            polyList[count == 17 ? 0 : 17] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(65, 92), new Point(0, 157), new Point(130, 287), new Point(222, 195), new Point(222, 65), new Point(157, 0)
            });
        }
        if (!limitCount || count == 18) {
            // Ten points. Two arms rise from y = 157 and meet at the base of a column between x =
            // 65 and x = 157.
            polyList[count == 18 ? 0 : 18] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(65, 222), new Point(0, 157), new Point(0, 249), new Point(65, 314), new Point(157, 314), new Point(222, 249), new Point(222, 157), new Point(157, 222), new Point(157, 0)
            });
        }
        if (!limitCount || count == 19) {
            // 379 is 314 + 65, and 341 is 379 − 38, so the top edge from (0, 379) to (38, 341)
            // runs at 45 degrees.
            polyList[count == 19 ? 0 : 19] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(0, 65), new Point(0, 379), new Point(38, 341), new Point(130, 341), new Point(130, 65)
            });
        }
        if (!limitCount || count == 20) {
            // Ten points. 111 and 203 are 92 apart, forming a 92-unit stem below the wide edge at
            // y = 184.
            polyList[count == 20 ? 0 : 20] = new Polygon(scale, true, true, new Point[]{
                new Point(92, 0), new Point(92, 92), new Point(0, 184), new Point(111, 184), new Point(111, 276), new Point(203, 276), new Point(203, 184), new Point(314, 184), new Point(222, 92), new Point(222, 0)
            });
        }
        if (!limitCount || count == 21) {
            // The edge from (65, 406) reaches 92 units further than 314. This outline is rotated
            // by 1.0 before it is stored.
            Polygon o = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(65, 92), new Point(0, 27), new Point(0, 119), new Point(65, 184), new Point(65, 406), new Point(157, 314), new Point(287, 314), new Point(130, 157), new Point(130, 65)
            });
            o.rotate(1.0);
            polyList[count == 21 ? 0 : 21] = o;
        }
        if (!limitCount || count == 22) {
            // Ten points. The base (130, 0) to (0, 130) runs at 45 degrees, and the top steps
            // between heights 222 and 287.
            polyList[count == 22 ? 0 : 22] = new Polygon(scale, true, true, new Point[]{
                new Point(130, 0), new Point(0, 130), new Point(0, 222), new Point(65, 157), new Point(65, 287), new Point(130, 222), new Point(195, 287), new Point(195, 157), new Point(260, 222), new Point(260, 130)
            });
        }
        if (!limitCount || count == 23) {
            // Five points. The shoelace sum is −81,668, so the area is 40,834.
            polyList[count == 23 ? 0 : 23] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(0, 65), new Point(157, 222), new Point(314, 65), new Point(249, 0)
            });
        }
        if (!limitCount || count == 24) {
            // A parallelogram with vertical sides of 314 at x = 0 and x = 130, 130 apart, so its
            // area is 40,820. Its right side rises from 130 to 444, which is 314 + 130.
            polyList[count == 24 ? 0 : 24] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 314), new Point(130, 444), new Point(130, 130)
            });
        }
        if (!limitCount || count == 25) {
            // 27 and 211 come from 157 − 130 and 276 − 65, keeping the cut corners at 45 degrees.
            polyList[count == 25 ? 0 : 25] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 276), new Point(92, 276), new Point(157, 211), new Point(157, 27), new Point(130, 0)
            });
        }
        if (!limitCount || count == 26) {
            // Six points. 168 is 195 − 27, so the short corner edge from (195, 195) to (222, 168)
            // runs at 45 degrees.
            polyList[count == 26 ? 0 : 26] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 130), new Point(65, 195), new Point(195, 195), new Point(222, 168), new Point(222, 0)
            });
        }
        if (!limitCount || count == 27) {
            // Five points. The slanted edge from (65, 249) to (222, 92) drops 157 over 157 units.
            polyList[count == 27 ? 0 : 27] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 184), new Point(65, 249), new Point(222, 92), new Point(222, 0)
            });
        }
        if (!limitCount || count == 28) {
            // Eight points along a 260-wide base. The top corners step in by 38 and 27, which are
            // both grid offsets.
            polyList[count == 28 ? 0 : 28] = new Polygon(scale, true, true, new Point[]{
                new Point(38, 0), new Point(65, 27), new Point(0, 92), new Point(0, 184), new Point(260, 184), new Point(260, 92), new Point(195, 27), new Point(222, 0)
            });
        }
        if (!limitCount || count == 29) {
            // Seven points. 119 is 92 + 27, and the cut from (119, 249) to (184, 184) runs at 45
            // degrees.
            polyList[count == 29 ? 0 : 29] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 130), new Point(27, 157), new Point(27, 249), new Point(119, 249), new Point(184, 184), new Point(184, 0)
            });
        }
        if (!limitCount || count == 30) {
            // Ten points, symmetric about x = 111. The left and right sides pinch in to 65 and 157
            // between heights 65 and 157.
            polyList[count == 30 ? 0 : 30] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(65, 65), new Point(65, 157), new Point(0, 222), new Point(92, 314), new Point(130, 314), new Point(222, 222), new Point(157, 157), new Point(157, 65), new Point(222, 0)
            });
        }
        if (!limitCount || count == 31) {
            // Six points, rotated by 1.0 before it is stored. 184 is 92 × 2.
            Polygon o = new Polygon(scale, true, true, new Point[]{
                new Point(92, 0), new Point(0, 92), new Point(92, 184), new Point(92, 314), new Point(222, 314), new Point(222, 130)
            });
            o.rotate(1.0);
            polyList[count == 31 ? 0 : 31] = o;
        }
        if (!limitCount || count == 32) {
            // Ten points with sawtooth steps on the left between x = 0 and x = 130. It is rotated
            // by 1.0 before it is stored.
            Polygon o = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(65, 92), new Point(0, 157), new Point(92, 157), new Point(0, 249), new Point(130, 249), new Point(65, 314), new Point(157, 314), new Point(222, 379), new Point(222, 157)
            });
            o.rotate(1.0);
            polyList[count == 32 ? 0 : 32] = o;
        }
        if (!limitCount || count == 33) {
            // Six points. The top corner runs from (157, 65) to (92, 0) and the bottom corner from
            // (0, 222) to (65, 287), both at 45 degrees.
            polyList[count == 33 ? 0 : 33] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 222), new Point(65, 287), new Point(157, 287), new Point(157, 65), new Point(92, 0)
            });
        }
        if (!limitCount || count == 34) {
            // Ten points spanning 287 by 314. It is rotated by 1.0 before it is stored.
            Polygon o = new Polygon(scale, true, true, new Point[]{
                new Point(222, 0), new Point(130, 92), new Point(0, 92), new Point(157, 249), new Point(65, 249), new Point(130, 314), new Point(222, 314), new Point(287, 249), new Point(287, 157), new Point(222, 222)
            });
            o.rotate(1.0);
            polyList[count == 34 ? 0 : 34] = o;
        }
        if (!limitCount || count == 35) {
            // Six points. The bottom point at (92, 341) lies 92 below y = 249 on the left and 65
            // below y = 276 on the right, both along 45-degree edges.
            polyList[count == 35 ? 0 : 35] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(0, 65), new Point(0, 249), new Point(92, 341), new Point(157, 276), new Point(157, 92)
            });
        }
        if (!limitCount || count == 36) {
            // Five points. The long edge from (0, 0) to (157, 157) cuts the corner at 45 degrees.
            polyList[count == 36 ? 0 : 36] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 314), new Point(65, 379), new Point(157, 287), new Point(157, 157)
            });
        }
        if (!limitCount || count == 37) {
            // Six points. The 157 by 157 edge from (0, 130) to (157, 287) runs at 45 degrees.
            polyList[count == 37 ? 0 : 37] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 130), new Point(157, 287), new Point(157, 157), new Point(222, 92), new Point(222, 0)
            });
        }
        if (!limitCount || count == 38) {
            // Five points, a triangle-like outline with a flattened top 287 wide and its tip at
            // (157, 222).
            polyList[count == 38 ? 0 : 38] = new Polygon(scale, true, true, new Point[]{
                new Point(65, 0), new Point(0, 65), new Point(157, 222), new Point(287, 92), new Point(287, 0)
            });
        }
        if (!limitCount || count == 39) {
            // Six points. (222, 0) to (157, 65) is a 65-unit step at 45 degrees.
            polyList[count == 39 ? 0 : 39] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 222), new Point(65, 287), new Point(157, 195), new Point(157, 65), new Point(222, 0)
            });
        }
        if (!limitCount || count == 40) {
            // Twelve points, the most of any euro outline. It is rotated by 1.0 before it is
            // stored.
            Polygon o = new Polygon(scale, true, true, new Point[]{
                new Point(314, 0), new Point(249, 65), new Point(157, 65), new Point(92, 130), new Point(0, 130), new Point(65, 195), new Point(157, 195), new Point(157, 287), new Point(249, 287), new Point(314, 222), new Point(249, 157), new Point(314, 92)
            });
            o.rotate(1.0);
            polyList[count == 40 ? 0 : 40] = o;
        }
        if (!limitCount || count == 41) {
            // A plain 184 by 222 rectangle, 40,848 in the unscaled coordinates.
            polyList[count == 41 ? 0 : 41] = new Polygon(scale, true, true, new Point[]{
                new Point(0, 0), new Point(0, 222), new Point(184, 222), new Point(184, 0)
            });
        }
        // The same null rules as createChinaShapes apply, since the branches follow the same index
        // pattern.
        return polyList;
    }

    /**
     * Builds the seven standard pieces on the same scale as createChinaShapes: 9.5, or 8.55 when
     * smaller is true. In base units the areas are 50 and 50 for the two small triangles (legs
     * 10). The triangle with legs 2·f has area 2·f² = 100. The square (side 10) has area 100, and
     * the parallelogram (base 2·f, height f) also has area 2·f² = 100. The two large triangles
     * (legs 20) have area 200 each. That gives 800 in total.
     */
    public static final Polygon[] createChinaPieces(boolean smaller) {
        Float scale = 9.5f;
        if (smaller) {
            scale *= 0.9f;
        }
        // This is the same half-diagonal f as in createChinaShapes. It must stay identical so the
        // pieces fit the block shapes built there.
        float f = (float) (10.0 * Math.sqrt(2.0)) / 2f;
        // A new array and new Polygon objects on every call; nothing here is cached, unlike the
        // map getters.
        Polygon[] pieceList = new Polygon[7];
        // Short aliases for the two symmetry values used most often. FOUR is named in full at the
        // square.
        Polygon.Symmetry un = Polygon.Symmetry.ONE,
                dos = Polygon.Symmetry.TWO;
        // Small triangle with legs 10. Its hypotenuse is 10√2 = 2f, the leg length of piece 2.
        pieceList[0] = new Polygon(scale, false, true, new int[]{0, 2, 4,
            6, 8, 10, 12, 14}, un, new Point[]{new Point(0, 0), new Point(0, 10),
            new Point(10, 0)});
        // Same vertices, arguments and symmetry as piece 0, but a separate Polygon object, so the
        // two entries never share state.
        pieceList[1] = new Polygon(scale, false, true, new int[]{0, 2, 4,
            6, 8, 10, 12, 14}, un, new Point[]{new Point(0, 0), new Point(0, 10),
            new Point(10, 0)});
        // Middle triangle with legs 2f. Its hypotenuse is 2f·√2 = 20, the leg length of pieces 5
        // and 6.
        pieceList[2] = new Polygon(scale, false, true, new int[]{0, 2, 4,
            6, 8, 10, 12, 14}, un, new Point[]{new Point(0, 0), new Point(
                    0, 2 * f), new Point(2 * f, 0)});
        // A parallelogram with a long side of 2f and a slanted side from (0, 0) to (f, f) of
        // length f·√2 = 10. It receives dos together with the same eight-entry array as the
        // triangles.
        pieceList[3] = new Polygon(scale, false, true, new int[]{0, 2, 4,
            6, 8, 10, 12, 14}, dos, new Point[]{new Point(0, 0),
            new Point(2 * f, 0), new Point(3 * f, f), new Point(f, f)});
        // A 10 by 10 square whose diagonal is 2f. It is the only piece given Symmetry.FOUR and the
        // two-entry array {0, 2}.
        pieceList[4] = new Polygon(scale, false, true, new int[]{0, 2},
                Polygon.Symmetry.FOUR, new Point[]{new Point(0, 0), new Point(
                    0, 10), new Point(10, 10), new Point(10, 0)});
        // Large triangle with legs 20. Its hypotenuse is 20√2 = 4f, the side of the square outline
        // at index 24 in createChinaShapes.
        pieceList[5] = new Polygon(scale, false, true, new int[]{0, 2,
            4, 6, 8, 10, 12, 14}, un, new Point[]{new Point(0, 0),
            new Point(0, 20), new Point(20, 0)});
        // Second large triangle, a separate object with the same vertices as piece 5.
        pieceList[6] = new Polygon(scale, false, true, new int[]{0, 2, 4,
            6, 8, 10, 12, 14}, un, new Point[]{new Point(0, 0), new Point(
                    0, 20), new Point(20, 0)});
        // Entries 0–6 are always set; unlike the shape builders, this method has no single-item
        // mode.
        return pieceList;
    }

    /**
     * Builds the seven pieces on the same scale as createEuroShapes: 1.4, or 1.26 when smaller is
     * true. It uses the same whole-number grid as the outlines: legs of 92 for the small triangles
     * and 130 (≈ 92·√2) for the middle one. Each piece is rotated by its own amount before it is
     * stored. Unlike in createChinaPieces, both parallelogram entries (5 and 6) receive {0, 2,
     * 4, 6} and Symmetry.TWO.
     */
    public static final Polygon[] createEuroPieces(boolean smaller) {
        Float scale = 1.4f;
        if (smaller) {
            scale *= 0.9f;
        }
        // Seven slots, all filled below, each after its own rotate call.
        Polygon[] pieceList = new Polygon[7];
        Polygon.Symmetry un = Polygon.Symmetry.ONE, dos = Polygon.Symmetry.TWO;
        // Small triangle with legs 92 and area 92²/2 = 4,232. Its hypotenuse is about 130.1, close
        // to the 130 legs of piece 2.
        Polygon o = new Polygon(scale, true, true, new int[]{0, 2, 4, 6,
            8, 10, 12, 14}, un, new Point[]{new Point(0, 0), new Point(
                    0, 92), new Point(92, 0)});
        // rotate works on o and its result is not kept, so the array receives o itself as it
        // stands after the call.
        o.rotate(12.0);
        pieceList[0] = o;
        // o is rebound to a new Polygon, so the rotated piece already in slot 0 is unaffected by
        // the calls that follow.
        o = new Polygon(scale, true, true, new int[]{0, 2, 4, 6, 8, 10,
            12, 14}, un, new Point[]{new Point(0, 0), new Point(0, 92),
            new Point(92, 0)});
        // Same vertices as piece 0; the two entries differ only in the rotate argument, 14.0 here
        // against 12.0.
        o.rotate(14.0);
        pieceList[1] = o;
        // Middle triangle with legs 130 and area 130²/2 = 8,450. It is rotated by the same 12.0 as
        // piece 0.
        o = new Polygon(scale, true, true, new int[]{0, 2, 4, 6, 8, 10,
            12, 14}, un, new Point[]{new Point(0, 0), new Point(0, 130),
            new Point(130, 0)});
        o.rotate(12.0);
        pieceList[2] = o;
        // Four points. From (65, 65) to (92, 38) is a 27-unit diagonal step, since 92 − 65 = 27
        // and 65 − 27 = 38. The shoelace area is 3,503. It receives Symmetry.ONE and the
        // eight-entry array.
        o = new Polygon(scale, true, true, new int[]{0, 2, 4, 6, 8, 10,
            12, 14}, un, new Point[]{new Point(0, 0), new Point(65, 65),
            new Point(92, 38), new Point(92, 0)});
        o.rotate(6.0);
        pieceList[3] = o;
        // A 92 by 92 square, area 8,464, with Symmetry.FOUR and {0, 2}, rotated by 2.0.
        o = new Polygon(scale, true, true, new int[]{0, 2}, Polygon.Symmetry.FOUR,
                new Point[]{new Point(0, 0), new Point(0, 92), new Point(
                    92, 92), new Point(92, 0)});
        o.rotate(2.0);
        pieceList[4] = o;
        // Parallelogram with base 92 and height 65, so its area is 5,980. rotate is still called
        // with 0.0.
        o = new Polygon(scale, true, true, new int[]{0, 2, 4, 6}, dos,
                new Point[]{new Point(0, 0), new Point(65, 65), new Point(
                    157, 65), new Point(92, 0)});
        o.rotate(0.0);
        pieceList[5] = o;
        // Same vertices as piece 5, again as a new object; only the rotate argument differs, 2.0
        // here.
        o = new Polygon(scale, true, true, new int[]{0, 2, 4, 6}, dos,
                new Point[]{new Point(0, 0), new Point(65, 65), new Point(
                    157, 65), new Point(92, 0)});
        o.rotate(2.0);
        pieceList[6] = o;
        // All seven slots hold distinct Polygon objects, each rotated by its own amount.
        return pieceList;
    }
}
