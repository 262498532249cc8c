/*
 * Draws the art-group selection screen on a canvas. It shows a title and, for each level group, a
 * ring holding that group's icon-level shape, the group name, and a progress label or check mark.
 * The constructor derives every size from fitFactor, which fits the layout to the screen. show()
 * loads the groups rescaled by that factor and requests one redraw, after which render() returns
 * false until the next show(). update() passes each UP touch to handleTap, which selects the group
 * whose ring contains the point and opens the art-levels screen.
 */
package com.torderen.tangram.screen.v2;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.LevelGroup;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.util.BitmapUtils;
import com.torderen.util.CanvasDraw;
import com.torderen.util.Point;
import com.torderen.util.Polygon;
import com.torderen.util.UiUtils;
import com.torderen.tangram.R;

import java.util.ArrayList;

public class ArtGroupsScreen2 extends Screen {

    private final GameHost host;
    private final TangramResources resources;
    private LevelGroup[] levelGroups;
    private volatile boolean needsRedraw;
    private Canvas canvas;
    /**
     * baseSize is the ad-free scale, fitFactor fits the layout to the screen, and radius is each
     * group ring's radius.
     */
    private final float baseSize, fitFactor, radius;
    private final float spacing, iconScale;

    private final DiscretePathEffect effect, effectMed;
    private final Paint shadowPaint, strokePaint;
    private final int labelBaseline, labelOffset;
    private final Paint groupPaint, groupPaintMed, labelPaint, circlePaint;
    private final int progressOffset;
    private final Paint progressPaint;
    private final Paint titlePaint;
    private final float titleOffset;
    private final Point titlePosition;

