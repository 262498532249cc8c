/*
 * Draws the level map for the current map (European or Chinese) and mode into a wide offscreen
 * bitmap, shows it in an ImageView inside a horizontal scroll view, and turns taps on nodes into
 * puzzle launches or scroll info dialogs. show calls bindMapViews, either at once or one second
 * after an interstitial. bindMapViews inflates the layout, reloads the node tables and sets
 * needsRedraw, and it sets mapDirty when map, mode or solved count changed. render then rebuilds
 * the bitmap only when it is dirty and hands it to the UI thread. pointToLevel is filled by render
 * and read by onMapTap; it ties node centres to level indices, with -1 and -2 for the scroll
 * markers.
 */
package com.torderen.tangram.screen.v1;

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
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.ProgressManager;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.PieceLayout;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.CanvasDraw;
import com.torderen.util.IntPair;
import com.torderen.util.Point;
import com.torderen.util.Polygon;
import com.torderen.util.RatingAndIntegrity;
import com.torderen.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen showing the whole game map with all levels locked/unlocked/solved.
 */
public class MapScreen1 extends Screen {

	private final GameHost host;
	private final TangramResources resources;
	private Canvas mapCanvas;
	private Bitmap mapBitmap;

	// Used by host and async tasks - they run in different thread
	private volatile boolean dialogShown = false;
	/**
	 * needsRedraw asks render to push the bitmap to the view again; mapDirty asks it to rebuild
	 * the bitmap's content first. bindMapViews sets them and render clears them, across the same
	 * threads as dialogShown.
	 */
	private volatile boolean needsRedraw, mapDirty;

	/**
	 * Both are copied from host state in bindMapViews, and a change in either marks the map dirty.
	 */
	private boolean euroMap;
	private boolean masterMode;
	
	/**
	 * Unscaled node centres: one per level, then the start scroll marker at index levels.length
	 * and the end marker after it. loadPositions enforces that count.
	 */
	private Point[] positions;
	/**
	 * Index pairs into positions; an index of levels.length or more refers to one of the two
	 * scroll markers.
	 */
	private IntPair[] links;
	/**
	 * One entry per level; it shifts only the level's shape vertically inside its node, in
	 * unscaled units.
	 */
	private int[] yOffsets;

	/**
	 * Every size below is a base value times this factor. With scale 1 the node radius is 32.5,
	 * the check badge sits 22.75 right and down with radius 13, and link dots have radius 8 and
	 * are spaced 60 apart.
	 */
	private final float scale;
	private final float nodeRadius, highlightOffset, markerRadius;
	private final float highlightRadius;
	private final float segmentLength;
	private final Point masterButtonPos;
	/**
	 * Squared half-width of the seal icon, halved with integer division first: a width of 81 gives
	 * 40 * 40 = 1600. onMapTap compares it against the squared tap distance.
	 */
	private final float masterButtonRadiusSq;

	/**
	 * The Drawn copies are taken before updatePathEffects runs and are never changed by it, so
	 * link-dot glows stay round on both maps.
	 */
	private final Paint glowPaint, glowPaintDrawn, glowPaintLocked, glowPaintLockedDrawn;
	/**
	 * outlineHaloPaint is also copied before path effects are set, so marker halos stay round
	 * while node outlines follow the map's style.
	 */
	private final Paint outlinePaint, outlineHaloPaint;
	private final Paint levelFillPaint, levelFillPaintLocked, markerOutlinePaint;

	/**
	 * Emptied and refilled on each map rebuild; the keys are scaled node centres in map-bitmap
	 * pixels.
	 */
	private HashMap<Point, Integer> pointToLevel;
	/**
	 * Solved count last seen by the rate prompt check; it only advances while prompts are allowed.
	 */
	private int lastSolvedCount = 0;

