/*
 * Keeps the player's progress: at construction it loads two complete level sets, a normal one and
 * an alternative one used while master mode is on, each split into china, euro and art-type
 * arrays. The masterMode flag decides which set getLevels, storeLevel, cloneLevel, getArtGroups
 * and the star keys in solveLevel work on. Counters, flags and per-level state live in the
 * AppState preferences. toJson and restoreFromJson move them to and from a JSON snapshot, and
 * isBetterProgress compares two snapshots. Ad and rate-prompt rules are derived from the version
 * first installed, stored flags and remote config values.
 */
package com.torderen.tangram;

import com.torderen.AbGActivity;
import com.torderen.GameHost;
import com.torderen.tangram.board.AppState;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.board.LevelGroup;
import com.torderen.tangram.board.LevelLoader;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.board.TangramGame;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.Point;
import com.torderen.util.RatingAndIntegrity;
import com.torderen.util.UiUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the info about puzzles, achievements, coins and everything related to the current progress for the app.
 */
public class ProgressManager {

    private final GameHost gameApp;
    private final AppState preferences;
    private final TangramGame game;


    /**
     * Starts true on every launch and is changed only by setEuroMap; it is never written to
     * preferences.
     */
    private volatile boolean euroMap;
    /**
     * Persisted under "IsMasterMode" by toggleMasterMode and read back in the constructor.
     */
    private volatile boolean masterMode;
    // if anything is added, don't forget to change import export too!
    private int firstInstalledVersion;

    // levels
    private volatile PuzzleLevel[] euroLevels;
    /**
     * Normal-mode level arrays; they are read whenever master mode is off or useMasterModeLevels
     * is false.
     */
    private volatile PuzzleLevel[] chinaLevels;
    /**
     * One array per art type, in the order of LevelType.allArtTypes(); lookups index it with
     * artIndex(), so the two orders must agree.
     */
    private volatile PuzzleLevel[][] groupedLevels;

    /**
     * Alternative-mode counterparts of the arrays above, loaded with the third loader argument set
     * to true.
     */
    private volatile PuzzleLevel[] euroAltLevels;
    private volatile PuzzleLevel[] chinaAltLevels;
    private volatile PuzzleLevel[][] groupedAltLevels;

    // art level groups
    private volatile LevelGroup selectedArtGroup;
    /**
     * Lazily built cache for the current mode, set to null by toggleMasterMode so that the next
     * getArtGroups rebuilds it.
     */
    private volatile LevelGroup[] artGroups;

    // achievements:
    private final Achievement2[] achievements;

    private boolean showOldArtLevels = false;


