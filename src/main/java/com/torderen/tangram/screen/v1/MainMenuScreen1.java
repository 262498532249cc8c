/*
 * Draws and drives the game's main menu on a shared frame bitmap: six rounded wooden buttons, map
 * icons and labels, a promo gift, an ads-free ribbon and a compass hand that follows the device
 * orientation sensor. update() consumes touches and sensor readings and only sets the volatile
 * viewDirty and needsRedraw flags. render() reads those flags to repaint either the whole scene or
 * just the compass square, and also repaints the gift square while its wiggle effect runs. Button
 * click tasks are only assigned in show(), which also resets counters and decides which completion
 * counters to display. The compass spin runs through an ObjectAnimator on the UI thread that
 * writes back through a reflective setter.
 */
package com.torderen.tangram.screen.v1;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.torderen.GameHost;
import com.torderen.GameHost.BaseTask;
import com.torderen.GameHost.Task2;
import com.torderen.GRendererView.InputEvents.TouchAction;
import com.torderen.GRendererView.InputEvents.TouchEvent;
import com.torderen.Screen;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.settings.SettingsFragment;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.BitmapUtils;
import com.torderen.util.CanvasDraw;
import com.torderen.util.EffectQueue;
import com.torderen.util.Point;
import com.torderen.util.Rectangle;
import com.torderen.util.RatingAndIntegrity;
import com.torderen.util.UiUtils;
import com.torderen.f.sensors.OrientationSensor;

import java.util.ArrayList;

public class MainMenuScreen1 extends Screen {


    /**
     * Supplies state, preferences, input events, the orientation sensor and screen switching; all
     * game state reads go through host.getState().
     */
    private final GameHost host;

    /**
     * Shared singleton holding bitmaps, paints and sounds, plus the scaleX factor that every pixel
     * size in this class is multiplied by.
     */
    private final TangramResources resources;

    /**
     * True selects the layout with the larger art button in the middle. The constructor turns it
     * off when the installed version is below 30, and render() then draws the wide layout with
     * difficulty words inside the buttons.
     */
    private boolean compactLayout = true; // Layout of the 3 map buttons, older installs use the other one

    /**
     * Set by touches, show() and refreshCompletionFlags(); render() repaints everything and then
     * clears it.
     */
    private volatile boolean viewDirty;     // Redraw the whole Main Menu scene

    /**
     * Also set by setCompassHandRotationAnimOffset, which the animator calls on the UI thread.
     * render() clears it before calling computeAngle, which may set it again while the hand is
     * still easing.
     */
    private volatile boolean needsRedraw;   // Redraw only the compass hand and the background behind it
    /**
     * Sum of the absolute sensor angle changes accepted since show(), in radians. Together with
     * elapsedTime it feeds the spin-too-fast lock in update().
     */
    private double totalRotation;
    /**
     * Sum of the time values passed to update() since show().
     */
    private double elapsedTime;

    /**
     * Latest accepted sensor azimuth, the angle the hand eases towards.
     */
    private float baseAngle = 0.3926991f;           // pi / 8.0
    /**
     * Angle the hand was last drawn at; computeAngle moves it toward baseAngle.
     */
    private float currentAngle = 0.3926991f;

    /**
     * Set only through the animator setter, which wraps values at or above 2π. A finished spin
     * therefore rests at 0.
     */
    private volatile float compassHandRotation;     // Extra rotation added by the spin animation
    private ObjectAnimator compassAnimator;         // Spins the compass hand when it is tapped

    private Canvas drawCanvas;                      // Canvas drawing into the frame bitmap

    /**
     * Rounded rectangle button that tracks a press by one pointer. It reads the enclosing screen's
     * fill, pressed and idle paints and its resources, so it is a non-static inner class.
     */
    public class MenuButton {

        public final Point center;
        public final int cornerRadius;
        public final int width;            // Total width
        public final int height;           // Total height

        /**
         * Axis-aligned touch area, built from the center and half sizes.
         */
        public final Rectangle hitBounds;

        private boolean pressed;
        /**
         * Pointer that pressed the button, or -1 when none; only an UP from that same pointer
         * releases it.
         */
        private int pointerId;

        /**
         * Null until show() assigns it; with a null task a release only unpresses the button.
         */
        private Task2 onClick;

        /**
         * Random value in [0, 1) that varies the wobble segment length in draw().
         */
        private double jitter;


        public MenuButton(Point centerPoint, int totalWidth, int totalHeight, int cornerRadius, Task2 onClick) {
            // Each corner arc needs a box 2r by 2r, so smaller sizes would make opposite corners
            // overlap. Example: a radius of 15 needs a width and height of at least 30.
            if (totalWidth < cornerRadius*2 || totalHeight < cornerRadius*2) {
                throw new IllegalArgumentException("Width and height have to be at least twice the size of radius!");
            }

            center = centerPoint;

            this.cornerRadius = cornerRadius;
            width = totalWidth;
            height = totalHeight;

            pressed = false;
            pointerId = -1;

            this.onClick = onClick;

            // Gives each button its own wobble; show() rerolls it every time the menu opens.
            randomizeJitter();

            // Half sizes use integer division, so an odd width loses a pixel: a width of 77 gives
            // a half of 38 and hit bounds 76 wide.
            hitBounds = Rectangle.fromCorners(centerPoint.x - totalWidth / 2, centerPoint.y - totalHeight / 2,
                    centerPoint.x + totalWidth / 2, centerPoint.y + totalHeight / 2);
        }

