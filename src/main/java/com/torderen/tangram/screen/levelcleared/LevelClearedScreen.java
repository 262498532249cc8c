/*
 * Builds and draws the results panel shown after a puzzle is solved: title, category progress,
 * stars earned, total stars, global rank once known, unlocked achievements, a short stack of
 * label/value rows, and Close and Leaderboard buttons. The constructor works out every position,
 * paint and string once, so render only places them. The lifecycle runs show (IN_ANIM), then
 * render slides the panel in and switches to SHOW, then hide (HIDDEN). While hidden, render, hide
 * and setInput return at once. State-changing methods are synchronized, and needsRedraw is
 * volatile so a redraw request is seen across threads.
 */
package com.torderen.tangram.screen.levelcleared;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen.ScreenFragment;
import com.torderen.tangram.GActivity;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.Achievement2;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.util.BitmapUtils;
import com.torderen.util.Button;
import com.torderen.util.CanvasDraw;
import com.torderen.util.Point;
import com.torderen.util.UiUtils;

import java.util.ArrayList;

/**
 * Draws nothing unless needsRedraw is set, so a frame is produced only after show, a touch that
 * changes a button, a new rank or a forced draw.
 */
public class LevelClearedScreen implements ScreenFragment {
    private final GameHost host;
    private final TangramResources resources;
    private final Bitmap backdrop;
    private final int contentHeight; // usable area (total screen height - ad height)
    private final Achievement2.Stats result;

    // slide in/out
    private final boolean slideFromLeft; // direction
    /**
     * HIDDEN is the only phase in which isActive is false.
     */
    private ScreenFragment.FragmentPhase state = ScreenFragment.FragmentPhase.HIDDEN; // default state
    /**
     * Time accumulated from the render durations since the slide-in began. It is reset to zero
     * when the slide ends and again by show and hide.
     */
    private float animTime;
    private final Interpolator interpolator;
    private final float offsetPx;
    /**
     * The frame supplied through setBuffer. When present, render draws it one screen width to the
     * left of the panel.
     */
    private Bitmap background;

    // player rank
    private Integer rank = null; //player's ranking in global LB

    // bottom
    private final Button leaderboardButton;
    private final Button closeButton;
    private final int  centerX;
    private final Point leaderboardPos;
    private final Point closeButtonPos;
    private final Paint buttonPaint;
    private final float buttonTextBaseline; // y-offse for text when drawn
    private final Paint strokePaint, strokePaintDim;

    // top
    private final Paint titlePaint;
    private final Paint levelPaint;
    private final float levelLeading; // y-offset for text when drawn
    private final float titleBaseline;
    private final Point titlePos;
    private final String levelText;
    private final Paint scorePaint;
    private final Paint valuePaint;
    private final Paint rankPaint, smallPaint;
    private final float scoreBaseline, valueBaseline, rankBaseline;
    private final String scoreText, solvedText;
    private final Bitmap starBitmap, trophyBitmap;
    private final int stars; //stars earned for score
    private final float panelWidth, iconRadius;
    private final Point trophyCenter;
    private final Paint labelPaint, leftPaint, rightPaint;
    private final float rowHeight, labelTopOffset, labelOffset;

    // text labels, values
    private final String[] leftLabels, rightValues;

    // lines between notable content
    private final float headerY, dividerBottom, dividerMid;
    private final float scale;

    // frequently redraw canvas
    private volatile boolean needsRedraw;
    /**
     * Created on the first render around the bitmap passed then. Later renders reuse it, so they
     * draw into that first bitmap.
     */
    private Canvas canvas;

