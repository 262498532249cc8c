/*
 * Draws the art-level selection map for the selected level group into an off-screen bitmap, shows
 * it in an ImageView inside a horizontal scroll view, and turns taps on that image into level
 * launches. show calls buildLayout (directly, or 1000 ms later after an interstitial), which
 * inflates the layout, calls refreshState to update level states and node positions, and sets
 * pendingDraw. render then draws once per pendingDraw, and rebuilds the map bitmap only when
 * layoutDirty is set. Nodes and links are drawn in a canvas rotated 30 degrees, so their positions
 * are stored pre-rotated by rotatePoint. While the leaving flag is set, rendering, input and
 * layout building are held back.
 */
package com.torderen.tangram.screen.v1;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.DashPathEffect;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.LevelGroup;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.BitmapUtils;
import com.torderen.util.CanvasDraw;
import com.torderen.util.Point;
import com.torderen.util.Polygon;
import com.torderen.util.RatingAndIntegrity;
import com.torderen.util.UiUtils;

/**
 * The screen to select art levels.
 */
public class ArtLevelsScreen1 extends Screen {
    private final GameHost host;
    private final TangramResources resources;
    /**
     * Set by the constructor and buildLayout, cleared at the end of a successful render; while it
     * is true, handleTap ignores taps.
     */
    private volatile boolean pendingDraw;
    /**
     * Makes refreshState recompute node positions and render rebuild levelBitmap; render clears it
     * once the map has been redrawn.
     */
    private boolean layoutDirty;
    private final float scale;
    private final Point titlePosition;
    private final float nodeRadius;
    private final Point cornerPosition;
    /**
     * Kept squared so handleTap can compare squared distances without a square root.
     */
    private final float cornerRadiusSq;
    /**
     * Copied from the game state in buildLayout; it scales level shapes in render and is passed to
     * loadPuzzle.
     */
    private boolean masterMode;
    private final float nodeRadiusSq;
    private final float offsetRadius;
    private final Paint shadowPaint;
    /**
     * Deviation 0 with a segment length of one sixth of the node's circumference turns each circle
     * into about six straight chords.
     */
    private final DiscretePathEffect sketchEffect;
    /**
     * Same as sketchEffect but sized for the outline circle, which is drawn one scale unit wider
     * than the fill.
     */
    private final DiscretePathEffect sketchEffectWide;
    private final Paint titlePaint;

    private final Paint solvedFillPaint;
    private final Paint unsolvedFillPaint;
    private final Paint solvedEdgePaint;
    private final Paint selectionPaint;
    private final Paint unsolvedEdgePaint;
    private final Paint solvedLinePaint;
    private final Paint solvedLineGlowPaint;
    private final Paint unsolvedLinePaint;
    private final Paint unsolvedLineGlowPaint;
    private final Paint nodeShadowPaint;
    private final Paint nodeGlowPaint;

    /**
     * Group seen by the last refreshState; a different group object forces a full relayout.
     */
    private LevelGroup levelSetState;
    private volatile int levelSetId;
    private volatile PuzzleLevel[] levels = new PuzzleLevel[0];
    /**
     * Node centres in unrotated map coordinates, used for hit tests, check marks, the hint mark
     * and the lock arrow.
     */
    private volatile Point[] nodePositions = new Point[0];
    /**
     * The same centres passed through rotatePoint, for drawing inside the 30-degree rotated
     * canvas.
     */
    private volatile Point[] isoPositions = new Point[0];
    /**
     * Solved flags from the previous refreshState, compared against current flags to detect
     * changes that need a redraw.
     */
    private volatile boolean[] lastSolved = new boolean[0];
    /**
     * Per-level shape offsets from the group, multiplied by scale and added to each node centre.
     */
    private volatile Point[] offsets;
    /**
     * Pairs of level indices; null unless link-based unlocking is active (installed version 30 or
     * later and old art levels not shown).
     */
    private volatile int[][] links = null;
    /**
     * Index of the level that gets the finish-line mark, or -1 for none.
     */
    private volatile int hintIndex = -1;
    private Bitmap levelBitmap;
    private volatile int bitmapWidth = 0;
    /**
     * Created around the first bitmap render receives and reused on later calls.
     */
    private Canvas scratchCanvas;
    private String levelTitle;
    /**
     * True once the lock arrow has been drawn into the shown map; buildLayout then forces a
     * rebuild to erase it.
     */
    private boolean lockHintShown = false;