        // center is center of the rectangle, cornerRadius is for rounded corners
        public void draw(Canvas canvas) {
            // Rebuilt from the current fields on every call; nothing is cached between frames.
            Path path = new Path();

            // Path consists of 4 lines and 4 ~90 degree arcs
            path.moveTo(center.x - width / 2 + cornerRadius, center.y + height / 2);
            // Android arc angles start at the right and grow clockwise on screen, so 90 is the
            // bottom. This arc runs from the bottom of the lower-left corner box to its left side,
            // which matches the moveTo start. Each later arcTo adds a straight edge from the end
            // of the previous arc.
            path.arcTo(new RectF(center.x - width / 2,                  center.y + height / 2 - cornerRadius * 2,
                                 center.x - width / 2 + cornerRadius*2, center.y + height / 2),  90f,  90f);
            path.arcTo(new RectF(center.x - width / 2,                  center.y - height / 2,
                                 center.x - width / 2 + cornerRadius*2, center.y - height / 2 + cornerRadius * 2), 180f,  90f);
            path.arcTo(new RectF(center.x + width / 2 - cornerRadius*2, center.y - height / 2,
                                 center.x + width / 2,                  center.y - height / 2 + cornerRadius * 2), 270f,  90f);
            path.arcTo(new RectF(center.x + width / 2 - cornerRadius*2, center.y + height / 2 - cornerRadius*2,
                                 center.x + width / 2,                  center.y + height / 2),                    0f,   90f);
            path.close();

            // The shadow is drawn before the fill so the button body covers its inner part.
            if (pressed) {
                // Higher elevation when pressed
                CanvasDraw.drawElevatedPath(canvas, path, CanvasDraw.ElevationLevel.EVEL6dp, true);
            }
            else {
                CanvasDraw.drawElevatedPath(canvas, path, CanvasDraw.ElevationLevel.EVEL4dp, true);
            }

            // Draw button
            canvas.drawPath(path, fillPaint);
            // The fill goes down first, then a tinted overlay. The pressed overlay uses alpha 209
            // instead of 239, so more of the dark fill shows through.
            if (pressed) {
                canvas.drawPath(path, pressedPaint);
            }
            else {
                canvas.drawPath(path, idlePaint);
            }

            // Draw wobbly stroke (discrete path effect)
            Paint wobbly = new Paint(Paint.ANTI_ALIAS_FLAG);
            wobbly.setStyle(Paint.Style.STROKE);

            // Segment length grows with jitter. For example, jitter 0.5 at scaleX 2 gives (1 + 5)
            // * 2 = 12 pixels, so lengths range from 5 to just under 7 times scaleX.
            float length = (float) ((jitter * 2 + 5.0) * resources.scaleX);
            float deviation = 0.7f * resources.scaleX;

            // DiscretePathEffect cuts the outline into segments of that length and shifts each one
            // by up to the deviation, giving an uneven hand-drawn edge.
            DiscretePathEffect pe = new DiscretePathEffect(length, deviation);
            wobbly.setPathEffect(pe);

            float singleStrokeWidth = 1.5f;
            wobbly.setStrokeWidth(singleStrokeWidth * resources.scaleX);
            wobbly.setStrokeCap(Paint.Cap.ROUND);
            wobbly.setStrokeJoin(Paint.Join.ROUND);
            // Borrows the dark wood shader so the outline shows the same grain as the text.
            wobbly.setShader(resources.woodDarkPaint.getShader());

            canvas.drawPath(path, wobbly);

        }

        // It does not return true if a button is clicked,
        // it returns true if the button should change its visual state (for example appear pressed)
        public boolean handleTouch(TouchEvent evt) {
            // A release from the pointer that pressed the button fires onClick only if the button
            // is still pressed and the release lands inside the bounds, so sliding out before
            // lifting cancels the click. In both cases the button unpresses and asks for a redraw.
            if (evt.action == TouchAction.UP && evt.pointerId == pointerId) {
                if (pressed && onClick != null && hitBounds != null && hitBounds.containsTouch(evt)) {
                    onClick.run();
                }
                pressed = false;
                pointerId = -1;
                return true;
            }
            else if (evt.action == TouchAction.DOWN) {
                if (hitBounds != null && hitBounds.containsTouch(evt))  {
                    pressed = true;
                    pointerId = evt.pointerId;
                    return true;
                }
            }

            return false;
        }

        public void randomizeJitter() {
            jitter = Math.random();
        }

        /**
         * Leaves pointerId untouched; show() uses it to reset the look.
         */
        public void setPressed(boolean pressed) { this.pressed = pressed; }

        public void setOnClick(Task2 r) {
            onClick = r;
        }
    }

    /**
     * Indexes 0 and 1 open the European and Chinese maps, 2 opens the art groups, 3 toggles the
     * mode, 4 shares and 5 opens settings, as wired in show(). render() and the icon positions
     * rely on this order.
     */
    private final MenuButton[] menuButtons;

    /**
     * Index into resources.artIcons, picked at random in show() and on each mode toggle.
     */
    private int artIndex;

    /**
     * Icon centers sit above their buttons' centers. leftIconPos follows button 0 and
     * middleIconPos follows button 1 in both layouts, even though the compact layout moves those
     * buttons.
     */
    private final Point leftIconPos;
    private final Point middleIconPos;
    private final Point rightIconPos;
    private final Point titlePos;

    private final Point crownPos;
    /**
     * Stored squared so touch tests can compare against Point.distanceSquared without a square
     * root.
     */
    private final float crownHitRadiusSq;   // Used to display warning when in Master mode and user clicks on the crown

    private final Paint strokePaint;
    private final Paint fillPaint;
    private final Paint pressedPaint;
    private final Paint idlePaint;
    private final Paint largeTextPaint;
    private final Paint mediumTextPaint;
    private final Paint titlePaint;
    private final Paint smallTextPaint;
    private final Paint captionPaint;       // Used on the small labels 'Classic', 'European' etc. when compact layout is used
    private final Paint completedPaint;     // Displays completed count under labels

    /**
     * Computed as -descent - ascent. Since ascent is negative, this is the ascent height minus the
     * descent, and it is halved to center text vertically.
     */
    private final int largeTextHeight;      // Used to draw text inside Map Buttons
    private final int mediumTextHeight;

    /**
     * Set by refreshCompletionFlags(). They decide whether solved counts are drawn and whether the
     * share text may report a cleared map.
     */
    private boolean showEuropeanCount;
    private boolean showChineseCount;

    private final Point compassPos;
    private final float compassHitRadiusSq;
    /**
     * Square of 65 * scale around the compass, slightly larger than the 64 * scale hit radius.
     * Compass-only redraws restore the background in just this area.
     */
    private Rect compassRect;           // To speed things up, invalidate only this part of the screen

