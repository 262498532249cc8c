/*
 * Shows the selected art group's levels as a horizontally scrollable map of wooden nodes joined by
 * links, and starts a level when one is tapped. showLayout inflates the layout and calls
 * refreshState, which reads the group from the app state, unlocks neighbours of solved levels and
 * lays out node positions; it then sets needsRedraw. render paints the title onto the host bitmap
 * and redraws the node map into levelsBitmap, which is handed to an ImageView on the UI thread.
 * Taps reach handleTap through the image's touch listener. While pendingTransition is set (an
 * interstitial may be showing), render and update do nothing and hide leaves the view in place.
 */
package com.torderen.tangram.screen.v2;

import android.content.Context;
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
import com.torderen.AbGActivity;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.AppState;
import com.torderen.tangram.board.LevelGroup;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.BitmapUtils;
import com.torderen.util.CanvasDraw;
import com.torderen.util.Point;
import com.torderen.util.Polygon;
import com.torderen.util.RatingAndIntegrity;
import com.torderen.util.UiUtils;

public class ArtLevelsScreen2 extends Screen {


	private final TangramResources assets;
	/**
	 * Set by showLayout and cleared at the end of a painting render call; while it is true
	 * handleTap ignores taps.
	 */
	private volatile boolean needsRedraw;
	/**
	 * Raised when the group, level count, solved flags or unlock states change, or after the lock
	 * hint was drawn into the shown bitmap; render rebuilds levelsBitmap only while it is set and
	 * clears it afterwards.
	 */
	private boolean layoutDirty;

	/**
	 * Multiplies every design-unit size below, so the map keeps its proportions across screen
	 * densities.
	 */
	private final float scale;

	private final Point titlePosition;
	private final float nodeRadius;
	private final Point backButtonPosition;
	/**
	 * Squared half-width of the master seal icon, compared with squared distances in handleTap so
	 * no square root is needed.
	 */
	private final float backButtonRadiusSq;

	private final float nodeRadiusSq;
	private final float iconOffset;

	private Bitmap levelsBitmap;
	private String levelTitle;
	/**
	 * Compared by reference to detect that a different group was selected.
	 */
	private LevelGroup lastState;
	private volatile int groupId;
	private volatile PuzzleLevel[] levels = new PuzzleLevel[0];
	/**
	 * Nodes in screen space, used for hit tests, icons and shape placement; linkPositions holds
	 * the same points mapped by rotatePoint, so drawing them under rotate(30) puts circles and
	 * links exactly on these positions.
	 */
	private volatile Point[] nodePositions = new Point[0];
	private volatile Point[] linkPositions = new Point[0];
	/**
	 * Last seen isSolved value per level; refreshState compares against it to decide whether the
	 * map must be redrawn.
	 */
	private volatile boolean[] solvedFlags = new boolean[0];
	/**
	 * Per-level shape offsets in design units, multiplied by scale when shapes are placed.
	 */
	private volatile Point[] offsets;
	/**
	 * Pairs of level indices; null means no links and no selection rings.
	 */
	private volatile int[][] links = null;
	private volatile int highlightIndex = -1;
	/**
	 * Width of the whole map in pixels, never less than the screen width.
	 */
	private volatile int canvasWidth = 0;
	/**
	 * The hint arrow is painted straight into the displayed bitmap, so showLayout forces a full
	 * redraw to erase it.
	 */
	private boolean lockHintShown = false;
	private volatile boolean pendingTransition = false;
	/**
	 * Solved count of the group at the previous showLayout, used only to detect new solves for the
	 * rate prompt.
	 */
	int lastSolvedCount = 0;
	/**
	 * Segment length is one sixth of the node circumference with no random deviation, so circles
	 * drawn with this effect come out six-sided; the wide variant does the same for the ring
	 * radius nodeRadius + scale.
	 */
	private final DiscretePathEffect roughEffect;
	private final DiscretePathEffect roughEffectWide;
	private final Paint glowPaint;
	private final Paint titlePaint;
	private final Paint reachablePaint;
	private final Paint lockedPaint;
	private final Paint ringPaint;
	private final Paint dashPaint;
	private final Paint lockedRingPaint;
	private final Paint linkPaint;
	private final Paint shadowPaint;
	private final Paint lockedLinkPaint;
	private final Paint lockedShadowPaint;
	private final Paint nodeShadowPaint;
	private final Paint nodeGlowPaint;