    public LevelClearedScreen(GameHost host, PuzzleLevel puzzle, Achievement2.Stats stats, int achievements,
                              String time, boolean slideToRight, GameHost.Task2 closeHandler) {
        resources = TangramResources.getInstance();
        this.host = host;
        backdrop = resources.scrollBackgroundWithAds;
        contentHeight = UiUtils.screenHeight - UiUtils.getAdHeight();
        result = stats;
        slideFromLeft = slideToRight;
        interpolator = new AccelerateDecelerateInterpolator();
        offsetPx = resources.scaleX * 30;

        // bottom
        closeButtonPos = new Point(UiUtils.screenWidth * 0.7, contentHeight - (UiUtils.screenWidth * 0.16f) - (resources.woodButton.getHeight() * 0.6f));
        closeButton = new Button(new Point(closeButtonPos.x, closeButtonPos.y), resources.woodButton, resources.woodButtonPressed, closeHandler, 1, 1.5f);
        leaderboardPos = new Point(UiUtils.screenWidth * 0.3, contentHeight - (UiUtils.screenWidth * 0.16f) - (resources.woodButton.getHeight() * 0.6f));
        leaderboardButton = new Button(new Point(leaderboardPos.x, leaderboardPos.y), resources.woodButton, resources.woodButtonPressed, new GameHost.Task2() {
            @Override
            public void run() {
                // Plays the click sound only if sound is enabled in the preferences, then opens
                // the leaderboard.
                TangramResources.getInstance().bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                host.showLeaderboard("YOUR_LEADERBOARD_ID", 1, 0, true);
            }
        }, 1, 1.5f);
        buttonPaint = BitmapUtils.createScaledTextPaint(14, resources.scaleX, Paint.Align.CENTER, 0xfffff4e6, resources.scriptFont);

        // shorten text if necessary (keep font size same for both buttons)
        while (buttonPaint.measureText(host.getActivity().getString(R.string.g_leaderboard)) > resources.woodButton.getWidth() * 0.86) {
            buttonPaint.setTextSize(buttonPaint.getTextSize() - 1);
        }
        buttonTextBaseline = BitmapUtils.getScaledTextOffset(buttonPaint);

        // top
        titlePaint = BitmapUtils.createScaledTextPaint(24, resources.scaleX, Paint.Align.CENTER, 0xff000000, resources.scriptFont);
        titleBaseline = BitmapUtils.getScaledTextOffset(titlePaint);
        titlePaint.setShader(resources.woodDarkPaint.getShader());
        titlePaint.descent();
        titlePaint.ascent();
        titlePos = new Point(UiUtils.screenWidth / 2, UiUtils.screenWidth * 0.23);
        levelPaint = BitmapUtils.createScaledTextPaint(15, resources.scaleX, Paint.Align.CENTER, 0xb3000000, resources.scriptFont);
        levelLeading = BitmapUtils.getScaledTextOffset(levelPaint);
        // The top divider sits below the title and the level line. It is 1.2 title sizes plus the
        // level text offset plus 1.7 level sizes under titlePos.y, matching where render draws the
        // level text.
        headerY = (float) titlePos.y + titlePaint.getTextSize() * 1.2f + levelLeading + levelPaint.getTextSize() * 1.7f; // top divider, below the level text


        // lines b/w content
        dividerBottom = (float) closeButtonPos.y - (closeButton.getHeight() * 0.8f);  // over close/lb buttons
        // Places the middle divider 70% of the way from headerY to dividerBottom. With headerY 300
        // and dividerBottom 1300 it lands at 90 + 910 = 1000.
        dividerMid = headerY * 0.3f + dividerBottom * 0.7f;


        // Compares the space between the top and bottom dividers with the screen width. Below 0.8
        // everything is shrunk proportionally. A 1000px gap on a 1000px screen keeps scale 1,
        // while a 600px gap gives 0.6 / 0.8 = 0.75.
        scale = (((dividerBottom - headerY) / UiUtils.screenWidth) < 0.8f ? ((((dividerBottom - headerY) / UiUtils.screenWidth) / 0.8f)) : 1);
        // Scaled copies are made only when shrinking; at scale 1 the shared resource bitmaps are
        // used directly.
        if (scale < 1) {
            starBitmap = Bitmap.createScaledBitmap(resources.starScoreScreen, (int) (resources.starScoreScreen.getWidth() * scale), (int) (resources.starScoreScreen.getHeight() * scale), true);
            trophyBitmap = Bitmap.createScaledBitmap(resources.trophySmall, (int) (resources.trophySmall.getWidth() * scale), (int) (resources.trophySmall.getHeight() * scale), true);
        } else {
            starBitmap = resources.starScoreScreen;
            trophyBitmap = resources.trophySmall;
        }

        // bigger text (subjective)
        scorePaint = BitmapUtils.createScaledTextPaint(50 * scale, resources.scaleX, Paint.Align.CENTER, 0xff000000, resources.scriptFont);
        scoreBaseline = BitmapUtils.getScaledTextOffset(scorePaint);
        scorePaint.setShader(resources.woodDarkPaint.getShader());
        valuePaint = BitmapUtils.createScaledTextPaint(30 * scale, resources.scaleX, Paint.Align.CENTER, 0xff000000, resources.scriptFont);
        valueBaseline = BitmapUtils.getScaledTextOffset(valuePaint);
        valuePaint.setShader(resources.woodDarkPaint.getShader());
        rankPaint = BitmapUtils.createScaledTextPaint(18 * scale, resources.scaleX, Paint.Align.CENTER, 0xff000000, resources.scriptFont);
        rankBaseline = BitmapUtils.getScaledTextOffset(rankPaint);
        rankPaint.setShader(resources.woodDarkPaint.getShader());
        labelPaint = BitmapUtils.createScaledTextPaint(15 * scale, resources.scaleX, Paint.Align.CENTER, 0xb3000000, resources.scriptFont);
        rightPaint = BitmapUtils.createScaledTextPaint(15 * scale, resources.scaleX, Paint.Align.RIGHT, 0x8a000000, resources.scriptFont);
        leftPaint = BitmapUtils.createScaledTextPaint(15 * scale, resources.scaleX, Paint.Align.LEFT, 0xff000000, resources.scriptFont);
        leftPaint.setShader(resources.woodDarkPaint.getShader());
        labelTopOffset = BitmapUtils.getScaledTextOffset(labelPaint);
        // Row spacing is taken before the shrink loop below, so the label/value rows keep their
        // spacing even if labelPaint gets smaller.
        rowHeight = labelPaint.descent() - labelPaint.ascent(); // bottom of the label text - top of the text
        smallPaint = BitmapUtils.createScaledTextPaint(13 * scale, resources.scaleX, Paint.Align.CENTER, 0xb3000000, resources.scriptFont);
        BitmapUtils.getScaledTextOffset(smallPaint);

        String[] labels = { host.getActivity().getString(R.string.g_stars_earned),
                host.getActivity().getString(R.string.g_total_stars),
                host.getActivity().getString(R.string.g_global_rank)};
        float maxTextWidth = UiUtils.screenWidth * 0.36f;
        // Shrinks labelPaint until all three captions fit in 36% of the screen width. The
        // global-rank caption is included because render draws it with this paint once a rank
        // arrives.
        while (labelPaint.measureText(labels[0]) > maxTextWidth|| labelPaint.measureText(labels[1]) > maxTextWidth ||
                labelPaint.measureText(labels[2]) > maxTextWidth)
            labelPaint.setTextSize(labelPaint.getTextSize() -1);
        // Measured after the shrink so the caption offsets match the final text size.
        labelOffset = BitmapUtils.getScaledTextOffset(labelPaint);

        String puzzleTitle;
        // Only the two classic categories and the ART groups have a title. Any other category
        // throws here, so the screen is never built for it.
        switch (result.category) {
            case EURO: puzzleTitle = host.getActivity().getString(R.string.g_classic_european);
                break;

            case CHINA: puzzleTitle = host.getActivity().getString(R.string.g_classic_chinese);
                break;

            case ART0: case ART1: case ART2: case ART3: case ART4: case ART5: case ART6: case ART7: case ART8: case ART9:
                puzzleTitle = host.getState().getSelectedArtGroup().name;
                break;

            default: throw new IllegalStateException();
        }

        int numPuzzlesSolvedAllDiffs = host.getState().countSolved(result.category, result.masterMode);
        int numPuzzlesAllAllDiffs = host.getState().countLevels(result.category, result.masterMode);
        // Counts solved and total levels for this category and mode. For example, 12 solved of 40
        // gives "Title  (12 / 40)".
        levelText = puzzleTitle + "  (" + numPuzzlesSolvedAllDiffs + " / " + numPuzzlesAllAllDiffs + ")";
        scoreText = "" + result.totalStars;
        // Stars for this puzzle in the played mode, drawn in the left column. scoreText holds the
        // running total from the stats instead.
        stars = puzzle.getStars(result.masterMode);
        Achievement2[] list = host.getState().getAchievements();
        int subTotal = 0;
        // Counts unlocked achievements for the "unlocked / all" text under the trophy.
        for (int i = 0; i < list.length; i++) if (list[i].isUnlocked()) subTotal++;
        solvedText = subTotal + " / " + list.length;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xb3000000);
        strokePaint.setStrokeWidth(TangramResources.getInstance().scaleX * 0.5f);
        // Copies the stroke settings and lowers only the alpha, for the fainter dividers.
        strokePaintDim  = new Paint(strokePaint);
        strokePaintDim.setColor(0x4d000000);
        panelWidth = UiUtils.screenWidth * 0.84f;
        centerX = UiUtils.screenWidth / 2;