    /**
     * May be null, in which case update() skips all sensor work.
     */
    private final OrientationSensor compassSensor;

    private final Point promoPos;
    private final float promoHitRadiusSq;
    /**
     * Holds the gift wiggle; while it has entries, render() repaints promoRect every frame.
     */
    private final EffectQueue promoEffects;
    private Rect promoRect;             // The part of the screen that is redrawn while the gift effect plays
    private final float bannerWidth;    // Used to find out if click in lower left corner directed to the ads-free version page

    /**
     * Once set, it stays set for this screen object, and the hand is then drawn as if the azimuth
     * were 0.
     */
    private boolean rotationLocked = false; // Set when the device is spun too fast early on, the compass then stays at rest

    long lastOpenedTime = 0L;                   // System.currentTimeMillis() in show()
    boolean notificationsOff;                   // Notification setting when the menu was shown

    /**
     * Positions are given in a base layout and mapped through UiUtils.toLayoutPoint, and sizes are
     * scaled by resources.scaleX. compactLayout is settled first because it chooses where buttons
     * 0 to 2 go.
     */
    public MainMenuScreen1(GameHost host) {
        this.host = host;
        this.viewDirty = false;
        resources = TangramResources.getInstance();

        if (host.getState().getInstalledVersion() < 30) {
            compactLayout = false;
        }

        // Buttons 0 to 2 take their positions from the chosen layout; buttons 3 to 5 then share
        // one column in both layouts.
        menuButtons = new MenuButton[6];
        if (!compactLayout) {
            menuButtons[0] = new MenuButton(UiUtils.toLayoutPoint(new Point(110.0f, 310.0f)), (int) (76 * resources.scaleX), (int) (90 * resources.scaleX), (int) (15 * resources.scaleX), null);
            leftIconPos = Point.add(UiUtils.toLayoutPoint(new Point(110.0f, 310.0f)), new Point(0.0, -13.5 * resources.scaleX));
            menuButtons[1] = new MenuButton(UiUtils.toLayoutPoint(new Point(242.0f, 310.0f)), (int) (77 * resources.scaleX), (int) (90 * resources.scaleX), (int) (15 * resources.scaleX), null);
            middleIconPos = Point.add(UiUtils.toLayoutPoint(new Point(242.0f, 310.0f)), new Point(0.0, -13.5 * resources.scaleX));
            menuButtons[2] = new MenuButton(UiUtils.toLayoutPoint(new Point(374.0f, 310.0f)), (int) (76 * resources.scaleX), (int) (90 * resources.scaleX), (int) (15 * resources.scaleX), null);
            rightIconPos = Point.add(UiUtils.toLayoutPoint(new Point(374.0f, 310.0f)), new Point(0.0, -13.5 * resources.scaleX));
        }
        else {
            // Compact layout: the Chinese button (1) sits on the left, the larger art button (2)
            // in the middle and the European button (0) on the right, and each icon follows its
            // button.
            menuButtons[1] = new MenuButton(UiUtils.toLayoutPoint(new Point(110.0f, 325.0f)), (int) (75 * resources.scaleX), (int) (100 * resources.scaleX), (int) (15 * resources.scaleX), null);
            middleIconPos = Point.add(UiUtils.toLayoutPoint(new Point(110.0f, 325.0f)), new Point(0.0, -18.5 * resources.scaleX));
            menuButtons[2] = new MenuButton(UiUtils.toLayoutPoint(new Point(242.0f, 326.0f)), (int) (85 * resources.scaleX), (int) (115 * resources.scaleX), (int) (15 * resources.scaleX), null);
            rightIconPos = Point.add(UiUtils.toLayoutPoint(new Point(242.0f, 325.0f)), new Point(0.0, -18.5 * resources.scaleX));
            menuButtons[0] = new MenuButton(UiUtils.toLayoutPoint(new Point(374.0f, 325.0f)), (int) (75 * resources.scaleX), (int) (100 * resources.scaleX), (int) (15 * resources.scaleX), null);
            leftIconPos = Point.add(UiUtils.toLayoutPoint(new Point(374.0f, 325.0f)), new Point(0.0, -18.5 * resources.scaleX));
        }

        menuButtons[3] = new MenuButton(UiUtils.toLayoutPoint(new Point(175.0f, 490.0f)), (int) (120 * resources.scaleX), (int) (32 * resources.scaleX), (int) (16 * resources.scaleX), null);
        menuButtons[4] = new MenuButton(UiUtils.toLayoutPoint(new Point(175.0f, 558.0f)), (int) (120 * resources.scaleX), (int) (32 * resources.scaleX), (int) (16 * resources.scaleX), null);
        menuButtons[5] = new MenuButton(UiUtils.toLayoutPoint(new Point(175.0f, 626.0f)), (int) (120 * resources.scaleX), (int) (32 * resources.scaleX), (int) (16 * resources.scaleX), null);

        titlePos = UiUtils.toLayoutPoint(new Point(220.0f, 215.0f));

        crownPos = UiUtils.toLayoutPoint(new Point(330.0f, 505.0f));
        // The halves use integer division, so a seal 101 pixels wide gives 50 * 50 = 2500.
        crownHitRadiusSq = resources.masterSealRotated.getWidth() / 2 * (resources.masterSealRotated.getWidth() / 2);

        // Copied from the shared resource paint, so the stroke settings here do not change
        // resources.woodDarkPaint.
        strokePaint = new Paint(resources.woodDarkPaint);
        strokePaint.setStrokeWidth(2f);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xFF3E2723);

        // Copies of the shared menu paint, so setting alpha here leaves the resource untouched.
        pressedPaint = new Paint(resources.mainMenuPaint);
        pressedPaint.setAlpha(209);

        idlePaint = new Paint(resources.mainMenuPaint);
        idlePaint.setAlpha(239);

        largeTextPaint = BitmapUtils.createScaledTextPaint(20f, resources.scaleX, Paint.Align.CENTER, 0xFF795548, resources.scriptFont);
        largeTextPaint.setShader(resources.woodDarkPaint.getShader());
        largeTextHeight = (int) (-largeTextPaint.descent() - largeTextPaint.ascent());

