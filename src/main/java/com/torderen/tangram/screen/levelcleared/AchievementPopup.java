/*
 * Shows one achievement as a popup fragment: the constructor prebuilds scaled paints, an octagon
 * badge with the achievement icon cut out and a round wooden icon, and render paints frame, texts
 * and buttons into the host's buffer whenever a redraw is pending. show moves the state from
 * HIDDEN to IN_ANIM or SHOW, render moves IN_ANIM to SHOW when the slide ends, and hide returns it
 * to HIDDEN. setInput reacts only in SHOW: a tap near the round icon ends the fragment through the
 * host, Next hides the popup and Share shares a screenshot region. Most methods are synchronized
 * on the instance, so input, drawing and state changes in them do not interleave.
 */
package com.torderen.tangram.screen.levelcleared;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen.ScreenFragment;
import com.torderen.Screen.ScreenFragment.FragmentPhase;
import com.torderen.tangram.R;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.screen.v2.AchievementsScreen2;
import com.torderen.util.BitmapUtils;
import com.torderen.util.Button;
import com.torderen.util.CanvasDraw;
import com.torderen.util.Point;
import com.torderen.util.UiUtils;

import java.util.ArrayList;

public class AchievementPopup implements ScreenFragment {
    private final TangramResources resources;
    private final Bitmap frame;
    private final Bitmap iconBitmap;
    private final int height;
    /**
     * Set by show, hide, button touches and layoutChanged; render paints only while it is true and
     * clears it after painting.
     */
    private volatile boolean needsRedraw;
    private final Achievement2 achievement;
    private final String subtitleText;
    private final boolean justWon;
    private final Interpolator interpolator;
    private final Paint fillPaint;

    private final float scale;

    private final Paint titlePaint;
    private final float titleOffset;
    private FragmentPhase state;
    private final boolean slideFromRight;
    private final Paint headerPaint;
    private final float headerOffset;
    private final float headerHeight;
    private final Paint descPaint;
    private final float descOffset;
    private final float descLineHeight;
    private final Paint coinsPaint;
    private final String coinsText;
    private final float coinsOffset;
    private final Paint navPaint;
    private final float navOffset;
    private final Paint clearPaint;
    /**
     * Prebuilt badge image, the octagon filled with fillPaint with the large icon punched out;
     * distinct from the target bitmap passed to render.
     */
    private final Bitmap buffer;
    private final float centerX;
    private final float topY;
    private final Point iconPos;
    private final float padding;
    private final int iconRadius;
    private final Point titlePos;
    private final float headerSpacing;
    private final Paint whitePaint;
    private final GameHost host;
    private final boolean animateIn;
    private Button nextButton;
    private Point nextPos;
    /**
     * Previous screen image, replaced by setBuffer; when null only the frame is drawn behind the
     * popup.
     */
    private Bitmap background;
    private Canvas canvas;
    /**
     * Written by render and read by the Share task, so the shared region's bottom follows the last
     * drawn layout and is 0 before the first draw.
     */
    private float coinsY;
    private float elapsed;
    private Point sharePos;
    private Button shareButton;

    /**
     * Shows at once without sliding, as not just won, with the full screen height and the frame
     * without ad space.
     */
    public AchievementPopup(GameHost host, Achievement2 achievement, Bitmap background) {
        this(host, achievement, background, false, false, false, false);
    }

    /**
     * Same as the private constructor with animateIn set to true, so show starts the slide-in.
     */
    public AchievementPopup(GameHost host, Achievement2 achievement, Bitmap background,
                            boolean slideFromRight, boolean justWon, boolean insideAd)
    {
        this(host, achievement, background, slideFromRight, true, justWon, insideAd);
    }

