/*
 * Loads every image, font, paint and sound the tangram screens draw with, sized to the current
 * display, and keeps them in one shared instance. `initialize(context)` builds that instance once,
 * and `getInstance()` only works after that call. The constructor first derives scale factors and
 * screen flags, then decodes bitmaps sized by `scaleX`. It then turns some bitmaps into tiled
 * shader paints, composes full-height scroll backgrounds from slices, and sets up blurred shadow
 * and glow paints. Last, it loads the sound effects. Which bitmaps exist depends on the active
 * screen set, and in the first set many fields stay null.
 */
package com.torderen.tangram;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;

import com.torderen.AbGActivity;
import com.torderen.util.BitmapUtils;
import com.torderen.util.UiUtils;

import java.io.File;
import java.io.IOException;

/**
 * Holds every loaded asset in public final fields that drawing code reads directly, so each value
 * is fixed once the constructor returns.
 */
public class TangramResources {
	
    /**
     * Shadow tuning per level: index 0 is level 1 and index 4 is level 5. Alphas are fractions of
     * 255, and offsets and blur radii are base lengths multiplied by `scaleX`.
     */
    private static final float[] shadowAlphas =  new float[]{0.12f, 0.16f, 0.19f, 0.25f, 0.30f};
    private static final int[] shadowOffsets = new int[]{1, 3, 10, 14, 19};
    private static final float[] shadowBlurRadii = new float[]{1.5f, 3f, 10f, 14f, 19f};
    
    /**
     * Glow tuning in the same layout as the shadow arrays: five levels, alpha fractions, base
     * offsets and base blur radii.
     */
    private static final float[] glowAlphas =  new float[]{0.24f, 0.23f, 0.23f, 0.22f, 0.22f};
    private static final int[] glowOffsets = new int[]{1, 3, 6, 10, 15};
    private static final float[] glowBlurRadii = new float[]{1f, 3f, 3f, 5f, 6f};

	/**
	 * Stays null until `initialize` runs, and `getInstance` and `isInitialized` test that null.
	 */
	private static TangramResources inst = null;
	/**
	 * Kept from the activity so that fonts and sounds can be read from the APK assets.
	 */
	private final AssetManager assets;
	
    /**
     * Both come from the activity's `getScale`: `true` gives the horizontal factor and `false` the
     * vertical one. Almost every decoded size in the constructor is multiplied by `scaleX`.
     */
    public final float scaleX;
    public final float scaleY;

    /**
     * Screen-shape flags computed once from the `UiUtils` screen size. Layout code can branch on
     * them instead of redoing the math.
     */
    public final boolean isStandardAspect;
    public final boolean isLargeWidth;
    public final boolean isHighResolution;
    public final boolean isVeryHighResolution;

    /**
     * Scale factors from `UiUtils.getScale` for the ad-shown and ad-never-shown states.
     * `adsNeverShownScale` is passed as the last decode argument for the compass hand and the
     * remove-ads ribbons.
     */
    public final float adsShownScale;
    public final float adsNeverShownScale;

    /**
     * Screen height divided by 800, so a 1600-pixel-tall screen gives 2.0. It is passed to the map
     * icon decodes.
     */
    public final float fontScale;
    
    /**
     * These are squared lengths, not pixel lengths: with `scaleX` of 2, min is 35*2*35*2 = 4900
     * and max is 70*2*70*2 = 19600.
     */
    public final float minTouchArea;
    public final float maxTouchArea;

    public final Typeface titleFont;
    public final Typeface bodyFont;
    public final Typeface defaultFont;
    public final Typeface scriptFont;

    public final Bitmap rotationIcon;
    public final Bitmap rotationOnDarkIcon;
    public final Bitmap starWithShine;
    public final Bitmap shine;
    public final Bitmap shineYellow;
    
    public final Bitmap euroIcon;
    public final Bitmap chinaIcon;
    public final Bitmap artIcon1;
    public final Bitmap artIcon2;
    public final Bitmap artIcon3;
    public final Bitmap artIcon4;
    public final Bitmap artIcon5;
    public final Bitmap artIcon6;
    public final Bitmap artIcon7;
    public final Bitmap artIcon8;
    public final Bitmap artIcon9;
    public final Bitmap[] artIcons;
    public final Bitmap masterSealRotated;
    public final Bitmap facebookSign;
    public final Bitmap giftIcon;
    
    public final Bitmap flowPromoImage;
    
    public final Bitmap mainMenuBackground;
    public final Bitmap levelLock;    
    public final Bitmap playerIconFrame;    
    public final Bitmap playerRibbon;    
    public final Bitmap playerRibbonWide;    
    public final Bitmap starIcon;
    public final Bitmap coinIcon;
    public final Bitmap trophyIcon;
    public final Bitmap trophyLarge;
    public final Bitmap trophySmall;
    
    /**
     * In the first screen set, both fields point to one shared 21-slot array whose entries are all
     * null. Otherwise they are separate arrays holding the small and large decodes of the same
     * drawables.
     */
    public final Bitmap achievementIcons[];
    public final Bitmap achievementIconsLarge[];
    public final int achievementIconSmallSize;
    public final int achievementIconLargeSize;
    
    public final Bitmap googleGamesIcon;
    public final Bitmap googleGamesAchievementsIcon;
    
    public final Bitmap scrollBackground;
    public final Bitmap scrollBackgroundWithAds;
    public final Bitmap launcherIcon;
    public final Bitmap woodButton;
    public final Bitmap woodButtonPressed;
    public final Bitmap starScoreScreen;
    public final Bitmap mapBackground;

    public final Bitmap scrollButton;
    public final Bitmap scrollButtonDisabled;