    public ArtGroupsScreen2(GameHost host) {
        this.host = host;
        resources = TangramResources.getInstance();
        needsRedraw = true;
        baseSize = resources.adsNeverShownScale;
        float maxH = UiUtils.screenHeight - UiUtils.screenWidth * 0.35f;
        float maxW = UiUtils.screenWidth * 0.85f;
        // Fits a box of height minus 35% of the width by 85% of the width. For 1080x1920 that is
        // 1542 by 918; the ratio 1.68 exceeds 1.5, so the width limits and fitFactor = 918/1080 =
        // 0.85.
        if (maxH / maxW > 1.5d) {
            fitFactor = maxW / UiUtils.screenWidth;
        } else {
            fitFactor = maxH / UiUtils.screenHeight;
        }
        // With fitFactor 0.85 and baseSize 1, the radius is 0.85*74 = 62.9.
        radius = fitFactor * 74.0f * baseSize;
        // For fitFactor 0.85 this gives about 1.31.
        spacing = fitFactor * 74.0f / 48.0f;
        // With spacing about 1.31, this is 1.31*0.14*0.85, about 0.156.
        iconScale = spacing * 0.14f * 0.85f;
        // The segment length is one sixth of the ring's circumference with zero deviation, so
        // circles drawn with these paints come out close to hexagons. effectMed does the same for
        // the outer stroke circle, which is one baseSize larger.
        effect = new DiscretePathEffect((float) (radius * 2.0f * Math.PI / 6.0d), 0.0f);
        effectMed = new DiscretePathEffect((float) ((radius + baseSize * 1.0f) * 2.0f * Math.PI / 6.0d), 0.0f);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x88222222);
        shadowPaint.setMaskFilter(new BlurMaskFilter(resources.scaleX * 2.0f, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setPathEffect(effect);
        strokePaint = new Paint(resources.woodDarkPaint);
        strokePaint.setStrokeWidth(resources.scaleX * 1.8f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(effectMed);
        groupPaint = new Paint(resources.shadowMid12Paint);
        groupPaint.setPathEffect(effect);
        groupPaintMed = new Paint(resources.glowMid12Paint);
        groupPaintMed.setPathEffect(effect);
        labelPaint = BitmapUtils.createScaledTextPaint(fitFactor * 15.0f, resources.scaleX, Paint.Align.CENTER, 0xFF795548, resources.scriptFont);
        labelPaint.setShader(resources.woodDarkPaint.getShader());
        // The ascent is negative, so its negation plus 2 units is a positive baseline shift below
        // the ring's bottom. labelOffset then lifts the label by 5 units.
        labelBaseline = (int) (-labelPaint.ascent() + TangramResources.getInstance().scaleX * 2.0f);
        labelOffset = (int) (TangramResources.getInstance().scaleX * -5.0f);

        progressPaint = BitmapUtils.createScaledTextPaint(fitFactor * 11.0f, resources.scaleX, Paint.Align.CENTER, 0xFF3E2723, resources.scriptFont);
        circlePaint = new Paint(resources.woodLightArtLevelsPaint);
        circlePaint.setPathEffect(effect);
        // Places the progress text 10 units above the ring's bottom.
        progressOffset = (int) (-10.0f * resources.scaleX);

        titlePaint = BitmapUtils.createScaledTextPaint(18.0f, resources.scaleX, Paint.Align.CENTER, 0xFF795548, resources.scriptFont);
        titlePaint.setShader(resources.woodDarkPaint.getShader());

        titleOffset = BitmapUtils.getScaledTextOffset(titlePaint);
        titlePosition = new Point(UiUtils.screenWidth / 2, UiUtils.screenWidth * 0.106);

        // shrink the progress text until "completed" fits into the group circle
        while (progressPaint.measureText(host.getActivity().getString(R.string.g_completed)) > radius) {
            progressPaint.setTextSize(progressPaint.getTextSize() - 1.0f);
        }
    }

    @Override
    public boolean render(double frameTime, Bitmap screen) {
        if (canvas == null) {
            canvas = new Canvas(screen);
        }
        if (needsRedraw) {
            canvas.drawBitmap(resources.scrollBackground, 0, 0, null);
            canvas.drawText("- " + host.getActivity().getString(R.string.g_tangram_art) + " -", titlePosition.x, titlePosition.y + titleOffset, titlePaint);
            // In master mode, icon shapes are drawn 10/9 larger.
            float sizeFactor = host.getState().isMasterMode() ? 10.0f / 9.0f : 1.0f;
            // Fitted only to the first group's name, at 80% of the ring's diameter. The reduced
            // size stays on the paint for later draws. levelGroups must be non-empty and set by
            // show() before any render.
            while (labelPaint.measureText(levelGroups[0].name) > radius * 2.0f * 0.8) {
                labelPaint.setTextSize(labelPaint.getTextSize() - 1.0f);
            }
            for (int i = 0; i < levelGroups.length; i++) {
                // center of the group
                Point c = levelGroups[i].origin;

                Polygon p = levelGroups[i].levels[levelGroups[i].iconLevelIndex].shape.clone();
                // The icon level's shape is scaled relative to the ads-shown scale.
                p.scale(baseSize * sizeFactor * iconScale / resources.adsShownScale);

                Point l = levelGroups[i].positions[levelGroups[i].iconLevelIndex];
                // The icon sits at the group center plus the icon level's stored position times
                // baseSize*spacing.
                p.setLocation(c.x + l.x * baseSize * spacing, c.y + l.y * baseSize * spacing, false);
                drawGroupRing(c, p, circlePaint);

                // Artgroup title
                canvas.drawText(levelGroups[i].name, c.x, c.y + radius + labelOffset + labelBaseline, labelPaint);

                int countLevelsSolved = 0;
                for (int j = 0; j < levelGroups[i].levels.length; j++) {
                    if (levelGroups[i].levels[j].isSolved()) {
                        countLevelsSolved++;
                    }
                }
                // A partly solved group shows "solved/total", for example "3/10" for 3 of 10. A
                // fully solved group shows the "completed" text and a check. A group with no
                // solved levels shows neither, except that an empty levels array counts as fully
                // solved.
                if (countLevelsSolved >= 1 && countLevelsSolved < levelGroups[i].levels.length) {
                    canvas.drawText("       " + countLevelsSolved + "/" + levelGroups[i].levels.length, c.x, c.y + radius + progressOffset, progressPaint);

                    // Partly solved groups get a check only from installed version 30 on, when the
                    // goal level is solved and old art levels are hidden.
                    if (host.getState().getInstalledVersion() >= 30) {
                        if (levelGroups[i].levels[levelGroups[i].goalLevelIndex].getState() == PuzzleLevel.SolveState.SOLVED &&
                                !host.getState().isShowOldArtLevels()) {
                            // The check goes toward the ring's lower right, 0.68 radius along each
                            // axis, then nudged by multiples of baseSize.
                            float offset = (float) (radius * 0.68);
                            CanvasDraw.drawBitmapCenteredAt(canvas, resources.checkIconLarge, new Point(c.x + offset + 6.0f * baseSize, c.y + offset - baseSize * 14.0f));
                        }
                    }

                } else if (countLevelsSolved == levelGroups[i].levels.length) {
                    // finished
                    canvas.drawText(host.getActivity().getString(R.string.g_completed), c.x, c.y + radius + progressOffset, progressPaint);
                    float offset = (float) (radius * 0.68);
                    // Completed groups get the golden check from installed version 30 on,
                    // otherwise the plain large check.
                    Bitmap checkIcon = host.getState().getInstalledVersion() >= 30 ? resources.goldenCheckIcon : resources.checkIconLarge;

                    CanvasDraw.drawBitmapCenteredAt(canvas, checkIcon, new Point(c.x + offset + 9.0f * baseSize, c.y + offset - baseSize * 19.0f));
                }
            }

            // After each full redraw, a System.gc() call is posted to the main thread 500 ms
            // later.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.gc();
                }
            }, 500);

            // The screen is drawn once per show(); nothing else sets needsRedraw, so later calls
            // return false.
            needsRedraw = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws a ring's shadow and glow circles, then its outer stroke and fill, and finally the icon
     * shape outside the rotation.
     */
    private void drawGroupRing(Point c, Polygon p, Paint outlineLightPaint) {
        canvas.save();
        canvas.rotate(30.0f, c.x, c.y);
        int ds = resources.shadowOffsetMid12;
        int gs = resources.glowOffsetMid12;
        // The net rotation here is -30 degrees, so the shadow offset ds and then the glow offset
        // gs move the circles diagonally rather than straight down.
        canvas.rotate(-60.0f, c.x, c.y);
        canvas.translate(0.0f, ds);
        canvas.drawCircle(c.x, c.y, radius, groupPaint);
        // Moves from the shadow offset to the glow offset in one step.
        canvas.translate(0.0f, (-ds) + gs);
        canvas.drawCircle(c.x, c.y, radius, groupPaintMed);
        canvas.translate(0.0f, -gs);
        // The net rotation becomes +30 degrees, which sets the orientation of the hexagonal
        // outline and fill before restore() undoes it.
        canvas.rotate(60.0f, c.x, c.y);
        canvas.drawCircle(c.x, c.y, radius + baseSize * 1.0f, strokePaint);
        canvas.drawCircle(c.x, c.y, radius, outlineLightPaint);
        canvas.restore();
        // Drawn after restore(), so the icon shape is not rotated.
        canvas.drawPath(p.getPath(), resources.woodDarkPaint);

        CanvasDraw.strokePath(canvas, p.getPath(), 0x55000000);
    }

    @Override
    public void hide(boolean animate) {
        UiUtils.removeViewById(host.getActivity(), R.id.artgroups_root);
    }

    @Override
    public void show() {
        needsRedraw = true;
        // Group positions and shapes are rescaled by fitFactor on every show.
        levelGroups = host.getState().scaleArtGroups(fitFactor);
        UiUtils.fadeInView(host.getActivity(), R.layout.artgroups);
    }

    @Override
    public void update(double frameTime) {
        host.getInputEvents().clear();
        ArrayList<GRendererView.InputEvents.TouchEvent> touches = host.getInputEvents().drainTouches();
        for (GRendererView.InputEvents.TouchEvent e : touches) {
            // Only UP touches count as taps.
            if (e.action == GRendererView.InputEvents.TouchAction.UP) {
                handleTap(e.toPoint());
            }
        }
    }

    @Override
    public ScreenName getScreenName() {
        return ScreenName.ART_GROUPS;
    }

    protected void handleTap(Point point) {
        // Comparing squared distances avoids a square root; a point strictly within radius of a
        // group origin counts. With radius 62.9, radiusSqrd is about 3956.
        float radiusSqrd = radius * radius;
        for (int i = 0; i < levelGroups.length; i++) {
            if (Point.distanceSquared(point, levelGroups[i].origin) < radiusSqrd) {
                resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                // The group index is stored in the state before switching to the art-levels
                // screen.
                host.getState().selectArtGroup(i);
                host.setScreen(ScreenName.ART_LEVELS);
            }
        }
    }

}