	/**
	 * Wraps the bitmap passed to the first render call; later calls reuse it, so that bitmap must
	 * stay the same.
	 */
	private android.graphics.Canvas backingCanvas;
	/**
	 * Set by showLayout; handleBack swallows back presses for 300 ms after it.
	 */
	long lastResumeTime = 0;
	private final GameHost host;
	/**
	 * Blank bitmap set as the image background so the image spans the full map width and screen
	 * height.
	 */
	Bitmap backgroundBitmap;
	/**
	 * Cached from the app state in showLayout; render uses it to enlarge shapes and handleTap
	 * passes it to loadPuzzle.
	 */
	private boolean masterMode;


	/**
	 * Builds fixed geometry and paints once; assets and UiUtils.screenWidth must already be set,
	 * since the title position and icon sizes are read here.
	 */
	public ArtLevelsScreen2(GameHost host) {
		this.host = host;
		assets = TangramResources.getInstance();

		needsRedraw = true;
		layoutDirty = true;

		scale = assets.fontScale;
		titlePosition = new Point(UiUtils.screenWidth / 2, scale * 75);
		nodeRadius = scale * 48;
		backButtonPosition = new Point(scale * 75, scale * 75);
		backButtonRadiusSq = (assets.masterSealMapIcon.getWidth() / 2) * (assets.masterSealMapIcon.getWidth() / 2);
		nodeRadiusSq = nodeRadius * nodeRadius;
		iconOffset = (float) (nodeRadius * 0.7);

		roughEffect = new DiscretePathEffect((float) (2 * nodeRadius * Math.PI / 6), 0);
		roughEffectWide = new DiscretePathEffect((float) (2 * (nodeRadius + scale * 1) * Math.PI / 6), 0);

		glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaint.setColor(0x88222222);
		glowPaint.setMaskFilter(new BlurMaskFilter(assets.scaleX * 2, BlurMaskFilter.Blur.NORMAL));
		glowPaint.setPathEffect(roughEffect);

		titlePaint = BitmapUtils.createScaledTextPaint(18, assets.scaleX, Paint.Align.CENTER, 0xFF795548, assets.scriptFont);
		titlePaint.setShader(assets.woodDarkPaint.getShader());

		reachablePaint = new Paint(assets.woodLightArtLevelsPaint);
		reachablePaint.setPathEffect(roughEffect);

		lockedPaint = new Paint(assets.woodLightArtLevelsDisabledGrayPaint);
		lockedPaint.setPathEffect(roughEffect);

		ringPaint = new Paint(assets.woodDarkPaint);
		ringPaint.setStrokeWidth(assets.scaleX * 1.34f);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setPathEffect(roughEffectWide);

		// ComposePathEffect applies the inner effect first, so the ring is made six-sided and then
		// cut into dashes of 1*scale on and 2*scale off.
		dashPaint = new Paint(ringPaint);
		dashPaint.setStrokeWidth(assets.scaleX * 0.67f);
		dashPaint.setPathEffect(new ComposePathEffect(new DashPathEffect(new float[]{1 * scale, 2 * scale}, 0), roughEffectWide));

		lockedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lockedRingPaint.setColor(0xFF867266);
		lockedRingPaint.setStrokeWidth(assets.scaleX * 1.34f);
		lockedRingPaint.setStyle(Paint.Style.STROKE);
		lockedRingPaint.setPathEffect(roughEffectWide);

		linkPaint = new Paint(assets.woodLightArtLevelsPaint);
		linkPaint.setStyle(Paint.Style.STROKE);
		linkPaint.setStrokeWidth(nodeRadius * 0.42f);

		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setStyle(Paint.Style.STROKE);
		// The shadow stroke is 2.68*scaleX wider than the link, so it shows as a dark border on
		// both sides of the link drawn over it.
		shadowPaint.setStrokeWidth(linkPaint.getStrokeWidth() + assets.scaleX * 2.68f);
		shadowPaint.setColor(0xFF642B0A);

		lockedLinkPaint = new Paint(assets.woodLightArtLevelsDisabledGrayPaint);
		lockedLinkPaint.setStyle(Paint.Style.STROKE);
		lockedLinkPaint.setStrokeWidth(nodeRadius * 0.42f);

		lockedShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lockedShadowPaint.setStyle(Paint.Style.STROKE);
		lockedShadowPaint.setStrokeWidth(lockedLinkPaint.getStrokeWidth() + assets.scaleX * 2.68f);
		lockedShadowPaint.setColor(0xFF867266);

		nodeShadowPaint = new Paint(assets.shadowLevel2Paint);
		nodeShadowPaint.setPathEffect(roughEffect);

		nodeGlowPaint = new Paint(assets.glowLevel2Paint);
		nodeGlowPaint.setPathEffect(roughEffect);

	}

