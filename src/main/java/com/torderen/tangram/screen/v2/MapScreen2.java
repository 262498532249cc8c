/*
 * Builds a horizontally scrollable level map for the current map type and mode. render() draws
 * every level node, gate node and dotted edge onto an off-screen bitmap, then passes it to an
 * ImageView inside a HorizontalScrollView on the UI thread. enterMap() must run before the first
 * render: it shows the layout, reads the map type and master mode from app state, loads the node
 * layout and sets the flags that make render rebuild. Taps reach handleTap through the ImageView's
 * touch listener and are matched against pointToIndex, which render fills. show() and hide() pair
 * enterMap with leaveMap, which saves the scroll offset; the volatile closing flag defers all of
 * this while an interstitial may be showing.
 */
package com.torderen.tangram.screen.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.torderen.AbGActivity;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.ProgressManager;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.AppState;
import com.torderen.tangram.board.PieceLayout;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.tangram.board.PuzzleLevel.SolveState;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.AnalyticsManager.TrackerTarget;
import com.torderen.util.CanvasDraw;
import com.torderen.util.IntPair;
import com.torderen.util.Point;
import com.torderen.util.Polygon;
import com.torderen.util.RatingAndIntegrity;
import com.torderen.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Map screen; the levels are drawn onto a bitmap shown in a
 * HorizontalScrollView, dialogs use native Android views.
 */
public class MapScreen2 extends Screen {
    /** Main host/engine controlling this screen. */
    private final GameHost host;

    /** Resources (textures/sounds) used on this screen. */
    private final TangramResources assets;

    /**
    * Set while showing the map is deferred until another screen allows it.
    */
    private volatile boolean closing = false;

    /**
     * Set by the constructor and enterMap and cleared by render once it has posted the bitmap;
     * handleTap ignores taps while it is set.
     */
    private volatile boolean needsRedraw;
    /**
     * Makes render recreate and redraw mapBitmap. enterMap sets it when the map type, master mode
     * or solved-level count changes.
     */
    private volatile boolean needsRebuild;

    /**
     * Full map image at a width of 1955 * scale and the height of the render target. It is
     * replaced by a copy no wider than UiUtils.maxTextureSize when it exceeds that limit.
     */
    private Bitmap mapBitmap;
    /**
     * Wraps the first bitmap passed to render. It is used only to clear that bitmap to black and
     * to read its size for the map height.
     */
    private Canvas mapCanvas;

    /**
     * Solved-level count from the last enterMap that ran with the rate prompt allowed. It is
     * updated only inside the canShowRatePrompt branch.
     */
    private int lastSolvedCount = 0;

    /**
     * Unscaled node centres: one per level, followed by two gate nodes. loadLayout checks that the
     * length equals the level count plus 2.
     */
    private Point[] nodePositions;
    /**
     * Pairs of indexes into nodePositions; an index at or above levels.length refers to one of the
     * two gate nodes.
     */
    private IntPair[] connections;
    /**
     * One unscaled vertical shift per level. It moves only the level's shape inside its circle.
     */
    private int[] altitudeOffsets;
    /**
     * Copied from app state in enterMap; a change of this or masterMode forces a bitmap rebuild.
     */
    private boolean euro;
    private boolean masterMode;

    /**
     * Every map size and coordinate is multiplied by this. For example, scale 2 gives circleRadius
     * 65, innerRadius 45.5, smallRadius 16, ringRadius 26 and gridStep 120.
     */
    private final float scale;
    private final float circleRadius;
    private final float innerRadius;
    private final float smallRadius;
    private final float ringRadius;
    private final float gridStep;
    /**
     * Centre of the master seal, in the same scaled coordinates as the node centres.
     */
    private final Point masterIconPos;
    /**
     * Squared half-width of the seal icon, computed with integer division. A width of 101 gives 50
     * * 50 = 2500, compared against squared tap distances.
     */
    private final float masterIconRadiusSq;

    /**
     * The glow paints are blurred, translucent shadows drawn 5 * scale right and down from each
     * circle. Their Alt copies are used for path dots and get no path effect from
     * updatePathEffects.
     */
    private final Paint darkGlowPaint;
    private final Paint darkGlowPaintAlt;
    private final Paint lightGlowPaint;
    private final Paint lightGlowPaintAlt;
    /**
     * The fill and stroke paints are new Paint copies of the shared asset paints. Path effects set
     * on them in updatePathEffects do not change the asset paints that drawPathDot and drawLevel
     * also use.
     */
    private final Paint woodLightFill;
    private final Paint woodLightDisabledFill;
    private final Paint woodDarkFill;
    private final Paint woodDarkDisabledFill;
    private final Paint darkStroke;
    private final Paint disabledStroke;
    private final Paint darkStrokeAlt;
    private final Paint disabledStrokeAlt;

