/*
 * Models one puzzle level: its goal shape, tile polygons, per-tile snapped flags, solve state,
 * hint flag and a LevelConfig with layout and scoring values. LevelType maps each type to its tile
 * shapes and to position and orientation tables. layoutTiles reads those tables by config.layout
 * to place each tile still at the zero point, then optionally pins fixed tiles. toJson and
 * fromJsonObject share key names, so a level written through the AppState store by save or
 * setState can be restored.
 */
package com.torderen.tangram.board;

import com.torderen.util.Point;
import com.torderen.util.Polygon;

import com.torderen.tangram.TangramResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PuzzleLevel {

    /**
     * EURO and CHINA have their own tables; ART0 to ART9 share one tile set and one pair of
     * position and orientation tables. artTypeOf and artIndex convert between these ten types and
     * 0 to 9.
     */
    public enum LevelType {
        EURO, CHINA, ART0, ART1, ART2, ART3, ART4, ART5, ART6, ART7, ART8, ART9;

        @Deprecated
        public int getMaxBoardSize()
        {
            return (this == EURO || this == CHINA) ? 10 : 25;
        }

        /**
         * True for CHINA and every art type; the constructor copies it into usesBonusTiles.
         */
        public boolean usesStarScoring()
        {
            return this == CHINA || isArt();
        }

        @Deprecated
        public String getStarsKey(boolean isMaster)
        {
            if (isMaster)
            {
                if (this == EURO)
                {
                    return "TotalMasterEuroStars";
                }
                else if (this == CHINA)
                {
                    return "TotalMasterChinaStars";
                }
                else
                {
                    return "TotalMasterArtStars";
                }
            }
            else
            {
                if (this == EURO)
                {
                    return "TotalEuroStars";
                }
                else if (this == CHINA)
                {
                    return "TotalChinaStars";
                }
                else
                {
                    return "TotalArtStars";
                }
            }
        }

        public Polygon[] getTileShapes(boolean scaled)
        {
            switch (this)
            {
                case EURO:
                    return PieceLayout.createEuroPieces(scaled);
                case CHINA:
                    return PieceLayout.createChinaPieces(scaled);
                case ART0:
                case ART1:
                case ART2:
                case ART3:
                case ART4:
                case ART5:
                case ART6:
                case ART7:
                case ART8:
                case ART9:
                    return ArtLevelData.getArtTiles(scaled);
                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Indexed as [layout][tile], giving each tile's unscaled start point.
         */
        public Point[][] getPositions()
        {
            switch (this)
            {
                case EURO:
                    return PieceLayout.euroPositions;
                case CHINA:
                    return PieceLayout.chinaPositions;
                case ART0:
                case ART1:
                case ART2:
                case ART3:
                case ART4:
                case ART5:
                case ART6:
                case ART7:
                case ART8:
                case ART9:
                    return ArtLevelData.artPositionTable;
                default:
                    throw new IllegalStateException();
            }
        }
        /**
         * Indexed as [layout][tile]; each entry picks one of the tile's rotation angles in
         * layoutTiles.
         */
        public int[][] getOrientations()
        {
            switch (this)
            {
                case EURO:
                    return PieceLayout.euroOrientations;
                case CHINA:
                    return PieceLayout.chinaOrientations;
                case ART0:
                case ART1:
                case ART2:
                case ART3:
                case ART4:
                case ART5:
                case ART6:
                case ART7:
                case ART8:
                case ART9:
                    return ArtLevelData.artOrientationTable;
                default:
                    throw new IllegalStateException();
            }
        }

        public boolean isArt() {
            switch (this) {
                case ART0:
                case ART1:
                case ART2:
                case ART3:
                case ART4:
                case ART5:
                case ART6:
                case ART7:
                case ART8:
                case ART9:
                    return true;
                default:
                    return false;
            }
        }

        public static LevelType[] allArtTypes() {
            return new LevelType[] {ART0, ART1, ART2, ART3, ART4, ART5, ART6, ART7, ART8, ART9 };
        }

        /**
         * Throws for any index outside 0 to 9.
         */
        public static LevelType artTypeOf(int artIndex) {
            switch (artIndex) {
                case 0:return ART0;
                case 1:return ART1;
                case 2:return ART2;
                case 3:return ART3;
                case 4:return ART4;
                case 5:return ART5;
                case 6:return ART6;
                case 7:return ART7;
                case 8:return ART8;
                case 9:return ART9;
                default:
                    throw new IllegalStateException();
            }
        }
        /**
         * Throws for EURO and CHINA.
         */
        public int artIndex() {
            switch (this) {
                case ART0: return 0;
                case ART1: return 1;
                case ART2: return 2;
                case ART3: return 3;
                case ART4: return 4;
                case ART5: return 5;
                case ART6: return 6;
                case ART7: return 7;
                case ART8: return 8;
                case ART9: return 9;
                default:
                    throw new IllegalStateException();
            }
        }

        public boolean isChinaOrArt() {
            return this == CHINA || isArt();
        }
    }

    public enum SolveState {
        UNREACHABLE, UNSOLVED, SOLVED
    }

    /**
     * Holds a level's layout choice, mirrored tiles, fixed-tile placement and scoring inputs.
     * moves, maxScore, layout and variant are mutable, and reset changes this object in place, so
     * every level holding it sees the change.
     */
    public static class LevelConfig {
        public static final Point DEFAULT_ORIGIN = new Point(240f, 450f);

        public final int tileCount;
        public int moves;
        private final double difficulty;
        private final int scoreBase;
        private int maxScore;
        public final Point origin;
        public int layout;
        public final int[] mirroredIndices;
        public final int tileIndex;
        public int variant;
        public final Point offset;

        public LevelConfig(int layout, int[] mirroredIndices, Point origin,
                           int tileCount, int moves, double difficulty, int tileIndex, int variant, Point offset) {
            // Rejects non-positive tileCount, negative moves, tileIndex or variant, a null offset
            // and any negative layout.
            if (tileCount <= 0 || moves < 0 || tileIndex < 0 || variant < 0 || offset == null || layout < -1)
            {
                throw new IllegalArgumentException();
            }
            if (layout < 0)
                throw new IllegalArgumentException();

            this.tileCount = tileCount;
            this.moves = moves;
            this.difficulty = difficulty;
            // Difficulty is cut to one decimal and multiplied by five: 2.37 becomes (int) 23.7 =
            // 23, giving 115.
            scoreBase = ((int)(difficulty * 10)) * 5;
            // moves / tileCount is integer division, truncated before the other factors, and the
            // result is rounded down to a multiple of 5: scoreBase 115, moves 14, tileCount 7
            // gives 115 * 2 * 1.5 / 5 = 69, so maxScore is 345.
            maxScore = ( (int) ( scoreBase * (moves / tileCount) * 1.5 / 5 )) * 5;

            // A given origin is relative to DEFAULT_ORIGIN and stored as an absolute point; null
            // uses DEFAULT_ORIGIN itself.
            if (origin == null)
                this.origin = DEFAULT_ORIGIN;
            else
                this.origin = new Point(
                        DEFAULT_ORIGIN.x + origin.x,
                        DEFAULT_ORIGIN.y + origin.y);

            this.layout = layout;

            // Null becomes an empty array, so layoutTiles can loop over it without a check.
            if (mirroredIndices != null)
                this.mirroredIndices = mirroredIndices;
            else
                this.mirroredIndices = new int[0];

            this.tileIndex = tileIndex;
            this.variant = variant;

            this.offset = offset;
        }
        public double getDifficulty()
        {
            return difficulty;
        }

        /**
         * The constructor calls this for every early level.
         */
        public void reset()
        {
            moves = 0;
            maxScore = 0;
        }
    }

    public final String levelId;
    public final LevelType type;
    private final int index;
    public final boolean usesBonusTiles;
    private final AppState store = AppState.getInstance();
    public final boolean usesPlacedTiles;
    public final Polygon shape;
    public final Polygon[] tiles;
    private SolveState state;
    private boolean[] snapped;
    private boolean allSnapped = false;
    private boolean hintUsed;

    private LevelConfig config;

    public PuzzleLevel(String levelId, int index, LevelType type, Polygon shape,
                       Polygon[] tiles, boolean scaled, LevelConfig config, SolveState initState, boolean hintUsed) {
        this.levelId = levelId;
        this.index = index;
        this.type = type;
        // Both flags hold for CHINA and the art types and are false for EURO.
        usesPlacedTiles = type.isChinaOrArt();
        usesBonusTiles = type.usesStarScoring();
        this.shape = shape;
        this.tiles = tiles;
        this.config = config;
        this.hintUsed = hintUsed;

        // A scaled level gets every tile turned by the shape's nonzero rotation; fromJsonObject
        // passes false, so restored tiles are not turned again.
        if (scaled && shape.getRotation() != 0) {
            for (int i = 0; i < tiles.length; i++) {
                tiles[i].rotate(shape.getRotation());
            }
        }
        // A given state wins; otherwise early levels and every art level start UNSOLVED and the
        // rest UNREACHABLE.
        if (initState != null)
            state = initState;
        else if (isEarlyLevel() || type.isArt())
            state = SolveState.UNSOLVED;
        else
            state = SolveState.UNREACHABLE;

        // Early levels always get a reset config and a set hint flag, even when restored from JSON
        // with other values.
        if (isEarlyLevel()) {
            config.reset();
            this.hintUsed = true;
        }
        // All flags start false; fromJsonObject copies saved flags in afterwards.
        snapped = new boolean[tiles.length];
    }

    // whether the scaled layout is shifted along x
    private boolean needsOffset(int layout) {
        // EURO layouts 0 to 6 and CHINA layouts other than 0 and 3 get the shift, which
        // getTilePosition and layoutTiles add when scaled.
        return (type == LevelType.EURO  && layout <= 6)
                || (type == LevelType.CHINA && (layout != 0 && layout != 3) );
    }

    /**
     * Pins the config's fixed tile: it is turned to its variant-th rotation angle, placed at the
     * shape's location plus offset times the adsShownScale factor, and marked snapped. CHINA
     * levels 0, 2 and 8 pin further tiles the same way with their own angle indices and offsets.
     */
    private void placeFixedTiles() {

        Point center = shape.getLocation();

        float goalScale = TangramResources.getInstance().adsShownScale;

        tiles[config.tileIndex].rotate(
                tiles[config.tileIndex].getRotationAngles()[config.variant]);
        tiles[config.tileIndex].setLocation(
                center.x + goalScale * config.offset.x, center.y
                        + goalScale * config.offset.y, false);
        snapped[config.tileIndex] = true;

        if (type == LevelType.CHINA) {
            if (index == 2) {
                tiles[6].rotate(tiles[6].getRotationAngles()[7]);
                tiles[6].setLocation(
                        center.x + goalScale * -67.1,
                        center.y + goalScale * -5.5, false);
                snapped[6] = true;
            } else if (index == 0) {
                tiles[6].rotate(tiles[6].getRotationAngles()[3]);
                tiles[6].setLocation(
                        center.x + goalScale * -71.2,
                        center.y +  goalScale * 1.9, false);
                snapped[6] = true;
            } else if (index == 8) {
                tiles[3].rotate(tiles[3].getRotationAngles()[1]);
                tiles[3].setLocation(
                        center.x + goalScale * -47.5,
                        center.y + goalScale * 95.0, false);
                snapped[3] = true;
                tiles[5].rotate(tiles[5].getRotationAngles()[7]);
                tiles[5].setLocation(
                        center.x + goalScale * -126.6,
                        center.y + goalScale * -63.3, false);
                snapped[5] = true;
            }
        }
    }

    public static PuzzleLevel fromJson(String json, String levelId, int index,
                                       LevelType type, LevelConfig config) throws JSONException {
        // The top JSON value is cast to JSONObject before fields are read.
        Object obj = new JSONTokener(json).nextValue();
        return fromJsonObject((JSONObject) obj, levelId, index, type, config);
    }

    public static PuzzleLevel fromJsonObject(JSONObject json, String levelId,
                                             int index, LevelType type,
                                             LevelConfig config) throws JSONException {
        // shape, arrayTiles, levelState and isSnapped are required, and a missing one throws
        // JSONException; a levelState that is no SolveState name makes valueOf throw
        // IllegalArgumentException instead.
        Polygon shape = Polygon.fromJson(json.getJSONObject("shape"));
        JSONArray tileArray = json.getJSONArray("arrayTiles");
        Polygon[] tiles = new Polygon[tileArray.length()];
        for (int i = 0; i < tileArray.length(); i++) {
            tiles[i] = Polygon.fromJson(tileArray.getJSONObject(i));
        }
        SolveState initState = SolveState.valueOf(json.getString("levelState"));

        boolean hintUsed = json.optBoolean("wasHintUsed", false); // optional

        JSONArray snappedArray = json.getJSONArray("isSnapped");
        boolean[] snapped = new boolean[snappedArray.length()];
        for (int i = 0; i < snappedArray.length(); i++) {
            snapped[i] = snappedArray.getBoolean(i);
        }
        // The constructor allocates a fresh flag array, so saved flags are applied afterwards;
        // isSnapped must not have more entries than arrayTiles, or setSnapped runs past the end.
        PuzzleLevel newLevel = new PuzzleLevel(levelId, index, type, shape,
                tiles, false, config, initState, hintUsed);

        for (int i = 0; i < snapped.length; i++) {
            newLevel.setSnapped(i, snapped[i]);
        }
        return newLevel;
    }

    public void setSnapped(int tile, boolean snapped) {
        this.snapped[tile] = snapped;
    }

    /**
     * Compact summary with one-letter keys: type name, whether levelId carries the scaled "_MM"
     * suffix, index, state and hint flag.
     */
    public JSONObject toMetaJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("g", type.name());
        json.put("m", levelId.endsWith("_MM"));
        json.put("i", index);
        json.put("s", state.name());
        json.put("h", hintUsed);
        return json;
    }

    /**
     * Writes the keys fromJsonObject reads back, so renaming one here needs the same change there.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("levelState", state.name());
        json.put("wasHintUsed", hintUsed);
        json.put("shape", shape.toJson());
        JSONArray tileArray = new JSONArray();
        for (int i = 0; i < tiles.length; i++) {
            tileArray.put(tiles[i].toJson());
        }
        json.put("arrayTiles", tileArray);
        JSONArray snappedArray = new JSONArray();
        for (int i = 0; i < snapped.length; i++) {
            snappedArray.put(snapped[i]);
        }
        json.put("isSnapped", snappedArray);
        return json;
    }

    public boolean isHintUsed() {
        return hintUsed;
    }

    public AppState getStore() {
        return store;
    }

    public LevelConfig getConfig() {
        return config;
    }

    public int getIndex() {
        return index;
    }

    public SolveState getState() {
        return state;
    }

    public int getMaxScore()
    {
        return config.maxScore;
    }

    public int getCoins(boolean scaled)
    {
        // Scaled play adds 90 for art levels and 120 otherwise: scoreBase 115 gives 205 or 235.
        int base = config.scoreBase;
        if (scaled)
            base += (type.isArt() ? 90 : 120);
        return base;
    }
    public int getStars(boolean scaled) {
        // Adding 0.5 before truncation rounds a non-negative difficulty to the nearest whole star,
        // halves up: 2.5 gives 3, 2.4 gives 2; scaled play adds 2.
        int stars = (int)(0.5 + config.difficulty);
        if (scaled)
            stars += 2;
        return stars;
    }
    @Deprecated
    public int getMoveCount()
    {
        return config.moves;
    }

    @Deprecated
    public int getCapacity()
    {
        return config.tileCount;
    }

    public double getWinRatio(boolean scaled) {
        // Only scaled art levels whose artDisplayFlags entry is 1 get 0.955; every other level
        // gets 0.992.
        if (scaled && type.isArt()
                && ArtLevelData.artDisplayFlags[(type.artIndex())][(index)] == 1)
            return 0.955;
        else
            return 0.992;
    }

    public Point getTilePosition(int tile, boolean scaled) {
        int layout = config.layout;
        // Scaled EURO levels with layout 7 or above all read position row 16, as in layoutTiles.
        if ( scaled && type == LevelType.EURO && layout >= 7)
        {
            layout = 16;
        }
        Point pos = type.getPositions()[layout][tile];
        // Positions shrink to 90% and shift right where needsOffset holds: (100, 200) becomes
        // about (114, 180) with the shift and (90, 180) without.
        if ( scaled ) {
            // pre-scale
            float offsetX = needsOffset(layout) ? 24.000006f : 0f;
            pos = new Point(pos.x * 0.9f + offsetX, pos.y * 0.9f);
        }
        return pos;
    }

    /**
     * CHINA index 8 also gets two extra fixed tiles in placeFixedTiles.
     */
    public boolean isSpecialLevel() {
        return (type == LevelType.EURO && index == 5)
                || (type == LevelType.CHINA && index == 8);
    }

    public boolean hasBonusTiles() {
        return usesBonusTiles;
    }

    public boolean isEarlyLevel() {
        // Only EURO and CHINA levels can be early: indices 0 to 2 plus the special level (EURO 5,
        // CHINA 8).
        return (type == LevelType.EURO || type == LevelType.CHINA)
                && (index < 3 || isSpecialLevel());
    }

    public boolean isSolved() {
        return state == SolveState.SOLVED;
    }

    public boolean isSnappedAt(int tile) {
        // setPreviewMode(true) reports every tile as snapped, whatever the per-tile flags say.
        return (!allSnapped) ? snapped[tile] : true;
    }

    public void resetShape() {
        shape.setLocation(config.origin.x, config.origin.y, true);
    }

    public void layoutTiles(boolean move, boolean scaled) {
        // The shape returns to config.origin before tiles are placed.
        resetShape();

        float scaleFactor = 1f;
        float offsetX = 0f;

        int layout = config.layout;
        if (scaled && type == LevelType.EURO && layout >= 7) {
            layout = 16;
        }

        Point[] curLayout = type.getPositions()[layout];

        if (scaled) {
            scaleFactor = 0.9f;
            offsetX = needsOffset(layout) ? 24.000006f : 0f;
        }

        boolean[] mirrored = new boolean[tiles.length];

        // Each mirrored index must be below tiles.length.
        for (int i = 0; i < config.mirroredIndices.length; i++) {
            mirrored[config.mirroredIndices[i]] = true;
        }
        for (int i = 0; i < tiles.length; i++) {
            // Only tiles still at the zero point are placed, so tiles that already have a
            // location, such as ones restored from JSON, keep it. Mirroring comes before the
            // rotation from the orientation table.
            if (tiles[i].getLocation().isZero()) {
                if (mirrored[i])
                    tiles[i].mirror(true);
                tiles[i]
                        .rotate(tiles[i].getRotationAngles()[type.getOrientations()[layout][i]]);
                tiles[i].setLocation(curLayout[i].x * scaleFactor + offsetX,
                        curLayout[i].y * scaleFactor, true);
            }
        }
        // Runs after the layout, so pinned tiles override any position set above.
        if (move) {
            placeFixedTiles();
        }
    }

    public void save() {
        saveState(true);
    }

    /**
     * commit is passed to the store; a JSONException from toJson is printed and rethrown as a
     * RuntimeException rather than dropped.
     */
    public void saveState(boolean commit) {
        try {
            store.setLevelJson(levelId, toJson().toString(), commit);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("toJson() failed! - fix it!");
        }
    }

    public void setHintUsed(boolean hintUsed) {
        this.hintUsed = hintUsed;
    }

    public void setPreviewMode(boolean allSnapped) {
        this.allSnapped = allSnapped;
    }

    /**
     * Saves only when the state actually changes.
     */
    public void setState(SolveState newState) {
        if (state != newState) {
            state = newState;
            this.save();
        }
    }

    /**
     * Unlike setState, this saves whenever save is true, even if the state is unchanged.
     */
    public void setStateOptionalSave(SolveState newState, boolean save) {
        if (state != newState) {
            state = newState;
        }
        if (save) {
            this.save();
        }
    }
}
