/*
 * Maps a ScreenName to a screen instance, creating each one the first time it is asked for and
 * returning that same instance on every later request. The ScreenSet chosen at construction
 * decides whether main menu, play, map, art groups and art levels come from the v1 or the v2
 * screens, while loading, promo, achievements and FREGMENT_HOLDER use one class in both sets.
 */
package com.torderen.tangram;

import com.torderen.FragmentHolderScreen;
import com.torderen.GameHost;
import com.torderen.LoadingScreen;
import com.torderen.Screen;
import com.torderen.tangram.screen.PromoScreen;
import com.torderen.tangram.screen.v1.ArtGroupsScreen1;
import com.torderen.tangram.screen.v1.ArtLevelsScreen1;
import com.torderen.tangram.screen.v1.MainMenuScreen1;
import com.torderen.tangram.screen.v1.MapScreen1;
import com.torderen.tangram.screen.v1.PlayScreen1;
import com.torderen.tangram.screen.v2.AchievementsScreen2;
import com.torderen.tangram.screen.v2.ArtGroupsScreen2;
import com.torderen.tangram.screen.v2.ArtLevelsScreen2;
import com.torderen.tangram.screen.v2.MainMenuScreen2;
import com.torderen.tangram.screen.v2.MapScreen2;
import com.torderen.tangram.screen.v2.PlayScreen2;

public class ScreenFactory implements GameHost.ScreenCreator {

    private final GameHost app;
    private final ScreenSet screenSet;
    /**
     * Derived once from screenSet, so the choice between screen versions cannot change later.
     */
    private final boolean isVersion1;

    /**
     * Per-name caches, each null until createScreen first builds it.
     */
    private Screen loadingScreen;
    private Screen mainMenuScreen;
    private Screen playScreen;
    private Screen mapScreen;
    private Screen artGroupsScreen;
    private Screen artLevelsScreen;
    private Screen promoScreen;
    private Screen achievementsScreen;
    private Screen fragmentHolderScreen;

    public ScreenFactory(GameHost app, ScreenSet screenSet) {
        this.app = app;
        this.screenSet = screenSet;
        // Only SECOND_SET_V34 selects the v2 screens; FIRST_SET and any other value select v1.
        switch (screenSet) {
            case SECOND_SET_V34:
                isVersion1 = false;
                break;
            default:
                isVersion1 = true;
                break;
        }
    }

    @Override
    public Screen createScreen(ScreenName screenName) {
        // Switching on a null enum would throw NullPointerException; this check throws
        // IllegalArgumentException instead.
        if (screenName == null) {
            throw new IllegalArgumentException("ScreenName is null.");
        }
        switch (screenName) {
            case LOADING:
                if (loadingScreen == null) {
                    loadingScreen = new LoadingScreen(app);
                }
                return loadingScreen;
            case PROMO:
                if (promoScreen == null) {
                    promoScreen = new PromoScreen(app);
                }
                return promoScreen;
            case ACHIEVEMENTS:
                if (achievementsScreen == null) {
                    // The v2 achievements screen is used in both screen sets.
                    achievementsScreen = new AchievementsScreen2(app);
                }
                return achievementsScreen;
            case FREGMENT_HOLDER:
                if (fragmentHolderScreen == null) {
                    fragmentHolderScreen = new FragmentHolderScreen(app);
                }
                return fragmentHolderScreen;
            case MAIN_MENU:
                if (mainMenuScreen == null) {
                    mainMenuScreen = isVersion1 ? new MainMenuScreen1(app) : new MainMenuScreen2(app);
                }
                return mainMenuScreen;
            case PLAY:
                if (playScreen == null) {
                    playScreen = isVersion1 ? new PlayScreen1(app) : new PlayScreen2(app);
                }
                return playScreen;
            case MAP:
                if (mapScreen == null) {
                    mapScreen = isVersion1 ? new MapScreen1(app) : new MapScreen2(app);
                }
                return mapScreen;
            case ART_GROUPS:
                if (artGroupsScreen == null) {
                    artGroupsScreen = isVersion1 ? new ArtGroupsScreen1(app) : new ArtGroupsScreen2(app);
                }
                return artGroupsScreen;
            case ART_LEVELS:
                if (artLevelsScreen == null) {
                    artLevelsScreen = isVersion1 ? new ArtLevelsScreen1(app) : new ArtLevelsScreen2(app);
                }
                return artLevelsScreen;
        }
        // Reached only for a constant that none of the cases above handles.
        throw new IllegalArgumentException("Unknown screen groupName!");
    }
    public ScreenSet getScreenSet() {
        return screenSet;
    }


    public enum ScreenSet {
        FIRST_SET, SECOND_SET_V34
    }

    /**
     * Each constant maps to one cached screen in createScreen.
     */
    public enum ScreenName {
        LOADING,  FREGMENT_HOLDER, MAIN_MENU, MAP, ART_GROUPS, ART_LEVELS, PLAY, PROMO, ACHIEVEMENTS
    }



}