    /**
     * Derives all sizes and paints once. The map type and the node arrays stay unset until
     * enterMap calls loadLayout.
     */
    public MapScreen2(final GameHost host) {
    	this.host = host;
        this.assets = TangramResources.getInstance();
        needsRedraw = true;
        needsRebuild = true;
        scale = assets.fontScale;
        circleRadius = (float) (scale * 32.5);
        innerRadius = (float) (circleRadius * 0.7);
        smallRadius = (float) (scale * 8);
        ringRadius = (float) (circleRadius / 2.5);
        gridStep = scale * 60;
        masterIconPos = new Point(scale * 220f, scale * 98f);
        // Integer arithmetic on the bitmap width; see masterIconRadiusSq.
        masterIconRadiusSq = assets.masterSealMapIcon.getWidth()/2 * (assets.masterSealMapIcon.getWidth( )/2);
        darkGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkGlowPaint.setColor(0x88222222);
        // Blur radius of 2 * scaleX for the near shadow; lightGlowPaint below uses 5 * scaleX for
        // a softer one.
        darkGlowPaint.setMaskFilter(new BlurMaskFilter(2 * assets.scaleX, BlurMaskFilter.Blur.NORMAL));
        darkGlowPaintAlt = new Paint(darkGlowPaint);
        lightGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightGlowPaint.setColor(0x66222222);
        lightGlowPaint.setMaskFilter(new BlurMaskFilter(5 * assets.scaleX, BlurMaskFilter.Blur.NORMAL));
        lightGlowPaintAlt = new Paint(lightGlowPaint);
        //
        woodLightFill = new Paint(assets.woodLightPaint);
        // Copied so that setting path effects on these leaves the shared asset paints unchanged.
        woodLightDisabledFill = new Paint(assets.woodLightDisabledPaint);
        woodDarkFill = new Paint(assets.woodDarkPaint);
        woodDarkDisabledFill = new Paint(assets.woodDarkDisabledPaint);
        //
        darkStroke = new Paint(assets.woodDarkPaint);
        // Outline width of 1.34 * scaleX. These are drawn as circles one scale unit larger than
        // the fill, so they appear as a rim.
        darkStroke.setStrokeWidth(1.34f * assets.scaleX);
        darkStroke.setStyle(Paint.Style.STROKE);

        disabledStroke = new Paint(assets.woodDarkDisabledPaint);
        disabledStroke.setStrokeWidth(1.34f * assets.scaleX);
        disabledStroke.setStyle(Paint.Style.STROKE);
        darkStrokeAlt = new Paint(darkStroke);
        disabledStrokeAlt = new Paint(disabledStroke);

        // Keys are scaled node centres. Values are level indexes, or -1 and -2 for open gates,
        // which match the dialog indexes of showResultDialog.
        pointToIndex = new HashMap<Point, Integer>();
    }

    private HashMap<Point, Integer> pointToIndex;

    /**
     * Draws one small dot of a path between two map nodes.
     */
    private void drawPathDot(Canvas c, Point pt, boolean lit) {
        // Layers in order: an offset shadow, an outline one scale unit wider, then the light wood
        // fill on top. Changing the order would hide the outline or the fill.
        c.drawCircle(pt.x + 5 * scale, pt.y + 5 * scale, smallRadius, lit ? darkGlowPaintAlt : lightGlowPaintAlt);
        c.drawCircle(pt.x, pt.y, smallRadius + scale * 1, lit ? darkStrokeAlt : disabledStrokeAlt);
        c.drawCircle(pt.x, pt.y, smallRadius, lit ? assets.woodLightPaint : assets.woodLightDisabledPaint);
    }

    /**
     * Draws the path between two nodes as a row of small dots.
     */
    private void drawEdge(Canvas c, double fromX, double fromY, double toX, double toY, boolean lit) {
        // Direction vector of the edge, normalised to unit length so it can be stepped along in
        // pixel units.
        double dx = toX - fromX;
        double dy = toY - fromY;
        double length = Math.sqrt(dx * dx + dy * dy);
        dx /= length;
        dy /= length;
        // Start and end
        double sx = fromX + dx * circleRadius;
        // The endpoints are pulled in by circleRadius at both ends, so dots start and stop at the
        // node rims.
        double sy = fromY + dy * circleRadius;
        double tx = toX - dx * circleRadius;
        double ty = toY - dy * circleRadius;
        // Draw circles
        int n = (int) ((length - circleRadius * 2 + gridStep / 2) / gridStep);
        // n counts the dots, gridStep apart, that fit in the trimmed length, rounded to the
        // nearest whole number by the added half step. With scale 1 and nodes 200 apart: (200 - 65
        // + 30) / 60 = 2.75, so n is 2.
        for (int i = 1; i <= n; i++) {
            // Weighted average placing dot i at fraction i/(n+1) from the t end, which excludes
            // both endpoints. With trimmed ends at x 32.5 and 167.5 and n = 2, the dots land at
            // 122.5 and 77.5.
            Point pt = new Point((sx * i + tx * (n + 1 - i)) / (n + 1), (sy * i + ty * (n + 1 - i)) / (n + 1));
            drawPathDot(c, pt, lit);
        }
    }