	/**
	 * Both flags start true, so the first render after binding builds the bitmap.
	 */
	public MapScreen1(GameHost host) {
		this.host = host;
		resources = TangramResources.getInstance();
		needsRedraw = true;
		mapDirty = true;
		
		scale = resources.fontScale;
		nodeRadius = 25 * 1.3f * scale;
		highlightOffset = (float) (nodeRadius * 0.7);
		markerRadius = 8 * scale;
		highlightRadius = nodeRadius / 2.5f;

		segmentLength = 60 * scale;
		masterButtonPos = new Point(220 * scale, 49 * 2.0f * scale);
		masterButtonRadiusSq = (resources.masterSealMapIcon.getWidth() / 2) * (resources.masterSealMapIcon.getWidth() / 2);

		glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaint.setColor(-2011028958);
		glowPaint.setMaskFilter(new BlurMaskFilter(2f * resources.scaleX, BlurMaskFilter.Blur.NORMAL));
		glowPaintDrawn = new Paint(glowPaint);
		glowPaintLocked = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaintLocked.setColor(1713512994);
		glowPaintLocked.setMaskFilter(new BlurMaskFilter(5f * resources.scaleX, BlurMaskFilter.Blur.NORMAL));
		glowPaintLockedDrawn = new Paint(glowPaintLocked);

		levelFillPaint = new Paint(resources.woodLightPaint);
		levelFillPaintLocked = new Paint(resources.woodLightDisabledPaint);
		markerOutlinePaint = new Paint(resources.woodDarkPaint);
		outlinePaint = new Paint(resources.woodDarkPaint);
		outlinePaint.setStrokeWidth(1.34f * resources.scaleX);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlineHaloPaint = new Paint(outlinePaint);
		pointToLevel = new HashMap<Point, Integer>();
	}

	/**
	 * Draws one link dot: a glow shifted 5 * scale down and right, then a stroked halo 1 * scale
	 * wider, then the filled dot, lit or disabled.
	 */
	private void drawMarker(Canvas canvas, Point point, boolean lit) {
		// Draw glow
		canvas.drawCircle(point.x + 5 * scale, point.y + 5 * scale, markerRadius, lit ? glowPaintDrawn : glowPaintLockedDrawn);

		// Draw halo around dot
		canvas.drawCircle(point.x, point.y, markerRadius + 1 * scale, outlineHaloPaint);

		// Draw dot
		canvas.drawCircle(point.x, point.y, markerRadius, lit ? resources.woodLightPaint : resources.woodLightDisabledPaint);
	}