    public final Bitmap checkIcon;
    public final Bitmap checkIconLarge;
    public final Bitmap goldenCheckIcon;
    public final Bitmap masterSealMapIcon;
    public final Bitmap finishLineIcon;
    public final Bitmap arrowClickHere;
    public final Bitmap compassHand;
    public final Bitmap removeAdsRibbon;
    public final Bitmap removeAdsRibbonOld;

    public final Paint mainMenuPaint;
    public final Paint whiteFillPaint;
    public final Paint blackFillPaint;
    public final Paint dimPaint;
    public final Paint polkaDotPaint;
    public final Paint woodDarkPaint;
    public final Paint woodDarkDisabledPaint;
    public final Paint woodDarkDisabledGrayPaint;
    public final Paint woodDarkDisabledGrayishPaint;
    public final Paint woodLightPaint;
    public final Paint woodLightArtLevelsPaint;
    public final Paint woodLightArtLevelsDisabledPaint;
    public final Paint woodLightArtLevelsDisabledGrayPaint;
    public final Paint woodCherryPaint;
    public final Paint woodLightDisabledPaint;
    public final Paint woodLightDisabledGrayPaint;
    public final Paint whitePatternPaint;
    public final Paint geometricPaperPaint;
    public final Paint darkBlueFabricPaint;
    public final Paint paperPatternPaint;
    public final Paint woodLightLevelPaint;
    
    public final Bitmap artLevelBackground;
    
    public final Paint shadowLevel1Paint;
    public final Paint shadowLevel2Paint;
    public final Paint shadowMid12Paint;
    public final Paint shadowLevel3Paint;
    public final Paint shadowMid23Paint;
    public final Paint shadowLevel4Paint;
    public final Paint shadowLevel5Paint;
    
    public final Paint glowLevel1Paint;
    public final Paint glowLevel2Paint;
    public final Paint glowMid12Paint;
    public final Paint glowLevel3Paint;
    public final Paint glowMid23Paint;
    public final Paint glowLevel4Paint;
    public final Paint glowLevel5Paint;
    
    public final int shadowOffset1;
    public final int shadowOffset2;
    public final int shadowOffset3;
    public final int shadowOffset4;
    public final int shadowOffset5;
    public final int shadowOffsetMid12;
    public final int shadowOffsetMid23;
    
    public final int glowOffset1;
    public final int glowOffset2;
    public final int glowOffset3;
    public final int glowOffset4;
    public final int glowOffset5;
    public final int glowOffsetMid12;
    public final int glowOffsetMid23;

    public final BitmapUtils.Sound bup3Sound;
    public final BitmapUtils.Sound bup3LowSound;
    public final BitmapUtils.Sound bup5Sound;
    public final BitmapUtils.Sound youWinSound;
    public final BitmapUtils.Sound errorSound;
    public final BitmapUtils.Sound wallpaperSound;