	// Maps a point into the 30-degree rotated canvas space the nodes are drawn in.
	private Point rotatePoint(Point point) {
		return new Point(
				(float) (point.x * 0.8660254 + point.y * 0.5),
				(float) (-point.x * 0.5 + point.y * 0.8660254));
	}

	/**
	 * render calls this twice, once with false before the nodes and once with true after them; the
	 * condition below selects links whose locked flag differs from openLinks.
	 */
	private void drawLinks(Canvas canvas, boolean openLinks) {
		if (links == null) {
			return;
		}
		boolean locked;
		for (int i = 0; i < links.length; i++) {
			final int fromID = links[i][0];
			final int toID = links[i][1];
			// locked is true when either end is still UNREACHABLE; such links are drawn before
			// the nodes and the rest after, so only links between reachable levels sit above the
			// nodes.
			locked = !(levels[fromID].getState() != PuzzleLevel.SolveState.UNREACHABLE &&
					levels[toID].getState() != PuzzleLevel.SolveState.UNREACHABLE);
			if ((openLinks && !locked) || !openLinks && locked) {
				drawLink(linkPositions[fromID], linkPositions[toID], canvas, locked);
			}
		}
	}

	/**
	 * Drawn in screen space at nodePositions, offset to the right and up from the node centre by
	 * amounts tied to the icon size and node radius.
	 */
	private void drawCursor(Point point, Canvas canvas) {
		Bitmap bitmap = assets.finishLineIcon;
		canvas.drawBitmap(bitmap, point.x - 0.25f * bitmap.getWidth() + 0.57f * nodeRadius, point.y - 0.81f * assets.finishLineIcon.getHeight() + 0.33f * nodeRadius, CanvasDraw.defaultPaint);
	}

	private void drawSolvedMark(Point point, Canvas canvas) {
		CanvasDraw.drawBitmapCenteredAt(canvas, assets.checkIcon, new Point(point.x + iconOffset + 3 * scale, point.y + iconOffset - 10 * scale));
	}

	/**
	 * Draws a short segment centred on the midpoint of two linkPositions; the shadow spans about
	 * 21.6% of their distance and the link about 23.5%, so for centres 200 px apart the shadow is
	 * about 43 px long and the link about 47 px, each overlapping only the gap between circle
	 * edges.
	 */
	private void drawLink(Point first, Point second, Canvas canvas, boolean locked) {
		final float firstX = first.x, secondX = second.x, firstY = first.y, secondY = second.y;
		canvas.save();
		canvas.rotate(30, 0, 0);

		canvas.drawLine(
				0.39216244f * firstX + 0.60783756f * secondX,
				0.39216244f * firstY + 0.60783756f * secondY,
				0.39216244f * secondX + 0.60783756f * firstX,
				0.39216244f * secondY + 0.60783756f * firstY,
				locked ? lockedShadowPaint : shadowPaint);

		canvas.drawLine(
				0.38272846f * firstX + 0.61727154f * secondX,
				0.38272846f * firstY + 0.61727154f * secondY,
				0.38272846f * secondX + 0.61727154f * firstX,
				0.38272846f * secondY + 0.61727154f * firstY,
				locked ? lockedLinkPaint : linkPaint);

		canvas.restore();
	}