        // Half the trophy width. It sets the touch radius around the trophy and how far below its
        // center the count is drawn.
        iconRadius = trophyBitmap.getWidth() / 2;
        // Right column, a quarter panel width right of center. The y is 67% of the way from
        // headerY to dividerMid, raised by 0.55 of the rank text size.
        trophyCenter = new Point(centerX + (panelWidth * 0.25f), headerY + (dividerMid - headerY) * 0.67f-(rankPaint.getTextSize() * 0.55f));

        // Without a time, the stack has two rows instead of three, and render re-centers it from
        // leftLabels.length.
        if (time != null) {
            leftLabels = new String[] {host.getActivity().getString(R.string.g_time) + ": ",
                    host.getActivity().getString(R.string.g_coins_earned) + ": ",
                    host.getActivity().getString(R.string.ach_achievements_bonus) + ": "
            };
            // The labels end in ": " and the values begin with a space, because both are drawn at
            // the same x: labels right-aligned, values left-aligned.
            rightValues = new String[] {" " + time, " " + puzzle.getCoins(result.masterMode), " " + achievements};
        }
        else {
            leftLabels = new String[] {host.getActivity().getString(R.string.g_coins_earned) + ": ",
                    host.getActivity().getString(R.string.ach_achievements_bonus) + ": "
            };
            rightValues = new String[] { " " + puzzle.getCoins(result.masterMode), " " + achievements};
        }
    }

    @Override
    public synchronized boolean render(double duration, Bitmap bitmap, boolean forceDraw) {
        if (!isActive()) return false;
        if (canvas == null) canvas = new Canvas(bitmap);

        float dx = 0;
        animTime += duration;
        // A forced draw stays pending until the next drawing pass clears the flag.
        needsRedraw = needsRedraw || forceDraw;
        if (state == ScreenFragment.FragmentPhase.IN_ANIM) {
            needsRedraw = true;

            float dt = animTime;
            final float animSpeed = 2.0f;
            // The slide lasts 1 / 2 = 0.5 time units. At animTime 0.25, dt becomes 0.5, the
            // accelerate-decelerate curve gives 0.5, and dx is half the screen width.
            float duration1 = 1.0f / animSpeed;
            if (dt >= duration1) {
                // The last slide frame is drawn at dx 0 and the phase becomes SHOW. From then on,
                // only touches, a rank change or forceDraw cause redraws.
                animTime = 0;
                state = ScreenFragment.FragmentPhase.SHOW;
                dx = 0;
            }
            else {
                dt = dt / duration1;
                dx = (1 - interpolator.getInterpolation(dt)) * UiUtils.screenWidth;

                // A negative offset starts the panel off the left edge, so it moves rightward into
                // place.
                if (slideFromLeft) dx *= -1;
            }
        }
        //dx is 0 unless it is animating

        // get latest global rank if available, check for change if we already have a value
        Integer latestRank = ((GActivity) host).getLeaderboardRank("YOUR_LEADERBOARD_ID");
        // Only a non-null rank that differs from the held one triggers a redraw. A later null
        // never clears a known rank.
        if (latestRank != null && !latestRank.equals(rank)) {
            rank = latestRank;
            needsRedraw = true;
        }

        if (needsRedraw) {
            // The translation applies to everything drawn below and is undone by the matching
            // restore.
            canvas.save();
            canvas.translate(dx, 0);

            if (background != null) {
                // Drawn in translated space, so during the slide the supplied frame sits just left
                // of the panel.
                canvas.drawBitmap(background, 0 - UiUtils.screenWidth, 0, null);
            }

            // panel background
            canvas.drawBitmap(backdrop, 0, 0, null);

            // lines b/w areas
            float leftEdge = (UiUtils.screenWidth - panelWidth) / 2;
            float rightEdge = UiUtils.screenWidth - leftEdge;
            float stripLen = (dividerMid - headerY) * 0.07f; //length of strips around center line

            // line dividers for different areas
            canvas.drawLine(leftEdge, headerY, rightEdge, headerY, strokePaint);
            // Splits the top section into the left (stars/rank) and right (total/trophy) columns.
            canvas.drawLine(centerX, headerY + stripLen, centerX, dividerMid - stripLen, strokePaintDim);
            canvas.drawLine(leftEdge, dividerMid, rightEdge, dividerMid, strokePaintDim);
            canvas.drawLine(leftEdge, dividerBottom, rightEdge, dividerBottom, strokePaintDim);

            // title and text
            canvas.drawText(host.getActivity().getString(R.string.g_level_cleared), titlePos.x, titlePos.y + titleBaseline, titlePaint);
            canvas.drawText(levelText, titlePos.x, (float) (titlePos.y + titlePaint.getTextSize() * 1.2f + levelLeading), levelPaint);

            // star + rank (global leaderboard) display
            if (rank == null) {
                // Without a rank, the star icon sits 75% of the way from headerY down to
                // dividerMid.
                CanvasDraw.drawBitmapCentered(canvas, starBitmap, centerX - (panelWidth * 0.25f), headerY * 0.25f + dividerMid * 0.75f);
            }
            else {
                // Rank number and caption straddle (headerY * 0.27 + dividerMid) * 0.73. With 300
                // and 1000 that is 789.13.
                canvas.drawText("" + rank, centerX - (panelWidth * 0.25f), (headerY * 0.27f + dividerMid) * 0.73f + scoreBaseline - (labelPaint.getTextSize() * 0.55f), valuePaint);
                canvas.drawText(host.getActivity().getString(R.string.g_global_rank), centerX - (panelWidth * 0.25f), (headerY * 0.27f + dividerMid) * 0.73f + labelOffset + (scorePaint.getTextSize() * 0.55f), labelPaint);
            }

            // stars earned for score
            float base = (rank == null ? headerY * 0.63f : headerY * 0.7f);
            // The earned-stars block moves up when a rank is shown. With headerY 300 and
            // dividerMid 1000, y is 189 + 370 = 559 without a rank and 210 + 300 = 510 with one.
            float starsY = (base + dividerMid * (rank == null ? 0.37f : 0.3f));
            // The number is lifted by 0.55 of the caption size and the caption is lowered by 0.55
            // of the number size, so the pair centers on starsY.
            canvas.drawText("" + stars, centerX - (panelWidth * 0.25f), starsY + scoreBaseline - (labelPaint.getTextSize() * 0.55f), scorePaint);
            canvas.drawText(host.getActivity().getString(R.string.g_stars_earned), centerX - (panelWidth * 0.25f), starsY + labelOffset + (scorePaint.getTextSize() * 0.55f), labelPaint);

            // total stars
            canvas.drawText(scoreText, centerX + (panelWidth * 0.25f), headerY + (dividerMid - headerY) * 0.25f + valueBaseline - (labelPaint.getTextSize() * 0.55f), valuePaint);
            canvas.drawText(host.getActivity().getString(R.string.g_total_stars), centerX + (panelWidth * 0.25f), headerY + (dividerMid - headerY) * 0.25f + labelOffset + (valuePaint.getTextSize() * 0.55f), labelPaint);

            // achievements solved / total
            CanvasDraw.drawBitmapCentered(canvas, trophyBitmap, trophyCenter.x, trophyCenter.y);
            // The achievement count sits one iconRadius below the trophy center.
            canvas.drawText(solvedText, centerX + (panelWidth * 0.25f), headerY + (dividerMid - headerY) * 0.67f + rankBaseline + iconRadius * 1, rankPaint);

            // text display (right-aligned labels, left-aligned values)
            float stackedTextCenterX = UiUtils.screenWidth * 0.6f;
            // The label/value stack is centered vertically between the middle and bottom dividers.
            float textBoxCenter = (dividerMid + dividerBottom) * 0.5f;

            for (int i = 0; i < leftLabels.length; i++) {
                // Centers the rows on textBoxCenter. With three rows, rowHeight 40 and center
                // 1150, rows sit at 1110, 1150 and 1190.
                float y = textBoxCenter - (((float)(leftLabels.length - 1)) * rowHeight) / 2f + (i * rowHeight);
                canvas.drawText(leftLabels[i], stackedTextCenterX, y + labelTopOffset, rightPaint);
                canvas.drawText(rightValues[i], stackedTextCenterX, y + labelTopOffset, leftPaint);
            }

            // buttons
            closeButton.draw(canvas);
            // Button captions are drawn after each button so the text stays on top of the button
            // bitmap.
            canvas.drawText(host.getActivity().getString(R.string.button_close), closeButtonPos.x, (float) closeButtonPos.y + buttonTextBaseline, buttonPaint);
            leaderboardButton.draw(canvas);
            canvas.drawText(host.getActivity().getString(R.string.g_leaderboard), leaderboardPos.x, (float) leaderboardPos.y + buttonTextBaseline, buttonPaint);
            canvas.restore();

            // Clearing the flag here means the next frame is skipped unless something sets it
            // again.
            needsRedraw = false;
            return true;
        }
        else return false;
    }

    /**
     * Does nothing; the slide animation is advanced inside render instead.
     */
    @Override
    public synchronized void update(double deltaTime) {
    }

    @Override
    public synchronized boolean hide(boolean force) {
        if (!isActive()) return false;

        // Every branch ends in HIDDEN, so the panel disappears at once with no outgoing slide.
        if (force) state = ScreenFragment.FragmentPhase.HIDDEN;
        else {
            if (state == ScreenFragment.FragmentPhase.SHOW) state = ScreenFragment.FragmentPhase.HIDDEN; // TODO: put 'real' hide animation
            else state = ScreenFragment.FragmentPhase.HIDDEN;
        }
        animTime = 0;
        needsRedraw = true;

        return true;
    }

    @Override
    public boolean isPaused() {
        if (!isActive()) return false;

        hide(false);
        return true;
    }

    @Override
    public synchronized void setInput(GRendererView.InputEvents e) {
        if (!isActive()) return;

        e.clear();
        ArrayList<GRendererView.InputEvents.TouchEvent> list = e.drainTouches();

        // Touches are drained before this check, so any made during the slide-in are discarded
        // rather than queued.
        if (state != ScreenFragment.FragmentPhase.SHOW) return;

        for (int i = 0; i < list.size(); i++)
        {
            GRendererView.InputEvents.TouchEvent t = list.get(i);
            // Every touch goes to both buttons, and each one that reports a change requests a
            // redraw.
            if (closeButton.onTouch(t)) needsRedraw = true;
            if (leaderboardButton.onTouch(t)) needsRedraw = true;

            if (t.action == GRendererView.InputEvents.TouchAction.DOWN) {
                double dist = Point.distanceSquared(t.toPoint(), trophyCenter);
                // Compares squared distances, so a DOWN counts within about 1.22 icon radii of the
                // trophy center. A 40px radius gives a threshold of 2400, roughly 49px.
                if (dist < iconRadius * iconRadius * 1.5) {
                    TangramResources.getInstance().bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    host.setScreenAnimated(ScreenFactory.ScreenName.ACHIEVEMENTS, true);
                }
            }
        }
    }

    @Override
    public void setBuffer(Bitmap buffer) {
        // Kept only for drawing; render places it one screen width left of the panel.
        background = buffer;
    }

    @Override
    public synchronized boolean isActive() {
        // not updated or rendered
        return (state != ScreenFragment.FragmentPhase.HIDDEN);
    }

    @Override
    public  synchronized boolean show() {
        // Returns false if already showing, so repeated calls do not restart the slide.
        if (isActive()) return false;

        // Clears any pressed look left from the previous showing before the panel slides in again.
        if (closeButton != null) closeButton.setPressed(false);
        if (leaderboardButton != null) leaderboardButton.setPressed(false);

        state = ScreenFragment.FragmentPhase.IN_ANIM;
        animTime = 0;
        needsRedraw = true;

        return true;
    }
}