	/**
	 * Private so that only `initialize` can build it. The steps run in order: scale factors first,
	 * because every decode and offset uses them; paints before `initShadowPaints`; bitmaps before
	 * the shaders that wrap them.
	 */
	private TangramResources(final AbGActivity context) {

		// Asks the VM to collect garbage before many large bitmaps are decoded, and again at the
		// end of the constructor.
		System.gc();
		
		assets = context.getAssets();

        final String sdCardPrefix = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		final Resources r = context.getResources();
        
        // Both factors are set first because nearly every size, offset and blur radius below is
        // multiplied by one of them.
        scaleX = context.getScale(true);
        scaleY = context.getScale(false);
        
        // Height over width. A portrait 800x1280 screen gives 1.6, which lies inside the open
        // range on the next line, so it counts as standard; 1080x2340 gives about 2.17, which does
        // not.
        final double aspectRatio = (double)UiUtils.screenHeight / (double)UiUtils.screenWidth;
        
        isStandardAspect = aspectRatio > 1.28 && aspectRatio < 1.77917;
        // Width expressed in vertical scale units: 1200 pixels with `scaleY` 2 gives exactly 600,
        // which counts as large.
        isLargeWidth = UiUtils.screenWidth / scaleY >= 600;   
        
        // Pixel-count thresholds: 1080x1920 is 2,073,600 pixels, so it is high resolution but not
        // very high; 1440x2560 (3,686,400) is both.
        isHighResolution = UiUtils.screenWidth * UiUtils.screenHeight > 1200000;
        isVeryHighResolution = UiUtils.screenWidth * UiUtils.screenHeight > 2500000;

        adsShownScale = UiUtils.getScale(UiUtils.AdState.ADS_SHOWN);
        adsNeverShownScale = UiUtils.getScale(UiUtils.AdState.ADS_NEVER_SHOWN);
        
        // Later decodes pass `fontScale` so that map icons grow with screen height rather than
        // width.
        fontScale = UiUtils.screenHeight / 800.0f;

        minTouchArea = 35 * scaleX * 35 * scaleX;
        maxTouchArea = 70 * scaleX * 70 * scaleX;
        
        // The result of `createScaledTextPaint` below is not stored, so this colour reaches no
        // field.
        final int DARK_BROWN_COLOR = Color.rgb(102, 51, 0);
        titleFont = Typeface.createFromAsset(assets, "KOMTXT__.ttf");
        Typeface.createFromAsset(assets, "Animated.ttf");
        bodyFont = Typeface.createFromAsset(assets, "ACMESecretAgentBB_Reg.ttf");
        defaultFont = Typeface.create("sans-serif", Typeface.NORMAL);
        // Russian builds use the system sans-serif face for script text instead of the bundled
        // script font.
        scriptFont = AbGActivity.isRussian ? defaultFont : Typeface.createFromAsset(assets, "KaushanScript-Regular.otf");
        
        BitmapUtils.createScaledTextPaint(20.0f, scaleX, Align.LEFT, DARK_BROWN_COLOR, titleFont);
        
        // `decodeBitmap` receives the resource, `scaleX`, a base size and a flag. Every call in
        // this file passes the same `scaleX`, so icon sizes track horizontal scale.
        rotationIcon = BitmapUtils.decodeBitmap(r, R.drawable.rotation, scaleX, 140, true);
        rotationOnDarkIcon = BitmapUtils.decodeBitmap(r, R.drawable.rotation_on_dark, scaleX, 140, true);
        BitmapUtils.decodeBitmap(r, R.drawable.star_bordered, scaleX, 50, true);
        starWithShine = BitmapUtils.decodeBitmap(r, R.drawable.star_with_shine, scaleX, 120, true);
        shine = BitmapUtils.decodeBitmap(r, R.drawable.shine, scaleX, 200, true);
        shineYellow = BitmapUtils.decodeBitmap(r, R.drawable.shine_yellow, scaleX, 200, true);
        
        euroIcon = BitmapUtils.decodeBitmap(r, R.drawable.config_euro, scaleX, 40, true);
        chinaIcon = BitmapUtils.decodeBitmap(r, R.drawable.config_china, scaleX, 40, true);
        
        // Art icons are drawn larger, at 60 rather than 50, on installs first made at version 30 or
        // later.
        final int artIconsSize = context.getState().getInstalledVersion() >= 30 ? 60 : 50; 
        artIcon1 = BitmapUtils.decodeBitmap(r, R.drawable.config_art_1, scaleX, artIconsSize, true);
        artIcon2 = BitmapUtils.decodeBitmap(r, R.drawable.config_art_2, scaleX, artIconsSize, true);
        artIcon3 = BitmapUtils.decodeBitmap(r, R.drawable.config_art_3, scaleX, artIconsSize, true);
        artIcon4 = BitmapUtils.decodeBitmap(r, R.drawable.config_art_4, scaleX, artIconsSize, true);
        artIcon5 = BitmapUtils.decodeBitmap(r, R.drawable.config_art_5, scaleX, artIconsSize, true);
        artIcon6 = BitmapUtils.decodeBitmap(r, R.drawable.config_art_6, scaleX, artIconsSize, true);
        artIcon7 = BitmapUtils.decodeBitmap(r, R.drawable.config_art_7, scaleX, artIconsSize, true);
        artIcon8 = BitmapUtils.decodeBitmap(r, R.drawable.config_art_8, scaleX, artIconsSize, true);
        artIcon9 = BitmapUtils.decodeBitmap(r, R.drawable.config_art_9, scaleX, artIconsSize, true);
        // Array order matches the numbered fields, so `artIcons[0]` is `artIcon1` and
        // `artIcons[8]` is `artIcon9`.
        artIcons = new Bitmap[] {
        	artIcon1, artIcon2, artIcon3, artIcon4, artIcon5, artIcon6,
        	artIcon7, artIcon8, artIcon9
        };
        
        masterSealRotated = BitmapUtils.decodeBitmap(r, R.drawable.master_mode_seal_rotated, scaleX, 45, true);
        facebookSign = BitmapUtils.decodeBitmap(r, R.drawable.facebook_sign, scaleX, 39, true);

        giftIcon = BitmapUtils.decodeBitmap(r, R.drawable.gift, scaleX, 50, true);
        
        // Decoded in both screen sets.
        flowPromoImage = BitmapUtils.decodeFullscreenBitmap(r, R.drawable.flow_promo_image);
		
        // The screen set picks which bitmaps exist. `FIRST_SET` decodes only the menu background
        // and leaves the rest of this group null, so code drawing them must check for null in that
        // set.
        if (((ScreenFactory) context.getScreenCreator()).getScreenSet() == ScreenFactory.ScreenSet.FIRST_SET) {
        	levelLock = null;
        	// Needed in both branches, because `mainMenuPaint` further down wraps it in a shader.
        	mainMenuBackground = BitmapUtils.decodeFullscreenBitmap(r, R.drawable.main_menu_background_scroll);
        	
        	coinIcon = null;
        	starIcon = null;
            playerRibbonWide = null;
        	playerRibbon = null;
        	playerIconFrame = null;
        	
        	googleGamesIcon = googleGamesAchievementsIcon = null;
        	// A single array is assigned to both fields here, and its 21 slots stay null.
        	achievementIcons = achievementIconsLarge = new Bitmap[21];
            achievementIconSmallSize = 60;
            achievementIconLargeSize = 150;
            
        	trophyIcon = trophyLarge = trophySmall = null;
        	starScoreScreen = null;
        	launcherIcon = null;
            scrollBackground = scrollBackgroundWithAds = null;
            woodButton = woodButtonPressed = null;
        }
        else {
        	// Here every field in the group is decoded, and the menu background is loaded exactly
        	// as in the other branch.
        	mainMenuBackground = BitmapUtils.decodeFullscreenBitmap(r, R.drawable.main_menu_background_scroll);
        	levelLock = BitmapUtils.decodeBitmap(r, R.drawable.level_lock, scaleX, 10, true);
            playerIconFrame = BitmapUtils.decodeBitmap(r, R.drawable.player_icon_frame, scaleX, 70, true);
        	playerRibbon = BitmapUtils.decodeBitmap(r, R.drawable.player_ribbon, scaleX, 90, true);
        	playerRibbonWide = BitmapUtils.decodeBitmap(r, R.drawable.player_ribbon_wide, scaleX, 120, true);
        	// The last flag is `false` here, unlike most icons in this file, which pass `true`.
        	starIcon = BitmapUtils.decodeBitmap(r, R.drawable.star, scaleX, 15, false);
        	coinIcon = BitmapUtils.decodeBitmap(r, R.drawable.coin, scaleX, 15, false);
        	trophyIcon = BitmapUtils.decodeBitmap(r, R.drawable.trophy_icon, scaleX, 60, false);
        	trophyLarge = BitmapUtils.decodeBitmap(r, R.drawable.trophy, scaleX, 130, false);
        	// `trophyLarge` and `trophySmall` come from the same drawable, decoded separately at
        	// 130 and 90.
        	trophySmall = BitmapUtils.decodeBitmap(r, R.drawable.trophy, scaleX, 90, false);
        	starScoreScreen = BitmapUtils.decodeBitmap(r, R.drawable.star_score_screen, scaleX, 80, false);
        	
        	// The launcher icon target is 8% of screen width: 1080 pixels gives (int) 86.4 = 86.
        	final int launcherSize = (int)(UiUtils.screenWidth * 0.08f);        	
        	launcherIcon = BitmapUtils.decodeScaledBitmapByMode(r, R.mipmap.ic_launcher, scaleX, launcherSize, true, false, 1.0f);
        	
            woodButton = BitmapUtils.decodeBitmap(r, R.drawable.wood_button, scaleX, 90, true);
            woodButtonPressed = BitmapUtils.decodeBitmap(r, R.drawable.wood_button_pressed, scaleX, 90, true);
        	
            // There are 21 ids in this table, and its length sizes both icon arrays, so adding an
            // id here adds a slot to each.
            final int[] achIdsSmall = new int[]{
            		R.drawable.ach0,R.drawable.ach1,R.drawable.ach2,R.drawable.ach3,R.drawable.ach4,R.drawable.ach5,R.drawable.ach6,R.drawable.ach7,
            		R.drawable.ach8,R.drawable.ach9,R.drawable.ach10,R.drawable.ach11,R.drawable.ach12,R.drawable.ach13,R.drawable.ach14,R.drawable.ach15,
            		R.drawable.ach16,R.drawable.ach17,R.drawable.ach18,R.drawable.ach19,R.drawable.ach20}; 
            
        	achievementIcons = new Bitmap[achIdsSmall.length];
        	achievementIconSmallSize = 60;
        	achievementIconsLarge = new Bitmap[achIdsSmall.length];
            achievementIconLargeSize = 150;
        	
        	// Each drawable is decoded twice, once at 60 and once at 150, so the small and large
        	// arrays share indexes.
        	for (int i = 0; i < achievementIcons.length; i++) {
        		achievementIcons[i] = BitmapUtils.decodeBitmap(r, achIdsSmall[i], scaleX, achievementIconSmallSize, true);
        		achievementIconsLarge[i] = BitmapUtils.decodeBitmap(r, achIdsSmall[i], scaleX, achievementIconLargeSize, true);
        	}
        	
        	googleGamesIcon = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.google_games_icon, scaleX, 60, true, true, 1.0f);
        	googleGamesAchievementsIcon = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.google_games_icon_achievements, scaleX, 65, true, true, 1.0f);
            