        mediumTextPaint = BitmapUtils.createScaledTextPaint(18f, resources.scaleX, Paint.Align.CENTER, 0xFF795548, resources.scriptFont);
        mediumTextPaint.setShader(resources.woodDarkPaint.getShader());
        mediumTextHeight = (int) (-mediumTextPaint.descent() - largeTextPaint.ascent());

        titlePaint = BitmapUtils.createScaledTextPaint(18f, resources.scaleX, Paint.Align.CENTER, 0xFF795548, resources.scriptFont);
        titlePaint.setShader(resources.woodDarkPaint.getShader());

        smallTextPaint = BitmapUtils.createScaledTextPaint(15f, resources.scaleX, Paint.Align.CENTER, 0xFF795548, resources.scriptFont);
        // Copied before the shader is set, so completedPaint keeps its plain color and only
        // smallTextPaint gets the wood shader.
        completedPaint = new Paint(smallTextPaint);
        smallTextPaint.setShader(resources.woodDarkPaint.getShader());

        completedPaint.setTextSize(12f * resources.scaleX);
        completedPaint.setColor(0xFFFF3D00);

        captionPaint = BitmapUtils.createScaledTextPaint(14f, resources.scaleX, Paint.Align.CENTER, 0xFF795548, resources.scriptFont);
        captionPaint.setShader(resources.woodDarkPaint.getShader());

        // The compass is placed through UiUtils.getScale and transformPoint for ADS_NEVER_SHOWN
        // rather than toLayoutPoint, and its hit radius and redraw square use that same scale.
        float scale = UiUtils.getScale(UiUtils.AdState.ADS_NEVER_SHOWN);
        compassPos = UiUtils.transformPoint(394, 634, UiUtils.AdState.ADS_NEVER_SHOWN);
        compassHitRadiusSq = 64 * scale * 64 * scale;
        compassRect = new Rect((int) (compassPos.x - 65 * scale), (int) (compassPos.y - 65 * scale),
                (int) (compassPos.x + 65 * scale), (int) (compassPos.y + 65 * scale));

        compassSensor = host.getOrientationSensor();

        promoPos = UiUtils.toLayoutPoint(new Point(395.0f, 75.0f));
        // Half height squared, times 1.5. A 60-pixel icon gives 30 * 30 * 1.5 = 1350, a hit radius
        // of about 36.7 pixels, or about 1.22 times the half height.
        promoHitRadiusSq = resources.giftIcon.getHeight()/2 * (resources.giftIcon.getHeight()/2) * 1.5f;
        promoEffects = new EffectQueue();
        // The rect is 1.5 icon widths wide and 1.1 heights tall, centered on the gift. Only this
        // area is cleared while the wiggle plays, so the tilted icon has to stay inside it.
        promoRect = new Rect((int) (promoPos.x - resources.giftIcon.getWidth() * 0.75f), (int) (promoPos.y - resources.giftIcon.getHeight() * 0.55f),
                (int) (promoPos.x + resources.giftIcon.getWidth() * 0.75f), (int) (promoPos.y + resources.giftIcon.getHeight() * 0.55f));

