/*
 * Defines the fixed set of achievements and checks each against the player's progress. createAll
 * builds the eight entries and indexes them by id in the shared static map, replacing whatever an
 * earlier call left there. isEarned compares a count of solved levels (in the achievement's kind
 * and mode, or summed over the Euro, Chinese and every art kind when no kind is set) with a fixed
 * target, or with the level count of the kind when the target is 0. Whether an achievement is
 * unlocked is a separate boolean in AppState, keyed by its id, which setUnlocked writes and
 * isUnlocked and getMessage read.
 */
package com.torderen.tangram.board;

import android.graphics.Bitmap;

import com.torderen.AbGActivity;
import com.torderen.tangram.ProgressManager;
import com.torderen.tangram.R;

import java.util.HashMap;
import java.util.Map;

/**
 * An achievement: a number of solved levels of one kind. Unlocked state is kept in the
 * preferences; the id is the one of the game services.
 */
public class Achievement2 {
    /**
     * Refilled by each createAll call, so it holds only the objects built by the latest call.
     */
    public static final Map<String, Achievement2> achievementsById = new HashMap<String, Achievement2>();

    private final String id;
    private final int titleRes;
    private final int descriptionRes;
    private final int points;
    /** Kind of levels counted; null counts every kind. */
    private final PuzzleLevel.LevelType category;
    /**
     * Passed to every progress count, so solved and total counts come from the mode this flag
     * selects.
     */
    private final boolean masterMode;
    /** Solved levels needed; 0 means all levels of the category. */
    private final int required;
    /**
     * Set only through setIcons; null until then.
     */
    private Bitmap icon;
    private Bitmap largeIcon;

    private Achievement2(String id, int titleRes, int descriptionRes, int points,
                         PuzzleLevel.LevelType category, boolean masterMode, int required) {
        this.id = id;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.points = points;
        this.category = category;
        this.masterMode = masterMode;
        this.required = required;
    }

    public static Achievement2[] createAll() {
        final Achievement2[] all = {
                new Achievement2("YOUR_ACHIEVEMENT_ID_0", R.string.ach_first_level, R.string.ach_first_level_desc, 10, null, false, 1),
                new Achievement2("YOUR_ACHIEVEMENT_ID_1", R.string.ach_ten_levels, R.string.ach_ten_levels_desc, 20, null, false, 10),
                new Achievement2("YOUR_ACHIEVEMENT_ID_2", R.string.ach_european, R.string.ach_european_desc, 10, PuzzleLevel.LevelType.EURO, false, 3),
                new Achievement2("YOUR_ACHIEVEMENT_ID_3", R.string.ach_chinese, R.string.ach_chinese_desc, 10, PuzzleLevel.LevelType.CHINA, false, 3),
                new Achievement2("YOUR_ACHIEVEMENT_ID_4", R.string.ach_artist, R.string.ach_artist_desc, 10, PuzzleLevel.LevelType.ART0, false, 1),
                new Achievement2("YOUR_ACHIEVEMENT_ID_5", R.string.ach_master, R.string.ach_master_desc, 20, null, true, 1),
                new Achievement2("YOUR_ACHIEVEMENT_ID_6", R.string.ach_european_map, R.string.ach_european_map_desc, 50, PuzzleLevel.LevelType.EURO, false, 0),
                new Achievement2("YOUR_ACHIEVEMENT_ID_7", R.string.ach_chinese_map, R.string.ach_chinese_map_desc, 50, PuzzleLevel.LevelType.CHINA, false, 0),
        };
        // Clearing first drops the entries of an earlier call; a repeated id would keep the later
        // object.
        achievementsById.clear();
        for (Achievement2 a : all) {
            achievementsById.put(a.id, a);
        }
        return all;
    }

    /**
     * With no kind set, sums the Euro, the Chinese and each kind from allArtTypes, all in the
     * achievement's mode.
     */
    private int countSolved(ProgressManager state) {
        if (category != null) {
            return state.countSolved(category, masterMode);
        }
        int solved = state.countSolved(PuzzleLevel.LevelType.EURO, masterMode)
                + state.countSolved(PuzzleLevel.LevelType.CHINA, masterMode);
        for (PuzzleLevel.LevelType type : PuzzleLevel.LevelType.allArtTypes()) {
            solved += state.countSolved(type, masterMode);
        }
        return solved;
    }

    private int countRequired(ProgressManager state) {
        // A target of 0 asks the progress for the level count of the kind, so the Euro map entry
        // needs every Euro level; with no kind set, the null kind is passed on as it is.
        return required > 0 ? required : state.countLevels(category, masterMode);
    }

    public boolean isEarned(ProgressManager state) {
        // Reads progress only and leaves the stored unlocked flag alone; callers record the unlock
        // through setUnlocked.
        return countSolved(state) >= countRequired(state);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        // Resolved on each call through the current AbGActivity instance, which must already
        // exist.
        return AbGActivity.getInstance().getString(titleRes);
    }

    public String getDescription() {
        return AbGActivity.getInstance().getString(descriptionRes);
    }

    /**
     * The progress of a locked achievement, e.g. "2 / 3"; null once unlocked.
     */
    public String getMessage() {
        if (isUnlocked()) {
            return null;
        }
        final ProgressManager state = AbGActivity.getInstance().getState();
        final int needed = countRequired(state);
        // Caps the solved count at the target, so 5 solved of 3 needed reads 3 / 3, as can happen
        // while the stored flag is still unset.
        return Math.min(countSolved(state), needed) + " / " + needed;
    }

    public int getPoints() {
        return points;
    }

    public boolean isUnlocked() {
        // The key joins a fixed prefix and the id, so each achievement has its own flag, which
        // defaults to locked.
        return AppState.getInstance().getBoolean("PREF_ACH_UNLOCKED_" + id, false);
    }

    public void setUnlocked(boolean unlocked) {
        AppState.getInstance().setBoolean("PREF_ACH_UNLOCKED_" + id, unlocked);
    }

    public void setIcons(Bitmap icon, Bitmap largeIcon) {
        this.icon = icon;
        this.largeIcon = largeIcon;
    }

    /** The list-row icon. */
    public Bitmap getIcon() {
        return icon;
    }

    /** The popup icon, shown locked or not. */
    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    /**
     * What a solved level brought: its kind, whether it was played in master mode, and the stars
     * total after it.
     */
    public static class Stats {
        public final PuzzleLevel.LevelType category;
        public final boolean masterMode;
        public final int totalStars;

        public Stats(PuzzleLevel.LevelType category, boolean masterMode, int totalStars) {
            this.category = category;
            this.masterMode = masterMode;
            this.totalStars = totalStars;
        }
    }
}
