/*
 * Draws and runs the game's main menu on a shared bitmap: five rounded buttons, the player badge,
 * star and coin totals, trophy progress, a promo gift, a corner ribbon and a compass needle. show
 * sets each button's callback and marks the menu dirty, so it must run before touches are handled.
 * update drains touches and reads the orientation sensor. render repaints everything when
 * needsRedraw is set, and otherwise patches only the compass and effect areas. Flags such as
 * needsRedraw and compassChanged carry work from touches, sensor reads and animator callbacks to
 * the next render, and hide removes the menu's view layer and settings fragment.
 */
package com.torderen.tangram.screen.v2;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.AbGActivity;
import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.GActivity;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.AppState;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.settings.SettingsFragment;
import com.torderen.f.sensors.OrientationSensor;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.BitmapUtils;
import com.torderen.util.CanvasDraw;
import com.torderen.util.EffectQueue;
import com.torderen.util.Point;
import com.torderen.util.Rectangle;
import com.torderen.util.RatingAndIntegrity;
import com.torderen.util.UiUtils;

import java.util.ArrayList;

/**
 * All layout is held as positions and squared tap radii in screen pixels. These are worked out
 * once in the constructor from design coordinates, so update and render only compare and draw.
 */
public class MainMenuScreen2 extends Screen {

    private final GameHost host;
    /**
     * Set by touches, callbacks and invalidate, and cleared at the end of a full render. It is
     * volatile so that a write from another thread, such as a task callback, is seen by render.
     */
    private volatile boolean needsRedraw = false;
    private final TangramResources assets = TangramResources.getInstance();
    /**
     * Only indices 0, 1, 2, 4 and 5 are filled and slot 3 stays null, so every loop over the array
     * skips null entries.
     */
    private final MenuButton[] menuButtons = new MenuButton[6];
    private final Point labelPos1, labelPos2, labelPos0;
    private final float maxTextWidth, maxLabelWidth;
    private final Point titlePos, masterModePos, signInPos, signInTextPos, starsIconPos, coinsIconPos, progressPos, compassPos, promoPos, achievementsPos;
    /**
     * Radii ending in Sq are squared, so taps can be compared with Point.distanceSquared without
     * taking a square root.
     */
    private final float tapRadiusSq, progressTapRadiusSq, textHeight, scoreLineHeight, countTextHeight, compassTapRadiusSq, promoTapRadiusSq;
    private final int modeTextHeight;
    private final Paint titleTextPaint, artTextPaint, classicPaint, countPaint, nameTextPaint, smallNamePaint, rankLabelPaint, rankValuePaint, scorePaint, signInPaint, progressPaint, outlinePaint, buttonFillPaint, pressedPaint, releasedPaint, headerPaint, modePaint;
    /**
     * Square badges with the games icon cut out of them, drawn when no avatar is available. Both
     * are built once in the constructor.
     */
    private final Bitmap signedInBadge, signedOutBadge;

    private final OrientationSensor compassSensor;

    /**
     * Holds short animations such as the promo wiggle. render draws it every frame while it is
     * non-empty, and show clears it.
     */
    private final EffectQueue effectQueue;
    /**
     * Seconds since the last show, summed in update. Only the compass lock check uses it.
     */
    private double elapsedTime;

    /** Amount of actual compass rotation done by the phone. Used to lock the needle to north. */
    private double compassTurnAccum;

    /**
     * Whether the solved-level counters are drawn on the two classic buttons.
     * refreshCountVisibility sets both.
     */
    private boolean showEuropeanCount, showChineseCount;

    /**
     * The area behind the gift icon, 1.1 times its size. It is restored from the background before
     * effects are drawn over it.
     */
    private Rect promoRect;

    /**
     * Width of the corner ribbon bitmap. It limits both the fitted ribbon text and the diagonal
     * tap area.
     */
    private final float bannerWidth;
    private final boolean showPremiumBanner;
    /**
     * render shrinks this paint's text size until the ribbon label fits, so it is not final.
     */
    private Paint bannerPaint;
    private float bannerTextHeight;

    // time the menu was last shown, used by back handling
    long lastShownMillis = 0;
    // notification setting at the time the menu was shown
    boolean notificationsDisabled = false;

    /**
     * Index into assets.artIcons for the art button icon. show picks it, and toggling master mode
     * picks it again.
     */
    private int randomArtIndex;

    /**
     * Gives each achievement from the app state the icon pair at the same index. achievementIcons
     * and achievementIconsLarge therefore need at least as many entries as there are achievements.
     */
    private void syncArtPieces() {
        final Achievement2[] art = host.getState().getAchievements();
        for (int i = 0; i < art.length; i++) {
            Achievement2 a = art[i];
            a.setIcons(assets.achievementIcons[i], assets.achievementIconsLarge[i]);
        }
    }