        // update() uses this as the size of the diagonal tap zone in the lower-left corner.
        bannerWidth = resources.removeAdsRibbon.getWidth();
    }


    // Below 0.7 the compass hand is moved from currentAngle towards baseAngle
    private float computeAngle(double time) {
        // Once time reaches 0.7, the hand jumps straight to baseAngle.
        if (time >= 0.7) {
            return baseAngle;
        }
        else {
            // This equals currentAngle + (0.3 + time) * (baseAngle - currentAngle), so each call
            // closes that fraction of the gap. Example: baseAngle 1.0, currentAngle 0.0 and time
            // 0.016 give 0.316.
            double value = baseAngle - (0.7 - time) * (baseAngle - currentAngle);
            // A value more than 0.0088 from the target asks for another frame. Inside that band,
            // no further compass-only redraw is requested.
            if (value > baseAngle + 0.0088 || value < baseAngle - 0.0088) {
                needsRedraw = true;
            }

            return (float) value;
        }
    }

    /**
     * Only called from show() on openings 3 to 8. While the first-time flag is still true, the
     * first call just clears it, so the wiggle starts on a later opening. It stops once
     * prefOpenedPromoScreen is true.
     */
    private void showPromoIfNeeded() {
        if (host.getState().getPreferences().getBoolean("prefIsFirstTimeOnMainMenu", true)) {
            host.getState().getPreferences().setBoolean("prefIsFirstTimeOnMainMenu", Boolean.FALSE);
        }
        // Wiggle the promo gift icon some time after opening up the Main Menu
        else if (!host.getState().getPreferences().getBoolean("prefOpenedPromoScreen", false)) {
            // The effect is queued from a delayed runnable and render() then draws it. show()
            // clears any leftover effect the next time the menu opens.
            UiUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    promoEffects.add(new EffectQueue.QueueEffect() {
                        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        private float progress;
                        private float totalTime = 2.0f;
                        private float remainingTime = 2.0f;

                        // Four full sine cycles over the effect. The amplitude rises linearly to 1
                        // by fraction 0.25 and falls linearly to 0 at fraction 1. Example: at
                        // 0.0625 the sine is 1 and the amplitude 0.25, giving 0.25; at 0.3125 the
                        // sine is 1 and the amplitude is 1 - 0.0625/0.75, about 0.917.
                        private Interpolator interpolator = new Interpolator() {

                            @Override
                            public float getInterpolation(float timeFraction) {
                                float cycles = 4f;
                                float initialTilt = 0.25f;  // Amplitude grows during the first quarter, then fades out
                                double x = timeFraction;
                                float sin = (float) Math.sin(Math.PI * (2 * x * cycles));
                                if (x <= initialTilt) {
                                    return sin * (timeFraction / initialTilt);
                                } else {
                                    return sin * (1 - (timeFraction - initialTilt) / (1 - initialTilt));
                                }
                            }
                        };

                        @Override
                        public boolean isFinished() {
                            return remainingTime <= 0f;
                        }

                        @Override
                        public void draw(float dt, Canvas canvas) {
                            // dt is the time value render() passes to drawEffects; once 2.0 in
                            // total has passed, the effect reports finished.
                            remainingTime -= dt;
                            // progress is the elapsed fraction, 0 to 1. The
                            // tilt is capped at PI/12 (15 degrees).
                            progress = 1f - remainingTime / totalTime;
                            // On the last frame progress is forced to 0, where the interpolation
                            // is 0, so the gift is left upright.
                            if (isFinished()) {
                                progress = 0f;
                            }

                            float angle = (float) (interpolator.getInterpolation(progress) * Math.PI / 12); // Larger denominator -> smaller effect
                            // Draws on drawCanvas, the same canvas render() hands to drawEffects.
                            CanvasDraw.drawBitmapRotated(drawCanvas, resources.giftIcon, promoPos.x, promoPos.y, angle, paint);
                        }

                        @Override
                        public Task2 getCallback() {
                            return null;
                        }
                    });
                }
            }, 1000, true, host);
        }
    }

    /**
     * Static so other screens can call it. The extra line about switching back is added only when
     * the current screen is not the main menu.
     */
    public static void showMasterModeWarning(final GameHost host) {
        String content = "In Master mode full size shape isn't visible. "
                + "You can only see small image of shape you're creating.";

        if (host.getCurrentScreen().getScreenName() != ScreenName.MAIN_MENU) {
            content += ("\n" + "You can switch back to Regular mode in Main Menu.");
        }

        UiUtils.showOkDialog(host, "You're in Master mode", content, false, null);
    }

    /**
     * Returns true when any pixels of the frame bitmap changed in this call. A full repaint and a
     * compass-only repaint are alternatives; the gift area is handled after them on its own.
     */
    @Override
    public boolean render(double time, Bitmap bitmap) {
        // The canvas is created once and kept, so the bitmap passed on the first call stays the
        // drawing target.
        if (drawCanvas == null) {
            drawCanvas = new Canvas(bitmap);
        }

        boolean drawSomething = false;

        // A full redraw also repaints the compass; while the hand still eases, the partial branch
        // runs in the frames after it.
        if (viewDirty) {
            Canvas canvas = drawCanvas;

            // The background goes first because everything else is painted over it, and the
            // partial repaints restore areas from this same bitmap.
            CanvasDraw.drawBitmapCenteredAt(canvas, resources.mainMenuBackground, UiUtils.toLayoutPoint(new Point(240.0f, 360.0f)));
            CanvasDraw.drawBitmapCenteredAt(canvas, resources.giftIcon, promoPos);
            // Draw paid version ribbon
            canvas.drawBitmap(resources.removeAdsRibbonOld, 0, UiUtils.screenHeight - resources.removeAdsRibbonOld.getHeight(), null);
            boolean masterMode = host.getState().isMasterMode();

            if (masterMode) {
                CanvasDraw.drawBitmapCenteredAt(canvas, resources.masterSealRotated, crownPos);
            }

            // Draw menu buttons
            for (MenuButton menuButton : menuButtons) {
                menuButton.draw(canvas);
            }

            // Map icons
            CanvasDraw.drawBitmapCenteredAt(canvas, resources.euroIcon, leftIconPos);
            CanvasDraw.drawBitmapCenteredAt(canvas, resources.chinaIcon, middleIconPos);
            // artIndex stays inside artIcons because it comes from a random fraction below 1 times
            // the array length.
            CanvasDraw.drawBitmapCenteredAt(canvas, resources.artIcons[artIndex], rightIconPos);
            // Line step for two-line labels: the text ascent plus 2 scaled pixels.
            final int smallerTextSpace = (int) (-smallTextPaint.ascent() + 2 * resources.scaleX);

            canvas.drawText("- Tangram Master -", titlePos.x, titlePos.y, titlePaint);

            // Wide layout: a difficulty word inside each button and two lines of map name below
            // it.
            if (!compactLayout) {
                int padding = (int) (7 * resources.scaleX);
                int evenLessPadding = (int) (5 * resources.scaleX);
                String[] labels;

                // In Master mode each map is labelled one step harder.
                if (masterMode) {
                    labels = new String[] { "Hard", "Hard", "Normal " };
                } else {
                    labels = new String[] { "Hard", "Normal ", "Easy" };
                }

                // The baseline sits one padding plus half a text height above the button's bottom
                // edge.
                canvas.drawText(labels[0], menuButtons[0].center.x, menuButtons[0].center.y + (int) (menuButtons[0].height / 2) - padding - largeTextHeight / 2, largeTextPaint);
                canvas.drawText(labels[1], menuButtons[1].center.x, menuButtons[1].center.y + (int) (menuButtons[1].height / 2) - padding - largeTextHeight / 2, largeTextPaint);
                canvas.drawText(labels[2], menuButtons[2].center.x, menuButtons[2].center.y + (int) (menuButtons[2].height / 2) - padding - largeTextHeight / 2, largeTextPaint);

                // No progress on any of the maps, show generic names
                if (!showEuropeanCount && !showChineseCount) {
                    canvas.drawText("Classic", menuButtons[0].center.x, menuButtons[0].center.y + (int) (menuButtons[0].height / 2) + evenLessPadding + smallerTextSpace, smallTextPaint);
                    canvas.drawText("European", menuButtons[0].center.x, menuButtons[0].center.y + (int) (menuButtons[0].height / 2) + evenLessPadding + smallerTextSpace * 2, smallTextPaint);
                    canvas.drawText("Classic", menuButtons[1].center.x, menuButtons[1].center.y + (int) (menuButtons[1].height / 2) + evenLessPadding + smallerTextSpace, smallTextPaint);
                    canvas.drawText("Chinese", menuButtons[1].center.x, menuButtons[1].center.y + (int) (menuButtons[1].height / 2) + evenLessPadding + smallerTextSpace * 2, smallTextPaint);
                }
                else {
                    // Once either map has progress, both maps drop the word Classic, and each
                    // counted map gets a count on its second line instead.
                    canvas.drawText("European", menuButtons[0].center.x, menuButtons[0].center.y + (int) (menuButtons[0].height / 2) + evenLessPadding + smallerTextSpace, smallTextPaint);
                    canvas.drawText("Chinese", menuButtons[1].center.x, menuButtons[1].center.y + (int) (menuButtons[1].height / 2) + evenLessPadding + smallerTextSpace, smallTextPaint);

                    if (showEuropeanCount) {
                        int counter = countCompleted(true);
                        // Shows "( 5 / 20 )" for 5 solved out of 20 levels, or "- Completed -"
                        // when all are solved.
                        String text = "( " + counter + " / " + host.getState().getLevels(true).length + " )";
                        if (counter == host.getState().getLevels(true).length) {
                            text = "- Completed -";
                        }

                        canvas.drawText(text, menuButtons[0].center.x, menuButtons[0].center.y + (int) (menuButtons[0].height / 2) + evenLessPadding + smallerTextSpace * 2, completedPaint);
                    }

                    if (showChineseCount) {
                        int counter = countCompleted(false);
                        String text = "( " + counter + " / " + host.getState().getLevels(false).length + " )";
                        if (counter == host.getState().getLevels(false).length) {
                            text = "- Completed -";
                        }

                        canvas.drawText(text, menuButtons[1].center.x, menuButtons[1].center.y + (int) (menuButtons[1].height / 2) + evenLessPadding + smallerTextSpace * 2, completedPaint);
                    }
                }

                canvas.drawText("Tangram", menuButtons[2].center.x, menuButtons[2].center.y + (int) (menuButtons[2].height / 2) + evenLessPadding + smallerTextSpace, smallTextPaint);
                canvas.drawText("Art", menuButtons[2].center.x, menuButtons[2].center.y + (int) (menuButtons[2].height / 2) + evenLessPadding + smallerTextSpace * 2, smallTextPaint);
            }
            else {
                // Compact layout: captions and the art label sit inside the bottom of each button,
                // stacked upward one line at a time, and the counts go below the button.
                final int captionTextSpace = (int) (-captionPaint.ascent() + 2 * resources.scaleX);
                int mediumTextPadding = (int) (5 * resources.scaleX);
                int largeTextPadding = (int) (12 * resources.scaleX);

                // Captions
                canvas.drawText("Classic", menuButtons[0].center.x, menuButtons[0].center.y + (int) (menuButtons[0].height / 2) - largeTextPadding - captionTextSpace, captionPaint);
                canvas.drawText("European", menuButtons[0].center.x, menuButtons[0].center.y + (int) (menuButtons[0].height / 2) - largeTextPadding, captionPaint);

                canvas.drawText("Classic", menuButtons[1].center.x, menuButtons[1].center.y + (int) (menuButtons[1].height / 2) - largeTextPadding - captionTextSpace, captionPaint);
                canvas.drawText("Chinese", menuButtons[1].center.x, menuButtons[1].center.y + (int) (menuButtons[1].height / 2) - largeTextPadding, captionPaint);

                canvas.drawText("Tangram", menuButtons[2].center.x, menuButtons[2].center.y + (int) (menuButtons[2].height / 2) - largeTextPadding - smallerTextSpace, smallTextPaint);
                canvas.drawText("Art", menuButtons[2].center.x, menuButtons[2].center.y + (int) (menuButtons[2].height / 2) - largeTextPadding, smallTextPaint);


                // Completed flags

                if (showEuropeanCount) {
                    int counter = countCompleted(true);
                    String text = "( " + counter + " / " + host.getState().getLevels(true).length + " )";
                    if (counter == host.getState().getLevels(true).length) {
                        text = "- Completed -";
                    }

                    canvas.drawText(text, menuButtons[0].center.x, menuButtons[0].center.y + (int) (menuButtons[0].height / 2) + mediumTextPadding + smallerTextSpace, completedPaint);
                }

                if (showChineseCount) {
                    int counter = countCompleted(false);
                    String text = "( " + counter + " / " + host.getState().getLevels(false).length + " )";
                    if (counter == host.getState().getLevels(false).length) {
                        text = "- Completed -";
                    }

                    canvas.drawText(text, menuButtons[1].center.x, menuButtons[1].center.y + (int) (menuButtons[1].height / 2) + mediumTextPadding + smallerTextSpace, completedPaint);
                }
            }

            String modeStr;
            // The button names the mode a tap switches to, not the current one.
            if (masterMode) {
                modeStr = "Regular mode";
            } else {
                modeStr = "Master mode";
            }

            canvas.drawText(modeStr, menuButtons[3].center.x, menuButtons[3].center.y + mediumTextHeight / 2, mediumTextPaint);
            // Trailing spaces shift the word left so it clears the sign bitmap, which is drawn a
            // quarter width right of center.
            canvas.drawText("Share         ", menuButtons[4].center.x, menuButtons[4].center.y + mediumTextHeight / 2, mediumTextPaint);
            Bitmap image = resources.facebookSign;

            CanvasDraw.drawBitmapCentered(canvas, image, menuButtons[4].center.x + menuButtons[4].width/4, menuButtons[4].center.y);
            canvas.drawText("Settings", menuButtons[5].center.x, menuButtons[5].center.y + mediumTextHeight / 2, mediumTextPaint);

            // Cleared before the hand moves, so computeAngle can ask for the next partial redraw.
            needsRedraw = false;
            // Moves the drawn angle one easing step toward the sensor angle.
            currentAngle = computeAngle(time);

            // The angle is negated, shifted by a fixed 0.785 radians, and offset by the spin
            // animation's rotation.
            CanvasDraw.drawBitmapRotated(drawCanvas, resources.compassHand, Math.round(compassPos.x), Math.round(compassPos.y),
                    -currentAngle - (-0.7853982f) + compassHandRotation, null);

            viewDirty = false;
            drawSomething = true;
        }
        else if (needsRedraw) {
            Canvas canvas = drawCanvas;

            canvas.drawBitmap(resources.mainMenuBackground, compassRect, compassRect, null);
            needsRedraw = false;
            currentAngle = computeAngle(time);

            CanvasDraw.drawBitmapRotated(drawCanvas, resources.compassHand, Math.round(compassPos.x), Math.round(compassPos.y),
                    -currentAngle - (-0.7853982f) + compassHandRotation, null);

            drawSomething = true;
        }

        // If there is a promo effect, draw it and make sure only its part of the screen is drawn
        if (promoEffects.size() > 0) {
            Canvas canvas = drawCanvas;
            canvas.drawBitmap(resources.mainMenuBackground, promoRect, promoRect, null);
            promoEffects.drawEffects((float) time, drawCanvas);

            drawSomething = true;
        }

        return drawSomething;
    }

    // Back presses within 500 ms of opening the menu are swallowed
    @Override
    public boolean handleBack(GameHost host) {
        // When the base class handles the press, this logs an event if new-level notifications
        // were enabled at show() and are disabled now.
        if (super.handleBack(host)) {
            if (!notificationsOff && host.getState().getPreferences().areNewLevelNotificationsDisabled()) {
                AnalyticsManager.logEvent("Notification: DISABLED in prefs.");
            }
            return true;
        }
        else {
            // Otherwise, a back press within 500 ms of show() is reported as handled; later
            // presses return false.
            return System.currentTimeMillis() - lastOpenedTime < 500;
        }
    }

    @Override
    public void hide(boolean applyAnimation) {
        // Closes any open settings panel before removing the view that show() faded in.
        SettingsFragment.hideSettingsFragment(host);

        UiUtils.removeViewById(host.getActivity(), R.id.main_menu_root);
    }

    @Override
    public void show() {
        // Reset on every opening: the back-press window, the counters behind the spin lock, and
        // any queued gift effect.
        lastOpenedTime = System.currentTimeMillis();

        elapsedTime= 0;
        totalRotation= 0;
        promoEffects.clear();

        // Openings are counted in preferences, and the promo check runs only on the 3rd through
        // 8th.
        int n = host.getState().getPreferences().getInt("prefNumTimesMainMenuOpened", 0) + 1;
        host.getState().getPreferences().setInt("prefNumTimesMainMenuOpened", n);
        if (n >= 3 && n <= 8) {
            showPromoIfNeeded();
        }

        // Get ready to check whether player later turns off notifications
        notificationsOff = host.getState().getPreferences().areNewLevelNotificationsDisabled();

        UiUtils.fadeInView(host.getActivity(), R.layout.main_menu);
        // Forces a full repaint on the next render.
        viewDirty = true;

        artIndex = (int) (resources.artIcons.length * Math.random());
        // Drops any press left over from the last visit and gives every button a new wobble.
        for (MenuButton mb : menuButtons) {
            mb.setPressed(false);
            mb.randomizeJitter();
        }

        if (menuButtons.length != 6) {
            throw new IllegalStateException("Make sure there is correct number of menu buttons");
        }

        {
            // Click tasks are reassigned on every show(). They run from handleTouch inside
            // update(); the share and settings tasks hop to the UI thread themselves.
            final Task2 r = new Task2() {
                @Override
                public void run() {
                    resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    // Selects which map to open before switching to the MAP screen.
                    host.getState().setEuroMap(true);
                    host.setScreen(ScreenName.MAP);
                }
            };
            menuButtons[0].setOnClick(r);
        }
        {
            final Task2 r = new Task2() {
                @Override
                public void run() {
                    resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    host.getState().setEuroMap(false);
                    host.setScreen(ScreenName.MAP);
                }
            };
            menuButtons[1].setOnClick(r);
        }
        {
            final Task2 r = new Task2() {
                @Override
                public void run() {
                    resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    host.setScreen(ScreenName.ART_GROUPS);
                }
            };
            menuButtons[2].setOnClick(r);
        }
        {
            final Task2 r = new Task2() {
                @Override
                public void run() {
                    resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    // refreshCompletionFlags() also sets viewDirty, so the labels and the mode
                    // word are repainted for the new mode.
                    host.getState().toggleMasterMode();
                    artIndex = (int) (resources.artIcons.length * Math.random());
                    refreshCompletionFlags();
                }
            };
            menuButtons[3].setOnClick(r);
        }

        {
            final GameHost.Task2 r = new GameHost.Task2() {
                @Override
                public void run() {
                    UiUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                            // Only a fully completed map counts for the share message. Without
                            // Master mode and with no map finished, shareText stays null.
                            boolean european = showEuropeanCount && countCompleted(true) == host.getState().getLevels(true).length,
                                    chinese = showChineseCount && countCompleted(false) == host.getState().getLevels(false).length;
                            // The if-chain below assigns shareText on every path.
                            String shareText = null;
                            if (host.getState().isMasterMode()) {
                                if (european && chinese) {
                                    shareText = "Cleared both maps in Master mode!";
                                } else if (european) {
                                    shareText = "Cleared European map in Master mode!";
                                } else if (chinese) {
                                    shareText = "Cleared Chinese map in Master mode!";
                                } else {
                                    shareText = "Playing Master mode.";
                                }
                            } else {
                                if (european && chinese) {
                                    shareText = "Cleared both maps!";
                                } else if (european) {
                                    shareText = "Cleared European map!";
                                } else if (chinese) {
                                    shareText = "Cleared Chinese map!";
                                } else {
                                    shareText = null;
                                }
                            }
                            // Receives null in Regular mode when no map is fully cleared.
                            host.shareText(shareText);
                            AnalyticsManager.logEvent("Clicked Share on Facebook Button (from MainMenu)");
                        }
                    });
                }
            };
            menuButtons[4].setOnClick(r);
        }

        {
            final GameHost.Task2 r = new GameHost.Task2() {
                @Override
                public void run() {
                    UiUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                            SettingsFragment.showSettingsFragment(host);
                        }
                    });
                }
            };
            menuButtons[5].setOnClick(r);
        }

        // Decides which counts render() shows and marks the view for a full repaint.
        refreshCompletionFlags();
    }

    /**
     * Processes input and the sensor. It never draws, only sets flags and fields that render()
     * reads.
     */
    @Override
    public void update(final double time) {
        elapsedTime += time;

        // Takes all pending touches, then clears the rest of the input queue.
        ArrayList<TouchEvent> events = host.getInputEvents().drainTouches();
        host.getInputEvents().clear();

        if (events.size() > 0) {
            for (TouchEvent tev : events) {
                // Every button sees every event, so a release elsewhere still unpresses the button
                // held by that pointer.
                for (MenuButton x : menuButtons) {
                    if (x.handleTouch(tev)) {
                        viewDirty = true;
                    }
                }

                // Tap the crown when in Master to reveal warning
                if (host.getState().isMasterMode() && tev.action == TouchAction.UP &&
                        Point.distanceSquared(tev.toPoint(), crownPos) < crownHitRadiusSq) {
                    showMasterModeWarning(host);
                }

                // Tap on the gift -> open the promo screen
                if (tev.action == TouchAction.UP && Point.distanceSquared(tev.toPoint(), promoPos) < promoHitRadiusSq) {
                    host.setScreen(ScreenName.PROMO);
                }

                // Tap on the ribbon in the lower left corner -> ads-free version page
                if (tev.action == TouchAction.DOWN && tev.x + UiUtils.screenHeight - tev.y < bannerWidth * 1.2) {
                    AnalyticsManager.logEvent("Opened Premium Tangram from v" + host.getAppVersion());
                    RatingAndIntegrity.openRatingPageFor(host, host.getActivity().getString(R.string.adsFreeVersion),
                            host.getActivity().getString(R.string.adsFreeMainMenuReferrer));
                }

                // Tap on the compass -> spin the needle
                if (tev.action == TouchAction.DOWN && Point.distanceSquared(tev.toPoint(), compassPos) < compassHitRadiusSq) {
                    // The animator is created and started on the UI thread, and it calls
                    // setCompassHandRotationAnimOffset there.
                    UiUtils.runOnUiThread(new BaseTask() {
                        @Override
                        public void run() {
                            // Continue from the current offset of a running spin
                            float startingAngle = 0;

                            if (compassAnimator != null) {
                                compassAnimator.cancel();

                                // A spin in progress leaves a nonzero offset. Starting from that
                                // offset minus 2π shows the same hand position and still ends at
                                // 2π. Example: an offset of 1.0 starts the new spin at about
                                // -5.283.
                                if (compassHandRotation < -0.0001 || compassHandRotation > 0.0001f) {
                                    startingAngle = (float) (compassHandRotation - 2 * Math.PI);
                                }
                            }

                            // The property name must match setCompassHandRotationAnimOffset for
                            // reflection. OvershootInterpolator carries values past the end before
                            // settling, and the setter folds those back, so 6.5 is shown as about
                            // 0.217.
                            compassAnimator = ObjectAnimator.ofFloat(MainMenuScreen1.this, "compassHandRotationAnimOffset", startingAngle, 6.2831855f);
                            compassAnimator.setDuration(1000);
                            compassAnimator.setInterpolator(new OvershootInterpolator());
                            compassAnimator.start();
                        }
                    });
                }
            }
        }

        if (compassSensor != null) {
            float theta = compassSensor.getAzimuth();

            // Spinning the device too fast right after opening the menu locks the compass at rest
            if ((totalRotation / 6.28 - 2) / elapsedTime > 0.75 && elapsedTime < 4) {
                rotationLocked = true;
            }

            if (rotationLocked) {
                theta = 0;
            }
            // The flip is applied after the lock, and negating 0 changes nothing.
            if (compassSensor.isFlipped()) {
                theta = -theta;
            }

            // Slow down redraws by tolerating some difference in angle
            if (baseAngle > theta + 0.0175f ||
                baseAngle < theta - 0.0175f) {
                totalRotation += Math.abs((theta - baseAngle));
                baseAngle = theta;
                needsRedraw = true;
            }
        }
    }

    /**
     * Counts the solved levels of one map; true picks the European list, matching the click tasks.
     */
    private int countCompleted(boolean forEuropean) {
        PuzzleLevel[] levels = host.getState().getLevels(forEuropean);
        int counter = 0;
        for (PuzzleLevel level : levels) {
            counter += level.isSolved() ? 1 : 0;
        }

        return counter;
    }

    @Override
    public ScreenName getScreenName() {
        return ScreenName.MAIN_MENU;
    }

    // Called by the ObjectAnimator through reflection ("compassHandRotationAnimOffset")
    public void setCompassHandRotationAnimOffset(float offset) {
        // Keep rotation needle less than 2PI radians
        if (offset >= 2 * Math.PI) {
            // Subtracts 2π once, so the final animator value of 2π leaves the hand at offset 0.
            offset = (float) (offset - 2 * Math.PI);
        }

        this.compassHandRotation = offset;
        this.needsRedraw = true;
    }

    /**
     * A map's count shows once a specific later level is solved: index 16 for European, 24 for
     * Chinese. If only one map qualifies, the other also shows once any of its levels 3 to 8 is
     * solved. This needs at least 17 European and 25 Chinese levels.
     */
    public void refreshCompletionFlags() {
        PuzzleLevel[] europeanLevels = host.getState().getLevels(true);
        PuzzleLevel[] chineseLevels = host.getState().getLevels(false);

        showEuropeanCount = europeanLevels[16].isSolved();
        showChineseCount = chineseLevels[24].isSolved();

        if (showEuropeanCount && !showChineseCount) {
            showChineseCount = chineseLevels[3].isSolved() || chineseLevels[4].isSolved() || chineseLevels[5].isSolved()
                    || chineseLevels[6].isSolved() || chineseLevels[7].isSolved() || chineseLevels[8].isSolved();
        }

        if (showChineseCount && !showEuropeanCount) {
            showEuropeanCount = europeanLevels[3].isSolved() || europeanLevels[4].isSolved() || europeanLevels[5].isSolved()
                    || europeanLevels[6].isSolved() || europeanLevels[7].isSolved() || europeanLevels[8].isSolved();
        }

        // The counts are drawn only in the full repaint, so the whole view is marked.
        viewDirty = true;
    }
}