    /**
     * The order of steps matters: firstInstalledVersion and showOldArtLevels must be known before
     * isNewArt picks which art the level arrays are loaded with.
     */
    public ProgressManager(GameHost gameApp) {
        this.gameApp = gameApp;
        this.preferences = AppState.init(gameApp.getActivity());
        this.game = new TangramGame();
        euroMap = true;
        masterMode = preferences.getBoolean("IsMasterMode", false);

        boolean firstInstall = false;
        // -1 means the key was never stored, so the first run records the current app version and
        // later runs keep that value for all version checks.
        firstInstalledVersion = preferences.getInt("FirstInstalledGameVersion", -1);
        if (firstInstalledVersion == -1) {
            firstInstalledVersion = gameApp.getAppVersion();
            preferences.setInt("FirstInstalledGameVersion", firstInstalledVersion);
            firstInstall = true;
        }

        showOldArtLevels = preferences.getBoolean("prefShowOldArtLevels", false);
        // Writes the value just read back, so the key exists in preferences from now on.
        preferences.setBoolean("prefShowOldArtLevels", showOldArtLevels);

        if (firstInstall) {
            GActivity.setDefaultRemoteConfig(preferences);
        }

        // Runs once on any install where this flag was never stored, including installs that
        // existed before the flag; on a first install the default config is therefore applied in
        // both blocks.
        if (!preferences.getBoolean("prefWasRemoteConfigRemoteStartEverSet", false)) {
            preferences.setBoolean("prefWasRemoteConfigRemoteStartEverSet", true);
            GActivity.setDefaultRemoteConfig(preferences);
        }
        if (firstInstalledVersion == 33) {
            AppState.soundEnabled = false;
        }

        // For example, a first install of version 30 or later with old art not requested gives
        // true, while version 29 always gives false.
        final boolean isNewArt = firstInstalledVersion >= 30 && !isShowOldArtLevels();
        euroLevels = LevelLoader.loadLevels(PuzzleLevel.LevelType.EURO, false, false, isNewArt);
        chinaLevels = LevelLoader.loadLevels(PuzzleLevel.LevelType.CHINA, false, false, isNewArt);

        // The same artTypes order is used for the alternative set below, so both grouped arrays
        // share indexes.
        final PuzzleLevel.LevelType[] artTypes = PuzzleLevel.LevelType.allArtTypes();
        groupedLevels = new PuzzleLevel[artTypes.length][];
        for (int i = 0; i < artTypes.length; i++) {
            groupedLevels[i] = LevelLoader.loadLevels(artTypes[i], false, false, isNewArt);
        }

        // alt modes levels:

        euroAltLevels = LevelLoader.loadLevels(PuzzleLevel.LevelType.EURO, false, true, isNewArt);
        chinaAltLevels = LevelLoader.loadLevels(PuzzleLevel.LevelType.CHINA, false, true, isNewArt);
        // The alternative arrays are loaded in full as well, so switching mode needs no reload.
        groupedAltLevels = new PuzzleLevel[artTypes.length][];
        for (int i = 0; i < artTypes.length; i++) {
            groupedAltLevels[i] = LevelLoader.loadLevels(artTypes[i], false, true, isNewArt);
        }


        RatingAndIntegrity.checkPackageName(gameApp);

        // Created after all level arrays exist; solveLevel later passes this manager to each
        // achievement's isEarned.
        achievements = Achievement2.createAll();

        aggressiveAds = preferences.getBoolean("prefShowAggressiveFullscreenAds", false);
    }

    /**
     * Loaded from "prefShowAggressiveFullscreenAds" at the end of the constructor; isAggressiveAds
     * also requires a first install of version 18 or later.
     */
    private boolean aggressiveAds;

    /**
     * @param updateMeta if should call {@link PuzzleLevel#saveState(boolean)} with to update all level meta in the preferences
     */
    private void applyLevelJson(JSONObject j, boolean updateMeta) throws JSONException {

        // Reads one entry of the snapshot's arrayLevels: type "g", alternative flag "m", index
        // "i", solve state "s" and hint flag "h"; a missing key throws JSONException.
        final PuzzleLevel.LevelType artType = PuzzleLevel.LevelType.valueOf(j.getString("g"));
        final boolean isAltMode = j.getBoolean("m");
        final int levelNum = j.getInt("i");
        final PuzzleLevel.SolveState solveState = PuzzleLevel.SolveState.valueOf(j.getString("s"));
        final boolean isHintUsed = j.getBoolean("h");

        // The entry itself names its set, type and index, so entries can be applied in any order.
        final PuzzleLevel level;
        if (artType == PuzzleLevel.LevelType.CHINA) {
            level = isAltMode ? chinaAltLevels[levelNum] : chinaLevels[levelNum];
        } else if (artType == PuzzleLevel.LevelType.EURO) {
            level = isAltMode ? euroAltLevels[levelNum] : euroLevels[levelNum];
        } else if (artType.isArt()) {
            level = isAltMode ? groupedAltLevels[artType.artIndex()][levelNum] : groupedLevels[artType.artIndex()][levelNum];
        } else {
            level = null;
        }

        level.setHintUsed(isHintUsed);
        level.setStateOptionalSave(solveState, false);
        // restoreFromJson passes true for every hundredth entry only, so level meta is updated in
        // batches rather than for every level.
        level.saveState(updateMeta);
    }

    /**
     * For example, a first install of version 20 gets no banners, while one of version 23 gets
     * them unless the remote flag is set.
     */
    public boolean canShowBanners() {
        // no banners for users who first installed versions 18 to 22
        return (!(firstInstalledVersion >= 18 && firstInstalledVersion < 23))
                && !gameApp.getRemoteConfig().getBoolean("dont_show_banners");
    }