    /**
     * Every size below is a design value times assets.scaleX, and every position passes through
     * UiUtils.toLayoutPoint or transformPoint. Later positions are derived from earlier ones, so
     * the buttons must be built before the seal, badge and star positions.
     */
    public MainMenuScreen2(final GameHost host) {
        this.host = host;

        // for creating cutout effects on simple bitmaps
        Paint clearPen = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_OUT erases the destination wherever the source draws. An icon drawn with this paint
        // therefore cuts an icon-shaped transparent hole instead of painting.
        clearPen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Paint cherryPaint = new Paint();
        cherryPaint.setShader(assets.woodCherryPaint.getShader());
        // h is half the icon width after integer division. Each badge is a square about as wide as
        // the icon, rounded down to an even size.
        final int h = TangramResources.getInstance().googleGamesIcon.getWidth()/2;
        signedInBadge = Bitmap.createBitmap(2*h, 2*h, Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(signedInBadge);
        // filled square with the games icon cut out of it, leaving a transparent 1px border
        CanvasDraw.fillRectWithPaint(tmpCanvas, 1, 1, h*2-2, h*2-2, cherryPaint);
        CanvasDraw.drawBitmapCenteredWithPaint(tmpCanvas, TangramResources.getInstance().googleGamesIcon, h, h, clearPen);

        Paint pLightGray = new Paint();
        pLightGray.setColor(0x32000000);
        signedOutBadge = Bitmap.createBitmap(2*h, 2*h, Bitmap.Config.ARGB_8888);
        tmpCanvas = new Canvas(signedOutBadge);
        // same badge with a translucent dark fill
        CanvasDraw.fillRectWithPaint(tmpCanvas, 1, 1, h*2-2, h*2-2, pLightGray);
        CanvasDraw.drawBitmapCenteredWithPaint(tmpCanvas, TangramResources.getInstance().googleGamesIcon, h, h, clearPen);

        compassSensor = host.getOrientationSensor();

        // menu buttons at correct locations
        menuButtons[1] = new MenuButton(UiUtils.toLayoutPoint(new Point(110f,310f)), (int)(75*assets.scaleX), (int)(100*assets.scaleX), (int)(15*assets.scaleX),
                null, 1f);
        // Each label icon sits 21 scaled units above its button's centre. The classic buttons are
        // 75 by 100 with a 15-unit corner radius, and the art button is 85 by 110, all in design
        // units.
        labelPos1 = Point.add(UiUtils.toLayoutPoint(new Point(110f,310f)), new Point(0f,-21f*assets.scaleX));
        menuButtons[2] = new MenuButton(UiUtils.toLayoutPoint(new Point(242f,304f)), (int)(85f*assets.scaleX), (int)(110f*assets.scaleX), (int)(15*assets.scaleX),
                null, 1f);
        labelPos2 = Point.add(UiUtils.toLayoutPoint(new Point(242f,310f)), new Point(0f,-21f*assets.scaleX));
        menuButtons[0] = new MenuButton(UiUtils.toLayoutPoint(new Point(374f,310f)), (int)(75*assets.scaleX), (int)(100*assets.scaleX), (int)(15*assets.scaleX),
                null, 1f);
        labelPos0 = Point.add(UiUtils.toLayoutPoint(new Point(374f,310f)), new Point(0f,-21f*assets.scaleX));
        // The mode and settings buttons are 105 by 28. Their hit multiplier of 1.5 makes each tap
        // zone 42 units tall, so taps just above or below the drawn shape still count.
        menuButtons[4] = new MenuButton(UiUtils.toLayoutPoint(new Point(165f,570f)), (int)(105f*assets.scaleX), (int)(28f*assets.scaleX), (int)(14*assets.scaleX),
                null, 1.5f);
        menuButtons[5] = new MenuButton(UiUtils.toLayoutPoint(new Point(165f,630f)), (int)(105f*assets.scaleX), (int)(28f*assets.scaleX), (int)(14*assets.scaleX),
                null, 1.5f);
        // maximum widths for button labels
        maxTextWidth = 68f*assets.scaleX;
        // Mode labels may fill 92 percent of the 105-unit button width, and classic labels are
        // held to 68 units. render shrinks the paint sizes until every label fits these limits.
        maxLabelWidth = 105f*assets.scaleX*0.92f;

        titlePos = UiUtils.toLayoutPoint(new Point(220f,205f));

        // overlay a seal for master mode, next to menu button
        masterModePos = new Point(menuButtons[4].position.x + menuButtons[4].width*0.5 + assets.masterSealRotated.getWidth()*0.7, menuButtons[4].position.y - menuButtons[4].height/2 + assets.masterSealRotated.getHeight()*0.50);
        // Integer division halves the seal width before squaring, so the tap radius is half the
        // width rounded down: an 81-pixel seal gives radius 40 and tapRadiusSq 1600. The seal
        // itself sits past the right edge of the mode button, 0.7 seal widths out.
        tapRadiusSq = (assets.masterSealRotated.getWidth()/2)*(assets.masterSealRotated.getWidth()/2);

        // player avatar or sign-in badge, below the art button
        signInPos = new Point(menuButtons[2].position.x, menuButtons[2].position.y + menuButtons[2].height*0.5 + assets.playerIconFrame.getHeight()*0.65);
        // The name baseline sits 0.58 frame heights below the avatar centre. render then nudges it
        // by a fraction of the ribbon height.
        signInTextPos = new Point(signInPos.x, signInPos.y + (int)(assets.playerIconFrame.getHeight()*0.58f));
        nameTextPaint = BitmapUtils.createScaledTextPaint(9,assets.scaleX, Paint.Align.CENTER, 0xFF350900, assets.titleFont);
        // ascent is negative and descent positive, so this gives the ascent height minus the
        // descent: ascent -12 and descent 3 give 9. The same formula yields scoreLineHeight,
        // modeTextHeight and countTextHeight, which serve as vertical offsets.
        textHeight = (int)(-nameTextPaint.descent() - nameTextPaint.ascent());
        smallNamePaint = BitmapUtils.createScaledTextPaint(8,assets.scaleX, Paint.Align.CENTER, 0xFF350900, assets.titleFont);
        rankLabelPaint = BitmapUtils.createScaledTextPaint(9,assets.scaleX, Paint.Align.RIGHT, 0xFF350900, assets.titleFont);
        rankValuePaint = BitmapUtils.createScaledTextPaint(9,assets.scaleX, Paint.Align.LEFT, 0xFFFF3D00, assets.scriptFont);

        // stars and coins icons
        starsIconPos = new Point(signInPos.x + assets.playerIconFrame.getWidth()*0.8, signInPos.y - assets.playerIconFrame.getHeight()*0.1);
        // Coins sit 1.2 coin heights below the stars, at the same x.
        coinsIconPos = new Point(starsIconPos.x, starsIconPos.y + assets.coinIcon.getHeight()*1.2f);
        scorePaint = BitmapUtils.createScaledTextPaint(10,assets.scaleX, Paint.Align.LEFT, 0xFF795548, assets.scriptFont);
        scorePaint.setShader(assets.woodDarkPaint.getShader());
        scoreLineHeight = (int)(-scorePaint.descent() - scorePaint.ascent());
        // sign in text
        signInPaint = BitmapUtils.createScaledTextPaint(14,assets.scaleX, Paint.Align.CENTER, 0xFF795548, assets.scriptFont);
        // progressPaint draws the trophy count. The stats tap target set below sits between the
        // star and coin rows, one star width to the right. Its squared radius is three star widths
        // squared, a radius of about 1.73 star widths.
        progressPaint = BitmapUtils.createScaledTextPaint(10,assets.scaleX, Paint.Align.CENTER, 0xFFFF3D00, assets.scriptFont);
        // tap target next to the stars and coins
        progressPos = new Point(starsIconPos.x + assets.starIcon.getWidth(), (starsIconPos.y + coinsIconPos.y)/2);
        // generous tap radius, the icons are small
        progressTapRadiusSq = assets.starIcon.getWidth()*assets.starIcon.getWidth() * 3;

        // trophy linking to the achievements screen
        achievementsPos = UiUtils.toLayoutPoint(new Point(125f, 460f));

        // frame for buttons
        outlinePaint = new Paint(assets.woodDarkPaint);
        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // button fill
        buttonFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonFillPaint.setColor(0xFF3E2723);
        // translucent overlays for pressed and released buttons
        pressedPaint = new Paint(assets.mainMenuPaint);
        // Alpha 209 lets more of the dark fill beneath show through than the 239 used for released
        // buttons.
        pressedPaint.setAlpha(209);
        releasedPaint = new Paint(assets.mainMenuPaint);
        releasedPaint.setAlpha(239);

        headerPaint = BitmapUtils.createScaledTextPaint(20,assets.scaleX, Paint.Align.CENTER, 0xFF795548, assets.scriptFont);
        headerPaint.setShader(assets.woodDarkPaint.getShader());
        headerPaint.descent();
        headerPaint.ascent();
        // mode and settings button labels
        modePaint = BitmapUtils.createScaledTextPaint(15,assets.scaleX, Paint.Align.CENTER, 0xFF795548, assets.scriptFont);
        modePaint.setShader(assets.woodDarkPaint.getShader());
        modeTextHeight = (int)(-modePaint.descent() - modePaint.ascent());
        // game title
        titleTextPaint = BitmapUtils.createScaledTextPaint(18,assets.scaleX, Paint.Align.CENTER, 0xFF795548, assets.scriptFont);
        titleTextPaint.setShader(assets.woodDarkPaint.getShader());
        // art button label
        artTextPaint = BitmapUtils.createScaledTextPaint(15,assets.scaleX, Paint.Align.CENTER, 0xFF795548, assets.scriptFont);
        artTextPaint.setShader(assets.woodDarkPaint.getShader());
        // solved level counters on the classic buttons
        countPaint = BitmapUtils.createScaledTextPaint(8,assets.scaleX, Paint.Align.RIGHT, 0xFFFF3D00, assets.scriptFont);
        // countPaint is right-aligned, so each counter ends at its x and grows to the left.
        countTextHeight = (int)(-countPaint.descent() - countPaint.ascent());
        classicPaint = BitmapUtils.createScaledTextPaint(14,assets.scaleX, Paint.Align.CENTER, 0xFF795548, assets.scriptFont);
        classicPaint.setShader(assets.woodDarkPaint.getShader());

        // compass needle and its tap area
        final float compassScale = UiUtils.getScale(UiUtils.AdState.ADS_NEVER_SHOWN);
        // The compass always uses the layout for the no-ads state, so its position and scale do
        // not depend on whether ads are shown.
        compassPos = UiUtils.transformPoint(394f, 634f, UiUtils.AdState.ADS_NEVER_SHOWN);
        // The tap radius is 64 scaled units. compassRect reaches 65 units each way, giving the
        // 130-unit square that render restores from the background before redrawing the needle.
        compassTapRadiusSq = 64f*compassScale*64f*compassScale;
        compassRect = new Rect((int)(compassPos.x - compassScale*65f), (int)(compassPos.y - compassScale*65f),
                (int)(compassPos.x + compassScale*65f), (int)(compassPos.y + compassScale*65f));

        promoPos = UiUtils.toLayoutPoint(new Point(290f, 560f));
        // Half the gift height is taken with integer division, then squared and scaled by 1.5. The
        // tap radius is about 1.22 times half the icon height: a 60-pixel icon gives 30*30*1.5 =
        // 1350.
        promoTapRadiusSq = assets.giftIcon.getHeight()/2 * (assets.giftIcon.getHeight()/2) * 1.5f;

        effectQueue = new EffectQueue();
        promoRect = new Rect((int)(promoPos.x-assets.giftIcon.getWidth()*0.55f),(int)(promoPos.y-assets.giftIcon.getHeight()*0.55f),(int)(promoPos.x+assets.giftIcon.getWidth()*0.55f),(int)(promoPos.y+assets.giftIcon.getHeight()*0.55f));
        // The ribbon is always shown, so its drawing in render and its tap check in update are
        // always active.
        showPremiumBanner = true;
        bannerWidth = assets.removeAdsRibbon.getWidth();
        bannerPaint = BitmapUtils.createScaledTextPaint(24, assets.scaleX, Paint.Align.CENTER, 0xFF691100, assets.scriptFont);
        // bannerTextHeight follows the paint, and render recomputes it whenever it shrinks the
        // text.
        bannerTextHeight = BitmapUtils.getScaledTextOffset(bannerPaint);

        // Icons are assigned once, here. Achievements added to the state later get no icons from
        // this screen.
        syncArtPieces();
    }

    /**
     * Reads the totals from the same preference keys render shows, with stars defaulting to 0 and
     * coins to AppState.DEFAULT_SCORE. For languages other than English and Spanish, the counts go
     * on their own indented lines between messages A and B. For English and Spanish, they are
     * woven into one sentence, with the star word chosen by pluralOrOther and message C closing
     * it. The dialog has one OK button.
     */
    public static void showStatsDialog(final GameHost host) {
        final int stars = host.getState().getPreferences().getInt("prefTotalStars", 0);
        final int coins = host.getState().getPreferences().getInt("prefTotalCoins", AppState.DEFAULT_SCORE);
        final Context c = host.getActivity();
        final String message = (!AbGActivity.isEnglishOrSpanish) ?
                            c.getString(R.string.g_stars_and_coins_message_A) + "\n" +
                            "  " + c.getString(R.string.g_stars) + ": " + stars + "\n" +
                            "  " + c.getString(R.string.g_coins) + ": " + coins + "\n" +
                            "\n" +
                            c.getString(R.string.g_stars_and_coins_message_B)
                        :
                            c.getString(R.string.g_stars_and_coins_message_A) + " " +
                            stars + " " + RatingAndIntegrity.pluralOrOther(stars, c.getString(R.string.g_star), c.getString(R.string.g_stars)) + " " +
                            c.getString(R.string.g_stars_and_coins_message_B) + " " + coins + " " + c.getString(R.string.g_coins) + ".\n" +
                            c.getString(R.string.g_stars_and_coins_message_C) + "\n"
        ;
        UiUtils.showMessageDialog(host, host.getActivity().getString(R.string.g_stars_and_coins_title),
                message,
                false, null, host.getActivity().getString(R.string.button_ok));
    }

    /**
     * Eases the drawn needle from needleAngle toward compassAngle using the frame time. The
     * weight is (0.7 - dt). For example, dt = 0.2 gives weight 0.5, which lands halfway; dt >= 0.7
     * snaps straight to compassAngle. Because the result is fed back as the next needleAngle, the
     * needle converges over several frames.
     */
    private float interpolateCompassAngle(double dt) {
        // A frame of 0.7 seconds or more would make the weight zero or negative, so the needle
        // jumps straight to the target.
        if (dt >= .7d) {
            return compassAngle;
        }
        final float angle = compassAngle;
        final double interpolated = angle - (.7d - dt) * (angle - needleAngle);
        // keep redrawing while the needle still moves visibly
        if (interpolated > angle + 0.0088 || interpolated < angle - 0.0088) {
            compassChanged = true;
        }
        return (float) interpolated;
    }

    /**
     * Counts the solved levels of one set by scanning every level. render calls it on each full
     * redraw for each visible counter.
     */
    private int countCompletedLevels(boolean european) {
        int res = 0;
        for (PuzzleLevel p : host.getState().getLevels(european)) {
            res += p.isSolved() ? 1 : 0;
        }
        return res;
    }

    /**
     * The wiggle is skipped when the promo is off, in master mode, or once the stored preference
     * records that the promo screen was opened.
     */
    private void wigglePromoIcon() {
        if (!promoEnabled || host.getState().isMasterMode()) { return; }
        if (host.getState().getPreferences().getBoolean("prefOpenedPromoScreen", false)) { return; }

        UiUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                // wiggle the gift icon to attract attention
                effectQueue.add(new EffectQueue.QueueEffect() {
                    private Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // time count down
                    private float progress, duration = 2f, remaining = 2f;
                    private Interpolator i = new Interpolator() {
                        @Override
                        public float getInterpolation(float x) {
                            // four oscillations, ramping up during the first quarter and fading out afterwards
                            float res = (float)Math.sin(x*Math.PI * 2d * 4d);
                            // At x = 0.0625 the sine reaches its first peak of 1 and the ramp is
                            // 0.25, giving 0.25. At x = 0.5625 the sine peaks again and the fade
                            // leaves about 0.58.
                            return (x <= 0.25f) ? res * (x / 0.25f) : res * (1f - ((x-0.25f)/0.75f));
                        }
                    };

                    @Override
                    public boolean isFinished() {
                        return remaining <= 0f;
                    }

                    @Override
                    public void draw(float timeDelta, Canvas canvas) {
                        // remaining counts down from 2 seconds while progress climbs from 0 to 1.
                        // When time runs out, progress resets to 0, where the sine is zero, so the
                        // last frame draws the icon upright.
                        remaining -= timeDelta;
                        progress = 1f - remaining/duration;
                        if (isFinished()) {
                            progress = 0f;
                        }
                        // The oscillation lies in [-1, 1] and is scaled by π/12, so the icon tilts
                        // at most 15 degrees either way. It draws on screenCanvas, the same canvas
                        // render hands to the queue.
                        final float rotRad = (float)(i.getInterpolation(progress) * Math.PI / 12d);
                        CanvasDraw.drawBitmapRotated(screenCanvas, assets.giftIcon, promoPos.x, promoPos.y, rotRad, p);
                    }

                    @Override
                    public GameHost.Task2 getCallback() {
                        // No follow-up task runs when the wiggle ends.
                        return null;
                    }
                });
            }
        }, 1000, true, host);
    }

    /**
     * The hint about switching back is added only when the dialog opens from a screen other than
     * the main menu and the language is English or Spanish.
     */
    public static void showMasterModeDialog(GameHost host) {
        String msg = host.getActivity().getString(R.string.g_youre_in_master_mode_message);
        if (host.getCurrentScreen().getScreenName() != ScreenFactory.ScreenName.MAIN_MENU && AbGActivity.isEnglishOrSpanish) {
            msg += "\n" + host.getActivity().getString(R.string.g_you_can_switch_back_to_regular_mode_in_main_menu);
        }
        UiUtils.showMessageDialog(host, host.getActivity().getString(R.string.g_youre_in_master_mode_title),
                msg,
                false, null, host.getActivity().getString(R.string.button_ok));
    }

    /**
     * Draws into the renderer's bitmap and returns whether anything was painted this frame. A full
     * redraw repaints every element over the background. Otherwise only the compass square and the
     * promo square are restored and repainted. The canvas is created on the first call and reused,
     * so later calls draw on that same bitmap.
     */
    @Override
    public boolean render(double dt, Bitmap rendererScreen) {
        if (screenCanvas == null) { screenCanvas = new Canvas(rendererScreen); }
        // redraw when the sign-in state changes
        if (!neededConnect && host.needsConnect()) {
            needsRedraw = true;
        }
        neededConnect = host.needsConnect();

        // Forces a full redraw at least every three seconds. Values that change without a touch,
        // such as the avatar, rank or totals, are then shown after a short delay.
        if (lastRefreshMillis + 3000 < System.currentTimeMillis()) {
            needsRedraw = true;
            lastRefreshMillis = System.currentTimeMillis();
        }

        // full re-draw, on first time, or when needed (returning from another screen)
        boolean somethingChanged = false;
        if (needsRedraw) {
            // The background is drawn first, so the rest of the frame lands on top of it.
            CanvasDraw.drawBitmapCenteredAt(screenCanvas, assets.mainMenuBackground, UiUtils.toLayoutPoint(new Point(240f, 360f)));
            if (showPremiumBanner) {
                screenCanvas.drawBitmap(assets.removeAdsRibbon, 0, UiUtils.screenHeight - assets.removeAdsRibbon.getHeight(), null);
                // shrink the text until it fits the ribbon
                String t = host.getActivity().getString(R.string.g_remove_ads);
                // Shrinks the paint one unit at a time until the label fits 87 percent of the
                // ribbon width. The paint keeps the smaller size, so later redraws skip the loop.
                while (bannerPaint.measureText(t) > bannerWidth*.87f) {
                    bannerPaint.setTextSize(bannerPaint.getTextSize()-1);
                    bannerTextHeight = BitmapUtils.getScaledTextOffset(bannerPaint);
                }
                screenCanvas.save();
                // draw along the diagonal ribbon in the bottom left corner
                screenCanvas.rotate(45f, 0f,UiUtils.screenHeight);
                // The canvas is rotated 45 degrees about the bottom-left corner. 0.7071 is the
                // sine of 45 degrees, projecting the ribbon width onto the rotated axis, and the
                // baseline sits at 0.8 of that. save and restore keep the rotation from affecting
                // later drawing.
                screenCanvas.drawText(t, 0f, UiUtils.screenHeight - bannerWidth*0.7071f*0.80f + bannerTextHeight, bannerPaint);
                screenCanvas.restore();
            }

            final boolean isMasterMode = host.getState().isMasterMode();
            if (isMasterMode) {
                CanvasDraw.drawBitmapCenteredAt(screenCanvas, assets.masterSealRotated, masterModePos);
            }
            // promo gift icon
            if (promoEnabled && !host.getState().isMasterMode()) {
                // The gift is drawn under the same condition that enables its tap area in update.
                CanvasDraw.drawBitmapCenteredAt(screenCanvas, assets.giftIcon, promoPos);
            }

            // host is cast to GActivity for the avatar, name, rank and leaderboard calls, so this
            // screen needs a GActivity host.
            Bitmap avatar = ((GActivity) host).getPlayerAvatar();
            if (avatar != null) {
                CanvasDraw.drawBitmapCenteredAt(screenCanvas, avatar, signInPos);
                String playerName = ((GActivity) host).getPlayerDisplayName();

                // show name and rank also
                if (playerName != null) {
                    float nameWidth = nameTextPaint.measureText(playerName);
                    float offset = assets.playerRibbon.getHeight() * -0.05f;
                    // The ribbon and wide-ribbon cases both draw with the same paint. Only names
                    // wider than 70 percent of the wide ribbon switch to the smaller paint.
                    if (nameWidth < assets.playerRibbon.getWidth()*0.60) {
                        screenCanvas.drawText(playerName,signInTextPos.x,signInTextPos.y + offset,nameTextPaint);
                    } else if (nameWidth < assets.playerRibbonWide.getWidth()*0.7) {
                        screenCanvas.drawText(playerName,signInTextPos.x,signInTextPos.y + offset,nameTextPaint);
                    } else {
                        // too long, use the smaller paint
                        screenCanvas.drawText(playerName,signInTextPos.x,signInTextPos.y + offset,smallNamePaint);
                    }

                    Integer rank = ((GActivity)host).getLeaderboardRank("YOUR_LEADERBOARD_ID");
                    if (rank != null) {
                        // center the label and value pair as a whole
                        float labelWidth = rankLabelPaint.measureText(host.getActivity().getString(R.string.g_rank));
                        float valueWidth = rankValuePaint.measureText(rank + "");
                        // The label is right-aligned and the value left-aligned at the same x, so
                        // the pair is centred as a whole. With a label 40 wide and a value 10
                        // wide, xOffset is 15: the label spans centre-25 to centre+15 and the
                        // value spans centre+15 to centre+25.
                        float xOffset = (labelWidth-valueWidth)/2f;

                        screenCanvas.drawText(host.getActivity().getString(R.string.g_rank) + " ", signInTextPos.x+xOffset, signInTextPos.y + offset + textHeight*1.8f, rankLabelPaint);
                        screenCanvas.drawText("" + rank, signInTextPos.x+xOffset, signInTextPos.y + offset + textHeight*1.9f, rankValuePaint);
                    }
                }

            } else {
                // The filled badge is shown while a connection is needed, and the translucent one
                // otherwise.
                final boolean pulse = host.needsConnect();
                CanvasDraw.drawBitmapCenteredAt(screenCanvas, pulse ? signedInBadge : signedOutBadge, signInPos);
                float offset = assets.playerRibbon.getHeight()*-0.1f;
                screenCanvas.drawText(host.getActivity().getString(R.string.g_sign_in),signInTextPos.x,signInTextPos.y+offset,signInPaint);
            }

            // text score
            final int stars = host.getState().getPreferences().getInt("prefTotalStars", 0);
            final int coins = host.getState().getPreferences().getInt("prefTotalCoins", AppState.DEFAULT_SCORE);
            // stars and coins icons
            CanvasDraw.drawBitmapCenteredAt(screenCanvas, assets.starIcon, starsIconPos);
            // Each number starts 0.7 star widths right of its icon's centre and is lowered by half
            // a line height to centre it on the icon. The coin line also uses the star width, so
            // both columns align.
            screenCanvas.drawText(stars + "", starsIconPos.x + assets.starIcon.getWidth()*0.7f, starsIconPos.y + scoreLineHeight/2, scorePaint);
            CanvasDraw.drawBitmapCenteredAt(screenCanvas, assets.coinIcon, coinsIconPos);
            screenCanvas.drawText(coins + "", coinsIconPos.x + assets.starIcon.getWidth()*0.7f, coinsIconPos.y + scoreLineHeight/2, scorePaint);

            // trophy with the count of unlocked art groups
            CanvasDraw.drawBitmapCenteredAt(screenCanvas, assets.trophyIcon, achievementsPos);
            Achievement2[] art = host.getState().getAchievements();
            int currentArt = 0;
            // Counts the unlocked achievements: with 3 of 12 unlocked, the trophy reads 3 / 12.
            for (int i = 0; i < art.length; i++) {
                currentArt += art[i].isUnlocked() ? 1 : 0;
            }
            screenCanvas.drawText(currentArt + " / " + art.length, achievementsPos.x, achievementsPos.y + assets.trophyIcon.getHeight()*0.5f + scoreLineHeight, progressPaint);

            // buttons and their labels
            for (final MenuButton button : menuButtons) {
                if (button != null) {
                    button.draw(screenCanvas);
                }
            }
            CanvasDraw.drawBitmapCenteredAt(screenCanvas, assets.euroIcon, labelPos0);
            CanvasDraw.drawBitmapCenteredAt(screenCanvas, assets.chinaIcon, labelPos1);
            CanvasDraw.drawBitmapCenteredAt(screenCanvas, assets.artIcons[randomArtIndex], labelPos2);
            // artOffset and classicOffset are one line's ascent plus one scaled unit, the gap
            // between the upper and lower label lines.
            final int artOffset = (int)(-artTextPaint.ascent() + assets.scaleX*1f);
            final int classicOffset = (int)(-classicPaint.ascent() + assets.scaleX*1f);

            screenCanvas.drawText("- " + host.getActivity().getString(R.string.g_game_title) + " -", titlePos.x, titlePos.y, titleTextPaint);

            // For the classic buttons, the lower line's baseline sits half the height minus 16
            // units below the centre, which is 34 units down for a 100-unit button. The upper line
            // sits one classicOffset higher.
            final int textPadding = (int)(assets.scaleX*16f);
            // Fitting runs only on the first frame because the paints keep their reduced sizes.
            // Each loop only shrinks, so the shared classic paint ends up fitting the widest of
            // its four labels and the mode paint the widest of its three.
            if (firstFrame) {
                // shrink the label text sizes until every label fits its button
                while (classicPaint.measureText(host.getActivity().getString(R.string.g_classic_european_A)) > this.maxTextWidth) {
                    classicPaint.setTextSize(classicPaint.getTextSize()- 1);
                }
                while (classicPaint.measureText(host.getActivity().getString(R.string.g_classic_european_B)) > this.maxTextWidth) {
                    classicPaint.setTextSize(classicPaint.getTextSize()- 1);
                }
                while (classicPaint.measureText(host.getActivity().getString(R.string.g_classic_chinese_A)) > this.maxTextWidth) {
                    classicPaint.setTextSize(classicPaint.getTextSize()- 1);
                }
                while (classicPaint.measureText(host.getActivity().getString(R.string.g_classic_chinese_B)) > this.maxTextWidth) {
                    classicPaint.setTextSize(classicPaint.getTextSize()- 1);
                }
                while (modePaint.measureText(host.getActivity().getString(R.string.g_regular_mode)) > this.maxLabelWidth) {
                    modePaint.setTextSize(modePaint.getTextSize()- 1);
                }
                while (modePaint.measureText(host.getActivity().getString(R.string.g_master_mode)) > this.maxLabelWidth) {
                    modePaint.setTextSize(modePaint.getTextSize()- 1);
                }
                while (modePaint.measureText(host.getActivity().getString(R.string.menu_settings)) > this.maxLabelWidth) {
                    modePaint.setTextSize(modePaint.getTextSize()- 1);
                }
            }

            screenCanvas.drawText(host.getActivity().getString(R.string.g_classic_european_A), menuButtons[0].position.x, menuButtons[0].position.y + menuButtons[0].height/ 2 - textPadding - classicOffset, classicPaint);
            screenCanvas.drawText(host.getActivity().getString(R.string.g_classic_european_B), menuButtons[0].position.x, menuButtons[0].position.y + menuButtons[0].height/ 2 - textPadding, classicPaint);
            screenCanvas.drawText(host.getActivity().getString(R.string.g_classic_chinese_A), menuButtons[1].position.x, menuButtons[1].position.y + menuButtons[1].height/ 2 - textPadding - classicOffset, classicPaint);
            screenCanvas.drawText(host.getActivity().getString(R.string.g_classic_chinese_B), menuButtons[1].position.x, menuButtons[1].position.y + menuButtons[1].height/ 2 - textPadding, classicPaint);
            screenCanvas.drawText(host.getActivity().getString(R.string.g_tangram_art_A), menuButtons[2].position.x, menuButtons[2].position.y + menuButtons[2].height/ 2 - textPadding*0.67f - artOffset, artTextPaint);
            screenCanvas.drawText(host.getActivity().getString(R.string.g_tangram_art_B), menuButtons[2].position.x, menuButtons[2].position.y + menuButtons[2].height/ 2 - textPadding*0.67f, artTextPaint);
            // The counter sits 0.35 button widths right of centre near the bottom edge,
            // right-aligned. countCompletedLevels walks the whole level list on each full redraw.
            if (showEuropeanCount) {
                final String europeanCount = "" + countCompletedLevels(true) + " / " + host.getState().getLevels(true).length;
                screenCanvas.drawText(europeanCount, menuButtons[0].position.x + menuButtons[0].width * 0.35f, menuButtons[0].position.y + menuButtons[0].height * 0.5f - countTextHeight * 0.8f, countPaint);
            }
            if (showChineseCount) {
                final String chineseCount = "" + countCompletedLevels(false) + " / " + host.getState().getLevels(false).length;
                screenCanvas.drawText(chineseCount, menuButtons[1].position.x + menuButtons[1].width * 0.35f, menuButtons[1].position.y + menuButtons[1].height * 0.5f - countTextHeight * 0.8f, countPaint);
            }

            // mode toggle label
            screenCanvas.drawText((isMasterMode) ? host.getActivity().getString(R.string.g_regular_mode)
                          : host.getActivity().getString(R.string.g_master_mode), menuButtons[4].position.x, menuButtons[4].position.y + modeTextHeight/2, modePaint);
            // settings label
            screenCanvas.drawText(host.getActivity().getString(R.string.menu_settings), menuButtons[5].position.x, menuButtons[5].position.y + modeTextHeight/2, modePaint);

            // update compass; the easing asks again for the next partial update while the needle
            // still moves
            compassChanged = false;
            // compassChanged is cleared before easing, so interpolateCompassAngle can set it again
            // when another step is needed.
            needleAngle = interpolateCompassAngle(dt);
            // The drawn rotation is the negated needle angle plus π/4 plus the tap-spin offset.
            // With needleAngle at π/8 and no spin, the bitmap turns by π/8.
            CanvasDraw.drawBitmapRotated(screenCanvas, assets.compassHand, Math.round(compassPos.x), Math.round(compassPos.y),
                                         -needleAngle - -.25f * (float)Math.PI + compassHandRotation,
                                        null);
            needsRedraw = false;
            somethingChanged = true;
        } else if (compassChanged) {
            // restore only the background behind the compass and redraw the needle
            screenCanvas.drawBitmap(assets.mainMenuBackground, compassRect, compassRect, null);
            // As in the full redraw, clearing the flag before easing lets the easing ask for one
            // more partial update.
            compassChanged = false;
            needleAngle = interpolateCompassAngle(dt);
            CanvasDraw.drawBitmapRotated(screenCanvas, assets.compassHand, Math.round(compassPos.x), Math.round(compassPos.y),
                    -needleAngle - -.25f * (float)Math.PI + compassHandRotation,
                    null);
            somethingChanged = true;
        }

        // Effects run after either redraw path, so they are also drawn on top of a full redraw.
        if (effectQueue.size() > 0) {
            // restore the background behind the promo icon before drawing the effects
            screenCanvas.drawBitmap(assets.mainMenuBackground, promoRect, promoRect, null);
            // dt is narrowed to float, and each effect advances its own clock by it.
            effectQueue.drawEffects((float) dt, screenCanvas);
            somethingChanged = true;
        }

        // somethingChanged is false only when nothing was redrawn and no effect ran.
        firstFrame = false;
        return somethingChanged;
    }

    /**
     * Whether a connection was needed on the previous frame, used to spot a change.
     */
    private boolean neededConnect = false;
    /** Label text sizes are fitted only on the first frame. */
    private boolean firstFrame = true;
    /**
     * Time of the last forced periodic redraw. It starts at 0, so the first render refreshes.
     */
    private long lastRefreshMillis = 0;

    /**
     * When the base screen handles back, this logs an event if new-level notifications were
     * enabled at show but are disabled now, then reports back as handled. Otherwise back is
     * consumed only within 500 ms of show: a press 300 ms after show is swallowed, one at 600 ms
     * is not.
     */
    @Override
    public boolean handleBack(final GameHost ctx) {
        if (super.handleBack(ctx)) {
            if (!notificationsDisabled && ctx.getState().getPreferences().areNewLevelNotificationsDisabled()) {
                AnalyticsManager.logEvent("Notification: DISABLED in prefs.");
            }
            return true;
        }
        // swallow back presses shortly after the menu was shown
        return System.currentTimeMillis() - lastShownMillis < 500;
    }

    /**
     * Removes the settings fragment and the view with id main_menu_root.
     */
    @Override
    public void hide(boolean goingBack) {
        SettingsFragment.hideSettingsFragment(host);
        UiUtils.removeViewById(host.getActivity(), R.id.main_menu_root);
    }

    /**
     * The needle and its target start equal, so the first frames do not animate the needle before
     * a sensor reading arrives.
     */
    private float compassAngle = 1f/8f * (float)Math.PI;
    private float needleAngle = 1f/8f * (float)Math.PI;
    // whether the promo gift is shown
    private boolean promoEnabled = true;
    /**
     * Once set, this stays true for the life of the object, since show does not reset it, so the
     * needle keeps pointing at zero.
     */
    private boolean compassLocked = false;
    private volatile boolean compassChanged;
    /**
     * Written by the animator's setter on the UI thread and read in render, hence volatile.
     */
    private volatile float compassHandRotation;
    private Canvas screenCanvas;
    // used for clearing compass dirty region
    private Rect compassRect;
    /**
     * Kept so a new tap can cancel a running spin. It is created and used only on the UI thread.
     */
    private ObjectAnimator compassAnimator;

    /**
     * Resets timers and effects, counts menu openings in preferences, reads the promo flag from
     * remote config, fades in the menu layout and rewires every button callback.
     * refreshCountVisibility runs last and sets needsRedraw, so the next render paints the full
     * menu.
     */
    @Override
    public void show() {
        lastShownMillis = System.currentTimeMillis();
        elapsedTime = 0;
        compassTurnAccum = 0f;

        // clear all active effects.
        effectQueue.clear();

        final int mainMenuResource = R.layout.main_menu;

        // count how many times the main menu was opened
        final int numTimesShown = host.getState().getPreferences().getInt("prefNumTimesMainMenuOpened", 0) + 1;
        // From the second opening onward, the gift wiggles when the remote flag is on and master
        // mode is off.
        host.getState().getPreferences().setInt("prefNumTimesMainMenuOpened", numTimesShown);
        // promoEnabled is refreshed on each show, so render and update follow the latest remote
        // value.
        promoEnabled = host.getRemoteConfig().getBoolean("show_flow_promo");
        if (promoEnabled && !host.getState().isMasterMode() && numTimesShown >= 2) {
            wigglePromoIcon();
        }

        // Stored so handleBack can tell whether notifications were disabled while the menu was
        // open.
        notificationsDisabled = host.getState().getPreferences().areNewLevelNotificationsDisabled();

        UiUtils.fadeInView(host.getActivity(), mainMenuResource);
        needsRedraw = true;

        // pick a random art icon
        randomArtIndex = (int)(assets.artIcons.length * Math.random());

        // reset button states left over from the previous visit
        for (final MenuButton button : menuButtons) {
            if (button != null) {
                // Clearing pressed drops a press whose release was never seen, and a new phase
                // changes each outline on every visit.
                button.setPressed(false);
                button.randomizePhase();
            }
        }

        // The callbacks below index slots 0, 1, 2, 4 and 5 directly.
        if (menuButtons.length != 6) { throw new IllegalStateException("Make sure there is correct number of menu buttons"); }

        menuButtons[0].setOnClick(new GameHost.Task2() {
            @Override     // European classic puzzles
            public void run() {
                assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                // Both classic buttons choose the level set through setEuroMap before switching to
                // the map screen.
                host.getState().setEuroMap(true);

                host.setScreen(ScreenFactory.ScreenName.MAP);
            }
        });
        menuButtons[1].setOnClick(new GameHost.Task2() {
            @Override     // Chinese classic puzzles
            public void run() {
                assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                host.getState().setEuroMap(false);

                host.setScreen(ScreenFactory.ScreenName.MAP);
            }
        });
        menuButtons[2].setOnClick(new GameHost.Task2() {
            @Override     // Go to art groups.
            public void run() {
                assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                host.setScreen(ScreenFactory.ScreenName.ART_GROUPS);
            }
        });
        menuButtons[4].setOnClick(new GameHost.Task2() {
            @Override     // Toggle master
            public void run() {
                assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                // After the toggle, a toast reports the new mode. refreshCountVisibility then
                // recomputes the counters and forces a full redraw, which also swaps the mode
                // label and seal.
                host.getState().toggleMasterMode();
                if (host.getState().isMasterMode()) {
                    UiUtils.showToast(host.getActivity(), host.getActivity().getString(R.string.g_master_mode_is_enabled));
                } else {
                    UiUtils.showToast(host.getActivity(), host.getActivity().getString(R.string.g_master_mode_is_disabled));
                }
                // pick another art icon
                randomArtIndex = (int)(assets.artIcons.length * Math.random());
                refreshCountVisibility();
            }
        });
        menuButtons[5].setOnClick(new GameHost.Task2() {
            @Override     // Show settings menu.
            public void run() {
                // Posting to the UI thread lets the settings fragment be shown from a click that
                // update delivers.
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                        SettingsFragment.showSettingsFragment(host);
                    }
                });
            }
        });

        refreshCountVisibility();
    }

    /**
     * Checks each queued touch against every target in turn, then folds the latest sensor azimuth
     * into compassAngle. The checks are independent, so one touch can trigger more than one action
     * where areas overlap. Most targets fire on release, while the ribbon and compass react on
     * press.
     */
    @Override
    public void update(double dt) {
        elapsedTime += dt;

        // take the pending touches and clear the input queue
        final ArrayList<GRendererView.InputEvents.TouchEvent> touches = host.getInputEvents().drainTouches();
        // The input queue is cleared after draining, so any events left in it are dropped.
        host.getInputEvents().clear();
        if (touches.size() > 0) {
            for (final GRendererView.InputEvents.TouchEvent touch : touches) {

                for (int j = 0; j < menuButtons.length; j++) {
                    // Any button that takes a press or release marks the menu dirty, so its
                    // pressed look updates.
                    if (menuButtons[j] != null && menuButtons[j].onTouch(touch)) {
                        needsRedraw = true;
                    }
                }

                // master mode indicator
                if (host.getState().isMasterMode() &&
                        (touch.action == GRendererView.InputEvents.TouchAction.UP && Point.distanceSquared(touch.toPoint(), masterModePos) < tapRadiusSq)) {
                    assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    showMasterModeDialog(host);
                }

                if (touch.action == GRendererView.InputEvents.TouchAction.UP && Point.distanceSquared(touch.toPoint(), progressPos) < progressTapRadiusSq) {
                    assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    showStatsDialog(host);
                }

                // The sign-in area is a circle of 0.55 avatar-frame heights around the avatar,
                // compared with a square root rather than a squared radius.
                if (touch.action == GRendererView.InputEvents.TouchAction.UP && (Math.sqrt(Point.distanceSquared(touch.toPoint(), signInPos)) < assets.playerIconFrame.getHeight() * 0.55f)) {
                    assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    if (host.needsConnect()) {
                        // Redraws at once and again when the sign-in task completes, so the badge
                        // reflects both the request and its result.
                        host.setSignedIn(true, false, new GameHost.Task2() {
                            @Override
                            public void run() {
                                needsRedraw = true;
                            }
                        });
                        needsRedraw = true;
                    } else if (host.isSignedIn()) {
                        ((GActivity) host).showStarsLeaderboard();
                    }
                }

                if (touch.action == GRendererView.InputEvents.TouchAction.UP && (Math.sqrt(Point.distanceSquared(touch.toPoint(), achievementsPos)) < assets.trophyIcon.getHeight() * 0.6f)) {
                    assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    host.setScreen(ScreenFactory.ScreenName.ACHIEVEMENTS);
                }

                if (promoEnabled && !host.getState().isMasterMode()) {
                    if (touch.action == GRendererView.InputEvents.TouchAction.UP && Point.distanceSquared(touch.toPoint(), promoPos) < promoTapRadiusSq) {
                        assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                        host.setScreen(ScreenFactory.ScreenName.PROMO);
                    }
                }

                // open the ad-free version page
                if (showPremiumBanner) {
                    // accept touches left of the ribbon's diagonal in the bottom left corner
                    if (touch.action == GRendererView.InputEvents.TouchAction.DOWN &&
                            (touch.x + UiUtils.screenHeight - touch.y < bannerWidth*1.2)) {
                        // The condition above accepts points where x + (screenHeight - y) is below
                        // 1.2 ribbon widths: a triangle in the bottom-left corner bounded by a
                        // 45-degree line. With a 100-pixel ribbon, a press at x 50 and 60 pixels
                        // above the bottom sums to 110 and opens the page.
                        assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                        AnalyticsManager.logEvent("Opened Premium Tangram from v" + host.getAppVersion());
                        RatingAndIntegrity.openRatingPageFor(host, host.getActivity().getString(R.string.adsFreeVersion), host.getActivity().getString(R.string.adsFreeMainMenuReferrer));
                    }
                }

                // spin the compass needle when tapped
                if (touch.action == GRendererView.InputEvents.TouchAction.DOWN && Point.distanceSquared(touch.toPoint(), compassPos) < compassTapRadiusSq) {
                    // The animator is built and started on the UI thread, as ObjectAnimator needs
                    // a looper thread.
                    UiUtils.runOnUiThread(new GameHost.BaseTask() {
                        @Override
                        public void run() {
                            // stop a running spin and continue from its current offset
                            float phase = 0f;
                            if (compassAnimator != null) {
                                compassAnimator.cancel();
                                if (compassHandRotation < -0.0001 || compassHandRotation > 0.0001f) {
                                    // Starting from the current rotation minus a full turn keeps
                                    // the needle in place and adds one more full spin. At 1.0
                                    // radians, the new spin runs from about -5.28 to 6.28.
                                    phase = (float) (compassHandRotation - 2 * Math.PI);
                                }
                            }
                            // The property name maps by reflection to
                            // setCompassHandRotationAnimOffset, so that public setter must keep
                            // its name.
                            compassAnimator = ObjectAnimator.ofFloat(MainMenuScreen2.this, "compassHandRotationAnimOffset", phase, (float) (2 * Math.PI));
                            compassAnimator.setDuration(1000);
                            // OvershootInterpolator carries the value past 2π before it settles,
                            // and the setter wraps those values back to just above zero.
                            compassAnimator.setInterpolator(new OvershootInterpolator());
                            compassAnimator.start();
                        }
                    });
                }
            }
        }

        if (compassSensor != null) {
            float azimuth = compassSensor.getAzimuth();
            // turns is the full revolutions of sensor change minus two. With 31.4 radians turned
            // in two seconds, turns is 3 and 3/2 gives 1.5, above 0.75, so the needle locks.
            final double turns = compassTurnAccum / 6.28d - 2d;
            // lock the needle to north if it was spun around a lot right after opening the menu
            if ((turns / elapsedTime) > 0.75d && elapsedTime < 4d) { compassLocked = true; }
            if (compassLocked) { azimuth = 0; }
            // Flipped sensors negate the azimuth. This is applied after the lock, so a locked
            // needle stays at zero.
            azimuth = compassSensor.isFlipped() ? -azimuth : azimuth;

            // update only when the angle changed by about one degree
            if ((compassAngle > azimuth + 0.0175f) || (compassAngle < azimuth - 0.0175f)) {
                // The accumulated change feeds the lock check above on later calls.
                compassTurnAccum += Math.abs(azimuth-compassAngle);
                compassAngle = azimuth;
                compassChanged = true;
            }
        }

    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.MAIN_MENU;
    }

    /** Setter used by the ObjectAnimator through its property name. */
    public void setCompassHandRotationAnimOffset(float compassHandRotationAnimOffset) {
        // wrap values past a full turn
        this.compassHandRotation = compassHandRotationAnimOffset >= 2*Math.PI ? (float)(compassHandRotationAnimOffset - 2*Math.PI) : compassHandRotationAnimOffset;
        // Each animator step asks render for a partial compass redraw.
        compassChanged = true;
    }

    /**
     * The European counter appears once European level 16 is solved, and the Chinese one once
     * Chinese level 24 is, so the arrays must hold at least 17 and 25 levels. Example: with
     * European 16 and Chinese 5 solved, both counters show.
     */
    public void refreshCountVisibility() {
        final PuzzleLevel[] europeanLevels = host.getState().getLevels(true);
        final PuzzleLevel[] chineseLevels = host.getState().getLevels(false);
        showEuropeanCount = europeanLevels[16].isSolved();
        showChineseCount  = chineseLevels[24].isSolved();
        // show the other counter too once any of levels 3 to 8 of that set is solved
        if (showEuropeanCount && !showChineseCount) {
            showChineseCount = chineseLevels[3].isSolved() ||
                    chineseLevels[4].isSolved() ||
                    chineseLevels[5].isSolved() ||
                    chineseLevels[6].isSolved() ||
                    chineseLevels[7].isSolved() ||
                    chineseLevels[8].isSolved();
        }
        if (showChineseCount && !showEuropeanCount) {
            showEuropeanCount = europeanLevels[3].isSolved() ||
                    europeanLevels[4].isSolved() ||
                    europeanLevels[5].isSolved() ||
                    europeanLevels[6].isSolved() ||
                    europeanLevels[7].isSolved() ||
                    europeanLevels[8].isSolved();
        }

        // Always requests a full redraw so that visibility changes are painted.
        needsRedraw = true;
    }

    /**
     * Lets other code force a full repaint on the next render.
     */
    public void invalidate() { needsRedraw = true; }

    /** A rounded menu button with a rough outline; runs its callback when a touch is released inside it. */
    public class MenuButton {
        public final Point position;
        // dimensions to draw, and corner radius
        public final int width, height, radius;
        /**
         * Spans the button width and the height times the hit multiplier, centred on position.
         */
        public final Rectangle hitArea;
        private boolean pressed;
        /**
         * The pointer that pressed the button, or -1 when none. Only that pointer's release can
         * click.
         */
        private int pointerId;
        private GameHost.Task2 onClick;
        // random value varying the outline effect
        private double randomPhase;

        /** The hit area height is the button height times the given multiplier. */
        public MenuButton(Point position, int width, int height, int radius, GameHost.Task2 onClick, float hitAreaHeightMultiplier) {
            // The corner arcs need a width and height of at least two radii, or opposite arcs
            // would overlap.
            if (width < radius*2 || height < radius*2) { throw new IllegalArgumentException("Width and height have to be at least twice the size of radius!"); }
            this.position = position;
            this.radius = radius;
            this.width = width;
            this.height = height;
            pressed = false;
            pointerId = -1;
            this.onClick = onClick;
            randomizePhase();
            // With the 28-unit height and multiplier 1.5, the area reaches 21 units above and
            // below the centre, against 14 for the drawn shape.
            hitArea = Rectangle.fromCorners(position.x - width/2, position.y - (height*hitAreaHeightMultiplier)/2f, position.x + width/2, position.y + (height*hitAreaHeightMultiplier)/2f);
        }

        /**
         * Builds a new path and a new outline paint on each call. render calls this only on full
         * redraws.
         */
        public void draw(Canvas canvas) {
            // rounded rectangle built from four corner arcs
            Path p = new Path();
            // arcTo joins each arc to the previous point with a straight line. The four arcs,
            // taken clockwise on screen from the bottom left, therefore produce the straight edges
            // between them.
            p.moveTo(position.x-width/2+radius,position.y+height/2);
            // bottom left corner
            p.arcTo(new RectF(position.x-width/2,position.y+height/2-radius*2,position.x-width/2+2*radius, position.y+height/2),90f,90f);
            // top left corner
            p.arcTo(new RectF(position.x-width/2,position.y-height/2,position.x-width/2+2*radius, position.y-height/2+radius*2),180f,90f);
            // top right corner
            p.arcTo(new RectF(position.x+width/2-radius*2,position.y-height/2,position.x+width/2, position.y-height/2+radius*2),270f,90f);
            // bottom right corner
            p.arcTo(new RectF(position.x+width/2-radius*2,position.y+height/2-radius*2,position.x+width/2, position.y+height/2),0f,90f);
            p.close();

            // draw shadow depending on current state
            if (pressed) {
                CanvasDraw.drawElevatedPath(canvas, p, CanvasDraw.ElevationLevel.EVEL6dp, true);
            } else {
                CanvasDraw.drawElevatedPath(canvas, p, CanvasDraw.ElevationLevel.EVEL4dp, true);
            }
            canvas.drawPath(p, buttonFillPaint);
            if (pressed) {
                canvas.drawPath(p, MainMenuScreen2.this.pressedPaint);
            } else {
                canvas.drawPath(p, MainMenuScreen2.this.releasedPaint);
            }
            // rough hand-drawn looking outline
            Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            p2.setStyle(Paint.Style.STROKE);
            // The segment length ranges from 5 to just under 7 scaled units because randomPhase
            // lies in [0, 1), and the deviation is 0.7 units, so each button gets its own rough
            // edge.
            p2.setPathEffect(new DiscretePathEffect((float)((2*randomPhase + 5)*assets.scaleX),assets.scaleX*0.7f));
            p2.setStrokeWidth(assets.scaleX*1.5f);
            p2.setStrokeCap(Paint.Cap.ROUND);
            p2.setStrokeJoin(Paint.Join.ROUND);
            p2.setShader(assets.woodDarkPaint.getShader());
            canvas.drawPath(p,p2);
        }

        public boolean onTouch(GRendererView.InputEvents.TouchEvent event) {
            // A release from the pressing pointer clears the press and clicks only if it lands
            // inside the hit area, so dragging off cancels the click. Releases from other pointers
            // return false.
            if (event.action == GRendererView.InputEvents.TouchAction.UP && event.pointerId == this.pointerId) {
                    if (pressed && this.onClick != null && hitArea != null && hitArea.containsTouch(event)) {
                        this.onClick.run();
                    }
                    pressed = false;
                    pointerId = -1;
                    return true;
                } else if (event.action == GRendererView.InputEvents.TouchAction.DOWN && hitArea != null && hitArea.containsTouch(event)) {
                    // A press inside the area takes over the button for its pointer, replacing any
                    // earlier pointer.
                    pressed = true;
                    pointerId = event.pointerId;
                    return true;
            }
            else {
                // no action
                return false;
            }
        }

        /** Picks a new random variation for the outline. */
        public void randomizePhase() { randomPhase = Math.random(); }
        /**
         * show uses this to clear a press left from the previous visit. pointerId is left as it
         * was.
         */
        public void setPressed(boolean pressed) { this.pressed = pressed; }
        public void setOnClick(GameHost.Task2 onClick) { this.onClick = onClick; }
    }
}