    /**
     * Draw one level in specified state. It will be drawn either in solved, unsolved or unreachable state.
     */
    private void drawLevel(Canvas c, Point pt, Polygon poly, SolveState solveState) {
        // Both SOLVED and UNSOLVED count as reachable; only UNREACHABLE uses the disabled paints.
        final boolean reachable = solveState != SolveState.UNREACHABLE;
        final boolean solved = solveState == SolveState.SOLVED;
        c.drawCircle(pt.x + 5 * scale, pt.y + 5 * scale, circleRadius, reachable ? darkGlowPaint : lightGlowPaint);
        // Solved levels on the euro map get a small badge circle centred innerRadius right and
        // down. It is drawn in the same shadow, outline and fill layers as the main node.
        if (solved && euro) c.drawCircle(pt.x + innerRadius + 3 * scale, pt.y + innerRadius + 3 * scale, ringRadius, reachable ? darkGlowPaint : lightGlowPaint);
        c.drawCircle(pt.x, pt.y, circleRadius + scale * 1, reachable ? darkStroke : disabledStroke);
        // The badge outline is a filled half-circle wedge from -45 degrees sweeping 180 degrees,
        // sized one scale unit larger than the badge.
        if (solved && euro) c.drawArc(new RectF(pt.x + innerRadius - ringRadius - scale * 1, pt.y + innerRadius - ringRadius - scale * 1, pt.x + innerRadius + ringRadius + scale * 1, pt.y + innerRadius + ringRadius + scale * 1), -45, 180, true, reachable ? darkStroke : disabledStroke);
        c.drawCircle(pt.x, pt.y, circleRadius, reachable ? woodLightFill : woodLightDisabledFill);
        if (solved && euro) c.drawCircle(pt.x + innerRadius, pt.y + innerRadius, ringRadius, reachable ? woodLightFill : woodLightDisabledFill);
        // The level's silhouette is filled with dark wood, then stroked with translucent black so
        // its edges stay visible.
        c.drawPath(poly.getPath(), reachable ? assets.woodDarkPaint : assets.woodDarkDisabledPaint);
        CanvasDraw.strokePath(c, poly.getPath(), 0x55000000);
        if (solved) {
            // The check icon sits near the badge on the euro map and at a slightly different
            // offset on the China map, which has no badge.
            CanvasDraw.drawBitmapCenteredAt(c, assets.checkIcon, euro ? new Point(pt.x + innerRadius + 7 * scale, pt.y + innerRadius - 3 * scale) : new Point(pt.x + innerRadius + 5 * scale, pt.y + innerRadius - 5 * scale));
        }
    }

    /**
     * Draws a gate node, open or closed.
     * @param c
     * @param pt
     * @param solved
     */
    private void drawSpecialNode(Canvas c, Point pt, boolean solved) {
        // Gate node: a shadow, a dark-wood disc one scale unit larger than a level circle, then
        // the enabled or disabled scroll button centred on it.
        c.drawCircle(pt.x + 5 * scale, pt.y + 5 * scale, circleRadius, solved ? darkGlowPaint : lightGlowPaint);
        c.drawCircle(pt.x, pt.y, circleRadius + scale * 1, solved ? woodDarkFill : woodDarkDisabledFill);
        CanvasDraw.drawBitmapCenteredAt(c, solved ? assets.scrollButton : assets.scrollButtonDisabled, pt);
    }

    /**
     * Counts the levels of one map whose isSolved() is true. enterMap compares this against
     * lastSolvedCount to decide on a rebuild and on a rate prompt.
     */
    public static int countSolvedLevels(ProgressManager ps, boolean euro) {
        int solved = 0;
        for (PuzzleLevel level : ps.getLevels(euro)) {
            if (level.isSolved()) solved++;
        }
        return solved;
    }

    /**
     * Selects the node, link and offset arrays for the current map. It throws
     * IllegalStateException unless there are exactly two more nodes than levels, and exactly one Y
     * offset per level.
     */
    private void loadLayout() {
        nodePositions = euro ? PieceLayout.getEuroMapNodes() : PieceLayout.getChinaMapNodes();
        connections = euro ? PieceLayout.getEuroMapLinks() : PieceLayout.getChinaMapLinks();
        altitudeOffsets = euro ? PieceLayout.getEuroMapYOffsets() : PieceLayout.getChinaMapYOffsets();
        if (nodePositions.length - 2 != host.getState().getLevels(euro).length) {
            throw new IllegalStateException("Number of levels (" + (host.getState().getLevels(euro).length - 2) + ") does't match number of positions on a map (" + nodePositions.length + ".");
        }
        if (altitudeOffsets.length != host.getState().getLevels(euro).length) {
            throw new IllegalStateException("Number of levels doesn't match number of map polygon  Y offsets.");
        }
    }

    /**
     * On the China map, DiscretePathEffect with zero deviation cuts each circle into straight
     * segments about one eighth of its circumference long. With circleRadius 32.5, each segment is
     * about 25.5 px, so nodes look roughly eight-sided. woodAlt uses the one-unit-larger radius
     * used by the outline and dark discs. On the euro map the effects are cleared, so circles stay
     * round.
     */
    private void updatePathEffects() {
        if (!euro) {
            DiscretePathEffect wood = new DiscretePathEffect((float) (circleRadius * 2 * Math.PI / 8), 0);
            DiscretePathEffect woodAlt = new DiscretePathEffect((float) ((circleRadius + scale * 1) * 2 * Math.PI / 8), 0);
            darkStroke.setPathEffect(woodAlt);
            disabledStroke.setPathEffect(woodAlt);
            woodLightFill.setPathEffect(wood);
            woodLightDisabledFill.setPathEffect(wood);
            woodDarkFill.setPathEffect(woodAlt);
            woodDarkDisabledFill.setPathEffect(woodAlt);
            darkGlowPaint.setPathEffect(wood);
            lightGlowPaint.setPathEffect(wood);
        } else {
            darkStroke.setPathEffect(null);
            disabledStroke.setPathEffect(null);
            woodLightFill.setPathEffect(null);
            woodLightDisabledFill.setPathEffect(null);
            woodDarkFill.setPathEffect(null);
            woodDarkDisabledFill.setPathEffect(null);
            darkGlowPaint.setPathEffect(null);
            lightGlowPaint.setPathEffect(null);
        }
    }