	private void drawLinkDots(Canvas canvas, double startX, double startY, double endX, double endY, boolean lit) {
		double distance = Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY));
		// Rounds the free length between the node rims to a whole number of segments: (distance -
		// 2 * nodeRadius + segmentLength / 2) / segmentLength, truncated. At scale 1, nodes 200
		// apart give (200 - 65 + 30) / 60 = 2.75, so 2 dots; a gap shorter than half a segment
		// gives 0 and draws nothing.
		int steps = (int) ((distance - 2 * nodeRadius + segmentLength / 2) / segmentLength);
		double xLength = endX - startX;
		double yLength = endY - startY;
		double normLength = Math.sqrt(xLength * xLength + yLength * yLength);
		double xNorm = xLength / normLength;
		double yNorm = yLength / normLength;
		// Trims both ends by nodeRadius along the unit direction, so dots are spread only over the
		// gap between the two node circles.
		double newStartX = startX + xNorm * nodeRadius;
		double newStartY = startY + yNorm * nodeRadius;
		double newEndX = endX - xNorm * nodeRadius;
		double newEndY = endY - yNorm * nodeRadius;
		for (int i = 1; i <= steps; i++) {
			// Point i is weighted i/(steps+1) toward the trimmed start, so the dots split the gap
			// into steps+1 equal parts and no rim gets a dot; with 2 steps the dots sit one and
			// two thirds along it.
			Point point = new Point((float) ((newStartX * i + newEndX * (steps + 1 - i)) / (steps + 1)),
					(float) ((newStartY * i + newEndY * (steps + 1 - i)) / (steps + 1)));
			drawMarker(canvas, point, lit);
		}
	}

	/**
	 * Paints a level node back to front: glows, outlines, fills, the level's shape, then the check
	 * icon. On the European map a solved level also gets a small round badge at highlightOffset
	 * down and right. The badge's outline arc is drawn before the fills so they hide the wedge's
	 * inner edges.
	 */
	private void drawLevel(Canvas canvas, Point point, Polygon shape, PuzzleLevel.SolveState result) {

		// Glow around level
		boolean unlocked = (result != PuzzleLevel.SolveState.UNREACHABLE);
		// SOLVED differs from UNREACHABLE, so whenever solved is true, unlocked is true as well
		// and the badge paints chosen below are the unlocked ones.
		boolean solved = (result == PuzzleLevel.SolveState.SOLVED);
		canvas.drawCircle(point.x + 5 * scale, point.y + 5 * scale, nodeRadius, unlocked ? glowPaint : glowPaintLocked);

		// Glow around check mark
		if (solved && euroMap) {
			canvas.drawCircle(point.x + highlightOffset + 3 * scale, point.y + highlightOffset + 3 * scale,
					highlightRadius, unlocked ? glowPaint : glowPaintLocked);
		}

		// Level outline
		canvas.drawCircle(point.x, point.y, nodeRadius + 1 * scale, outlinePaint);

		if (solved && euroMap) {
			// With stroke style and useCenter true, this outlines a half-circle wedge that starts
			// at -45 degrees and sweeps 180, 1 * scale wider than the badge.
			canvas.drawArc(new RectF(point.x + highlightOffset - highlightRadius - 1 * scale, point.y + highlightOffset
					- highlightRadius - 1 * scale, point.x + highlightOffset + highlightRadius + 1 * scale, point.y
					+ highlightOffset + highlightRadius + 1 * scale), -45, 180, true, outlinePaint);
		}
		// Level dot background
		canvas.drawCircle(point.x, point.y, nodeRadius, unlocked ? levelFillPaint : levelFillPaintLocked);

		if (solved && euroMap) {
			canvas.drawCircle(point.x + highlightOffset, point.y + highlightOffset, highlightRadius,
					unlocked ? levelFillPaint : levelFillPaintLocked);
		}

		// Level shape
		canvas.drawPath(shape.getPath(), resources.woodDarkPaint);
		CanvasDraw.strokePath(canvas, shape.getPath(), 1426063360);

		// Check mark
		if (solved) {
			// The check icon sits on the badge on the European map, and on the Chinese map, which
			// has no badge, at a fixed offset from the node centre.
			CanvasDraw.drawBitmapCenteredAt(canvas, resources.checkIcon, euroMap ? new Point(point.x + highlightOffset + 7
					* scale, point.y + highlightOffset - 3 * scale) : new Point(point.x + highlightOffset + 5 * scale,
					point.y + highlightOffset - 5 * scale));
		}
	}

	/**
	 * Scroll marker: solved chooses the lit glow and the enabled scroll bitmap. The outline uses
	 * markerOutlinePaint, so it gets the same chord effect as node outlines on the Chinese map.
	 */
	private void drawEndMarker(Canvas canvas, Point point, boolean solved) {
		// Glow around level
		canvas.drawCircle(point.x + 5 * scale, point.y + 5 * scale, nodeRadius, solved ? glowPaint : glowPaintLocked);

		// Level outline
		canvas.drawCircle(point.x, point.y, nodeRadius + 1 * scale, markerOutlinePaint);

		CanvasDraw.drawBitmapCenteredAt(canvas, solved ? resources.scrollButton : resources.scrollButtonDisabled, point);
	}

	/**
	 * Counts levels whose isSolved is true on the given map; bindMapViews compares the result with
	 * lastSolvedCount to detect new progress.
	 */
	public static int countSolved(ProgressManager levels, boolean euro) {
		int solved = 0;
		for (PuzzleLevel level : levels.getLevels(euro)) {
			solved = solved + (level.isSolved() ? 1 : 0);
		}
		return solved;
	}

	/**
	 * Loads the node, link and Y offset tables for the current map. The level count must equal the
	 * number of positions minus the two scroll markers, and yOffsets must have one entry per
	 * level. Otherwise it throws, which stops bindMapViews before the listeners are set.
	 */
	private void loadPositions() {
		positions = euroMap ? PieceLayout.getEuroMapNodes() : PieceLayout.getChinaMapNodes();
		links = euroMap ? PieceLayout.getEuroMapLinks() : PieceLayout.getChinaMapLinks();
		yOffsets = euroMap ? PieceLayout.getEuroMapYOffsets() : PieceLayout.getChinaMapYOffsets();
		if (positions.length - 2 == host.getState().getLevels(euroMap).length) {
		} else {
			throw new IllegalStateException("Number of levels (" + (host.getState().getLevels(euroMap).length - 2) + ") does't match number of positions on a map ("
					+ positions.length + ".");
		}
		if (yOffsets.length != host.getState().getLevels(euroMap).length) {
			throw new IllegalStateException("Number of levels doesn't match number of map polygon  Y offsets.");
		}
	}

	/**
	 * Chinese map uses jagged outlines, European map uses smooth ones.
	 */
	private void updatePathEffects() {
		if (!euroMap) {
			// With zero deviation, DiscretePathEffect only cuts a circle into straight chords
			// about one eighth of its circumference long, so nodes and glows draw as rough
			// octagons. The outline uses the radius plus 1 * scale so its chords fit its own
			// circle.
			DiscretePathEffect effect = new DiscretePathEffect((float) (2 * nodeRadius * Math.PI / 8), 0);
			DiscretePathEffect effectStroke = new DiscretePathEffect((float) (2 * (nodeRadius + 1 * scale) * Math.PI / 8), 0);
			outlinePaint.setPathEffect(effectStroke);
			levelFillPaint.setPathEffect(effect);
			levelFillPaintLocked.setPathEffect(effect);
			markerOutlinePaint.setPathEffect(effectStroke);
			glowPaint.setPathEffect(effect);
			glowPaintLocked.setPathEffect(effect);
		} else {
			// Paints keep their effect across binds, so switching back to the European map has to
			// clear it explicitly.
			outlinePaint.setPathEffect(null);
			levelFillPaint.setPathEffect(null);
			levelFillPaintLocked.setPathEffect(null);
			markerOutlinePaint.setPathEffect(null);
			glowPaint.setPathEffect(null);
			glowPaintLocked.setPathEffect(null);
		}
	}

	/**
	 * Builds the scroll dialog for index -1 (start marker) or -2 (end marker), the only values
	 * onMapTap passes, and throws for any other. One pass over the levels gathers the stats; the
	 * message, the optional tips and a short summary line all go to the share dialog.
	 */
	private void showInfoDialog(int dialogIndex) {
		StringBuilder message = new StringBuilder();
		StringBuilder optionalMessage = new StringBuilder();

		int solved = 0;
		int starsEarned = 0;
		int starsSpent = 0;
		int solvedLevels = 0;
		int unlockedLevels = 0;
		int lockedLevels = 0;
		int solvedWithHintNum = 0;

		PuzzleLevel[] levels = host.getState().getLevels(euroMap);

		for (PuzzleLevel l : levels) {
			// solved counts by isSolved, while the SOLVED branch below counts by state; solved
			// only decides the "all" wording.
			if (l.isSolved())
				solved++;
			PuzzleLevel.SolveState s = l.getState();
			if (s == PuzzleLevel.SolveState.SOLVED) {
				// Stars earned are the capacities of SOLVED levels; stars spent add up the move
				// counts of those solved with a hint and a positive move count.
				starsEarned += l.getCapacity();
				if (l.isHintUsed() && l.getMoveCount() > 0) {
					starsSpent += l.getMoveCount();
					solvedWithHintNum++;
				}
				solvedLevels++;
				unlockedLevels++;
			} else if (l.getState() != PuzzleLevel.SolveState.UNSOLVED) {
				lockedLevels++;
			} else
				unlockedLevels++;
		}

		String msg;
		String title;
		if (dialogIndex == -1) {
			message.append("Great!<br>");
			message.append("You have unlocked the first scroll.<br>");

			message.append("<br>");
			message.append("Stats:<br>");
			message.append("&nbsp;&nbsp;Stars collected: <b>" + starsEarned + "</b><br>");
			message.append("&nbsp;&nbsp;Stars spent: <b>" + starsSpent + "</b><br>");
			message.append("&nbsp;&nbsp;Cleared levels: <b>" + solvedLevels + "</b><br>");
			message.append("&nbsp;&nbsp;Unlocked levels: <b>" + unlockedLevels + "</b><br>");
			message.append("&nbsp;&nbsp;Locked levels: <b>" + lockedLevels + "</b><br>");
			message.append("&nbsp;&nbsp;Hints used: <b>" + solvedWithHintNum + "</b><br>");
			message.append("<i>Return here to see how stats change.</i><br>");

			message.append("<br>");
			message.append("Have fun!<br>");
			// With 12 solved levels, for example, this gives "Cleared 12 level" plus
			// pluralSuffix(12), then the map name; when every level is solved it says "all".
			msg = "Cleared " + (solved == levels.length ? "all" : solvedLevels) + " level"
					+ RatingAndIntegrity.pluralSuffix(solvedLevels);
			msg = euroMap ? msg + " on European map" : msg + " on Chinese map";
			title = "- The First Scroll -";
		} else if (dialogIndex == -2) {
			if (solved == levels.length) {
				message.append("You cleared <b>all</b> levels on the map!<br>");
			} else {
				message.append("You reached the last scroll.<br>");
			}
			message.append("You have become the true <b>Tangram Master</b>!");
			if (!euroMap) {
				// The break is only inserted between tips, never before the first one.
				if (optionalMessage.length() > 0)
					optionalMessage.append("<br>");
				optionalMessage
						.append("\u2605  You could try playing classic European version of Tangram. It's a bit harder than Chinese version, but it's quite fun.<br>");
			}
			if (!masterMode) {
				if (optionalMessage.length() > 0)
					optionalMessage.append("<br>");
				optionalMessage
						.append("\u2605  If this was too easy, try playing Master Mode - it's much more challenging since you can't see the full size of the shape.<br>");
			}
			msg = "Cleared " + (euroMap ? "European map" : "Chinese map");
			title = "- The Last Scroll -";
		} else {
			throw new IllegalStateException("Dialog index: " + dialogIndex + " doesn't exist!");
		}
		msg += masterMode ? " in Master mode" : "";
		// More than five hints appends "!" and none appends ", without hints!"; otherwise 2 hints,
		// for example, append ", with just 2 hint" plus pluralSuffix(2) and ".".
		msg = solvedWithHintNum > 5 ? msg + "!" : solvedWithHintNum == 0 ? msg + ", without hints!" : msg + ", with just " + solvedWithHintNum + " hint"
				+ RatingAndIntegrity.pluralSuffix(solvedWithHintNum) + ".";
		UiUtils.showShareDialog(host, title, message.toString(), optionalMessage.toString(), true, null, "OK", msg);
	}

	/**
	 * Queues an empty task on the UI thread; bindMapViews calls it as its last step.
	 */
	private void postNoOp() {
		UiUtils.runOnUiThread(new Runnable() {
			public void run() {
				// Intentionally empty
			}});
	}
	
	@Override
	public boolean render(double deltaTimeSec, final Bitmap bitmapBuffer) {
		// Nothing is drawn while an interstitial is up or the deferred bind is still pending.
		if (dialogShown) {
			return false;
		}

		// The canvas wraps the first buffer handed in and is reused on later frames.
		if (mapCanvas == null)
			mapCanvas = new Canvas(bitmapBuffer);

		if (needsRedraw) {
			// Only clears the host's frame buffer; the map itself reaches the screen through the
			// ImageView, not through this buffer.
			CanvasDraw.fillRect(mapCanvas, 0, 0, mapCanvas.getWidth(), mapCanvas.getHeight(), -16777216);
			PuzzleLevel[] levels = host.getState().getLevels(euroMap);

			// Level changed from last time, draw it
			if (mapDirty || mapBitmap == null) {
				// Rebuild: the old bitmap is recycled and pointToLevel is emptied, then a new
				// bitmap 1955 * scale wide and as tall as the buffer is created.
				if (mapBitmap != null && !mapBitmap.isRecycled())
					mapBitmap.recycle();

				pointToLevel.clear();
				mapBitmap = Bitmap.createBitmap((int) (1955 * scale), mapCanvas.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mapBitmap);
				
				if (masterMode)
					CanvasDraw.drawBitmapCenteredAt(canvas, resources.masterSealMapIcon, masterButtonPos);

				// Unlock pass: a level linked to a SOLVED level is raised from UNREACHABLE to
				// UNSOLVED, which changes the level objects themselves. It runs once in link
				// order, so only direct neighbours of solved levels unlock. Links that touch a
				// scroll marker are skipped by the index check.
				for (int i = 0; i < links.length; i++) {
					int start = links[i].first;
					int end = links[i].second;
					if (start < levels.length && end < levels.length) {
						if (levels[start].getState() == PuzzleLevel.SolveState.SOLVED && levels[end].getState() == PuzzleLevel.SolveState.UNREACHABLE) {
							levels[end].setState(PuzzleLevel.SolveState.UNSOLVED);
						} else if (levels[end].getState() == PuzzleLevel.SolveState.SOLVED && levels[start].getState() == PuzzleLevel.SolveState.UNREACHABLE) {
							levels[start].setState(PuzzleLevel.SolveState.UNSOLVED);
						}
					}
				}

				float polygonScale = 1;

				// Master mode draws the shapes 20/18 times, about 1.11 times, larger.
				if (masterMode)
					polygonScale = 20f / 18 * 1.0f;
				
				// Each level registers its scaled centre before it is drawn, so locked nodes are
				// hit-tested too; onMapTap rejects them with a toast.
				for (int i = 0; i < levels.length; i++) {
					Point point = new Point(positions[i].x * scale, positions[i].y * scale);
					pointToLevel.put(point, i);
					Polygon shape = levels[i].shape.clone();
					// For example, scale 2, adsShownScale 1 and master mode off give a factor of
					// 0.2.
					shape.scale(polygonScale * 0.1 * scale / resources.adsShownScale);
					shape.setLocation(point.x, point.y, false);
					// The Y offset moves only the level's shape within its node.
					if (yOffsets[i] != 0) {
						shape.setLocation(point.x, point.y + yOffsets[i] * scale, false);
						drawLevel(canvas, point, shape, levels[i].getState());
					} else {
						drawLevel(canvas, point, shape, levels[i].getState());
					}
				}

				// The markers follow the level entries in positions. Each becomes tappable, as -1
				// or -2 in pointToLevel, only once its gating level is SOLVED: index 16 (European)
				// or 24 (Chinese) for the start, 41 for the end. Until then it is drawn disabled.
				Point startMarker = new Point(positions[levels.length].x * scale, positions[levels.length].y * scale);
				Point endMarker = new Point(positions[levels.length + 1].x * scale, positions[levels.length + 1].y * scale);
				PuzzleLevel.SolveState res;
				res = levels[euroMap ? 16 : 24].getState();
				if (res == PuzzleLevel.SolveState.SOLVED) {
					pointToLevel.put(startMarker, -1);
					drawEndMarker(canvas, startMarker, true);
				} else
					drawEndMarker(canvas, startMarker, false);
				res = levels[41].getState();
				if (res == PuzzleLevel.SolveState.SOLVED) {
					pointToLevel.put(endMarker, -2);
					drawEndMarker(canvas, endMarker, true);
				} else
					drawEndMarker(canvas, endMarker, false);

				// Second link pass, which draws the dots. Links from a marker are lit when their
				// level is SOLVED, links between levels when neither end is UNREACHABLE, and links
				// to the end marker when their level is SOLVED.
				for (int i = 0; i < links.length; i++) {
					final boolean locked;
					int start = links[i].first;
					int end = links[i].second;
					if (start >= levels.length) { // Ignore start marker
						locked = levels[end].getState() != PuzzleLevel.SolveState.SOLVED; // Lock end marker
					} else if (end < levels.length) {
						locked = levels[start].getState() == PuzzleLevel.SolveState.UNREACHABLE
								|| levels[end].getState() == PuzzleLevel.SolveState.UNREACHABLE;
					} else { // Lock end marker
						locked = levels[start].getState() != PuzzleLevel.SolveState.SOLVED;
					}
					drawLinkDots(canvas, scale * positions[start].x, scale * positions[start].y,
							scale * positions[end].x, scale * positions[end].y, !locked);
				}

				// Cleared only after a full rebuild; needsRedraw alone reuses the existing bitmap.
				mapDirty = false;
			}
			
			// Keeps the aspect ratio with integer math: 3910 x 1600 with a limit of 2048 becomes
			// 2048 x 838. The scaled bitmap replaces mapBitmap, so later renders that are not
			// dirty reuse it.
			if (mapBitmap.getWidth() > UiUtils.maxTextureSize) {
				mapBitmap = Bitmap.createScaledBitmap(mapBitmap, UiUtils.maxTextureSize, mapBitmap.getHeight() * UiUtils.maxTextureSize / mapBitmap.getWidth(), true);
			}

			// The drawable is built here and applied inside the posted task on the UI thread,
			// where the views are touched.
			final BitmapDrawable drawable = new BitmapDrawable(host.getActivity().getResources(), mapBitmap);

			UiUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView view = (ImageView) host.getActivity().findViewById(R.id.map_image_map);
					// saveScrollPosition may already have removed the layout, in which case the
					// update is dropped.
					if (view == null)
						return;
					view.setImageDrawable(drawable);
					view.requestLayout();
					
					final HorizontalScrollView scrollView = (HorizontalScrollView) host.getActivity().findViewById(R.id.map_scroll_view);
					if (scrollView != null) {
						// Offsets are stored per map and mode under four keys and default to 0.
						// Posting the scroll lets it apply after the new image has been laid out.
						final int scrollOffset = masterMode ? host.getState().getPreferences().getInt(euroMap ? "mapScrollOffsetMasterEuro" : "mapScrollOffsetMasterChina", 0) : host
								.getState().getPreferences().getInt(euroMap ? "mapScrollOffsetEuro" : "mapScrollOffsetChina", 0);
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.setScrollX(scrollOffset);
							}
						});
					}
					
					// Asks for a garbage collection half a second after the image swap.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				        @Override
				        public void run() {
				        	System.gc();
				        }
				    }, 500);
				}
			});
			
			// Returns true only on frames that produced a new bitmap for the view.
			needsRedraw = false;
			return true;
		}
		return false;
	}

	@Override
	public void hide(boolean animated) {
		// While dialogShown is still set, the deferred bind from show has not run, so there is
		// nothing to save or remove. Clearing the flag also makes that pending bind do nothing.
		if (!dialogShown)
			saveScrollPosition();
		dialogShown = false;
	}

	@Override
	public void show() {
		// An interstitial is only offered when returning from the puzzle screen; its result
		// decides whether binding is deferred.
		if (host.getPreviousScreenName() == ScreenName.PLAY && host.getState().canShowInterstitials()) {
			dialogShown = host.showInterstitialIfDue(null);
		}
		if (!dialogShown) {
			bindMapViews();
		} else {
			// After one second the map is bound, unless hide already cleared the flag. The flag is
			// then reset so that render resumes.
			UiUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialogShown) {
						bindMapViews();
						dialogShown = false;
					}
				}
			}, 1000, true, host);

		}
	}

	@Override
	public void update(double deltaTimeSec) {
		if (dialogShown)
			return;
		// Map taps arrive through the ImageView's touch listener, so host input queued in the
		// meantime is discarded on each frame.
		host.getInputEvents().drainTouches();
		host.getInputEvents().clear();
	}

	@Override
	public ScreenName getScreenName() {
		return ScreenName.MAP;
	}

	/**
	 * Hit-tests a tap given in map-image coordinates. The seal check is separate, so one tap can
	 * also reach a node behind it. Every pointToLevel entry in range is handled: markers open
	 * their dialog, open levels start the puzzle, and locked levels show a toast.
	 */
	protected void onMapTap(final Point touchPos) {
		// Distances are compared squared to avoid square roots. Each hit area is a circle of
		// nodeRadius around the level's node.
		float radiusSq = nodeRadius * nodeRadius; // compare squared values
		if (masterMode && Point.distanceSquared(touchPos, masterButtonPos) < masterButtonRadiusSq)
			MainMenuScreen1.showMasterModeWarning(host);
		// Levels are matched only when no redraw is pending, because render empties and refills
		// pointToLevel. At scale 1 the squared hit radius is 32.5 * 32.5 = 1056.25.
		if (!needsRedraw) {
			for (final Map.Entry<Point, Integer> entry : pointToLevel.entrySet()) {
				if (Point.distanceSquared(touchPos, entry.getKey()) < radiusSq) {
					if (entry.getValue() < 0) { // Scroll info dialog
						showInfoDialog(entry.getValue());
					} else { // Puzzle level
						PuzzleLevel level = host.getState().getLevels(euroMap)[entry.getValue()];
						if (level.getState() != PuzzleLevel.SolveState.UNREACHABLE) {
							resources.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
							// The puzzle is loaded with the current master mode before the screen
							// switches.
							host.getState().getGame().loadPuzzle(level, false, masterMode);
							host.setScreen(ScreenName.PLAY);
							if (host.isTrackingGameplay()) {
								// The event label is the level index followed by the map, for
								// example "7china".
								AnalyticsManager.getInstance().getTracker(AnalyticsManager.TrackerTarget.APP).send(
										new HitBuilders.EventBuilder().setCategory("Gameplay").setAction("Start level")
												.setLabel("" + entry.getValue() + (euroMap ? "euro" : "china")).setValue(1L).build());
							}
						} else {
							UiUtils.showToast(host.getActivity(), "Level locked.\nUnlock it by solving other levels.");
						}
					}
				}
			}
		}

	}

	/**
	 * Stores the horizontal scroll under the key for the current map and mode, then removes the
	 * map layout whether or not the scroll view was found.
	 */
	public void saveScrollPosition() {
		HorizontalScrollView scrollView = (HorizontalScrollView) host.getActivity().findViewById(R.id.map_scroll_view);
		if (scrollView != null) {
			int scrollOffset = scrollView.getScrollX();			
			if (masterMode)
				host.getState().getPreferences().setInt(euroMap ? "mapScrollOffsetMasterEuro" : "mapScrollOffsetMasterChina", scrollOffset);
			else
				host.getState().getPreferences().setInt(euroMap ? "mapScrollOffsetEuro" : "mapScrollOffsetChina", scrollOffset);
		}
		UiUtils.removeViewById(host.getActivity(), R.id.map_root);
	}

	/**
	 * Shows the map layout, reloads the map state and schedules a redraw of the map.
	 */

	public void bindMapViews() {
		needsRedraw = true;

		UiUtils.fadeInView(host.getActivity(), R.layout.map);

		// The cached bitmap depends on map and mode, so a change in either forces a rebuild.
		if (euroMap != host.getState().isEuroMap())
			mapDirty = true;
		if (masterMode != host.getState().isMasterMode())
			mapDirty = true;

		euroMap = host.getState().isEuroMap();
		masterMode = host.getState().isMasterMode();

		PuzzleLevel.LevelType levelType = euroMap ? PuzzleLevel.LevelType.EURO : PuzzleLevel.LevelType.CHINA;
		// When no value is stored, the star count falls back to the level type's getMaxBoardSize.
		final int starCount = host.getState().getPreferences().getInt(levelType.getStarsKey(masterMode), levelType.getMaxBoardSize());
		// Path effects and node tables are set for the new map here, before render reads them.
		updatePathEffects();

		loadPositions();

		// Ask user to rate the app at certain progress points
		int totalSolved = host.getState().getPreferences().getInt("prefTotalNumSolvedLevels", 0);
		int solved = countSolved(host.getState(), euroMap);
		// A changed solved count also forces a rebuild. lastSolvedCount only advances while rate
		// prompts are allowed, so while they are not, every later bind after a solve rebuilds as
		// well.
		if (solved != lastSolvedCount)
			mapDirty = true;
		if (host.getState().canShowRatePrompt()) {
			// Prompts after a new solve while the total solved count is 14 to 16, or when this
			// map's count has just stepped from 9 to 10, 10 to 11 or 11 to 12. With interstitials
			// allowed, usage must also not be shorter than 30. The prompt appears 800 ms later.
			if ((solved > lastSolvedCount && totalSolved >= 14 && totalSolved <= 16 || (solved == 10 && lastSolvedCount == 9)
					|| (solved == 11 && lastSolvedCount == 10) || (solved == 12 && lastSolvedCount == 11))
					&& (!host.getState().canShowInterstitials() || !host.isUsageShorterThan(30)))
				UiUtils.postDelayed(new Runnable() { public void run() { RatingAndIntegrity.askUserToRate(host); }}, 800, false, host);
			lastSolvedCount = solved;
		}

		final TextView textStar = (TextView) host.getActivity().findViewById(R.id.map_text_number_stars);
		if (textStar != null) {
			textStar.setText("" + starCount);
		}

		final View iconStar = host.getActivity().findViewById(R.id.map_top_right_corner);
		// The star corner opens a dialog with the count read at bind time.
		iconStar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = "You have " + starCount + " star" + RatingAndIntegrity.pluralSuffix(starCount);
				UiUtils.showOkDialog(host, message,
						"You'll get more stars as you solve new levels. Stars can be used for a hint when you need help.", false, null);
			}
		});

		ImageView mapView = (ImageView) host.getActivity().findViewById(R.id.map_image_map);
		if (mapView != null) {
			// The minimum width matches the 1955 * scale map bitmap, so the scroll view spans the
			// whole map.
			mapView.setBackgroundDrawable(new BitmapDrawable(host.getActivity().getResources(), resources.mapBackground));
			mapView.setMinimumWidth((int) (1955 * scale));
			mapView.setMinimumHeight((int) (800 * scale));
		}

		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// DOWN is consumed so the matching UP arrives; the tap fires on UP with
				// coordinates relative to the map image.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					onMapTap(new Point(event.getX(), event.getY()));
					break;
				}
				return true;
			}
		});

		final HorizontalScrollView scrollView = (HorizontalScrollView) host.getActivity().findViewById(R.id.map_scroll_view);
		if (scrollView != null) {
			// Restores the saved offset for this map and mode once the scroll view has laid out;
			// render repeats this after it sets a new image.
			final int scrollOffset = masterMode ? host.getState().getPreferences().getInt(euroMap ? "mapScrollOffsetMasterEuro" : "mapScrollOffsetMasterChina", 0) : host
					.getState().getPreferences().getInt(euroMap ? "mapScrollOffsetEuro" : "mapScrollOffsetChina", 0);
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.setScrollX(scrollOffset);
				}
			});
		}
		
		postNoOp();
	}

}