    /**
     * Requires a non-null achievement, else IllegalArgumentException. insideAd picks the frame
     * with ad space and shrinks height by the ad height, and every vertical position below is
     * derived from that height.
     */
    private AchievementPopup(final GameHost host, final Achievement2 achievement, Bitmap background,
                             boolean slideFromRight, boolean animateIn, boolean justWon, boolean insideAd)
    {
        if (achievement == null) { throw new IllegalArgumentException(); }
        resources = TangramResources.getInstance();
        state = FragmentPhase.HIDDEN;
        this.host = host;
        this.frame = insideAd ? resources.scrollBackgroundWithAds : resources.scrollBackground;
        this.height = insideAd ? UiUtils.screenHeight-UiUtils.getAdHeight() : UiUtils.screenHeight;
        this.achievement = achievement;
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Unlocked achievements get a wood-shaded badge, locked ones a translucent black one with
        // alpha 0x32.
        if (achievement.isUnlocked()) {
            fillPaint.setShader(resources.woodCherryPaint.getShader());
        } else {
            fillPaint.setColor(0x32000000);
        }

        this.animateIn = animateIn;
        this.slideFromRight = slideFromRight;
        this.background = background;
        this.coinsText = "+"+achievement.getPoints()
                + " " + host.getActivity().getString(R.string.ach_coins_bonus);
        final String sub = achievement.getMessage();
        // A null message leaves subtitleText null, which render uses both to skip the subtitle and
        // to keep the coins line from moving down.
        this.subtitleText = sub != null ? "( "+sub+" )" : null;

        this.justWon = justWon;
        this.interpolator = new AccelerateDecelerateInterpolator();

        float s;
        Bitmap lockedIcon;
        // Screens shorter than 3:2 shrink icon and text; e.g. height 1200 and width 900 give 1.333
        // / 1.5 ≈ 0.889, and the icon is rescaled by that factor. Taller screens keep s = 1 and
        // the original icon.
        if ((float) UiUtils.screenHeight /UiUtils.screenWidth < 1.5f) {
            s = (float) UiUtils.screenHeight / UiUtils.screenWidth / 1.5f;
            lockedIcon = Bitmap.createScaledBitmap(achievement.getLargeIcon(),
                    (int) (achievement.getLargeIcon().getWidth() *s),
                    (int) (achievement.getLargeIcon().getHeight() *s), true);
        } else {
            s = 1;
            lockedIcon = achievement.getLargeIcon();
        }
        this.scale = s;

        // Text sizes are multiplied by s, navPaint excepted, so labels shrink with the icon; the
        // offset stored beside each paint is added to the y of its drawText calls.
        this.titlePaint = BitmapUtils.createScaledTextPaint(18*s, resources.scaleX,
                Paint.Align.CENTER, 0xff795548, resources.scriptFont);
        titlePaint.setShader(resources.woodDarkPaint.getShader());
        titleOffset = BitmapUtils.getScaledTextOffset(titlePaint);

        this.headerPaint = BitmapUtils.createScaledTextPaint(24*s, resources.scaleX,
                Paint.Align.CENTER, 0xde000000, resources.scriptFont);
        headerPaint.setShader(resources.woodDarkPaint.getShader());
        headerOffset = BitmapUtils.getScaledTextOffset(headerPaint);
        // Height of one header line, descent minus ascent; render also uses it as spacing for the
        // description block and the subtitle gap.
        headerHeight = headerPaint.descent()-headerPaint.ascent();

        this.descPaint = BitmapUtils.createScaledTextPaint(15*s, resources.scaleX,
                Paint.Align.CENTER, 0xb3000000, resources.scriptFont);
        descOffset = BitmapUtils.getScaledTextOffset(descPaint);
        descLineHeight = descPaint.descent()-descPaint.ascent();

        coinsPaint = BitmapUtils.createScaledTextPaint(13*s, resources.scaleX,
                Paint.Align.CENTER, 0xb3000000, resources.scriptFont);
        coinsOffset = BitmapUtils.getScaledTextOffset(coinsPaint);

        this.navPaint = BitmapUtils.createScaledTextPaint(14, resources.scaleX,
                Paint.Align.CENTER, 0xfffff4e6, resources.scriptFont);
        navOffset = BitmapUtils.getScaledTextOffset(navPaint);

        this.whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(0xffffffff);

        // Layout anchors: the badge is centred at 40% of height and the title at 40% of that; e.g.
        // height 1000 puts the badge at y 400 and the title at y 160.
        centerX = UiUtils.screenWidth /2;
        topY = height * 0.4f;
        // Half the scaled icon size: the octagon radius is padding-1, and the texts start padding
        // below the badge centre.
        padding = resources.achievementIconLargeSize *s/2*resources.scaleX;

        titlePos = new Point(UiUtils.screenWidth /2, topY * 0.4f);

        headerSpacing = 28 * resources.scaleX;

        // Buttons sit 0.16 screen widths plus 0.8 button heights above the bottom. Just-won popups
        // get Next, which plays a sound and hides; other unlocked ones get Share; locked ones that
        // were not just won get no button.
        float buttonSpaceY = height-(UiUtils.screenWidth *0.16f)-(resources.woodButton.getHeight()*0.8f);
        if (justWon) {
            nextPos = new Point(UiUtils.screenWidth/2, buttonSpaceY);
            nextButton = new Button(new Point(nextPos.x, nextPos.y), resources.woodButton, resources.woodButtonPressed, new GameHost.Task2() {
                @Override
                public void run() {
                    resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    hide(false);
                }
            }, 1, 1.5f);
        } else {
            if (achievement.isUnlocked()) {
                sharePos = new Point(UiUtils.screenWidth/2 + 0, buttonSpaceY);
                shareButton = new Button(new Point(sharePos.x, sharePos.y),
                        resources.woodButton, resources.woodButtonPressed,
                        new GameHost.Task2() {
                            @Override
                            public void run() {
                                resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                                // Shares the region from a little above the badge to a little
                                // below the coins line, captioned with the upper-cased achievement
                                // label.
                                host.shareScreenshot((int) (topY - padding * 1.2f),
                                        (int) (coinsY + padding * 0.3f),
                                        host.getActivity().getString(R.string.g_achievement).toUpperCase()
                                                + (justWon ? " " + host.getActivity().getString(R.string.ach_just_won) : ""));
                            }
                        }, 1, 1.5f);
            }
        }

        // DST_OUT erases destination pixels where the source is opaque, so a bitmap drawn with
        // this paint cuts its shape out of what lies under it.
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        final Paint woodPaint = new Paint();
        woodPaint.setShader(resources.woodCherryPaint.getShader());
        // The round icon is a wood-filled square with the achievements icon cut out, near the
        // bottom left; its radius also sets the tap area in setInput.
        iconRadius = resources.googleGamesAchievementsIcon.getWidth()/2;
        iconPos = new Point(UiUtils.screenWidth* 0.07f+iconRadius,
                height-(UiUtils.screenWidth*0.17f)-(iconRadius*0.8f));

        this.iconBitmap = Bitmap.createBitmap(iconRadius*2, iconRadius*2,
                Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(iconBitmap);
        CanvasDraw.fillRectWithPaint(iconCanvas,
                1, 1, (iconRadius-1)*2, (iconRadius-1)*2, woodPaint);
        CanvasDraw.drawBitmapCenteredWithPaint(iconCanvas, resources.googleGamesAchievementsIcon,
                iconRadius, iconRadius, clearPaint);

        // The badge buffer has the scaled icon's size; the octagon is drawn first and the icon is
        // cut out of it afterwards, leaving a transparent icon shape.
        this.buffer = Bitmap.createBitmap(lockedIcon.getWidth(), lockedIcon.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas bufferCanvas = new Canvas(buffer);
        bufferCanvas.drawPath(AchievementsScreen2.octagonPath(
                        bufferCanvas.getWidth()/2f, bufferCanvas.getHeight()/2f, padding-1,
                        padding*2*0.12f),
                fillPaint);
        CanvasDraw.drawBitmapCenteredWithPaint(bufferCanvas, lockedIcon,
                bufferCanvas.getWidth()/2f, bufferCanvas.getHeight()/2f, clearPaint);
    }

    /**
     * Returns true only when it painted. Does nothing while hidden; otherwise it advances elapsed
     * and forces a redraw on a layout change and on every frame of the slide.
     */
    @Override
    public synchronized boolean render(double deltaMS, Bitmap buffer, boolean layoutChanged) {
        if (!isActive()) { return false; }
        if (canvas == null) {
            canvas = new Canvas(buffer);
        }

        float xOffset = 0;
        elapsed += deltaMS;
        needsRedraw = needsRedraw || layoutChanged;

        if (FragmentPhase.IN_ANIM == state) {
            needsRedraw = true;
            // After 0.5 in the units of deltaMS the slide ends, elapsed is reset and the popup
            // settles in SHOW with no offset.
            if (elapsed >= 0.5f) {
                elapsed = 0;
                state = FragmentPhase.SHOW;
            } else {
                // At elapsed 0.25 the interpolator returns 0.5, so the popup is offset by half the
                // screen width; the offset falls to 0 as elapsed nears 0.5.
                xOffset = (1-interpolator.getInterpolation(elapsed/0.5f))
                        * UiUtils.screenWidth;
                if (!slideFromRight) {
                    // A negative offset makes the popup enter from the left.
                    xOffset *= -1;
                }
            }
        }

        if (needsRedraw) {
            canvas.save();
            // Everything drawn below moves with xOffset; save and restore keep the translation
            // from reaching later drawing on the shared canvas.
            canvas.translate(xOffset, 0);

            if (background != null) {
                // The previous screen is drawn one screen width left of the popup, so it moves
                // along with it during the slide and is off-screen once xOffset is 0.
                canvas.drawBitmap(background, 0 - UiUtils.screenWidth, 0, null);
            }
            canvas.drawBitmap(frame, 0, 0, null);
            // this.buffer is the prebuilt badge, not the render target passed in.
            CanvasDraw.drawBitmapCenteredWithPaint(canvas, this.buffer, centerX, topY, null);

            if (justWon) {
                canvas.drawText("- "+host.getActivity().getString(R.string.g_achievement_unlocked)+" -",
                        titlePos.x, titlePos.y+titleOffset, titlePaint);
            } else {
                canvas.drawText("- "+host.getActivity().getString(R.string.g_achievement)+" -",
                        titlePos.x, titlePos.y+titleOffset, titlePaint);
            }
            // The title's baseline lies one header line below the badge's lower edge at topY +
            // padding.
            canvas.drawText(achievement.getTitle(), centerX, topY +padding+headerHeight+headerOffset, headerPaint);

            // The description starts two header lines below the badge edge; lineY moves down one
            // line when the text is split, and the subtitle and coins follow from it.
            float line1 = topY +padding+headerHeight*2;
            float lineY = line1+descOffset;
            final String text = achievement.getDescription();
            if (descPaint.measureText(text) > UiUtils.screenWidth*0.87f) {
                // too wide: break at the first space after 55% of the text, drawn only if the first part fits
                final String[] ss = new String[2];
                String line;
                // The search starts at 55% of the length and stops before the last character; e.g.
                // a 40-character text is scanned from index 22.
                for (int i = (int) (text.length()*0.55); i < text.length()-1; i++) {
                    if (text.charAt(i) == ' ') {
                        line = text.substring(0, i);
                        ss[0] = line;
                        line = text.substring(i+1);
                        ss[1] = line;
                        float w1 = descPaint.measureText(ss[0]);
                        if (w1 <= UiUtils.screenWidth*0.87f) {
                            canvas.drawText(ss[0], centerX, lineY, descPaint);
                            lineY += descLineHeight;
                            canvas.drawText(ss[1], centerX, lineY, descPaint);
                        }
                        break;
                    }
                }
            } else {
                canvas.drawText(text, centerX, lineY, descPaint);
            }

            if (subtitleText != null) {
                canvas.drawText(subtitleText, centerX, lineY + descLineHeight + coinsOffset, coinsPaint);
            }
            // The coins line is one description line below the last description line, pushed one
            // header line further when a subtitle is shown.
            coinsY = lineY+descLineHeight+(subtitleText != null ? headerHeight : 0)+coinsOffset;
            canvas.drawText(coinsText, centerX, coinsY, coinsPaint);
            CanvasDraw.drawBitmapCenteredWithPaint(canvas, iconBitmap, iconPos.x, iconPos.y, null);
            if (nextButton != null) {
                nextButton.draw(canvas);
                canvas.drawText(host.getActivity().getString(R.string.nav_next),
                        nextPos.x, nextPos.y + navOffset, navPaint);
            }
            if (shareButton != null) {
                shareButton.draw(canvas);
                canvas.drawText(host.getActivity().getString(R.string.button_share),
                        sharePos.x, sharePos.y + navOffset, navPaint);
            }
            canvas.restore();
            needsRedraw = false;
            return true;
        }
        return false;
    }

    @Override
    public synchronized void update(double deltaMS) {
    }

    @Override
    public synchronized boolean hide(boolean immediate) {
        if (!isActive()) { return false; }
        if (immediate) {
            state = FragmentPhase.HIDDEN;
        } else if (FragmentPhase.SHOW == state) {
            state = FragmentPhase.HIDDEN;
        } else {
            state = FragmentPhase.HIDDEN;
        }
        elapsed = 0;
        needsRedraw = true;
        return true;
    }

    /**
     * When active, hides the popup and reports true; when hidden, reports false.
     */
    @Override
    public boolean isPaused() {
        if (!isActive()) { return false; }
        hide(false);
        return true;
    }

    @Override
    public synchronized void setInput(GRendererView.InputEvents events) {
        if (!isActive()) { return; }
        events.clear();
        final ArrayList<GRendererView.InputEvents.TouchEvent> tl = events.drainTouches();
        if (FragmentPhase.SHOW != state) { return; }

        for (int i = 0; i < tl.size(); i++) {
            final GRendererView.InputEvents.TouchEvent e = tl.get(i);
            // The tap area is wider than the icon: a distance squared under 2·r² means within
            // about 1.41 r, e.g. about 56 px for r = 40. Such a tap skips the button checks.
            if (e.action == GRendererView.InputEvents.TouchAction.DOWN
                    && Point.distanceSquared(e.toPoint(), iconPos) < iconRadius*iconRadius*2) {
                TangramResources.getInstance().bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                host.endFragment();
                continue;
            }
            // A touch taken by a button only requests a redraw so its pressed state is repainted.
            if (nextButton != null && nextButton.onTouch(e)) {
                needsRedraw = true;
            }
            if (shareButton != null && shareButton.onTouch(e)) {
                needsRedraw = true;
            }
        }
    }

    @Override
    public void setBuffer(Bitmap buffer) {
        this.background = buffer;
    }

    @Override
    public synchronized boolean isActive() {
        return FragmentPhase.HIDDEN != state;
    }

    @Override
    public synchronized boolean show() {
        if (isActive()) { return false; }
        if (nextButton != null) { nextButton.setPressed(false); }
        if (shareButton != null) { shareButton.setPressed(false); }
        if (achievement.isUnlocked()) {
            host.unlockAchievement(achievement.getId());
        }
        if (animateIn) {
            state = FragmentPhase.IN_ANIM;
        } else {
            state = FragmentPhase.SHOW;
        }
        elapsed = 0;
        needsRedraw = true;
        return true;
    }
}