    /** index can be:
     * -1 to show the first scroll dialog
     * -2 to show the last scroll dialog
     * any other value throws.
     */
    private void showResultDialog(int dialogIndex) {
        // The loop totals stars over all levels, but counts stars and coins only for SOLVED
        // levels. Available levels are SOLVED plus UNSOLVED; every other state counts as locked
        // and is skipped by continue.
        StringBuilder message = new StringBuilder();
        StringBuilder hints = new StringBuilder();
        String title;
        String shareCaption;
        final PuzzleLevel levels[] = host.getState().getLevels(euro);
        int totalStars = 0, starsEarned = 0, coinsEarned = 0, numLevelsUnlocked = 0, numLevelsSolved = 0, numLevelsLocked = 0, numAvailableLevels = 0;
        boolean allLevelsCleared = true;
        for (PuzzleLevel l: levels) {
            totalStars += l.getStars(masterMode);
            if (!l.isSolved()) allLevelsCleared = false;
            if (l.getState() == SolveState.SOLVED) {
                starsEarned += l.getStars(masterMode);
                coinsEarned += l.getCoins(masterMode);
                numLevelsSolved++;
            } else if (l.getState() == SolveState.UNSOLVED) {
            } else {
                // For example, levels worth 2, 3 and 1 stars in states SOLVED, UNSOLVED and
                // UNREACHABLE give 2/6 stars, 1 cleared, 2 unlocked and 1 locked.
                numLevelsLocked++;
                continue;
            }
            numAvailableLevels++;
        }
        // The message is HTML-style text using <br>, &nbsp; and <b>. It is passed to
        // UiUtils.showShareDialog as a string.
        if (dialogIndex == -1) { // first scroll
            Context c = host.getActivity();
            title = c.getString(R.string.g_the_first_scroll);
            message.append(c.getString(R.string.g_great_2) + "<br>");
            if (AbGActivity.isEnglishOrSpanish) message.append(c.getString(R.string.g_you_have_unlocked_the_first_scroll) + "<br>");
            message.append("<br>");
            message.append("&nbsp;&nbsp;" + c.getString(R.string.g_stars_earned) + ": <b>" + starsEarned + "/" + totalStars + "</b><br>");
            message.append("&nbsp;&nbsp;" + c.getString(R.string.g_coins_earned) + ": <b>" + coinsEarned + "</b><br>");
            message.append("&nbsp;&nbsp;" + c.getString(R.string.g_cleared_levels) + ": <b>" + numLevelsSolved + "</b><br>");
            message.append("&nbsp;&nbsp;" + c.getString(R.string.g_unlocked_levels) + ": <b>" + numAvailableLevels + "</b><br>");
            message.append("&nbsp;&nbsp;" + c.getString(R.string.g_locked_levels) + ": <b>" + numLevelsLocked + "</b><br>");
            message.append("<br><i>" + c.getString(R.string.g_return_here_to_see_how_stats_change) +"</i><br>");
            message.append("<br>");
            message.append(c.getString(R.string.g_have_fun) + "<br>");
            // The caption uses the all-cleared phrase when every level is solved, and otherwise
            // the solved count; the last string resource picks the map type.
            shareCaption = c.getString(R.string.g_cleared_all_levels_on_china_map_A) + " " + (allLevelsCleared ? c.getString(R.string.g_cleared_all_levels_on_china_map_B) : "" + numLevelsSolved) + " " + c.getString(R.string.g_levels) + " " +c.getString(euro ? R.string.g_cleared_all_levels_on_china_map_C2 : R.string.g_cleared_all_levels_on_china_map_C1);
        } else if (dialogIndex == -2) { // last scroll
            Context c = host.getActivity();
            title = c.getString(R.string.g_the_last_scroll);
            //
            message.append(c.getString(R.string.g_you_reached_the_last_scroll) + "<br>");
            message.append(c.getString(R.string.g_you_have_become_the_true_tangram_master));
            //
            if (!euro && AbGActivity.isEnglish) {
                // Each hint after the first is preceded by a <br>, so the hints form separate
                // paragraphs.
                if (hints.length()>0) hints.append("<br>");
                hints.append("\u2605  You could try playing classic European version of Tangram. It's a bit different than Chinese version, but it's quite fun.<br>");
            }
            // The master-mode suggestion is added only while master mode is off.
            if (!masterMode) {
                if (hints.length()>0) hints.append("<br>");
                hints.append("\u2605  " + c.getString(R.string.g_if_this_was_too_easy__) + "<br>");
            }
            shareCaption = c.getString(R.string.g_cleared_all_levels_on_china_map_A) + " " + c.getString(R.string.g_cleared_all_levels_on_china_map_B) + " " + c.getString(R.string.g_levels)+ " " +c.getString(!euro ? R.string.g_cleared_all_levels_on_china_map_C1 : R.string.g_cleared_all_levels_on_china_map_C2);
        } else {
            throw new IllegalStateException("Dialog index: " + dialogIndex + " doesn't exist!");
        }
        // " in Master mode" is appended only in master mode with English active. A period always
        // ends the caption, but the caption is then replaced with null for languages other than
        // English or Spanish.
        shareCaption += (masterMode && AbGActivity.isEnglish ? " in Master mode" : "") + ".";
        if (!AbGActivity.isEnglishOrSpanish) shareCaption = null;
        UiUtils.showShareDialog(host, title, message.toString(), hints.toString(), true, null, host.getActivity().getString(R.string.button_ok), shareCaption);
    }