	/**
	 * The point is in linkPositions space and is drawn under rotate(30), while the polygon is
	 * already in screen space and is drawn after restore, unrotated.
	 */
	private void drawNode(Point point, Polygon polygon, PuzzleLevel.SolveState state, Canvas canvas) {
		canvas.save();
		canvas.rotate(30, 0, 0);

		final int shadowOffset = assets.shadowOffset2;
		final int glowOffset = assets.glowOffset2;

		// Together with the rotate(30) above, the shadow and glow offsets are applied in a frame
		// turned -30 degrees, as on the art groups; the rotations undo each other before the ring
		// is drawn.
		canvas.rotate(-60, point.x, point.y);
		canvas.translate(0, shadowOffset);
		canvas.drawCircle(point.x, point.y, nodeRadius, nodeShadowPaint);
		// Moves from the shadow offset straight to the glow offset in one step, then back to zero
		// below.
		canvas.translate(0, -shadowOffset + glowOffset);
		canvas.drawCircle(point.x, point.y, nodeRadius, nodeGlowPaint);
		canvas.translate(0, -glowOffset);
		canvas.rotate(60, point.x, point.y);

		canvas.drawCircle(point.x, point.y, nodeRadius + scale * 1, state == PuzzleLevel.SolveState.UNREACHABLE ? lockedRingPaint : ringPaint);
		canvas.drawCircle(point.x, point.y, nodeRadius, state == PuzzleLevel.SolveState.UNREACHABLE ? lockedPaint : reachablePaint);
		canvas.restore();

		canvas.drawPath(polygon.getPath(), state == PuzzleLevel.SolveState.UNREACHABLE ? assets.woodDarkDisabledGrayPaint : assets.woodDarkPaint);
		CanvasDraw.strokePath(canvas, polygon.getPath(), 0x55000000);
	}

	/**
	 * Places the lock at the point 60 degrees around the node edge, pulled back by part of the
	 * icon size.
	 */
	private void drawLockIcon(Point point, Canvas canvas) {
		final Bitmap bitmap = assets.levelLock;
		CanvasDraw.drawBitmapCenteredAt(canvas, bitmap, new Point(
				(float) (point.x + nodeRadius * 0.5 - 0.6f * bitmap.getWidth()),
				(float) (point.y + nodeRadius * 0.8660254f - 0.65f * assets.levelLock.getHeight())));
	}

	/**
	 * Dashed ring over the solid ring; render draws it on every reachable node when links exist.
	 */
	private void drawSelectionRing(Point point, Canvas canvas) {
		canvas.save();
		canvas.rotate(30, 0, 0);
		canvas.drawCircle(point.x, point.y, nodeRadius + scale * 1, dashPaint);
		canvas.restore();
	}