    public boolean canShowInterstitials() {
        // Installs first made below version 18 never get interstitials.
        return firstInstalledVersion >= 18 &&
                !gameApp.getRemoteConfig().getBoolean("dont_show_interstitials");
    }

    /**
     * Serializes the progress and the meta of all levels.
     */
    public JSONObject toJson() {
        // Totals come straight from preferences; each level adds its own meta entry, china, euro
        // and art for the normal set, then the same again for the alternative set.
        final JSONObject root = new JSONObject();
        try {
            // May create and store the install id if none exists yet.
            root.put("appInstallUniqueId", getInstallId());

            root.put("numStars", preferences.getInt("prefTotalStars", 0));
            // AppState.DEFAULT_SCORE is the same default that solveLevel uses, so a fresh install
            // exports the starting coin balance.
            root.put("numCoins", preferences.getInt("prefTotalCoins", AppState.DEFAULT_SCORE));
            root.put("totalSolvedLevels", preferences.getInt("prefTotalNumSolvedLevels", 0));
            root.put("achPeopleSkillsProgress", preferences.getInt("PREF_ACH_ALL_PEOPLE_PROGRESS", 0));
            root.put("achHighFiveProgress", preferences.getInt("PREF_ACH_5_ANIMAL_PROGRESS", 0));


            final JSONArray arrayLevels = new JSONArray();

            //chinas
            for (PuzzleLevel level : chinaLevels) {
                arrayLevels.put(level.toMetaJson());
            }
            // europeans
            for (PuzzleLevel level : euroLevels) {
                arrayLevels.put(level.toMetaJson());
            }
            //arts
            for (final PuzzleLevel[] art : groupedLevels) {
                for (PuzzleLevel level : art) {
                    arrayLevels.put(level.toMetaJson());
                }
            }

            // same, but for alt level set
            //chinas
            for (PuzzleLevel level : chinaAltLevels) {
                arrayLevels.put(level.toMetaJson());
            }
            // europeans
            for (PuzzleLevel level : euroAltLevels) {
                arrayLevels.put(level.toMetaJson());
            }
            //arts
            for (final PuzzleLevel[] art : groupedAltLevels) {
                for (PuzzleLevel level : art) {
                    arrayLevels.put(level.toMetaJson());
                }
            }

            root.put("arrayLevels", arrayLevels);
        } catch (JSONException e) {
            // On a JSON error the exception is logged and the object built so far is returned.
            AnalyticsManager.logError(AbGActivity.getInstance(), e, false);
        }
        return root;
    }

    /**
     * @return true if master mode is now on, false if it is now off
     */
    public boolean toggleMasterMode() {
        masterMode = !masterMode;
        // Dropping the cached groups makes getArtGroups rebuild them from the level set of the new
        // mode.
        artGroups = null;
        // Persisted so that the constructor starts the next launch in the same mode.
        preferences.setBoolean("IsMasterMode", masterMode);
        return masterMode;
    }