    /**
     * Set by show when an interstitial was shown; cleared by hide or by the delayed build.
     */
    private volatile boolean leaving = false;
    /**
     * Number of solved levels in the group at the last buildLayout that was allowed to consider a
     * rate prompt; starts at 0.
     */
    int lastSolvedCount = 0;
    Bitmap backgroundBitmap;

    public ArtLevelsScreen1(GameHost host) {
        this.host = host;
        resources = TangramResources.getInstance();
        pendingDraw = true;
        layoutDirty = true;
        scale = resources.fontScale;
        titlePosition = new Point(UiUtils.screenWidth / 2, 75 * scale);
        nodeRadius = 48 * scale;
        cornerPosition = new Point(75 * scale, 75 * scale);
        // getWidth() / 2 is integer division, so an icon 151 px wide gives a radius of 75.
        float cornerRadius = resources.masterSealMapIcon.getWidth() / 2;
        cornerRadiusSq = cornerRadius * cornerRadius;
        nodeRadiusSq = nodeRadius * nodeRadius;
        offsetRadius = (float) (nodeRadius * .7);
        // At scale 1 the node radius is 48, so each segment is 2 × 48 × π / 6 ≈ 50.3 px long.
        sketchEffect = new DiscretePathEffect((float) (2 * nodeRadius * Math.PI / 6), 0);
        sketchEffectWide = new DiscretePathEffect(
                (float) (2 * (nodeRadius + 1 * scale) * Math.PI / 6), 0);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x88222222);
        shadowPaint.setMaskFilter(new BlurMaskFilter(2 * resources.scaleX, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setPathEffect(sketchEffect);
        titlePaint = BitmapUtils.createScaledTextPaint(
                18,
                resources.scaleX,
                Paint.Align.CENTER,
                0xff795548,
                resources.scriptFont
        );
        // Reusing the dark wood shader gives the title text the wood texture instead of the plain
        // colour set above.
        titlePaint.setShader(resources.woodDarkPaint.getShader());

        solvedFillPaint = new Paint(resources.woodLightArtLevelsPaint);
        solvedFillPaint.setPathEffect(sketchEffect);
        unsolvedFillPaint = new Paint(resources.woodLightArtLevelsDisabledPaint);
        unsolvedFillPaint.setPathEffect(sketchEffect);

        solvedEdgePaint = new Paint(resources.woodDarkPaint);
        solvedEdgePaint.setStrokeWidth(1.34f * resources.scaleX);
        solvedEdgePaint.setStyle(Paint.Style.STROKE);
        solvedEdgePaint.setPathEffect(sketchEffectWide);

        selectionPaint = new Paint(solvedEdgePaint);
        selectionPaint.setStrokeWidth(.67f * resources.scaleX);
        // ComposePathEffect applies the inner sketch effect first and then dashes the result: one
        // scale unit on, two off.
        selectionPaint.setPathEffect(
                new ComposePathEffect(new DashPathEffect(new float[] {scale, 2 * scale}, 0), sketchEffectWide)
        );

        unsolvedEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unsolvedEdgePaint.setColor(0xff867266);
        unsolvedEdgePaint.setStrokeWidth(1.34f * resources.scaleX);
        unsolvedEdgePaint.setStyle(Paint.Style.STROKE);
        unsolvedEdgePaint.setPathEffect(sketchEffectWide);
        solvedLinePaint = new Paint(resources.woodLightArtLevelsPaint);
        solvedLinePaint.setStyle(Paint.Style.STROKE);
        solvedLinePaint.setStrokeWidth(.42f * nodeRadius);
        solvedLineGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        solvedLineGlowPaint.setStyle(Paint.Style.STROKE);
        // The glow stroke is 2.68 × scaleX wider than the line drawn over it, so it shows as a
        // thin border on both sides.
        solvedLineGlowPaint.setStrokeWidth(solvedLinePaint.getStrokeWidth() + 2.68f * resources.scaleX);
        solvedLineGlowPaint.setColor(0xff642b0a);

        unsolvedLinePaint = new Paint(resources.woodLightArtLevelsDisabledPaint);
        unsolvedLinePaint.setStyle(Paint.Style.STROKE);
        unsolvedLinePaint.setStrokeWidth(.42f * nodeRadius);
        unsolvedLineGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unsolvedLineGlowPaint.setStyle(Paint.Style.STROKE);
        unsolvedLineGlowPaint.setStrokeWidth(unsolvedLinePaint.getStrokeWidth() + 2.68f * resources.scaleX);
        unsolvedLineGlowPaint.setColor(0xff867266);

        nodeShadowPaint = new Paint(resources.shadowLevel2Paint);
        nodeShadowPaint.setPathEffect(sketchEffect);
        nodeGlowPaint = new Paint(resources.glowLevel2Paint);
        nodeGlowPaint.setPathEffect(sketchEffect);
    }

    /**
     * When openLinks is false, this draws only links that touch an UNREACHABLE level. When it is
     * true, it draws only links between two reachable levels. render calls it once before and once
     * after the nodes, so locked links sit under the nodes and open links sit on top.
     */
    private void drawEdges(Canvas canvas, boolean openLinks) {
        // links is null when link-based unlocking is off, and then no edges are drawn at all.
        if (links == null) {
            return;
        }
        for (int i = 0; i < links.length; i++) {
            int start = links[i][0];
            int end = links[i][1];
            // A link counts as locked when either of its ends is UNREACHABLE.
            boolean unsolved = levels[start].getState() == PuzzleLevel.SolveState.UNREACHABLE ||
                    levels[end].getState() == PuzzleLevel.SolveState.UNREACHABLE;
            // Skips links that belong to the other layer, so each link is drawn in exactly one of
            // the two calls.
            if (openLinks && unsolved || !openLinks && !unsolved) {
                continue;
            }
            drawEdge(isoPositions[start], isoPositions[end], canvas, unsolved);
        }
    }

    /**
     * Takes an unrotated node position and places the finish-line icon above and to the right of
     * the node, using fractions of the icon size plus the node radius.
     */
    private void drawHintMark(Point pos, Canvas canvas) {
        Bitmap icon = resources.finishLineIcon;
        canvas.drawBitmap(icon,
                pos.x - .25f * icon.getWidth() + nodeRadius * .57f,
                pos.y - .81f * resources.finishLineIcon.getHeight() + nodeRadius * .33f,
                CanvasDraw.defaultPaint);
    }

    /**
     * With nodeRadius 48 at scale 1, offsetRadius is 33.6, so the check is centred 36.6 px right
     * of and 23.6 px below the node centre.
     */
    private void drawSolvedCheck(Point pos, Canvas canvas) {
        CanvasDraw.drawBitmapCenteredAt(canvas, resources.checkIcon,
                new Point(pos.x + offsetRadius + 3 * scale, pos.y + offsetRadius - 10 * scale));
    }

    private void drawEdge(Point nodeA, Point nodeB, Canvas canvas, boolean unsolved) {
        float xA = nodeA.x;
        float xB = nodeB.x;
        float yA = nodeA.y;
        float yB = nodeB.y;
        // The points are isoPositions, so rotating the canvas 30 degrees about the origin brings
        // them back to their map positions.
        canvas.save();
        canvas.rotate(30, 0, 0);
        // Start is 0.392A + 0.608B and end is 0.392B + 0.608A, so only the part from 39.2% to
        // 60.8% along A→B is drawn. For nodes 94 px apart, that is about 20 px in the middle.
        canvas.drawLine(
                .39216244f * xA + .60783756f * xB,
                .39216244f * yA + .60783756f * yB,
                .39216244f * xB + .60783756f * xA,
                .39216244f * yB + .60783756f * yA,
                unsolved ? unsolvedLineGlowPaint : solvedLineGlowPaint
        );
        // The core line spans 38.3% to 61.7% along A→B, so it ends a little beyond the glow drawn
        // under it.
        canvas.drawLine(
                .38272846f * xA + .61727154f * xB,
                .38272846f * yA + .61727154f * yB,
                .38272846f * xB + .61727154f * xA,
                .38272846f * yB + .61727154f * yA,
                unsolved ? unsolvedLinePaint : solvedLinePaint
        );
        canvas.restore();
    }

    private void drawNode(Point nodePos, Polygon polygon, PuzzleLevel.SolveState state,
                          Canvas canvas) {
        // Everything up to restore is drawn in the rotated frame, so nodePos must be an
        // isoPosition.
        canvas.save();
        canvas.rotate(30, 0, 0);
        int sOffset = resources.shadowOffset2;
        int eOffset = resources.glowOffset2;
        // The 30-degree and −60-degree rotations give a net −30 degrees about the node, so the
        // shadow and glow offsets below point down and to the right rather than straight down.
        canvas.rotate(-60, nodePos.x, nodePos.y);
        canvas.translate(0, sOffset);
        canvas.drawCircle(nodePos.x, nodePos.y, nodeRadius, nodeShadowPaint);
        canvas.translate(0, -sOffset + eOffset);
        canvas.drawCircle(nodePos.x, nodePos.y, nodeRadius, nodeGlowPaint);
        // The translations are undone before rotating back, because the rotation pivots on the
        // node centre and would otherwise pivot on a shifted point.
        canvas.translate(0, -eOffset);
        canvas.rotate(60, nodePos.x, nodePos.y);
        canvas.drawCircle(nodePos.x, nodePos.y, nodeRadius + 1 * scale, state == PuzzleLevel.SolveState.UNREACHABLE ? unsolvedEdgePaint : solvedEdgePaint);
        canvas.drawCircle(nodePos.x, nodePos.y, nodeRadius, state == PuzzleLevel.SolveState.UNREACHABLE ? unsolvedFillPaint : solvedFillPaint);
        canvas.restore();

        // Drawn after restore, in unrotated coordinates, because render sets the polygon's
        // location from nodePositions.
        canvas.drawPath(polygon.getPath(), state == PuzzleLevel.SolveState.UNREACHABLE ? resources.woodDarkDisabledPaint : resources.woodDarkPaint);
        CanvasDraw.strokePath(canvas, polygon.getPath(), 0x55000000);
    }

    /**
     * Dashed ring that render draws around each reachable node when links are in use.
     */
    private void drawSelectionRing(Point nodePos, Canvas canvas) {
        canvas.save();
        canvas.rotate(30, 0, 0);
        canvas.drawCircle(nodePos.x, nodePos.y, nodeRadius + 1 * scale, selectionPaint);
        canvas.restore();
    }

    /**
     * Pulls the selected group from the host state, updates level states and unlocks, and
     * recomputes node positions and map width when something visible changed.
     */
    private void refreshState() {
        LevelGroup levelGroup = host.getState().getSelectedArtGroup();
        if (this.levelSetState != levelGroup) {
            levelSetState = levelGroup;
            layoutDirty = true;
        }
        levelSetId = levelGroup.groupId;
        PuzzleLevel[] levels = levelGroup.levels;
        // New arrays are allocated when the layout is dirty or the level count changed; the fresh
        // lastSolved array is all false.
        if (layoutDirty || levels.length != this.levels.length) {
            lastSolved = new boolean[levels.length];
            nodePositions = new Point[levels.length];
            isoPositions = new Point[levels.length];
            layoutDirty = true;
        }
        this.levels = levels;
        offsets = levelGroup.positions;
        if (host.getState().getInstalledVersion() >= 30 && !host.getState().isShowOldArtLevels()) {
            links = levelGroup.unlockLinks;
            // Promotes an UNREACHABLE end to UNSOLVED when the other end is SOLVED. Promotion
            // never creates a SOLVED level, so one pass gives the same result in any link order.
            // The PuzzleLevel objects of the group are changed in place.
            for (int i = 0; i < links.length; i++) {
                PuzzleLevel left = this.levels[links[i][0]];
                PuzzleLevel right = this.levels[links[i][1]];
                if (left.getState() == PuzzleLevel.SolveState.UNREACHABLE &&
                        right.getState() == PuzzleLevel.SolveState.SOLVED) {
                    left.setState(PuzzleLevel.SolveState.UNSOLVED);
                    layoutDirty = true;
                }
                if (right.getState() == PuzzleLevel.SolveState.UNREACHABLE &&
                        left.getState() == PuzzleLevel.SolveState.SOLVED) {
                    right.setState(PuzzleLevel.SolveState.UNSOLVED);
                    layoutDirty = true;
                }
            }
            hintIndex = levelGroup.goalLevelIndex;
        }
        else {
            links = null;
            hintIndex = -1;
        }
        // Only a change in solved status since the last refresh forces a relayout; otherwise
        // existing positions and the map bitmap are kept.
        for (int i = 0; i < this.levels.length; i++) {
            if (this.levels[i].isSolved() != lastSolved[i]) {
                lastSolved[i] = this.levels[i].isSolved();
                layoutDirty = true;
            }
        }
        if (layoutDirty) {
            // Despite the names, "row" advances along x (one vertical column of nodes) and "col"
            // counts nodes down that column. nodesPerColumn gives how many nodes each column holds.
            int col = 0;
            // Running total of nodes ends where the current column is full; nodesPerColumn needs
            // an entry for every column the levels fill.
            int row = 0;
            int[] nodesPerColumn = levelGroup.nodesPerColumn;

            for (int i = 0; i < this.levels.length; i++) {
                nodePositions[i] = new Point(
                        (69 + row * 94) * scale,
                        titlePosition.y + nodeRadius * 1.4 + ((6 - nodesPerColumn[row]) * 106 / 2 + 53 + col * 106) * scale);
                isoPositions[i] = rotatePoint(nodePositions[i]);
                col++;
                if (col == nodesPerColumn[row]) {
                    row++;
                    col = 0;
                }
            }
            // A partly filled last column counts as a whole column. With columns of 5 and 5
            // holding 10 levels, the loop ends at row 2, col 0, giving (44 + 2 × 94) × scale = 232
            // × scale.
            bitmapWidth = (int) ((44 + ((row + 1 - (col == 0 ? 1 : 0)) * 94)) * scale);
            // The map is never narrower than the screen, so short groups still fill the scroll
            // view.
            if (bitmapWidth < UiUtils.screenWidth) {
                bitmapWidth = UiUtils.screenWidth;
            }
        }
        levelTitle = levelGroup.name;
    }

    // Undoes the 30 degree canvas rotation used when drawing nodes and edges.
    private Point rotatePoint(Point point) {
        // Example: (100, 0) becomes (86.6, −50), which the canvas rotate(30) maps back to (100,
        // 0).
        double x = point.x;
        double y = point.y;
        double newX = x * 0.8660254 + y * .5;
        double newY = -x * .5 + y * 0.8660254;
        return new Point(newX, newY);
    }

    /**
     * Returns true only when it drew something. The background, master seal and title go onto the
     * host bitmap each time; the scrollable map goes to the ImageView.
     */
    @Override
    public boolean render(double elapsedTime, Bitmap bitmap) {
        if (leaving) {
            return false;
        }
        if (scratchCanvas == null) {
            scratchCanvas = new Canvas(bitmap);
        }
        if (!pendingDraw) {
            // We're already done.
            return false;
        }
        CanvasDraw.drawBitmapCentered(scratchCanvas, resources.artLevelBackground, UiUtils.screenWidth / 2, UiUtils.screenHeight / 2);
        if (host.getState().isMasterMode()) {
            CanvasDraw.drawBitmapCenteredAt(scratchCanvas, resources.masterSealMapIcon, cornerPosition);
        }
        scratchCanvas.drawText("- " + levelTitle + " -", titlePosition.x, titlePosition.y, titlePaint);

        // Level images
        if (layoutDirty || levelBitmap == null) {
            if (levelBitmap != null && !levelBitmap.isRecycled()) {
                levelBitmap.recycle();
            }
            // The map's height matches the host bitmap and its width matches the bitmapWidth
            // computed in refreshState.
            levelBitmap = Bitmap.createBitmap(bitmapWidth, scratchCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(levelBitmap);
            // Master mode draws level shapes about 11% larger.
            float shapeMult = masterMode ? 1.1111112f : 1;
            if (links != null) {
                // Draw links for unsolved levels on a lower layer.
                drawEdges(canvas, false);
            }
            for (int i = 0; i < levels.length; i++) {
                Point pos = nodePositions[i];
                Polygon poly = levels[i].shape.clone();
                poly.scale(scale * shapeMult * .14f / resources.adsShownScale);
                // The shape is placed in unrotated coordinates at the node centre plus its scaled
                // offset, while drawNode draws the disc at the rotated position.
                poly.setLocation(pos.x + offsets[i].x * scale, pos.y + offsets[i].y * scale, false);
                drawNode(isoPositions[i], poly, levels[i].getState(), canvas);
            }
            if (links != null) {
                // Draw links for solved levels on a higher layer.
                drawEdges(canvas, true);
            }
            // A separate pass so selection rings and check marks land above the open links drawn
            // just before.
            for (int i = 0; i < levels.length; i++) {
                PuzzleLevel.SolveState state = levels[i].getState();
                if (links != null && state != PuzzleLevel.SolveState.UNREACHABLE) {
                    drawSelectionRing(isoPositions[i], canvas);
                }
                if (state == PuzzleLevel.SolveState.SOLVED) {
                    drawSolvedCheck(nodePositions[i], canvas);
                }
            }
            if (hintIndex != -1) {
                // Mark the hint level
                drawHintMark(nodePositions[hintIndex], canvas);
            }
            // Cleared only here, so a later render reuses the same map until refreshState or
            // buildLayout marks it dirty.
            layoutDirty = false;
        }
        // Keeps the map within the maximum texture size, with the height scaled to match. A 5000 ×
        // 1280 map with a limit of 4096 becomes 4096 × 1048 after integer division.
        if (levelBitmap.getWidth() > UiUtils.maxTextureSize) {
            levelBitmap = Bitmap.createScaledBitmap(levelBitmap, UiUtils.maxTextureSize, levelBitmap.getHeight() * UiUtils.maxTextureSize / levelBitmap.getWidth(), true);
        }
        // The drawable is made on the render thread and installed on the UI thread; if the layout
        // was removed meanwhile, the view is not found and nothing happens.
        final BitmapDrawable drawable = new BitmapDrawable(host.getActivity().getResources(), levelBitmap);
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView artLevelsImage = (ImageView) host.getActivity().findViewById(R.id.artlevels_image);
                if (artLevelsImage == null) {
                    return;
                }
                artLevelsImage.setImageDrawable(drawable);
                artLevelsImage.requestLayout();
                // Asks for a garbage collection half a second after the image is swapped.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.gc();
                    }
                }, 500);
            }
        });
        // From here on render returns false and taps are accepted, until buildLayout sets the flag
        // again.
        pendingDraw = false;
        return true;
    }

    @Override
    public void hide(boolean stillInGame) {
        // hideLayout runs here only when no deferred build is pending. The flag is reset either
        // way, so a pending delayed build in show then does nothing.
        if (!leaving) {
            hideLayout();
        }
        leaving = false;
    }

    /**
     * An interstitial is tried only when returning from PLAY and interstitials are allowed; its
     * result becomes leaving, which defers buildLayout.
     */
    @Override
    public void show() {
        if (host.getPreviousScreenName() == ScreenFactory.ScreenName.PLAY && host.getState().canShowInterstitials()) {
            leaving = host.showInterstitialIfDue(null);
        }
        if (!leaving) {
            buildLayout();
        }
        else {
            // Build the layout later, unless the leaving flag was reset meanwhile.
            UiUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Builds only if hide has not reset leaving in the meantime, then clears
                    // leaving so render and update resume.
                    if (leaving) {
                        buildLayout();
                        leaving = false;
                    }
                }
            }, 1000, true, host);
        }
    }
    /**
     * Queued touches are drained and dropped each frame; taps reach the screen through the
     * ImageView's touch listener instead.
     */
    @Override
    public void update(double elapsedTime) {
        if (leaving) {
            return;
        }
        host.getInputEvents().drainTouches();
        host.getInputEvents().clear();
    }

    /**
     * Identifies this screen to the host and screen factory.
     */
    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.ART_LEVELS;
    }

    /**
     * screenClick is in map coordinates because the touch comes from the scrolled ImageView. The
     * seal is drawn on the fixed host bitmap, so only its test subtracts the scroll offset.
     */
    protected void handleTap(Point screenClick, int xScrollPos) {
        if (pendingDraw) {
            return;
        }
        if (host.getState().isMasterMode() && Point.distanceSquaredXY(
                screenClick.x - xScrollPos,
                screenClick.y,
                cornerPosition.x,
                cornerPosition.y)
                < cornerRadiusSq) {
            MainMenuScreen1.showMasterModeWarning(host);
        }
        for (int i = 0; i < nodePositions.length; i++) {
            if (Point.distanceSquared(screenClick, nodePositions[i]) < nodeRadiusSq) {
                resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                // A locked node plays the sound, shows a toast and draws the arrow, but never
                // loads a puzzle.
                if (levels[i].getState() == PuzzleLevel.SolveState.UNREACHABLE) {
                    UiUtils.showToast(host.getActivity(), "Level locked.\nUnlock it by solving other levels.");
                    // Show an arrow at an unsolved level
                    UiUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The arrow is drawn at most once until buildLayout clears this flag
                            // and rebuilds the map.
                            if (lockHintShown) {
                                return;
                            }
                            ImageView artLevelsImage = (ImageView) host.getActivity().findViewById(R.id.artlevels_image);
                            if (artLevelsImage == null) {
                                return;
                            }
                            View artLevelsScrollView = host.getActivity().findViewById(R.id.artlevels_scroll_view);
                            Point result = null;
                            // Picks the UNSOLVED level lowest on the map, meaning the largest y;
                            // on a tie the first one found is kept.
                            for (int i = 0; i < nodePositions.length; i++) {
                                if (levels[i].getState() != PuzzleLevel.SolveState.UNSOLVED) {
                                    continue;
                                }
                                if (result == null || result.y < nodePositions[i].y) {
                                    result = nodePositions[i];
                                }
                            }
                            if (result != null) {
                                BitmapDrawable artLevelsMap = (BitmapDrawable) artLevelsImage.getDrawable();
                                Bitmap bitmap = artLevelsMap.getBitmap();
                                // Draws straight into the bitmap shown by the ImageView, which is
                                // levelBitmap itself, so the arrow stays until the map is rebuilt.
                                Canvas canvas = new Canvas(bitmap);
                                Bitmap arrowIcon = resources.arrowClickHere;
                                canvas.drawBitmap(arrowIcon,
                                        result.x + .5f * nodeRadius * 0.7f - .23f * arrowIcon.getWidth(),
                                        result.y - .866f * nodeRadius * 0.7f - .9f * arrowIcon.getHeight(),
                                        null);
                                lockHintShown = true;
                                // The scroll view is invalidated so the changed bitmap is shown.
                                if (artLevelsScrollView != null) {
                                    ((HorizontalScrollView) artLevelsScrollView).invalidate();
                                }
                            }
                        }
                    });
                    return;
                }
                // The level is loaded before switching to PLAY. The analytics label is "art-", the
                // group id and the level index, for example art-3-7.
                host.getState().getGame().loadPuzzle(levels[i], false, masterMode);
                host.setScreen(ScreenFactory.ScreenName.PLAY);
                if (host.isTrackingGameplay()) {
                    AnalyticsManager.getInstance().getTracker(AnalyticsManager.TrackerTarget.APP).send(new HitBuilders.EventBuilder()
                            .setCategory("Gameplay")
                            .setAction("Start level")
                            .setLabel("art-" + levelSetId + "-" + i)
                            .setValue(1)
                            .build());
                }
            }
        }
    }

    /**
     * Removes the whole art-levels view tree; render then finds no ImageView and skips the image
     * update.
     */
    public void hideLayout() {
        UiUtils.removeViewById(host.getActivity(), R.id.artlevels_root);
    }

    /**
     * Order matters: the layout is inflated before views are looked up, and refreshState runs
     * before levels and bitmapWidth are read below.
     */
    public void buildLayout() {
        UiUtils.fadeInView(host.getActivity(), R.layout.artlevels);
        pendingDraw = true;
        if (lockHintShown) {
            layoutDirty = true; // Reset image (and erase arrow)
            lockHintShown = false;
        }
        refreshState();
        masterMode = host.getState().isMasterMode();
        // Lifetime solved-level total from preferences, 0 if never stored.
        int numSolved = host.getState().getPreferences().getInt("prefTotalNumSolvedLevels", 0);
        if (host.getState().canShowRatePrompt()) {
            int solvedCount = 0;
            for (int i = 0; i < levels.length; i++) {
                if (levels[i].isSolved()) {
                    solvedCount++;
                }
            }
            // A rating prompt is asked for when this group gained a solve while the lifetime total
            // is 14 to 16. It is also asked for when this group's count steps from 11 to 12, from
            // 12 to 13, or from 13 to 14. With ads enabled, isUsageShorterThan(30) holds it back.
            if (
                ((solvedCount > lastSolvedCount && numSolved >= 14 && numSolved <= 16) ||
                (solvedCount == 12 && lastSolvedCount == 11) ||
                (solvedCount == 13 && lastSolvedCount == 12) ||
                (solvedCount == 14 && lastSolvedCount == 13)) &&
                (!host.getState().canShowInterstitials() || !host.isUsageShorterThan(30))
            ) {
                UiUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RatingAndIntegrity.askUserToRate(host);
                    }
                }, 800, false, host);
            }
            // Updated only when a rate prompt is allowed. Because it starts at 0, a first visit
            // with 5 solved here and a lifetime total of 15 counts as a gain and asks for a
            // rating.
            lastSolvedCount = solvedCount;
        }
        PuzzleLevel.LevelType artType = PuzzleLevel.LevelType.artTypeOf(host.getState().getSelectedArtGroup().groupId);
        // If no star count is stored, the level type's maximum board size is shown instead.
        final int stars = host.getState().getPreferences().getInt(artType.getStarsKey(masterMode), artType.getMaxBoardSize());
        TextView numStarsTextView = (TextView) host.getActivity().findViewById(R.id.artlevels_text_number_stars);
        if (numStarsTextView != null) {
            numStarsTextView.setText("" + stars);
        }
        // The click handler shows the star count read above, so it refreshes only on the next
        // buildLayout.
        host.getActivity().findViewById(R.id.artlevels_top_right_corner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String titleText = "You have " + stars + " star" + RatingAndIntegrity.pluralSuffix(stars);
                String messageText = "You'll get more stars as you solve more levels." +
                        " Stars can be used for a hint when you need help.";
                UiUtils.showOkDialog(host, titleText, messageText, false, null);
            }
        });

        ImageView artLevelsImage = (ImageView) host.getActivity().findViewById(R.id.artlevels_image);
        if (artLevelsImage != null) {
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
            }
            // A blank background as wide as the map, so the ImageView's width and the scroll
            // extent match the map; it is downscaled the same way as the map when too wide.
            backgroundBitmap = Bitmap.createBitmap(bitmapWidth, UiUtils.screenHeight, Bitmap.Config.ARGB_8888);
            if (backgroundBitmap.getWidth() > UiUtils.maxTextureSize) {
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, UiUtils.maxTextureSize, backgroundBitmap.getHeight() * UiUtils.maxTextureSize / backgroundBitmap.getWidth(), true);
            }
            artLevelsImage.setBackgroundDrawable(new BitmapDrawable(host.getActivity().getResources(), backgroundBitmap));
            artLevelsImage.setMinimumWidth(bitmapWidth);
            artLevelsImage.setMinimumHeight(UiUtils.screenHeight);
        }
        artLevelsImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP counts as a tap; the scroll position read here is passed so the
                // seal test can convert back to screen coordinates.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    HorizontalScrollView artLevelsScrollView = (HorizontalScrollView) host.getActivity().findViewById(R.id.artlevels_scroll_view);
                    int xScrollPos = artLevelsScrollView != null ? artLevelsScrollView.getScrollX() : 0;
                    handleTap(new Point(event.getX(), event.getY()), xScrollPos);
                }
                return true;
            }
        });
    }
}