        	// The four scroll slices are decoded with scale 1.0 and the screen width as target.
        	// Unlike the icons, they are sized from screen pixels rather than `scaleX`.
        	final Bitmap scroll_bg_top = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.scroll_bg_top, 1.0f, UiUtils.screenWidth, true, false, 1.0f);
            final Bitmap scroll_bg_middle = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.scroll_bg_middle, 1.0f, UiUtils.screenWidth, true, false, 1.0f);
            final Bitmap scroll_bg_bottom = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.scroll_bg_bottom, 1.0f, UiUtils.screenWidth, true, false, 1.0f);
            final Bitmap scroll_bg_ads_addon = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.scroll_bg_bottom_ads_addon, 1.0f, UiUtils.screenWidth, true, false, 1.0f);
            // Both composed backgrounds must be built before the slices are recycled below,
            // because the composers read all four slices.
            scrollBackground = createScrollBackground(r, scroll_bg_top, scroll_bg_middle, scroll_bg_bottom);
            scrollBackgroundWithAds = createScrollBackgroundWithAds(r, UiUtils.getAdHeight(), scroll_bg_top, scroll_bg_middle, scroll_bg_bottom, scroll_bg_ads_addon);
            // The slices are only inputs to the composition, so their memory is released right
            // after both backgrounds exist.
            scroll_bg_top.recycle();
            scroll_bg_middle.recycle();
            scroll_bg_bottom.recycle();
            scroll_bg_ads_addon.recycle();
        }
        
        // In some rare cases, the resource might be missing and returning a null from the system.
        Bitmap tempBg;
        // The target height is screen height divided by `scaleY` when `scaleY` is at least 1, and
        // the full height otherwise. For example, 1920/2 gives 960, and with `scaleY` 0.8 it stays
        // 1920.
        final int mapBgSize = (int)(UiUtils.screenHeight / (scaleY >= 1 ? scaleY : 1));
		try {
        	tempBg = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.bg_map, scaleX, mapBgSize, false, false, 1);
		}
		catch (final NullPointerException e) {
			// The fallback uses the same target size, so `mapBackground` has the same requested
			// size whichever drawable loads.
			tempBg = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.bg_map_small, scaleX, mapBgSize, false, false, 1);
		}
        mapBackground = tempBg;
        
        // Map icons pass `fontScale` as the final factor, so they also track screen height.
        scrollButton = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.scroll, scaleX, 42, false, false, fontScale);
        scrollButtonDisabled = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.scroll_disabled, scaleX, 42, false, false, fontScale);
        
        checkIcon = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.check_with_edge, scaleX, 30, false, false, fontScale);
        checkIconLarge = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.check_with_edge, scaleX, 40, false, false, fontScale);
        goldenCheckIcon = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.check_with_edge_golden, scaleX, 48, false, false, fontScale);
        masterSealMapIcon = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.master_mode_seal_map, scaleX, 105, false, false, fontScale);
        finishLineIcon = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.finish_line, scaleX, 53, false, false, fontScale);
        arrowClickHere = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.arrow_click_here, scaleX, 200, false, false, fontScale);
        
        // These three use `adsNeverShownScale` as the final factor instead of `fontScale`.
        compassHand = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.compas_hand, scaleX, 75, true, false, adsNeverShownScale);
        removeAdsRibbon = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.ribbon_remove_ads, scaleX, 140, true, false, adsNeverShownScale);
        removeAdsRibbonOld = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.ribbon_remove_ads_old, scaleX, 140, true, false, adsNeverShownScale);
        
        mainMenuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // `MIRROR` tiling flips every other copy of the background, so neighbouring tiles meet on
        // matching edges when the painted area is larger than the bitmap.
        mainMenuPaint.setShader(new BitmapShader(mainMenuBackground, TileMode.MIRROR, TileMode.MIRROR));
        
        whiteFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteFillPaint.setStyle(Style.FILL);
        whiteFillPaint.setColor(Color.WHITE);
        
        blackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackFillPaint.setStyle(Style.FILL);
        blackFillPaint.setColor(Color.BLACK);
        
        dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);        
        // ARGB literal: black at alpha 0x88 (136 of 255, about 53%), used to darken whatever lies
        // beneath.
        dimPaint.setColor(0x88000000);
        
        final Bitmap polkabmp = BitmapUtils.decodeBitmap(r, R.drawable.polka_dot_purple, scaleX, 30, true);
        polkaDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // `REPEAT` tiles the dot pattern unflipped in both directions.
        polkaDotPaint.setShader(new BitmapShader(polkabmp, TileMode.REPEAT, TileMode.REPEAT));
        
        // Each wood paint owns its decoded bitmap only through the shader, and no field keeps the
        // bitmap itself.
        final Bitmap woodDarkBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_dark, scaleX, 150, true);
        woodDarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodDarkPaint.setShader(new BitmapShader(woodDarkBmp, TileMode.MIRROR, TileMode.MIRROR));
        
        final Bitmap woodDarkDisabledBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_dark_disabled, scaleX, 150, true);
        woodDarkDisabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodDarkDisabledPaint.setShader(new BitmapShader(woodDarkDisabledBmp, TileMode.MIRROR, TileMode.MIRROR));
        
        final Bitmap woodDarkDisabledGrayBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_dark_disabled_gray, scaleX, 150, true);
        woodDarkDisabledGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodDarkDisabledGrayPaint.setShader(new BitmapShader(woodDarkDisabledGrayBmp, TileMode.MIRROR, TileMode.MIRROR));
        
        final Bitmap woodDarkDisabledGrayishBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_dark_disabled_grayish, scaleX, 150, true);
        woodDarkDisabledGrayishPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodDarkDisabledGrayishPaint.setShader(new BitmapShader(woodDarkDisabledGrayishBmp, TileMode.MIRROR, TileMode.MIRROR));
        
        final Bitmap woodLightBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_light, scaleX, 150, true);
        woodLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightPaint.setShader(new BitmapShader(woodLightBmp, TileMode.MIRROR, TileMode.MIRROR));
        
        // One matrix rotated 10 degrees about the origin is applied to the three art-level wood
        // shaders, so their grain is drawn tilted.
        final Matrix matrix = new Matrix();
        matrix.setRotate(10);
        final Bitmap woodLightArtLevelsBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_light_artlevels, scaleX, 150, true);
        final Bitmap woodLightArtLevelsDisabledBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_light_artlevels_disabled, scaleX, 150, true);
        final Bitmap woodLightArtLevelsDisabledGrayBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_light_artlevels_disabled_gray, scaleX, 150, true);
        woodLightArtLevelsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightArtLevelsPaint.setShader(new BitmapShader(woodLightArtLevelsBmp, TileMode.MIRROR, TileMode.MIRROR));
        woodLightArtLevelsPaint.getShader().setLocalMatrix(matrix);
        woodLightArtLevelsDisabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightArtLevelsDisabledPaint.setShader(new BitmapShader(woodLightArtLevelsDisabledBmp, TileMode.MIRROR, TileMode.MIRROR));
        woodLightArtLevelsDisabledPaint.getShader().setLocalMatrix(matrix);
        woodLightArtLevelsDisabledGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightArtLevelsDisabledGrayPaint.setShader(new BitmapShader(woodLightArtLevelsDisabledGrayBmp, TileMode.MIRROR, TileMode.MIRROR));
        woodLightArtLevelsDisabledGrayPaint.getShader().setLocalMatrix(matrix);
        
        // Cherry wood is decoded at 400, larger than the other wood textures at 150.
        final Bitmap woodCherryBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_cherry, scaleX, 400, true);
        woodCherryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodCherryPaint.setShader(new BitmapShader(woodCherryBmp, TileMode.MIRROR, TileMode.MIRROR));
        
        final Bitmap woodLightDisabledBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_light_disabled, scaleX, 150, true);
        woodLightDisabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightDisabledPaint.setShader(new BitmapShader(woodLightDisabledBmp, TileMode.MIRROR, TileMode.MIRROR));
        
        final Bitmap woodLightDisabledGrayBmp = BitmapUtils.decodeBitmap(r, R.drawable.wood_light_disabled_gray, scaleX, 150, true);
        woodLightDisabledGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightDisabledGrayPaint.setShader(new BitmapShader(woodLightDisabledGrayBmp, TileMode.MIRROR, TileMode.MIRROR));
        
        final Bitmap whitePaternBmp = BitmapUtils.decodeBitmap(r, R.drawable.bg_white_pattern, scaleX, 70, true);
        whitePatternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePatternPaint.setShader(new BitmapShader(whitePaternBmp, TileMode.REPEAT, TileMode.REPEAT));
        
        final Bitmap geometricPaperBitmap = BitmapUtils.decodeBitmap(r, R.drawable.paper_geometric, scaleX, 140, true);
        geometricPaperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        geometricPaperPaint.setShader(new BitmapShader(geometricPaperBitmap, TileMode.REPEAT, TileMode.REPEAT));
        
        final Bitmap darkBlueFabricBitmap = BitmapUtils.decodeBitmap(r, R.drawable.dark_blue_fabric, scaleX, 150, true);
        darkBlueFabricPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkBlueFabricPaint.setShader(new BitmapShader(darkBlueFabricBitmap, TileMode.REPEAT, TileMode.REPEAT));
        
        // This tile's target size is computed from `scaleY` (50*`scaleY`) and cast to int before
        // being passed.
        final Bitmap paperPatternBitmap = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.paper_pattern, scaleX, (int)(50 * scaleY), true, false, 1.0f);
        paperPatternPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paperPatternPaint.setShader(new BitmapShader(paperPatternBitmap, TileMode.MIRROR, TileMode.MIRROR));
        
        // Decoded at full screen height, so one tile covers a level's height before any mirroring.
        final Bitmap woodLightLevelBitmap = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.wood_light_level_bg, scaleX, UiUtils.screenHeight, false, false, 1.0f);
        woodLightLevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        woodLightLevelPaint.setShader(new BitmapShader(woodLightLevelBitmap, TileMode.MIRROR, TileMode.MIRROR));
        
        artLevelBackground = BitmapUtils.decodeScaledBitmapByMode(r, R.drawable.art_level_bg, scaleX, UiUtils.screenHeight, false, false, 1.0f);
        
        // All fourteen shadow and glow paints must exist before `initShadowPaints` runs, because
        // that method sets their colour and blur.
        shadowLevel1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLevel2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowMid12Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLevel3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowMid23Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLevel4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowLevel5Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowLevel1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowLevel2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowMid12Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowLevel3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowMid23Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowLevel4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowLevel5Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        initShadowPaints();
        
        // Each offset scales its base value and rounds half up: with `scaleX` 2,
        // `shadowOffsets[2]` of 10 gives 20.5, which becomes 20.
        shadowOffset1 = (int)(shadowOffsets[0] * scaleX + 0.5);
        shadowOffset2 = (int)(shadowOffsets[1] * scaleX + 0.5);
        shadowOffset3 = (int)(shadowOffsets[2] * scaleX + 0.5);
        shadowOffset4 = (int)(shadowOffsets[3] * scaleX + 0.5);
        shadowOffset5 = (int)(shadowOffsets[4] * scaleX + 0.5);
        // Mid offsets average the entries at indices 1 and 2 (or 2 and 3) before scaling:
        // (3+10)/2.0 = 6.5, times 2 = 13, plus 0.5 truncates to 13.
        shadowOffsetMid12 = (int)(((shadowOffsets[1]+shadowOffsets[2])/2.0) * scaleX + 0.5);
        shadowOffsetMid23 = (int)(((shadowOffsets[2]+shadowOffsets[3])/2.0) * scaleX + 0.5);
        
        glowOffset1 = (int)(glowOffsets[0] * scaleX + 0.5);
        glowOffset2 = (int)(glowOffsets[1] * scaleX + 0.5);
        glowOffset3 = (int)(glowOffsets[2] * scaleX + 0.5);
        glowOffset4 = (int)(glowOffsets[3] * scaleX + 0.5);
        glowOffset5 = (int)(glowOffsets[4] * scaleX + 0.5);
        // Same averaging for glow: (3+6)/2.0 = 4.5, times a `scaleX` of 2 = 9, plus 0.5 truncates
        // to 9.
        glowOffsetMid12 = (int)(((glowOffsets[1]+glowOffsets[2])/2.0) * scaleX + 0.5);
        glowOffsetMid23 = (int)(((glowOffsets[2]+glowOffsets[3])/2.0) * scaleX + 0.5);

        // Lets the hardware volume keys change the music stream while this activity is in front,
        // which is the stream the sound pool below plays on.
        context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// One pool allows up to 20 streams at once on the music stream, and the first five sounds
		// share it.
		final SoundPool soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
		try {
	        // Each effect is created with its own volume, 0.4 for this one down to 0.15 for the
	        // error sound.
	        bup3Sound = new BitmapUtils.Sound(assets, "bup3.ogg", soundPool, 0.4f);
	        bup3LowSound = new BitmapUtils.Sound(assets, "bup3low.ogg", soundPool, 0.35f);
	        bup5Sound = new BitmapUtils.Sound(assets, "bup5.ogg", soundPool, 0.3f);
			youWinSound = new BitmapUtils.Sound(assets, "youwin.mp3", soundPool, 0.2f);
			errorSound = new BitmapUtils.Sound(assets, "error2.ogg", soundPool, 0.15f);
			// This sound uses the constructor without the shared pool.
			wallpaperSound = new BitmapUtils.Sound(assets, "wallpaper.ogg", 0.7f);
		} catch (final IOException e) {
			throw new RuntimeException("Couldn't load sound files");
		}

		// Allocate three screen-sized bitmaps and release them right away.
		Bitmap bgBlurBitmap = null;
		Bitmap dimedBackgroundUnsaturated = null;
		Bitmap dimedBackground = null;
		try  {
			// Each bitmap is screen width and height times `scaleY`: 1080x1920 with `scaleY` 1.5
			// gives 1620x2880 at 4 bytes per pixel.
			bgBlurBitmap = Bitmap.createBitmap((int)(UiUtils.screenWidth * scaleY * 1.0f), (int)(UiUtils.screenHeight * scaleY * 1.0f), Config.ARGB_8888);
			dimedBackgroundUnsaturated = Bitmap.createBitmap((int)(UiUtils.screenWidth * scaleY * 1.0f), (int)(UiUtils.screenHeight * scaleY * 1.0f), Config.ARGB_8888);
			dimedBackground = Bitmap.createBitmap((int)(UiUtils.screenWidth * scaleY * 1.0f), (int)(UiUtils.screenHeight * scaleY * 1.0f), Config.ARGB_8888);
		} catch (final Error e) {
			// This also catches OutOfMemoryError so no need to catch this separately.
		} finally {
			// Only bitmaps that were actually allocated are recycled. Any `Error`, including
			// running out of memory, is swallowed by the empty catch, so the constructor still
			// completes.
			if (bgBlurBitmap != null) {
				bgBlurBitmap.recycle();
			}
			if (dimedBackgroundUnsaturated != null) {
				dimedBackgroundUnsaturated.recycle();
			}
			if (dimedBackground != null) {
				dimedBackground.recycle();
			}
		}
		
        // The second collection request follows the release of the temporary bitmaps and scroll
        // slices.
        System.gc();
	}
    
    /**
     * Fails fast with `IllegalStateException` when `initialize` has not yet run, and otherwise
     * returns the one shared instance.
     */
    public static TangramResources getInstance() {
    	if (inst == null) {
    		throw new IllegalStateException("Singleton instance of resources wasn't initiated.");
    	}
    	return inst;
    }
	
    /**
     * Builds a full-screen-height bitmap with the top slice at the top and the bottom slice at the
     * bottom, and the middle slice stretched vertically to fill the gap between them.
     */
    public static Bitmap createScrollBackground(final Resources r, Bitmap bmpTop, final Bitmap bmpMiddle, final Bitmap bmpBottom) {
		
    	// The height rule: top plus bottom plus 1 must stay below screen height, so the stretched
    	// middle is at least 2 pixels tall. Otherwise it throws `IllegalArgumentException`.
    	if (bmpTop.getHeight() + bmpBottom.getHeight() + 1 >= UiUtils.screenHeight) {
    		throw new IllegalArgumentException();
    	}
    	
    	// The middle slice keeps its width and gets exactly the remaining height. With screen
    	// 1920, top 300 and bottom 200, it becomes 1420 tall, with filtering on.
    	final Bitmap scaledMiddle = Bitmap.createScaledBitmap(bmpMiddle, bmpMiddle.getWidth(), UiUtils.screenHeight - bmpTop.getHeight() - bmpBottom.getHeight(), true);
    	
        Bitmap bmp;
		// On `OutOfMemoryError`, it requests a collection and tries the allocation once more. A
		// second failure propagates to the caller.
		try {
			bmp = Bitmap.createBitmap(bmpTop.getWidth(), UiUtils.screenHeight, Config.ARGB_8888);
		}
		catch (final OutOfMemoryError e) {
			System.gc();
			bmp = Bitmap.createBitmap(bmpTop.getWidth(), UiUtils.screenHeight, Config.ARGB_8888);
		}
		final Canvas c = new Canvas(bmp);
		
		// The middle slice is drawn at y 300 in the example and the bottom at 1920-200 = 1720, so
		// the three parts cover the height exactly.
		c.drawBitmap(bmpTop, 0, 0, null);
		c.drawBitmap(scaledMiddle, 0, bmpTop.getHeight(), null);
		c.drawBitmap(bmpBottom, 0, bmp.getHeight() - bmpBottom.getHeight(), null);
		
		// `createScaledBitmap` can hand back the source when no resize is needed, so only a new
		// copy is recycled and the caller's slice is left intact.
		if (bmpMiddle != scaledMiddle) {
			scaledMiddle.recycle();
		}
		
		return bmp;
	}
    
    /**
     * Like `createScrollBackground`, but it reserves `ad_height` pixels at the bottom for a
     * stretched ads strip below the bottom slice.
     */
    private Bitmap createScrollBackgroundWithAds(final Resources r, final int ad_height, final Bitmap bmpTop, final Bitmap bmpMiddle, final Bitmap bmpBottom, final Bitmap bmpAds) {
		
    	// Same height rule, with the ad height added to the fixed parts.
    	if (bmpTop.getHeight() + bmpBottom.getHeight() + ad_height + 1 >= UiUtils.screenHeight) {
    		throw new IllegalArgumentException();
    	}
    	
    	// With screen 1920, top 300, bottom 200 and ad 150, the middle is stretched to 1270.
    	final Bitmap scaledMiddle = Bitmap.createScaledBitmap(bmpMiddle, bmpMiddle.getWidth(), UiUtils.screenHeight - bmpTop.getHeight() - bmpBottom.getHeight() - ad_height, true);
    	// The ads slice keeps its width and is stretched to exactly `ad_height`.
    	final Bitmap scaledAds = Bitmap.createScaledBitmap(bmpAds, bmpAds.getWidth(), ad_height, true);
    	
    	// Unlike `createScrollBackground`, there is no retry here if this allocation runs out of
    	// memory.
    	final Bitmap bmp = Bitmap.createBitmap(bmpTop.getWidth(), UiUtils.screenHeight, Config.ARGB_8888);
    	final Canvas c = new Canvas(bmp);
		
		c.drawBitmap(bmpTop, 0, 0, null);
		c.drawBitmap(scaledMiddle, 0, bmpTop.getHeight(), null);
		// The bottom slice is placed directly after the middle, at 300+1270 = 1570 in the example,
		// not anchored to the bottom edge.
		c.drawBitmap(bmpBottom, 0, bmpTop.getHeight() + scaledMiddle.getHeight(), null);
		// The ads strip starts at 1570+200 = 1770 and ends at 1920, the last row of the screen.
		c.drawBitmap(scaledAds, 0, bmpTop.getHeight() + scaledMiddle.getHeight() + bmpBottom.getHeight(), null);
		
		// Only scaled copies are recycled, so that the caller's slice bitmaps stay valid.
		if (bmpMiddle != scaledMiddle) {
			scaledMiddle.recycle();
		}
		if (bmpAds != scaledAds) {
			scaledAds.recycle();
		}
		
		return bmp;
	}

	
	/**
	 * Sets a black colour, with an alpha from its table, on each shadow and glow paint and adds a
	 * normal blur. It depends on `scaleX` and on all fourteen paints already existing.
	 */
	private void initShadowPaints() {

        // Alpha is the fraction times 255, rounded half up: 0.12 gives 31.1, which becomes 31.
        shadowLevel1Paint.setARGB((int) (shadowAlphas[0] * 255 + 0.5), 0, 0, 0);
        shadowLevel2Paint.setARGB((int) (shadowAlphas[1] * 255 + 0.5), 0, 0, 0);
        shadowLevel3Paint.setARGB((int) (shadowAlphas[2] * 255 + 0.5), 0, 0, 0);
        shadowLevel4Paint.setARGB((int) (shadowAlphas[3] * 255 + 0.5), 0, 0, 0);
        shadowLevel5Paint.setARGB((int) (shadowAlphas[4] * 255 + 0.5), 0, 0, 0);
        
        // The mid alpha averages the entries at indices 1 and 2: (0.16+0.19)/2 = 0.175, times 255
        // = 44.625, plus 0.5 truncates to 45.
        shadowMid12Paint.setARGB((int) (((shadowAlphas[1]+shadowAlphas[2])/2d) * 255 + 0.5), 0, 0, 0);
        shadowMid23Paint.setARGB((int) (((shadowAlphas[2]+shadowAlphas[3])/2d) * 255 + 0.5), 0, 0, 0);

        // Glow paints are also set to black, differing from shadows only in their alpha and blur
        // tables.
        glowLevel1Paint.setARGB((int) (glowAlphas[0] * 255 + 0.5), 0, 0, 0);
        glowLevel2Paint.setARGB((int) (glowAlphas[1] * 255 + 0.5), 0, 0, 0);
        glowLevel3Paint.setARGB((int) (glowAlphas[2] * 255 + 0.5), 0, 0, 0);
        glowLevel4Paint.setARGB((int) (glowAlphas[3] * 255 + 0.5), 0, 0, 0);
        glowLevel5Paint.setARGB((int) (glowAlphas[4] * 255 + 0.5), 0, 0, 0);
        
        glowMid12Paint.setARGB((int) (((glowAlphas[1]+glowAlphas[2])/2f) * 255 + 0.5), 0, 0, 0);
        glowMid23Paint.setARGB((int) (((glowAlphas[2]+glowAlphas[3])/2f) * 255 + 0.5), 0, 0, 0);

        // Blur radii scale with `scaleX` like the offsets, but stay as floats with no rounding.
        shadowLevel1Paint.setMaskFilter(new BlurMaskFilter(shadowBlurRadii[0] * scaleX, Blur.NORMAL));
        shadowLevel2Paint.setMaskFilter(new BlurMaskFilter(shadowBlurRadii[1] * scaleX, Blur.NORMAL));
        shadowLevel3Paint.setMaskFilter(new BlurMaskFilter(shadowBlurRadii[2] * scaleX, Blur.NORMAL));
        shadowLevel4Paint.setMaskFilter(new BlurMaskFilter(shadowBlurRadii[3] * scaleX, Blur.NORMAL));
        shadowLevel5Paint.setMaskFilter(new BlurMaskFilter(shadowBlurRadii[4] * scaleX, Blur.NORMAL));
        // The mid blur averages the two neighbouring radii before scaling: (3+10)/2 = 6.5.
        shadowMid12Paint.setMaskFilter(new BlurMaskFilter((shadowBlurRadii[1] + shadowBlurRadii[2])/2f * scaleX, Blur.NORMAL));
        shadowMid23Paint.setMaskFilter(new BlurMaskFilter((shadowBlurRadii[2] + shadowBlurRadii[3])/2f * scaleX, Blur.NORMAL));
        
        glowLevel1Paint.setMaskFilter(new BlurMaskFilter(glowBlurRadii[0] * scaleX, Blur.NORMAL));
        glowLevel2Paint.setMaskFilter(new BlurMaskFilter(glowBlurRadii[1] * scaleX, Blur.NORMAL));
        glowLevel3Paint.setMaskFilter(new BlurMaskFilter(glowBlurRadii[2] * scaleX, Blur.NORMAL));
        glowLevel4Paint.setMaskFilter(new BlurMaskFilter(glowBlurRadii[3] * scaleX, Blur.NORMAL));
        glowLevel5Paint.setMaskFilter(new BlurMaskFilter(glowBlurRadii[4] * scaleX, Blur.NORMAL));
        // For glow, indices 1 and 2 are both 3, so the mid12 radius equals 3 times `scaleX`.
        glowMid12Paint.setMaskFilter(new BlurMaskFilter((glowBlurRadii[1] + glowBlurRadii[2])/2 * scaleX, Blur.NORMAL));
        glowMid23Paint.setMaskFilter(new BlurMaskFilter((glowBlurRadii[2] + glowBlurRadii[3])/2 * scaleX, Blur.NORMAL));
    }
	
	/**
	 * Builds the instance only on the first call. Later calls, even with another activity, keep
	 * the existing instance and its sizes.
	 */
	public static void initialize(final AbGActivity context) {
		if (inst == null) {
			inst = new TangramResources(context);
		}
	}
	
	/**
	 * Lets callers check readiness without the exception that `getInstance` throws.
	 */
	public static boolean isInitialized() {
		return inst != null;
	}
}