	/**
	 * Must run before render; it replaces the shared arrays and decides whether the layout is
	 * dirty.
	 */
	private void refreshState() {
		final LevelGroup g = host.getState().getSelectedArtGroup();
		if (lastState != g) {
			lastState = g;
			layoutDirty = true;
		}
		groupId = g.groupId;

		final PuzzleLevel[] levelList = g.levels;

		// New arrays leave solvedFlags all false, so any already solved level marks the layout
		// dirty in the check below.
		if (layoutDirty || levelList.length != levels.length) {

			solvedFlags = new boolean[levelList.length];
			nodePositions = new Point[levelList.length];
			linkPositions = new Point[levelList.length];

			layoutDirty = true;
		}

		levels = levelList;
		offsets = g.positions;

		// Links and the cursor only apply on installs first made at version 30 or later that do
		// not show the old art levels; otherwise links is null, which drawLinks and render treat
		// as "draw no links", and highlightIndex -1 hides the cursor.
		if (host.getState().getInstalledVersion() >= 30 && !host.getState().isShowOldArtLevels()) {
			links = g.unlockLinks;
			PuzzleLevel levelA;
			PuzzleLevel levelB;
			// A single pass that only sets UNREACHABLE levels to UNSOLVED, so unlocking reaches
			// just the direct neighbours of solved levels; the change is written into the
			// PuzzleLevel objects themselves.
			for (int i = 0; i < links.length; i++) {
				levelA = levels[links[i][0]];
				levelB = levels[links[i][1]];
				if (levelA.getState() == PuzzleLevel.SolveState.UNREACHABLE && levelB.getState() == PuzzleLevel.SolveState.SOLVED) {
					levelA.setState(PuzzleLevel.SolveState.UNSOLVED);
					layoutDirty = true;
				}
				if (levelB.getState() == PuzzleLevel.SolveState.UNREACHABLE && levelA.getState() == PuzzleLevel.SolveState.SOLVED) {
					levelB.setState(PuzzleLevel.SolveState.UNSOLVED);
					layoutDirty = true;
				}
			}

			highlightIndex = g.goalLevelIndex;
		} else {
			links = null;
			highlightIndex = -1;
		}

		for (int i = 0; i < levels.length; i++) {
			if (levels[i].isSolved() != solvedFlags[i]) {
				solvedFlags[i] = levels[i].isSolved();
				layoutDirty = true;
			}
		}

		// Nodes fill columns left to right, hexList[row] nodes per column, 94 units apart
		// horizontally and 106 vertically; columns with fewer than 6 nodes shift down half a slot
		// per missing node. With scale 1, the first node of a 5-node column has x 69 and a
		// vertical offset of 53 + 53. hexList must cover every level or indexing runs past its
		// end.
		if (layoutDirty) {
			final int[] hexList = g.nodesPerColumn;
			int k = 0, row = 0;
			for (int i = 0; i < levels.length; i++) {
				nodePositions[i] = new Point((row * 94 + 69) * scale, titlePosition.y + nodeRadius * 1.4 + (53 + k * 106 + (6 - hexList[row]) * 106 / 2)*scale);
				linkPositions[i] = rotatePoint(nodePositions[i]);
				k++;
				if (k == hexList[row]) {
					row++;
					k = 0;
				}
			}
			// Counts the partly filled last column, or not when k is zero. Ten levels in columns
			// of 5 and 5 end with row 2 and k 0, giving (2*94+44)*scale, then widened to the
			// screen if smaller.
			canvasWidth = (int) (((row + 1 - (k == 0 ? 1 : 0)) * 94 + 44) * scale);
			if (canvasWidth < UiUtils.screenWidth) {
				canvasWidth = UiUtils.screenWidth;
			}
		}

		levelTitle = g.name;
	}