    /**
     * Replaces the stored instance at the level's own index in the current mode's arrays; any type
     * that is neither euro, china nor art throws IllegalStateException.
     */
    public void storeLevel(PuzzleLevel level) {
        if (level.type == PuzzleLevel.LevelType.EURO || level.type == PuzzleLevel.LevelType.CHINA) {
            final PuzzleLevel[] list = getLevels(level.type == PuzzleLevel.LevelType.EURO);
            list[level.getIndex()] = level;
        } else if (level.type.isArt()) {
            final PuzzleLevel[][] list = masterMode ? groupedAltLevels : groupedLevels;
            list[level.type.artIndex()][level.getIndex()] = level;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Compares counts, so a type with zero levels counts as solved (0 == 0).
     */
    public boolean isGroupSolved(PuzzleLevel.LevelType type, boolean useMasterModeLevels) {
        final int solved = countSolved(type, useMasterModeLevels);
        final int all = countLevels(type, useMasterModeLevels);
        return solved == all;
    }

    /**
     * Scans every level without stopping early; if all arrays are empty the result is true.
     */
    public boolean isAllSolved(boolean useMasterModeLevels) {
        boolean all = true;

        if (!useMasterModeLevels) {
            for (PuzzleLevel pl : chinaLevels) {
                if (!pl.isSolved()) {
                    all = false;
                }
            }
            for (PuzzleLevel pl : euroLevels) {
                if (!pl.isSolved()) {
                    all = false;
                }
            }
            for (PuzzleLevel[] group : groupedLevels) {
                for (PuzzleLevel pl : group) {
                    if (!pl.isSolved()) {
                        all = false;
                    }
                }
            }
        } else {
            for (PuzzleLevel pl : chinaAltLevels) {
                if (!pl.isSolved()) {
                    all = false;
                }
            }
            for (PuzzleLevel pl : euroAltLevels) {
                if (!pl.isSolved()) {
                    all = false;
                }
            }
            for (PuzzleLevel[] group : groupedAltLevels) {
                for (PuzzleLevel pl : group) {
                    if (!pl.isSolved()) {
                        all = false;
                    }
                }
            }
        }

        return all;
    }

    public Achievement2[] getAchievements() {
        return achievements;
    }

    public AppState getPreferences() {
        return preferences;
    }

    /**
     * Built from the current mode's grouped levels on first call and reused until toggleMasterMode
     * clears it.
     */
    public LevelGroup[] getArtGroups() {
        if (artGroups == null) {
            artGroups = LevelGroup.createGroups(gameApp, masterMode ? groupedAltLevels : groupedLevels);
        }
        return artGroups;
    }

    public LevelGroup[] scaleArtGroups(float scale) {
        // Scaling only happens when the groups are built here; if getArtGroups already built them,
        // they are returned unscaled.
        if (artGroups == null) {
            artGroups = LevelGroup.createGroups(gameApp, masterMode ? groupedAltLevels : groupedLevels);
            // scale each group's origin around the screen center
            for (LevelGroup group : artGroups) {
                // Example: screenWidth 1000, origin.x 700, scale 0.5 gives 500 + (700 - 500) * 0.5
                // = 600, so each origin moves toward the center.
                final float newX = UiUtils.screenWidth / 2 + (group.origin.x - UiUtils.screenWidth / 2) * scale;
                final float newY = UiUtils.screenHeight / 2 + (group.origin.y - UiUtils.screenHeight / 2) * scale;
                group.origin = new Point(newX, newY);
            }
        }
        return artGroups;
    }

    public LevelGroup getSelectedArtGroup() {
        return selectedArtGroup;
    }

    /**
     * Get delay in milliseconds between (showing) two interstitial ads
     */
    public long getInterstitialDelay() {
        // Remote values are in seconds; multiplying by 1000 gives milliseconds.
        final int baseDelayMillis = (int) ((isAggressiveAds() ?
                gameApp.getRemoteConfig().getLong("interstitials_aggressive_delay_sec") :
                gameApp.getRemoteConfig().getLong("interstitials_polite_delay_sec")) * 1000L);

        // Example: 3 clicks and 20 shows give 300 / 60 = 5 percent; the added 40 keeps early
        // ratios small and avoids dividing by zero.
        final double bonusBalancePercent = preferences.getInt("prefNumTimesInterstitialAdClicked", 0) * 100 /
                (preferences.getInt("prefNumTimesInterstitialAdShown", 0) + 40d);
        final double increaseFactor = gameApp.getRemoteConfig().getDouble("interstitials_speed_increase_factor");
        double delayMultiplier = 1;
        // At or below 1 percent the delay stays at its base value.
        if (bonusBalancePercent > 1) {
            delayMultiplier = Math.pow(bonusBalancePercent, increaseFactor);
        }
        // The cap keeps the delay at no less than one fifth of the base.
        if (delayMultiplier > 5) {
            delayMultiplier = 5;
        }


        // Continuing the example with a 60 s base and factor 0.5: 5^0.5 ≈ 2.236, so 60000 / 2.236
        // ≈ 26832 ms.
        final int delayMillis = (int) (baseDelayMillis / delayMultiplier);
        // Installs first made at version 60 or below wait 1.5 times as long, here about 40248 ms.
        return firstInstalledVersion > 60 ? delayMillis : (int) (delayMillis * 1.5);
    }

    public TangramGame getGame() {
        return game;
    }


    public int getInstalledVersion() {
        return firstInstalledVersion;
    }

    public boolean isMasterMode() {
        return masterMode;
    }

    /**
     * Returns the live array, not a copy; storeLevel writes into it through this method.
     */
    public PuzzleLevel[] getLevels(boolean isEuro) {
        if (masterMode) {
            return isEuro ? euroAltLevels : chinaAltLevels;
        } else {
            return isEuro ? euroLevels : chinaLevels;
        }
    }

    /**
     * Art types return their group length directly.
     */
    public int countLevels(PuzzleLevel.LevelType type, boolean useMasterModeLevels) {
        final PuzzleLevel[] list;
        if (type == PuzzleLevel.LevelType.CHINA) {
            list = useMasterModeLevels ? chinaAltLevels : chinaLevels;
        } else if (type == PuzzleLevel.LevelType.EURO) {
            list = useMasterModeLevels ? euroAltLevels : euroLevels;
        } else if (type.isArt()) {
            final PuzzleLevel[][] group = useMasterModeLevels ? groupedAltLevels : groupedLevels;
            return group[type.artIndex()].length;
        } else {
            list = null;
        }
        return list.length;
    }

    public int countSolved(PuzzleLevel.LevelType type, boolean useMasterModeLevels) {
        final PuzzleLevel[] list;
        if (type == PuzzleLevel.LevelType.CHINA) {
            list = useMasterModeLevels ? chinaAltLevels : chinaLevels;
        } else if (type == PuzzleLevel.LevelType.EURO) {
            list = useMasterModeLevels ? euroAltLevels : euroLevels;
        } else if (type.isArt()) {
            final PuzzleLevel[][] group = useMasterModeLevels ? groupedAltLevels : groupedLevels;
            list = group[type.artIndex()];
        } else {
            list = null;
        }

        int total = 0;
        // Counts every level whose isSolved is true in the array chosen above.
        for (PuzzleLevel l : list) {
            if (l.isSolved()) {
                total++;
            }
        }
        return total;
    }

    /**
     * @return a unique identifier of this app install, created on first use
     */
    public String getInstallId() {
        // Created on the first call and stored, so later calls and exported snapshots carry the
        // same id.
        String installId = getPreferences().getString("prefUniqueInstallStringId", null);
        if (installId == null) {
            installId = "InstallID:" + UUID.randomUUID().toString();
            getPreferences().setString("prefUniqueInstallStringId", installId);
        }
        return installId;
    }


    public boolean isEuroMap() {
        return euroMap;
    }

    public boolean isAggressiveAds() {
        // The stored flag has no effect for installs first made below version 18.
        return firstInstalledVersion >= 18 && aggressiveAds;
    }

    public boolean isShowOldArtLevels() {
        return showOldArtLevels;
    }


    /**
     * Aggressive-ad users never get the prompt.
     */
    public boolean canShowRatePrompt() {
        return firstInstalledVersion >= 18 &&
                (!isAggressiveAds()) && (!gameApp.getRemoteConfig().getBoolean("prevent_from_rating_app"));
    }

    public void restoreFromJson(JSONObject json) throws JSONException {
        // Totals are written first; if a key is missing, JSONException is thrown and the writes
        // made so far stay.
        preferences.setIntWithCommit("prefTotalStars", json.getInt("numStars"), false);
        preferences.setIntWithCommit("prefTotalCoins", json.getInt("numCoins"), false);
        preferences.setIntWithCommit("prefTotalNumSolvedLevels", json.getInt("totalSolvedLevels"), false);
        preferences.setIntWithCommit("PREF_ACH_ALL_PEOPLE_PROGRESS", json.getInt("achPeopleSkillsProgress"), false);
        // Only the last total passes true to setIntWithCommit.
        preferences.setIntWithCommit("PREF_ACH_5_ANIMAL_PROGRESS", json.getInt("achHighFiveProgress"), true);

        final JSONArray arrayLevels = json.getJSONArray("arrayLevels");
        for (int i = 0; i < arrayLevels.length(); i++) {
            final JSONObject current = arrayLevels.getJSONObject(i);
            // updateMeta is true at indexes 99, 199 and so on; with 250 entries, only entries 99
            // and 199 get it.
            applyLevelJson(current, i % 100 == 99);
        }


        // The final flush stores everything written above in one step.
        preferences.flush();
    }

    public void setRatePromptShown(boolean shown) {
        preferences.setBoolean("prefRatePromptShown", shown);
    }

    /**
     * Marks the level solved and adds what solving it earns: the solved count, the stars of the
     * map (v1) and the stars and coins totals (v2), and the achievements it completes, whose coins
     * are added too. A level solved before earns nothing again.
     *
     * @return the achievements unlocked by this level
     */
    public ArrayList<Achievement2> solveLevel(PuzzleLevel level) {
        final ArrayList<Achievement2> unlocked = new ArrayList<Achievement2>();
        // Returning early keeps repeat solves from adding stars, coins or achievements twice.
        if (level.isSolved()) {
            return unlocked;
        }
        level.setState(PuzzleLevel.SolveState.SOLVED);
        final String starsKey = level.type.getStarsKey(masterMode);
        // When the key is missing, the type's max board size is used as the starting value before
        // the level's capacity is added.
        preferences.setIntWithCommit(starsKey, preferences.getInt(starsKey, level.type.getMaxBoardSize()) + level.getCapacity(), false);
        preferences.setIntWithCommit("prefTotalNumSolvedLevels", preferences.getInt("prefTotalNumSolvedLevels", 0) + 1, false);
        preferences.setIntWithCommit("prefTotalStars", preferences.getInt("prefTotalStars", 0) + level.getStars(masterMode), false);
        int coins = preferences.getInt("prefTotalCoins", AppState.DEFAULT_SCORE) + level.getCoins(masterMode);
        // Runs after the level state and counters are written, so checks that read progress
        // through this manager can see the new solve.
        for (Achievement2 achievement : achievements) {
            if (!achievement.isUnlocked() && achievement.isEarned(this)) {
                achievement.setUnlocked(true);
                coins += achievement.getPoints();
                unlocked.add(achievement);
            }
        }
        // Level coins and achievement points are written together in one write.
        preferences.setInt("prefTotalCoins", coins);
        return unlocked;
    }

    public void setAggressiveAds(boolean aggressiveAds) {
        this.aggressiveAds = aggressiveAds;
        preferences.setBoolean("prefShowAggressiveFullscreenAds", aggressiveAds);
    }

    public PuzzleLevel cloneLevel(PuzzleLevel prev) {
        // The rebuilt level replaces the previous instance in the current mode's array, so later
        // lookups return the new one.
        final PuzzleLevel n = LevelLoader.rebuildLevel(prev, this.masterMode);
        storeLevel(n);
        return n;
    }


    /**
     * @return true if cloudJson holds better (or equal) progress than clientJson
     */
    public boolean isBetterProgress(JSONObject cloudJson, JSONObject clientJson) throws JSONException {
        // Stars are compared first, then solved levels, then coins. Example: equal stars, cloud 5
        // solved against client 7, gives false.
        if (cloudJson.getInt("numStars") != clientJson.getInt("numStars")) {
            return cloudJson.getInt("numStars") > clientJson.getInt("numStars");
        }
        if (cloudJson.getInt("totalSolvedLevels") != clientJson.getInt("totalSolvedLevels")) {
            return cloudJson.getInt("totalSolvedLevels") > clientJson.getInt("totalSolvedLevels");
        }
        if (cloudJson.getInt("numCoins") != clientJson.getInt("numCoins")) {
            return cloudJson.getInt("numCoins") > clientJson.getInt("numCoins");
        }
        // Equal snapshots count as better, so the cloud copy wins a full tie.
        return true;
    }

    public void selectArtGroup(int index) {
        // Builds the groups if they are not cached yet; an index outside the array throws.
        selectedArtGroup = getArtGroups()[index];
    }

    public void setEuroMap(final boolean euroMap) {
        // Not persisted; the constructor sets it back to true.
        this.euroMap = euroMap;
    }
}