    /**
     * Posts an empty task to the UI thread.
     */
    private void postEmptyUiTask() {
        UiUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /* ***********************************************************************
    /* Screen lifecycle methods
    /************************************************************************/

    @Override
    public boolean render(double dt, final Bitmap bitmap) {
        // No frame is produced while showing the map is deferred.
        if (closing) {
            return false;
        }
        // Created once; the height of this canvas fixes the map bitmap height.
        if (mapCanvas == null) mapCanvas = new Canvas(bitmap);
        if (needsRedraw) {
            // Clears the host bitmap to black. The map itself is shown through the ImageView, not
            // drawn here.
            CanvasDraw.fillRect(mapCanvas, 0, 0, mapCanvas.getWidth(), mapCanvas.getHeight(), 0xFF000000);
            final PuzzleLevel levels[] = host.getState().getLevels(euro);
            // Rebuilds the whole map image when asked to, or on the first redraw.
            if (needsRebuild || mapBitmap == null) {
                // Recycles the previous map pixels before a new bitmap replaces the field.
                if (mapBitmap != null && !mapBitmap.isRecycled()) { // in case we have one, we need to dispose it.
                    mapBitmap.recycle();
                }
                pointToIndex.clear();
                try {
                    // For example, scale 1.5 gives a width of 2932 px. On OutOfMemoryError it
                    // retries once after System.gc(); a second failure propagates.
                    mapBitmap = Bitmap.createBitmap((int) (1955 * scale), mapCanvas.getHeight(), Bitmap.Config.ARGB_8888); // store map in 1:1 scale, the scroll view does the scrolling
                } catch (OutOfMemoryError e) {
                    System.gc();
                    mapBitmap = Bitmap.createBitmap((int) (1955 * scale) , mapCanvas.getHeight(), Bitmap.Config.ARGB_8888); // store map in 1:1 scale, the scroll view does the scrolling
                }
                Canvas bmC = new Canvas(mapBitmap);
                if (masterMode) {
                    CanvasDraw.drawBitmapCenteredAt(bmC, assets.masterSealMapIcon, masterIconPos);
                }
                // Unlock pass over links between two levels: a SOLVED end turns an UNREACHABLE
                // neighbour into UNSOLVED. This changes the shared level states, not only the
                // drawing. Links that touch a gate are skipped.
                for (int i = 0; i < connections.length; i++) {
                    final int from = connections[i].first, to = connections[i].second;
                    if (from < levels.length && to < levels.length) {
                        if (levels[from].getState() == SolveState.SOLVED && levels[to].getState() == SolveState.UNREACHABLE) {
                            levels[to].setState(SolveState.UNSOLVED);
                        } else if (levels[to].getState() == SolveState.SOLVED && levels[from].getState() == SolveState.UNREACHABLE) {
                            levels[from].setState(SolveState.UNSOLVED);
                        }
                    }
                }
                // Master mode enlarges level shapes by 10/9, about 1.11.
                float polyScale = masterMode ? 10f / 9 : 1;
                for (int i = 0; i < levels.length; i++) {
                    // Each level's scaled centre is registered as a tap target. handleTap iterates
                    // the entries, so Point equality is not relied on.
                    Point pos = new Point(nodePositions[i].x * scale, nodePositions[i].y * scale);
                    pointToIndex.put(pos, i);
                    // scale the level's shape to map size and move it onto its node
                    Polygon poly = levels[i].shape.clone();
                    // With scale 1 and adsShownScale 1 in master mode, the shape is scaled by
                    // 1.111 * 0.1 = 0.111.
                    poly.scale(polyScale * .1 * scale / assets.adsShownScale);
                    poly.setLocation(pos.x, pos.y, false);
                    // The Y offset moves only the level's shape within its node; the node, its
                    // edges and the tap position stored above stay at pos.
                    if (altitudeOffsets[i] != 0) {
                        poly.setLocation(pos.x, pos.y + altitudeOffsets[i] * scale, false);
                        drawLevel(bmC, pos, poly, levels[i].getState());
                    } else {
                        drawLevel(bmC, pos, poly, levels[i].getState());
                    }
                }
                // Draw both gates; open ones become tappable.
                Point dragonPos = new Point(nodePositions[levels.length].x * scale, nodePositions[levels.length].y * scale);
                // The two gate nodes are the entries just after the levels in nodePositions.
                Point garden = new Point(nodePositions[levels.length + 1].x * scale, nodePositions[levels.length + 1].y * scale);
                // The first gate opens when level 16 on the euro map, or level 24 on the China
                // map, is solved. Only an open gate is registered, with -1, so a tap on it shows
                // the first scroll dialog.
                final boolean firstDragonGateOpen = levels[euro ? 16 : 24].getState() == SolveState.SOLVED;
                if (firstDragonGateOpen) { pointToIndex.put(dragonPos, -1); drawSpecialNode(bmC, dragonPos, true);} else drawSpecialNode(bmC, dragonPos, false);
                // The second gate depends on level 41 on both maps and registers -2, which selects
                // the last scroll dialog.
                if (levels[41].getState() == SolveState.SOLVED) { pointToIndex.put(garden, -2); drawSpecialNode(bmC, garden, true); } else drawSpecialNode(bmC, garden, false);
                // Draw all edges
                for (int i = 0; i < connections.length; i++) {
                    // Lighting rule for each edge. A gate-to-level edge is lit only if the level
                    // is solved. A level-to-level edge is lit unless either end is unreachable. A
                    // level-to-gate edge is lit only if the level is solved. Edges are drawn after
                    // the nodes.
                    final int from = connections[i].first, to = connections[i].second;
                    boolean solved = true;
                    if (from >= levels.length) { // starts at a gate
                        if (levels[to].getState() != SolveState.SOLVED) solved = false;
                    } else if (to < levels.length) { // no special case
                        if (levels[from].getState() == SolveState.UNREACHABLE || levels[to].getState() == SolveState.UNREACHABLE) solved = false;
                    } else { // ends at a gate
                        if (levels[from].getState() != SolveState.SOLVED) solved = false;
                    }
                    // Scaled with the same factor as the node centres, so the trimmed dots meet
                    // the circle rims.
                    Point fp = nodePositions[from], tp = nodePositions[to];
                    final float sx = scale, sy = scale;
                    drawEdge(bmC, fp.x * sx, fp.y * sy, tp.x * sx, tp.y * sy, solved);
                }
                // Cleared only after every node and edge is drawn.
                needsRebuild = false;
            }
            // Downscale the map bitmap if it is wider than allowed.
            if (mapBitmap.getWidth() > UiUtils.maxTextureSize) {
                // Keeps the aspect ratio using integer arithmetic. A 2932x800 map with a 2048
                // limit becomes 2048x558, since 800 * 2048 / 2932 = 558.8.
                try {
                    mapBitmap = Bitmap.createScaledBitmap(mapBitmap, UiUtils.maxTextureSize, (mapBitmap.getHeight()*UiUtils.maxTextureSize)/mapBitmap.getWidth(), true);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    mapBitmap = Bitmap.createScaledBitmap(mapBitmap, UiUtils.maxTextureSize, (mapBitmap.getHeight()*UiUtils.maxTextureSize)/mapBitmap.getWidth(), true);
                }
            }
            // The drawable is built on the render thread; all view changes are posted to the UI
            // thread below.
            final BitmapDrawable drawable = new BitmapDrawable(host.getActivity().getResources(), mapBitmap);
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    {
                        ImageView mapImage = (ImageView) host.getActivity().findViewById(R.id.map_image_map);
                        // The map layout may already be gone, for example after leaveMap removed
                        // map_root.
                        if (mapImage == null) return;
                        mapImage.setImageDrawable(drawable);
                        mapImage.requestLayout();
                        final HorizontalScrollView mapScrollView = (HorizontalScrollView) host.getActivity().findViewById(R.id.map_scroll_view);
                        if (mapScrollView != null) {
                            // scroll map to previous offset
                            final int offsetX = masterMode ? host.getState().getPreferences().getInt(euro ? "mapScrollOffsetMasterEuro" : "mapScrollOffsetMasterChina" , 0) : host.getState().getPreferences().getInt(euro ? "mapScrollOffsetEuro" : "mapScrollOffsetChina", 0);
                            // Scrolling is posted to the scroll view so it runs after the
                            // requested layout pass.
                            mapScrollView.post(new Runnable() {
                                public void run() {
                                    mapScrollView.setScrollX(offsetX);
                                }
                            });
                        }
                        // Asks for garbage collection 500 ms later on the main looper.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                            @Override
                            public void run() {
                            	System.gc();
                            }
                        },500);
                    }
                }
            });
            // True is returned only on frames where the map was pushed to the view.
            needsRedraw = false;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean handleBack(GameHost gameHost) {
        // Back is consumed when the base screen handles it, or within 300 ms of enterMap setting
        // lastShownAt.
        if (super.handleBack(gameHost)) return true;
        // ignore back presses right after the map was shown
        return System.currentTimeMillis() - lastShownAt < 300;
    }

    @Override
    public void hide(boolean animated) {
        // leaveMap runs only if the map was actually entered. Resetting closing also stops a
        // pending delayed enterMap from show(), because that task checks closing first.
        if (!closing) {
            leaveMap();
        }
        closing = false;
    }

    long lastShownAt = 0;

    @Override
    public void show() {
        // Coming from PLAY with interstitials allowed, closing takes the result of
        // showInterstitialIfDue, which defers the map.
        if (host.getPreviousScreenName() == ScreenName.PLAY && host.getState().canShowInterstitials()) {
            // Only when coming from PLAY with ads enabled does showInterstitialIfDue decide whether
            // showing the map is deferred.
            closing = host.showInterstitialIfDue(null);
        }

        if (!closing) {
            enterMap();
        } else {
            // After 1000 ms the map is entered only if closing is still set. Clearing closing
            // afterwards re-enables render and update.
            UiUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (closing) {
                        enterMap();
                        closing = false;
                    }
                }
            }, 1000, true, host);
        }
    }

    @Override
    public void update(double dt) {
        // Each frame the host's input queues are drained and cleared. Map taps reach handleTap
        // through the ImageView touch listener set in enterMap.
        if (closing) {
            return;
        }
        host.getInputEvents().drainTouches();
        host.getInputEvents().clear();
    }

    @Override
    public ScreenName getScreenName() {
        return ScreenName.MAP;
    }

    /* ***********************************************************************
     * Screen-specific methods
     * ***********************************************************************/
    /**
     * Handle touch on a map.
     * Touch can hit the master mode icon, a gate or a level.
     */
    protected void handleTap(final Point clickPoint) {
        // Squared distances avoid a square root. For example, circleRadius 32.5 gives a hit radius
        // squared of 1056.25.
        final float radiusSq = circleRadius * circleRadius;
        // A tap on the master icon shows the master-mode dialog first, and the loop below still
        // checks level nodes for the same tap.
        if (masterMode && Point.distanceSquared(clickPoint, masterIconPos) < masterIconRadiusSq) {
            // The master icon check runs before needsRedraw is consulted, so it responds even
            // before the bitmap is posted.
            assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
            MainMenuScreen2.showMasterModeDialog(host);
        }
        // pointToIndex is refilled during a rebuild, so taps are ignored until render has pushed
        // the current map.
        if (!needsRedraw) {
            for (Map.Entry<Point, Integer> p : pointToIndex.entrySet()) {
                if (Point.distanceSquared(clickPoint, p.getKey()) < radiusSq) {
                    // Negative values are the gate codes -1 and -2, passed straight through as the
                    // dialog index.
                    if (p.getValue() < 0) {
                        showResultDialog(p.getValue());
                        assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                    } else {
                        final PuzzleLevel level = host.getState().getLevels(euro)[p.getValue()];
                        // Locked levels only play the error sound and show a toast; no puzzle is
                        // loaded.
                        if (level.getState() == SolveState.UNREACHABLE) {
                            TangramResources.getInstance().errorSound.play(host.getState().getPreferences().isSoundEnabled());
                            UiUtils.showToast(host.getActivity(), host.getActivity().getString(R.string.g_level_locked_unlock_it_by_solving_other_levels));
                        } else {
                            assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                            // The puzzle is loaded before switching to PLAY, with the current
                            // master mode. The analytics label joins the index and map type, such
                            // as "7china".
                            host.getState().getGame().loadPuzzle(level, false, masterMode);
                            host.setScreen(ScreenName.PLAY);
                            // Send event to Analytics
                            if (host.isTrackingGameplay()) AnalyticsManager.getInstance().getTracker(TrackerTarget.APP).send(new HitBuilders.EventBuilder().setCategory("Gameplay").setAction("Start level").setLabel(p.getValue() + "" + (euro ? "euro" : "china")).setValue(1).build());
                        }
                    }
                }
            }
        }
    }

    /**
     * Save the current scroll offset and remove the map layout.
     */
    public void leaveMap() {
        // save previous scroll X
        final HorizontalScrollView mapScrollView = (HorizontalScrollView) host.getActivity().findViewById(R.id.map_scroll_view);
        // The scroll offset is stored under one of four keys, one per map type and mode. enterMap
        // and render read back the same keys.
        if (mapScrollView != null) {
            final int offsetX = mapScrollView.getScrollX();
            if (masterMode) {
                host.getState().getPreferences().setInt(euro ? "mapScrollOffsetMasterEuro" : "mapScrollOffsetMasterChina", offsetX);
            } else {
                host.getState().getPreferences().setInt(euro ? "mapScrollOffsetEuro" : "mapScrollOffsetChina", offsetX);
            }
        }
        {
            // Removes the whole map layout. After this, the posted view updates in render find no
            // ImageView and return.
            UiUtils.removeViewById(host.getActivity(), R.id.map_root);
        }
    }// end leaveMap

    /**
     * Display map, restore previous scroll, add all button handlers and status texts.
     */
    public void enterMap() {
        // Read by handleBack to swallow back presses in the first 300 ms.
        lastShownAt = System.currentTimeMillis();

        needsRedraw = true;

        // Show layout with MAP background.
        {
            // The layout must be shown before the findViewById calls below can find its views.
            UiUtils.fadeInView(host.getActivity(), R.layout.map);
        }

        // Rebuild the map if the map type or master mode changed.
        if (euro != host.getState().isEuroMap()) needsRebuild = true;
        // Compared before the fields are overwritten on the next two lines, so a change of map or
        // mode is detected.
        if (this.masterMode != host.getState().isMasterMode()) needsRebuild = true;
        euro = host.getState().isEuroMap();
        this.masterMode = host.getState().isMasterMode();
        if (euro) {
            PuzzleLevel.LevelType region = PuzzleLevel.LevelType.EURO;
        } else {
            PuzzleLevel.LevelType region = PuzzleLevel.LevelType.CHINA;
        }
        // Path effects and layout arrays must match the new map type before render draws, since
        // the rebuild uses both.
        updatePathEffects();
        loadLayout();

        // Ask for a rating when the number of solved levels reaches certain milestones.
        final int totalNumSolvedLevels = host.getState().getPreferences().getInt("prefTotalNumSolvedLevels", 0 );
        // Any change in the solved count forces a rebuild, so the unlock pass, check marks and
        // edge lighting are redone.
        final int solvedCount = countSolvedLevels(host.getState(), euro);
        if (solvedCount != lastSolvedCount) needsRebuild = true;
        if (host.getState().canShowRatePrompt()) {
            // The prompt fires when the count rises while the global total of solved levels is 14
            // to 16, or on the exact steps 9→10, 10→11 and 11→12. For example, going from 9 to 10
            // solved levels qualifies.
            if (
                    (solvedCount>lastSolvedCount && totalNumSolvedLevels>=14 && totalNumSolvedLevels <= 16 ) ||
                            (lastSolvedCount == 9 && solvedCount == 10) ||
                            (lastSolvedCount == 10 && solvedCount == 11) ||
                            (lastSolvedCount == 11 && solvedCount == 12)
            ) {
                // With ads enabled, the prompt is held back while isUsageShorterThan(30) is true.
                if (!host.getState().canShowInterstitials() || !host.isUsageShorterThan(30)) {
                    // With interstitials allowed, the prompt is skipped while
                    // isUsageShorterThan(30) is true; otherwise it is shown 800 ms later.
                    UiUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RatingAndIntegrity.askUserToRate(host);
                        }
                    }, 800, false, host);
                }
            }
            lastSolvedCount = solvedCount;
        }
        // Update score (number of stars) displayed on top of the map.
        TextView mapStars = (TextView) host.getActivity().findViewById(R.id.map_text_number_stars);
        // The star and coin totals come from preferences, with coins defaulting to
        // AppState.DEFAULT_SCORE. The click listener captures them, so its dialog shows the values
        // read at this enterMap.
        final int stars = host.getState().getPreferences().getInt("prefTotalStars", 0 );
        final int coins = host.getState().getPreferences().getInt("prefTotalCoins", AppState.DEFAULT_SCORE );
        if (mapStars != null) mapStars.setText("" + stars);
        host.getActivity().findViewById(R.id.map_top_right_corner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
                final Context c = host.getActivity();
                String message;
                // The title pairs the star count with the singular or plural word chosen by
                // pluralOrOther.
                String title = c.getString(R.string.g_you_have_x_stars_title) + " " + stars + " " +
                        RatingAndIntegrity.pluralOrOther(stars, c.getString(R.string.g_star), c.getString(R.string.g_stars));
                // English and Spanish get one sentence about coins; other languages get a
                // line-by-line list of stars and coins.
                if (AbGActivity.isEnglishOrSpanish) {
                    message = c.getString(R.string.g_you_have_x_stars_messages_A) + " " + coins + " " + RatingAndIntegrity.pluralOrOther(coins, c.getString(R.string.g_coin), c.getString(R.string.g_coins)) + " " + c.getString(R.string.g_you_have_x_stars_messages_B);
                } else {
                    message = c.getString(R.string.g_stars_and_coins_message_A) + "\n  " + c.getString(R.string.g_stars) + ": " + stars + "\n" +
                            "  " + c.getString(R.string.g_coins) + ": " + coins + "\n" ;
                }
                UiUtils.showMessageDialog(host, title, message, false, null, host.getActivity().getString(R.string.button_ok));
            }
        });
        ImageView mapImage = (ImageView) host.getActivity().findViewById(R.id.map_image_map);
        if (mapImage != null) {
            mapImage.setBackgroundDrawable(new BitmapDrawable(host.getActivity().getResources(), assets.mapBackground));
            // The minimum size of 1955x800 scaled units gives the scroll view the full map width
            // to scroll.
            mapImage.setMinimumWidth((int) (1955 * scale));
            mapImage.setMinimumHeight((int) (800 * scale));
        }

        // Only ACTION_UP starts a tap, using view-local coordinates. Every event is reported as
        // handled.
        mapImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    handleTap(new Point(event.getX(), event.getY()));
                }
                return true;
            }});
        // Scroll to the previously saved offset.

        final HorizontalScrollView mapScrollView = (HorizontalScrollView) host.getActivity().findViewById(R.id.map_scroll_view);
        if (mapScrollView != null) {
            // scroll map to previous offset
            final int offsetX = this.masterMode ? host.getState().getPreferences().getInt(euro ? "mapScrollOffsetMasterEuro" : "mapScrollOffsetMasterChina" , 0) : host.getState().getPreferences().getInt(euro ? "mapScrollOffsetEuro" : "mapScrollOffsetChina", 0);
            // The saved offset for this map type and mode is restored after layout, as render also
            // does when it posts the bitmap.
            mapScrollView.post(new Runnable() {
                public void run() {
                    mapScrollView.setScrollX(offsetX);
                }
            });
        }

        // empty UI task
        postEmptyUiTask();
    }

} // end MapScreen2