	/**
	 * Returns true only when it painted; after painting, it does nothing more until showLayout
	 * sets needsRedraw again.
	 */
	@Override
	public boolean render(double delta, Bitmap bitmap) {
		if (pendingTransition) {
			return false;
		}
		if (backingCanvas == null) {
			backingCanvas = new Canvas(bitmap);
		}
		if (needsRedraw) {

			CanvasDraw.drawBitmapCentered(backingCanvas, assets.artLevelBackground, UiUtils.screenWidth / 2, UiUtils.screenHeight / 2);

			if (host.getState().isMasterMode()) {
				CanvasDraw.drawBitmapCenteredAt(backingCanvas, assets.masterSealMapIcon, backButtonPosition);
			}
			backingCanvas.drawText("- " + levelTitle + " -", titlePosition.x, titlePosition.y, titlePaint);

			if (layoutDirty || levelsBitmap == null) {

				if (levelsBitmap != null && !levelsBitmap.isRecycled()) {
					levelsBitmap.recycle();
				}
				// On OutOfMemoryError it collects garbage and tries once more; a second failure is
				// not caught.
				try{
					levelsBitmap = Bitmap.createBitmap(canvasWidth, backingCanvas.getHeight(), Bitmap.Config.ARGB_8888);
				}catch(java.lang.OutOfMemoryError e){
					System.gc();
					levelsBitmap = Bitmap.createBitmap(canvasWidth, backingCanvas.getHeight(), Bitmap.Config.ARGB_8888);


				}
				android.graphics.Canvas can = new android.graphics.Canvas(levelsBitmap);
				// In master mode the shapes are drawn 10/9 larger.
				float mult = masterMode ? 1.1111112f : 1;

				if (links != null) {
					drawLinks(can, false);
				}

				// The shape is cloned so scaling and moving it leave the level's own polygon
				// untouched, then placed at the node position plus its scaled offset.
				for (int i = 0; i < levels.length; i++) {
					final Point pos = nodePositions[i];
					final Polygon poly = levels[i].shape.clone();

					poly.scale(scale * mult * 0.14f / assets.adsShownScale);
					poly.setLocation(pos.x + scale * offsets[i].x, pos.y + scale * offsets[i].y, false);
					drawNode(linkPositions[i], poly, levels[i].getState(), can);
				}
				if (links != null) {
					drawLinks(can, true);
				}

				// Drawn last so selection rings, check marks, lock icons and the cursor sit above
				// nodes and links.
				for (int i = 0; i < levels.length; i++) {
					final PuzzleLevel.SolveState state = levels[i].getState();
					if (links != null && state != PuzzleLevel.SolveState.UNREACHABLE)
						drawSelectionRing(linkPositions[i], can);

					if (state == PuzzleLevel.SolveState.SOLVED) {
						drawSolvedMark(nodePositions[i], can);
					}else if(state == PuzzleLevel.SolveState.UNREACHABLE){
						drawLockIcon(nodePositions[i], can);
					}
				}
				if (highlightIndex != -1) {
					drawCursor(nodePositions[highlightIndex], can);
				}
				layoutDirty = false;
			}

			// Downscales in proportion to fit the texture limit: with a limit of 4096, a 5000 by
			// 1000 map becomes 4096 by 819. If this runs out of memory the unscaled bitmap is
			// kept.
			if (levelsBitmap.getWidth() > UiUtils.maxTextureSize) {

				try {
					levelsBitmap = Bitmap.createScaledBitmap(levelsBitmap, UiUtils.maxTextureSize, levelsBitmap.getHeight() * UiUtils.maxTextureSize / levelsBitmap.getWidth(), true);
				} catch (java.lang.OutOfMemoryError e) {
					System.gc();
					AnalyticsManager.logError(host.getActivity(), new Exception("OutOfMemory when creating scaled bg bitmap ", e), false);
				}
			}
			final BitmapDrawable drawable = new BitmapDrawable(host.getActivity().getResources(), levelsBitmap);

			// View changes are posted to the UI thread; a missing image view means the layout is
			// gone and the bitmap is not shown.
			UiUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView image = ((ImageView) host.getActivity().findViewById(R.id.artlevels_image));
					if (image == null) {
						return;
					}
					image.setImageDrawable(drawable);
					image.requestLayout();

					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							System.gc();
						}
					}, 500);
				}
			});

			needsRedraw = false;
			return true;
		}
		return false;
	}

	@Override
	public boolean handleBack(com.torderen.GameHost hosts) {
		if (super.handleBack(hosts)) return true;

		return System.currentTimeMillis() - lastResumeTime < 300;
	}





	@Override
	public void hide(boolean animate) {
		if (!pendingTransition) {
			hideRoot();
		}
		pendingTransition = false;
	}

	@Override
	public void show() {
		// When returning from play with interstitials allowed, showing may be deferred; the
		// delayed task shows the screen only if nothing cancelled it in the meantime.
		if (host.getPreviousScreenName() == ScreenFactory.ScreenName.PLAY && host.getState().canShowInterstitials()) {
			pendingTransition = host.showInterstitialIfDue(null);
		}
		if (!pendingTransition) {
			showLayout();
		} else {
			UiUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pendingTransition) {
						showLayout();
						pendingTransition = false;
					}
				}
			}, 1000, true, host);
		}
	}

	@Override
	public void update(double delta) {
		if (pendingTransition) {
			return;
		}

		host.getInputEvents().drainTouches();
		host.getInputEvents().clear();
	}


	@Override
	public ScreenFactory.ScreenName getScreenName() {
		return ScreenFactory.ScreenName.ART_LEVELS;
	}

	/**
	 * The point is in the scrolled image's coordinates. The seal is drawn on the fixed host
	 * bitmap, so its test subtracts scrollPos, while nodes live in the scrolled map and compare
	 * directly.
	 */
	protected void handleTap(final Point point, int scrollPos) {
		if (needsRedraw) {
			return;
		}
		if (host.getState().isMasterMode()) {
			if (Point.distanceSquaredXY(point.x - scrollPos, point.y, backButtonPosition.x, backButtonPosition.y) < backButtonRadiusSq) {
				assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
				MainMenuScreen2.showMasterModeDialog(host);
			}
		}
		for (int i = 0; i < nodePositions.length; i++) {
			if (Point.distanceSquared(point, nodePositions[i]) < nodeRadiusSq) {
				if (levels[i].getState() == PuzzleLevel.SolveState.UNREACHABLE) {
					TangramResources.getInstance().errorSound.play(host.getState().getPreferences().isSoundEnabled());
					UiUtils.showToast(host.getActivity(), host.getActivity().getString(R.string.g_level_locked_unlock_it_by_solving_other_levels));
					// Once per showLayout and only in English, paints an arrow onto the shown
					// bitmap above the lowest unsolved node, the one with the largest y.
					UiUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!lockHintShown && AbGActivity.isEnglish) {
								ImageView image = ((ImageView) host.getActivity().findViewById(R.id.artlevels_image));
								if (image == null) {
									return;
								}
								View view = host.getActivity().findViewById(R.id.artlevels_scroll_view);
								Point maxP = null;
								for (int i = 0; i < nodePositions.length; i++) {
									if (levels[i].getState() == PuzzleLevel.SolveState.UNSOLVED) {
										if (maxP == null || maxP.y < nodePositions[i].y) {
											maxP = nodePositions[i];
										}
									}
								}
								if (maxP != null) {
									Canvas can = new Canvas(((BitmapDrawable) image.getDrawable()).getBitmap());
									can.drawBitmap(assets.arrowClickHere, maxP.x + nodeRadius*0.5f*0.7f - 0.23f * assets.arrowClickHere.getWidth(), maxP.y - nodeRadius*0.866f*0.7f - 0.9f * assets.arrowClickHere.getHeight(), null);
									lockHintShown = true;
									if (view != null) {
										((HorizontalScrollView) view).invalidate();
									}
								}
							}
						}
					});
					// Stops the loop after a locked node, so only one toast and hint appear per
					// tap.
					return;
				} else { // Play selected level
					assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
					// The puzzle is loaded before switching screens; the analytics label has the
					// form art-3-7 for group 3, index 7.
					host.getState().getGame().loadPuzzle(levels[i], false, masterMode);
					host.setScreen(ScreenFactory.ScreenName.PLAY);
					if (host.isTrackingGameplay()) {
						AnalyticsManager.getInstance().getTracker(AnalyticsManager.TrackerTarget.APP).send(new HitBuilders.EventBuilder()
								.setCategory("Gameplay")
								.setAction("Start level")
								.setLabel("art-" + groupId + "-" + i)
								.setValue(1)
								.build());
					}
				}

			}
		}
	}

	public void hideRoot() {
		UiUtils.removeViewById(host.getActivity(), R.id.artlevels_root);
	}

	/**
	 * Order matters: the layout is inflated first so refreshState and the views found below exist,
	 * and masterMode is read after refreshState.
	 */
	public void showLayout() {
		lastResumeTime = System.currentTimeMillis();
		UiUtils.fadeInView(host.getActivity(), R.layout.artlevels);
		needsRedraw = true;
		if (lockHintShown) {
			layoutDirty = true;
			lockHintShown = false;
		}
		refreshState();
		masterMode = host.getState().isMasterMode();

		int numSolvedLevels = host.getState().getPreferences().getInt("prefTotalNumSolvedLevels", 0);
		if (host.getState().canShowRatePrompt()) {
			int currentSolved = 0;
			for (int i = 0; i < levels.length; i++) {
				if (levels[i].isSolved()) {
					currentSolved++;
				}
			}
			// Asks for a rating when a level was newly solved and the lifetime total is 14 to 16,
			// or when this group's count rises from 11 to 12, 12 to 13 or 13 to 14; this applies
			// only without interstitials or when usage is not shorter than 30. Going from 11 to 12
			// schedules the prompt after 800 ms.
			if (((currentSolved > lastSolvedCount && numSolvedLevels >= 14 && numSolvedLevels <= 16) || (currentSolved == 12 && lastSolvedCount == 11) || (currentSolved == 13 && lastSolvedCount == 12) || (currentSolved == 14 && lastSolvedCount == 13)) && (!host.getState().canShowInterstitials() || !host.isUsageShorterThan(30))) {
				UiUtils.postDelayed(new Runnable() {
					@Override
					public void run() {
						RatingAndIntegrity.askUserToRate(host);
					}
				}, 800, false, host);
			}
			lastSolvedCount = currentSolved;
		}
		PuzzleLevel.LevelType.artTypeOf(host.getState().getSelectedArtGroup().groupId);
		final int stars = host.getState().getPreferences().getInt("prefTotalStars", 0);
		final int coins = host.getState().getPreferences().getInt("prefTotalCoins", AppState.DEFAULT_SCORE);
		TextView text2 = (TextView) host.getActivity().findViewById(R.id.artlevels_text_number_stars);
		if (text2 != null) {
			text2.setText("" + stars);
		}
		// Shows stars and coins in a dialog: one sentence for English or Spanish, otherwise a
		// short list.
		host.getActivity().findViewById(R.id.artlevels_top_right_corner).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				assets.bup5Sound.play(host.getState().getPreferences().isSoundEnabled());
				Context context = host.getActivity();
				String title = context.getString(R.string.g_you_have_x_stars_title) + " " + stars + " " + RatingAndIntegrity.pluralOrOther(stars, context.getString(R.string.g_star), context.getString(R.string.g_stars));
				String message = AbGActivity.isEnglishOrSpanish ?
						context.getString(R.string.g_you_have_x_stars_messages_A) + " " + coins + " " + RatingAndIntegrity.pluralOrOther(coins, context.getString(R.string.g_coin), context.getString(R.string.g_coins)) + " " + context.getString(R.string.g_you_have_x_stars_messages_B) :
						context.getString(R.string.g_stars_and_coins_message_A) + "\n" +
								"  " + context.getString(R.string.g_stars) + ": " + stars + "\n" +
								"  " + context.getString(R.string.g_coins) + ": " + coins + "\n";
				UiUtils.showMessageDialog(host, title, message, false, null, host.getActivity().getString(R.string.button_ok));
			}
		});
		// Recycles the previous background and builds one the size of the map, scaled down like
		// levelsBitmap when too wide, so the image keeps the full scroll width.
		ImageView image = ((ImageView) host.getActivity().findViewById(R.id.artlevels_image));
		if (image != null) {
			if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
				backgroundBitmap.recycle();
			}
			backgroundBitmap = Bitmap.createBitmap(canvasWidth, UiUtils.screenHeight, Bitmap.Config.ARGB_8888);

			if (backgroundBitmap.getWidth() > UiUtils.maxTextureSize) {
				backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, UiUtils.maxTextureSize, backgroundBitmap.getHeight() * UiUtils.maxTextureSize / backgroundBitmap.getWidth(), true);
			}
			image.setBackgroundDrawable(new BitmapDrawable(host.getActivity().getResources(), backgroundBitmap));
			image.setMinimumWidth(canvasWidth);
			image.setMinimumHeight(UiUtils.screenHeight);
		}
		// Only ACTION_UP is treated as a tap; the scroll offset comes from the scroll view, or 0
		// when it is missing.
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				final int action = motionEvent.getActionMasked();
				if (action == MotionEvent.ACTION_UP) {
					View view2 = host.getActivity().findViewById(R.id.artlevels_scroll_view);
					int position = view2 != null ? ((HorizontalScrollView) view2).getScrollX() : 0;
					handleTap(new Point(motionEvent.getX(), motionEvent.getY()), position);
				}
				return true;
			}
		});
	}
}
