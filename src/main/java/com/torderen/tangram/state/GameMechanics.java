/*
 * Runs one tangram puzzle session on Android. It loads a level, turns touch events into piece
 * selection, dragging, ring rotation and snapping, moves pieces each frame, tests whether the
 * pieces cover the board, and draws the board, pieces, hint icon, timer and the level-cleared
 * animation into a bitmap. A caller runs loadLevel first, then handleTouches, update and draw each
 * frame; once isSolved reports true, startClearAnimation or updateClearAnimation takes over from
 * draw. Per-piece arrays indexed by piece number are shared by all stages, and snap candidates are
 * computed in tasks posted to BackgroundWorker and published into candidateCache. Drawing reuses
 * cached layers: the background with the board, a snapshot of the pieces below the active one, and
 * per-piece shadow bitmaps.
 */
package com.torderen.tangram.state;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.torderen.GRendererView;
import com.torderen.callbacks.OnFinishedCallback;
import com.torderen.effects.Confetti;
import com.torderen.effects.Firework;
import com.torderen.tangram.GActivity;
import com.torderen.tangram.GameResources;
import com.torderen.tangram.R;
import com.torderen.tool.BackgroundWorker;
import com.torderen.tool.DrawingTools;
import com.torderen.tool.EffectGroup;
import com.torderen.tool.FadingBitmap;
import com.torderen.tool.Scheduler;
import com.torderen.tool.ScreenOffset;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.SnapCandidate;
import com.torderen.tool.TPolygon;
import com.torderen.tool.TextPaints;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

public class GameMechanics {

	/**
	 * Number of skins; cycleSkin wraps the index modulo this, and draw has a case for each index
	 * from 0 to 5.
	 */
	private final int skinCount = 6;

	/* Stores special textures used by the current skin */
	private GameResources app;
	
	/* Timer to measure how long the player spent solving the puzzle on this level */
	private Scheduler clock;
	/* Timer for delayed animations */
	private Scheduler delayTimer;
	/**
	 * Seconds accumulated by update while the level is unsolved; draw turns it into the timer
	 * text, so the timer stops once the level is solved.
	 */
	private double elapsed;
	/**
	 * Last whole second already formatted into timeText; -1 makes the first draw format the text.
	 */
	private int lastSecond;
	/**
	 * Wall-clock milliseconds recorded when the level was loaded.
	 */
	private long startTime;
	/**
	 * Timer text as mm:ss, with an hours prefix from one hour on.
	 */
	private String timeText;
	/**
	 * Copied from the level settings on load; when false, getTimeText returns null and draw skips
	 * the timer.
	 */
	private boolean showTimer;
	
	/* Set to true when game level is solved */
	private volatile boolean solved;
	/**
	 * Fraction of the board area that the net covered area must exceed for update to mark the
	 * level solved.
	 */
	private double solvedThreshold;
	
	/* The current level played by the user */
	private Level level;
	/* Used for the specific requirements of a simplified puzzle mode */
	private boolean simpleMode;
	
	/* The index of the skin currently being used */
	private int skinIndex; 
	/**
	 * Skin whose paints are currently built; loadLevel sets it to -1 so the next draw rebuilds
	 * every paint, and draw rebuilds again whenever it differs from skinIndex.
	 */
	private int appliedSkin;
	/**
	 * Set by cycleSkin and handed out once through consumeSkinChange.
	 */
	private boolean skinChanged;
	
	
	/**
	 * False until the first call to a clear-animation method; that first call does the setup and
	 * sets it, and later calls advance the animation.
	 */
	private boolean clearing;
	/* If true, current frame should be redrawn */
	private boolean redrawNeeded;
	/**
	 * Pending message set by toggleAutoRotation; consumeToastMessage returns it once and clears
	 * it.
	 */
	private String toastMessage;
	/**
	 * autoRotationEnabled is the persisted user setting, while autoRotateOn decides whether
	 * candidates in other orientations are offered for the current drag; resetPiece turns it off
	 * after a manual rotation, and selecting a new piece turns it back on.
	 */
	private boolean autoRotateOn;
	private boolean autoRotationEnabled;
	private String autoRotateOnText, autoRotateOffText;
	
	/**
	 * Created from the first bitmap passed to draw and kept afterwards, so later frames keep
	 * drawing into that first bitmap.
	 */
	private Canvas canvas;
	/**
	 * Set when a piece is released or reoriented; the next update runs the coverage test once and
	 * clears it.
	 */
	private boolean checkSolved;
	/**
	 * While suspended, draw moves the board back to its stored centre and repaints every layer;
	 * the next DOWN touch resumes play.
	 */
	private volatile boolean suspended;
	
	/**
	 * piecesLayer caches the background and board shape; overlayLayer caches everything drawn
	 * below the first active piece; pieceLayers hold one shadow bitmap per piece.
	 */
	private DrawingTools.OverlayLayer piecesLayer = null, overlayLayer = null;
	private DrawingTools.PieceLayer[] pieceLayers = null;
	
	/**
	 * zOrder gives each piece a stacking value, and zOrderMap maps those values back to piece
	 * indices in ascending order so iterating it draws from bottom to top; zCounter only grows, so
	 * a raised piece gets a value above every other.
	 */
	private int[] zOrder;
	private TreeMap<Integer, Integer> zOrderMap;
	private int zCounter;
	/**
	 * dragged is set by a MOVE event and consumed by update to re-run the snap search; snapped
	 * records whether the current drag target is a snap position.
	 */
	private boolean[] dragged, snapped;
	/**
	 * Keeps the nested loadLevel call made with the solver's result from starting the solver
	 * again.
	 */
	private volatile boolean solverRunning = false;

	/**
	 * Rotate-hint icon drawn around the selected piece; skin 1 uses the alternate icon.
	 */
	private Bitmap hintBitmap;
	/**
	 * Centre for the scaled board outline used in simple mode.
	 */
	private final ScreenOffset boardCenter = new ScreenOffset(116.0f, 571.0f);
	/**
	 * Centre at which each piece is drawn; while dragging it trails dragPositions through
	 * slideTowardTarget.
	 */
	private ScreenOffset[] pieceCenters;
	/* Positions dragged pieces try to "slide" toward */
	private ScreenOffset[] dragPositions;
	/* Finger positions of dragged pieces, shown as a dashed trail */
	private ScreenOffset[] ghostPositions;
	/**
	 * Unplaced pieces collected from zOrderMap before they are raised, because zOrderMap cannot be
	 * changed while its entries are being iterated.
	 */
	private ArrayList<Integer> pendingRestack = new ArrayList<Integer>();	
	/**
	 * Scaled copy of the board drawn as the main shape in simple mode.
	 */
	private TPolygon sceneShape;
	/**
	 * For each piece, the polygon for each allowed orientation; level.pieces[i] is replaced by one
	 * of these when the orientation changes.
	 */
	private TPolygon[][] pieceOrientations;
	/**
	 * Orientation angles in sixteenths of a full turn, so one unit is 22.5 degrees and 16 units
	 * are 360 degrees, as draw converts them.
	 */
	private double[] orientationAngles[];
	/**
	 * Current animated angle, in sixteenths, while a piece turns from its home orientation toward
	 * the orientation of its snap target.
	 */
	private double[] spinOffset;
	/**
	 * Per-piece angle, in sixteenths, of the rotate-hint icon; reset to 0 when a piece becomes
	 * selected.
	 */
	private double[] spinAngle;
	/**
	 * Total rotation in sixteenths that each piece has gone through, used to turn its texture
	 * shader along with the piece.
	 */
	private double[] accumulatedSpin;
	/**
	 * Index into pieceOrientations of the orientation currently in level.pieces[i];
	 * targetOrientation differs from it only while a snap target needs another orientation.
	 */
	private int[] homeOrientation;
	private int[] targetOrientation;

	/**
	 * Index of the selected piece, or null when nothing is selected.
	 */
	private Integer selectedPiece;
	
	
	/**
	 * hapticsOn follows the sound setting and gates every sound played here; showTrails enables
	 * the dashed trail drawn at the finger position.
	 */
	private boolean hapticsOn, showTrails;
	/**
	 * Set when a release changes the placed state or position of a placed piece, so update
	 * rebuilds the snap candidates of every piece.
	 */
	private boolean needsRefresh = false;
	/**
	 * Maps a touch pointer id to the piece it drags, or null; pointer ids must stay below 20.
	 */
	private Integer[] touchToPiece;
	/**
	 * Piece being turned by a touch on the rotation ring and the id of that touch; both are null
	 * when no ring rotation is under way.
	 */
	private Integer rotatingPiece, rotateTouchId;
	/**
	 * Angles in radians from atan2 of the touch relative to the piece centre, at the start and at
	 * the latest move of a ring rotation.
	 */
	private double rotateStartAngle, rotateCurrentAngle;
	/**
	 * Piece released in the latest touch batch; update commits its final position and orientation
	 * and then clears it.
	 */
	private Integer lastReleasedPiece = null;
	
	/**
	 * candidateCache[i] is null until computed; index 0 maps snap positions in the current
	 * orientation, and index 1, built only with auto-rotation in normal mode, maps positions that
	 * need another orientation, whose SnapCandidate carries that orientation index.
	 */
	private volatile HashMap<ScreenOffset, SnapCandidate>[][] candidateCache;
	/**
	 * True for a piece whose candidate task has been posted but has not started running, so no
	 * second task is posted.
	 */
	private volatile boolean[] candidateLoading;
	/**
	 * Snap radius in unscaled units; the squared, scaled value is what distances are compared
	 * against.
	 */
	private float snapRadius;
	private float snapRadiusSquared;
	/* Scaling for text elements */
	private float textScale = 1;

	
	/* Paints */
	private Paint backgroundPaint = null;
	/**
	 * Fill of the board shape, drawn only when its alpha is not zero.
	 */
	private Paint fillPaint = null;
	/**
	 * Inner blur over the board, set only by skin 0.
	 */
	private Paint glowPaint = null;
	/**
	 * Board outline drawn over all pieces; its alpha starts at zero, so it stays hidden unless a
	 * skin gives it an opaque color.
	 */
	private Paint borderPaint = null;
	/**
	 * When true, the background gets an elevation shadow under the board shape.
	 */
	private boolean elevatedPieces = false;
	/**
	 * Board outline drawn under the pieces; hidden unless a skin sets an opaque color.
	 */
	private Paint strokePaint = null;
	/**
	 * One fill paint per piece; the skin cases address indices 0 to 6, so a level is expected to
	 * have seven pieces.
	 */
	private Paint pieceFillPaints[] = null;
	/**
	 * Paints used instead of the fill while a piece is being dragged.
	 */
	private Paint pieceShadowPaints[] = null;
	/**
	 * useShadows gives unplaced resting pieces a shadow and enables restacking on release;
	 * useElevation gives dragged pieces a lifted shadow.
	 */
	private boolean useShadows = false, useElevation = false;
	/**
	 * Outline drawn around unplaced pieces when its color is not zero.
	 */
	private Paint highlightPaint = null;
	/**
	 * Dashed outline drawn at the finger position of a dragged piece.
	 */
	private Paint ghostPaint = null;
	/**
	 * Outline drawn around placed pieces when its color is not zero.
	 */
	private Paint selectedPaint = null;
	/**
	 * Text paints for the timer; setTextScale resizes them when they exist.
	 */
	private Paint timerPaint = null, timerLabelPaint = null;
	/**
	 * Paint and alpha for the fading-in hint icon.
	 */
	private Paint fadePaint = null;
	private int fadeAlpha;
	
	
	/* Scale of the board outline shown in simple mode */
	private final float overlapScale = 0.4f;
	
	public Level getLevel() {
		return level;
	}
	
	/**
	 * Resets every per-level field for a new level, so it must run before any other method. A null
	 * level throws IllegalArgumentException. When the starting pieces overlap too much, it loads
	 * the solver's result in a nested call instead.
	 */
	public synchronized void loadLevel(Level level, boolean saved, boolean simpleVersion) {
		if (level == null)
			throw new IllegalArgumentException();
		this.level = level;
		this.simpleMode = simpleVersion;
		suspended = false;
		solved = false;
		clearing = false;
		app = GameResources.getInstance();
		autoRotateOnText = GActivity.getInstance().getContext().getString(R.string.g_autorotation_is_enabled);
		autoRotateOffText = GActivity.getInstance().getContext().getString(R.string.g_autorotation_is_disabled);
		
		// In simple mode the board outline is drawn at 0.4 scale, centred at the fixed board
		// centre.
		if (simpleVersion)
			sceneShape = level.board.copy().scale(overlapScale).moveTo(boardCenter.x, boardCenter.y, true);
		level.prepare(simpleVersion);
		clock = new Scheduler();
		delayTimer = new Scheduler();
		elapsed = 0;
		startTime = System.currentTimeMillis();
		lastSecond = -1;
		showTimer = level.getSettings().isTimerShown();
		
		//Set Z-order to default (order of appearance)
		zOrder = new int[level.pieces.length];
		// Pieces stack in array order, so piece 0 is at the bottom and zCounter ends at the piece
		// count.
		zOrderMap = new TreeMap<Integer, Integer>();
		zCounter = 0;
		for (int i = 0; i < level.pieces.length; i++) {
			zOrder[i] = zCounter++;
			zOrderMap.put(zOrder[i], i);
		}
		
		// Centres are taken before arrangePieces moves the pieces; a touch later refreshes them
		// from the piece.
		pieceCenters = new ScreenOffset[level.pieces.length];
		for (int i = 0; i < level.pieces.length; i++)
			pieceCenters[i] = level.pieces[i].getCenter();
		level.arrangePieces(saved, simpleVersion);
		
		//If we got a puzzle with lots of overlaps, try to solve it
		try {
           // Sums the pairwise intersection areas of all pieces, each truncated to an int. For
           // example, a board of area 100 with overlaps adding up to 8 gives 0.08, which is above
           // 0.07 and triggers the solver. Any exception from the geometry skips this step.
           double boardArea = level.board.getArea();
           int overlapArea = 0;
           for (int i = 0; i < level.pieces.length; i++) {
               for (int j = i + 1; j < level.pieces.length; j++) {
                   TPolygon overlap = level.pieces[i].intersect(level.pieces[j]);
                   if (overlap != null)
                       overlapArea += overlap.getArea();
               }
           }
           // The nested call sees solverRunning set, so it skips this branch, finishes the setup
           // with the solved level and clears the flag; this call then returns, leaving that setup
           // in place.
           if (overlapArea / boardArea > 0.07 && !solverRunning) {
        	   solverRunning = true;
               loadLevel(GActivity.getInstance().getSolver().solve(getLevel()), saved, simpleVersion);
               return;
           }
       } catch (Exception e1) {  }
		// Reset by the nested call once it has loaded the solved level, so the next loadLevel can
		// run the solver again.
		solverRunning = false;
		
		dragPositions = new ScreenOffset[level.pieces.length];
		ghostPositions = new ScreenOffset[level.pieces.length];
		checkSolved = false;
		
		solvedThreshold = level.getSolvedThreshold(simpleVersion);
		// Largest lag, in pixels, that a dragged piece's drawn centre keeps behind its target; for
		// example, a slide scale of 2 gives 6.
		slideLimit = (int) (3.0f * app.slideScale);
	
		// Up to 20 pointer ids can be tracked.
		touchToPiece = new Integer[20];
		if (simpleVersion)
			snapRadius = 15;
		else
			snapRadius = 20;
		// For example, a radius of 20 at scale 1.5 gives 30 pixels, stored as 900.
		snapRadiusSquared = snapRadius * app.scale * (snapRadius * app.scale);
		dragged = new boolean[level.pieces.length];
		snapped = new boolean[level.pieces.length];
		selectedPiece = null;
		
		pieceOrientations = new TPolygon[level.pieces.length][];
		orientationAngles = new double[level.pieces.length][];
		for (int i = 0; i < level.pieces.length; i++) {
			pieceOrientations[i] = level.pieces[i].getOrientations();
		}

		// The home orientation is the index whose angle is 0; if no angle is 0, it stays 0.
		homeOrientation = new int[level.pieces.length];
		for (int i = 0; i < level.pieces.length; i++) {
			int[] angles = level.pieces[i].getOrientationAngles();
			orientationAngles[i] = new double[angles.length];
			for (int j = 0; j < angles.length; j++) {
				orientationAngles[i][j] = angles[j];
				if (angles[j] == 0) {
					homeOrientation[i] = j;
				}
			}
		}

		targetOrientation = new int[level.pieces.length];
		for (int i = 0; i < level.pieces.length; i++)
			targetOrientation[i] = homeOrientation[i];
		
		spinOffset = new double[level.pieces.length];
		spinAngle = new double[level.pieces.length];
		accumulatedSpin = new double[level.pieces.length];

		// Auto-rotation needs the stored setting, the level's permission, and normal mode.
		autoRotationEnabled = (level.getSettings().getBoolean("AutoRotationEnabled", SettingDefault.ENABLED)
				&& level.getSettings().isAutoRotationAllowed() && !simpleVersion);
		autoRotateOn = autoRotationEnabled;
		
		rotateTouchId = null;
		rotateStartAngle = rotateCurrentAngle = 0;
		rotatingPiece = null;
		
		// appliedSkin of -1 makes the next draw build the paints for this skin.
		skinIndex = level.getSettings().getInt("SkinIndex", 0);	
		appliedSkin = -1;
		redrawNeeded = true;
		toastMessage = null;
		
		skinChanged = false;
		
		// Layers created for an earlier level are reused and only invalidated, so they are
		// repainted on the next draw.
		if (piecesLayer != null)
			piecesLayer.invalidate();
		else
			piecesLayer = new DrawingTools.OverlayLayer();
		if (overlayLayer != null)
			overlayLayer.invalidate();
		else
			overlayLayer = new DrawingTools.OverlayLayer();
		if (pieceLayers != null) {
			for (int i = 0; i < level.pieces.length; i++) {
				if (pieceLayers[i] != null)
					pieceLayers[i].invalidate();
			}
		} else {
			pieceLayers = new DrawingTools.PieceLayer[level.pieces.length];
			try {
				for (int i = 0; i < level.pieces.length; i++) {
					// Each buffer is a square with a margin of 39 around the piece radius on every
					// side; for example, a radius of 50 gives (50 + 39) * 2 = 178 pixels.
					int size = (int) ((level.pieces[i].getRadius() + 24.0 + 15.0) * 2.0);
					Bitmap buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
					pieceLayers[i] = new DrawingTools.PieceLayer(new Bitmap[] {buffer});
					pieceLayers[i].setValid(false);
				}
			} catch (OutOfMemoryError e) {
				// Free what was allocated, collect and retry from the top
				System.gc();
				for (int i = 0; i < level.pieces.length; i++) {
					if (pieceLayers[i] != null)
						pieceLayers[i].release();
				}
				System.gc();
				for (int i = 0; i < level.pieces.length; i++) {
					int size = (int) ((level.pieces[i].getRadius() + 24.0 + 15.0) * 2.0);
					try {
						Bitmap buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						pieceLayers[i] = new DrawingTools.PieceLayer(new Bitmap[] {buffer});
						pieceLayers[i].setValid(false);
					} catch (OutOfMemoryError f) {
						/* If that didn't work, collect once more and retry */
						System.gc();
						Bitmap buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
						pieceLayers[i] = new DrawingTools.PieceLayer(new Bitmap[] {buffer});
						pieceLayers[i].setValid(false);
					}
				}
			}
		}

		// rebuildCandidates posts one background task per piece to fill candidateCache.
		candidateLoading = new boolean[level.pieces.length];
		candidateCache = new HashMap[level.pieces.length][];
		rebuildCandidates();
		
		// Turns the music off when the level settings disable it.
		if (!level.getSettings().isMusicEnabled()) 
			GameResources.getInstance().music.setState(false, false, 0.3f);
		
		hapticsOn = level.getSettings().isSoundEnabled();
		showTrails = level.getSettings().isTrailsShown();
		// The stored board centre starts at 0,0 until the first simple-mode coverage test sets it.
		centerY = centerX = 0;
	}

	/**
	 * @return <code>true</code> when the current level has been solved
	 */
	public boolean isSolved() {
		return solved;
	}
	
	/**
	 * Applies a batch of touch events in order. An empty batch changes nothing, including
	 * lastReleasedPiece. DOWN either starts a ring rotation of the selected piece, or selects and
	 * raises the topmost piece under the finger, or clears the selection. MOVE updates the
	 * rotation angle or the drag target. UP ends a rotation by settling on the nearest
	 * orientation, or ends a drag by committing the placed state.
	 */
	public synchronized void handleTouches(double elapsed, ArrayList<GRendererView.EventsHandler.TouchEvent> events) {
		if (events.isEmpty())
			return;
		needsRefresh = false;
		lastReleasedPiece = null;
		for (GRendererView.EventsHandler.TouchEvent i : events) {
			if (i.type == GRendererView.EventsHandler.TouchType.DOWN) {
				// A touch while suspended only resumes play, and the rest of this batch is
				// dropped.
				if (suspended) {
					setSuspended(false);
					return;
				}
				overlayLayer.invalidate();
				if (selectedPiece != null) {
					double distance = (ScreenOffset.distanceSquared(i.getPosition(), pieceCenters[selectedPiece]));
					// A touch whose squared distance from the selected piece's centre lies
					// strictly between the two squared ring radii starts a rotation instead of a
					// drag.
					if (distance < app.rotateRingMaxSq && distance > app.rotateRingMinSq) {
						rotateTouchId = i.pointerId;
						ScreenOffset offs = i.getPosition();
						rotatingPiece = selectedPiece;
						rotateStartAngle = Math.atan2(offs.x - pieceCenters[rotatingPiece].x, offs.y - pieceCenters[rotatingPiece].y);
						rotateCurrentAngle = rotateStartAngle;
						// Cancels any pending auto-rotation preview and drops this piece's
						// candidate cache, since its orientation is about to change.
						resetPiece(rotatingPiece);
						pieceLayers[selectedPiece].invalidate();
						continue;
					}
				}
				// Finds the piece with the highest stacking value that contains the touch point,
				// so the piece drawn on top wins.
				int maxz = -1;
				int maxi = -1;
				for (int j = 0; j < level.pieces.length; j++) {
					if (zOrder[j] > maxz && level.pieces[j].contains((float) i.x, (float) i.y)) {
						maxz = zOrder[j];
						maxi = j;
					}
				}
				if (maxi >= 0) {
					// Only a newly selected piece plays the select sound and has its hint angle
					// reset; with auto-rotation on, rotated candidates are offered again and its
					// cache is requested.
					if (selectedPiece == null || maxi != selectedPiece) {
						if (autoRotationEnabled) {
							autoRotateOn = true;
							findSnapTarget(maxi, false);
							onPieceSelected(maxi);
						}
						redrawNeeded = true;
						// The piece counts as snapped while it still sits where it was placed, so
						// releasing it without moving keeps it placed.
						snapped[maxi] = level.isPlaced(maxi);
						selectedPiece = maxi;
						app.selectSound.play(hapticsOn);
						spinAngle[maxi] = 0;
					}
					touchToPiece[i.pointerId] = maxi;
					// The drag target, trail position and drawn centre all start at the piece's
					// current centre, and any preview orientation is dropped.
					dragPositions[maxi] = ghostPositions[maxi] = pieceCenters[maxi] = level.pieces[maxi].getCenter();
					targetOrientation[maxi] = homeOrientation[maxi];
					// Raises the touched piece above every other by giving it a fresh stacking
					// value.
					zOrderMap.remove(zOrder[maxi]);
					zOrder[maxi] = ++zCounter;
					zOrderMap.put(zOrder[maxi], maxi);
					pieceLayers[maxi].invalidate();
				} else {		
					touchToPiece[i.pointerId] = null;
					if (selectedPiece != null)
						app.deselectSound.play(hapticsOn);
					selectedPiece = null;
					redrawNeeded = true;
				}
			} else if (i.type == GRendererView.EventsHandler.TouchType.MOVE) {
				if (rotateTouchId != null && rotateTouchId == i.pointerId) {
					ScreenOffset offs = i.getPosition();								
					rotateCurrentAngle = Math.atan2(offs.x - pieceCenters[rotatingPiece].x, offs.y - pieceCenters[rotatingPiece].y);
				} else {
					if (touchToPiece[i.pointerId] != null) {
						int cp = touchToPiece[i.pointerId];
						dragPositions[cp] = ghostPositions[cp] = new ScreenOffset(i.x, i.y);
						dragged[cp] = true;
					}
				}
			} else if (i.type == GRendererView.EventsHandler.TouchType.UP) {
				if (rotateTouchId != null && rotateTouchId == i.pointerId) {
					//Auto-rotate to nearest slot
					double spinAngle = (rotateCurrentAngle - rotateStartAngle + Math.PI * 4) % (Math.PI * 2) * 8 / Math.PI;
					// Compares each orientation's angle relative to the home orientation with the
					// spin, modulo the symmetry period, and keeps the closest. For example, with
					// period 8, a spin of 5 and an orientation 4 units from home: (4 - 5 + 32) % 8
					// = 7, which is at least 4, so the difference is -1 and its size is 1. The
					// starting bound of 16 is larger than any difference.
					int lminduration = level.pieces[rotatingPiece].symmetry.getPeriod();
					double lminangle = 16;
					int bestp = 0;
					for (int k = 0; k < orientationAngles[rotatingPiece].length; k++) {
						double angleDiff = (((orientationAngles[rotatingPiece][k] - orientationAngles[rotatingPiece][homeOrientation[rotatingPiece]]) + 16 * 2) % 16);
						angleDiff = ((angleDiff - spinAngle + 16 * 2) % lminduration);
						if (angleDiff >= lminduration / 2) angleDiff -= lminduration;
						if (Math.abs(angleDiff) < lminangle) {
							lminangle = Math.abs(angleDiff);
							bestp = k;
						}
					}

					setOrientation(rotatingPiece, bestp);
					if (selectedPiece != null) {
						// Rounds the spin to an even number of units; for example, 5.3 gives
						// (int)(3.15) * 2 = 6. That amount is added to the hint icon angle and to
						// the texture rotation.
						this.spinAngle[selectedPiece] += (int) (spinAngle / 2 + 0.5) * 2;
						accumulatedSpin[selectedPiece] += (int) (spinAngle / 2 + 0.5) * 2;
					}
					pieceLayers[rotatingPiece].invalidate();
					rotateTouchId = null;
					rotatingPiece = null;
				} else {
					if (touchToPiece[i.pointerId] != null) {
						int cp = touchToPiece[i.pointerId];
						checkSolved = true;
						// Ending a drag on a snap position marks the piece placed and, if the snap
						// needs another orientation, swaps in that polygon at the snap position;
						// any other drop marks it unplaced.
						boolean prevSnapped = level.isPlaced(cp);
						if (snapped[cp]) {
							level.setPlaced(cp, true);
							if (dragPositions[cp] != level.pieces[cp].getCenter()) {
								app.snapSound.play(hapticsOn);
							}
							if (targetOrientation[cp] != homeOrientation[cp]) {
								homeOrientation[cp] = targetOrientation[cp];
								level.pieces[cp] = pieceOrientations[cp][homeOrientation[cp]];
								level.pieces[cp].moveTo(dragPositions[cp].x, dragPositions[cp].y, false);
							}
						} else
							level.setPlaced(cp, false);
						// Placed pieces are snap sources for the others, so a change in placement,
						// or a placed piece that may have moved, makes update rebuild every cache.
						if (prevSnapped != level.isPlaced(cp) || (level.isPlaced(cp) && dragPositions[cp] != level.pieces[cp].getCenter()))
							needsRefresh = true;
						// Lets the next update commit this piece's final position and then clear
						// its drag state.
						lastReleasedPiece = cp;
						spinOffset[cp] = 0;
						pieceLayers[cp].invalidate();
					}
					touchToPiece[i.pointerId] = null;
				}
				// After any UP, moves every unplaced piece above the placed ones. The map is
				// iterated in ascending order, so the unplaced pieces keep their order among
				// themselves.
				if (useShadows && !simpleMode) {
					//Restack
					pendingRestack.clear();
					for (Entry<Integer, Integer> entry : zOrderMap.entrySet()) {
						int cp = entry.getValue();
						if (!level.isPlaced(cp))
							pendingRestack.add(cp);
					}
					//Batch such that zIndexes of restack pieces are higher than non-snapped pieces
					for (int k : pendingRestack) {
						zOrderMap.remove(zOrder[k]);
						zOrder[k] = ++zCounter;
						zOrderMap.put(zOrder[k], k);
					}
				}
				overlayLayer.invalidate();
			}
		}
	}
	
	/**
	 * Moves the drawn centre of piece i toward its drag target. First the lag is cut by a factor
	 * of (1 - 10 * elapsed), which drops it to zero when a frame takes 0.1 s or more. Then the
	 * centre may trail the target by at most slideLimit on each axis. For example, a lag of 40,
	 * elapsed 0.016 and a limit of 6 give 33.6, so the centre ends 27.6 behind, having moved 12.4.
	 */
	private void slideTowardTarget(double elapsed, int i) {
		double vx = dragPositions[i].x - pieceCenters[i].x;
		double vy = dragPositions[i].y - pieceCenters[i].y;
		if (vx != 0 || vy != 0) {
			double dx = 0;
			double dy = 0;
			
			if (elapsed < 0.1) {
				dx = vx - vx * 10 * elapsed; 
				dy = vy - vy * 10 * elapsed; 
			}
			
			double sx = 0;
			double sy = 0;
			if (dx > slideLimit) sx = (dx - slideLimit);
			else if (dx < -slideLimit) sx = (dx + slideLimit);

			if (dy > slideLimit) sy = (dy - slideLimit);
			else if (dy < -slideLimit) sy = (dy + slideLimit);
			
			pieceCenters[i] = new ScreenOffset(dragPositions[i].x - sx, dragPositions[i].y - sy);
		}
	}

	/**
	 * Set in loadLevel from the slide scale.
	 */
	private int slideLimit;
	
	/**
	 * Advances one frame: it updates the clock, re-runs the snap search for pieces moved since the
	 * last frame, slides dragged pieces, commits a released piece, runs the coverage test when
	 * requested, and rebuilds candidate caches when placement changed. Once the level is solved it
	 * returns at once, which also stops the timer.
	 */
	public synchronized void update(double elapsed) {
		if (solved)
			return;
		this.elapsed += elapsed;
		clock.update(elapsed);
		for (int i = 0; i < level.pieces.length; i++) {
			if (dragPositions[i] != null) {
				if (dragged[i]) {
					snapped[i] = false;
					// The nearest candidate within the snap radius replaces the drag target, so
					// the piece slides onto the snap position instead of under the finger. If the
					// candidate carries no orientation, the home orientation is kept.
					Entry<ScreenOffset, SnapCandidate> entry = findSnapTarget(i, true);
					if (entry != null) {
						dragPositions[i] = entry.getKey();
						Integer o = entry.getValue().orientation;
						targetOrientation[i] = (o != null ? o : homeOrientation[i]);
						snapped[i] = true;
					} else
						targetOrientation[i] = homeOrientation[i];
					dragged[i] = false;
				}
				ScreenOffset tmp = pieceCenters[i];
				slideTowardTarget(elapsed, i);
				// The polygon is moved only when the centre actually changed; otherwise the old
				// centre object is kept.
				if (!ScreenOffset.isSame(tmp, pieceCenters[i]))
					level.pieces[i].moveTo(pieceCenters[i].x, pieceCenters[i].y, false);
				else
					pieceCenters[i] = tmp;
			}
			// For the piece released in the last touch batch, a snapped drop swaps in the target
			// orientation and puts the piece exactly on the snap position. Clearing the drag
			// target then ends sliding and makes draw treat the piece as at rest.
			if (lastReleasedPiece != null && lastReleasedPiece == i) {
				if (snapped[i] && dragPositions[i] != null) {
					homeOrientation[i] = targetOrientation[i];
					level.pieces[i] = pieceOrientations[i][homeOrientation[i]];
					pieceCenters[i] = dragPositions[i];
					level.pieces[i].moveTo(pieceCenters[i].x, pieceCenters[i].y, false);
					needsRefresh = true;
				}
				dragPositions[i] = ghostPositions[i] = null;
				lastReleasedPiece = null;
			}
		}
		if (checkSolved) {
			double areaAcum = 0;
			double boardArea = level.board.getArea();
			
			//Adjust board position based on the size of figures in it 
			if (simpleMode) {
				// In simple mode the board is first moved to the area-weighted centroid of the
				// pieces. For example, areas 1 and 3 at x = 0 and x = 4 give centerX = 3. This
				// lets the coverage test judge the shape wherever the player has assembled it.
				double xc = 0, yc = 0, w = 0;
				for (int i = 0; i < level.pieces.length; i++) {
					ScreenOffset c = level.pieces[i].getCenter();
					double tmp = level.pieces[i].getArea();
					xc += c.x * tmp;
					yc += c.y * tmp;
					w += tmp;
				}
				centerX = xc / w;
				centerY = yc / w;
				level.board.moveTo(centerX, centerY, false);
			}
			
			// The net coverage adds each piece's area inside the board and subtracts twice each
			// overlap it has with another piece. Each overlapping pair is visited from both
			// pieces, so a board of 100 with 98 in-board area and one overlap of 1 gives 98 - 2 -
			// 2 = 94.
			for (int i = 0; i < level.pieces.length; i++) {
				TPolygon p = level.board.intersect(level.pieces[i]);
				// A piece with no part on the board stops the sum, so the pieces after it add
				// nothing.
				if (p == null) {
					break;
				}
				double pArea = p.getArea();
				/* Unless the level uses the alternate layout, piece 3 must cover a minimum share of the board */
				if (!level.altLayout && i == 3 && pArea / boardArea < 0.0842) {
					areaAcum = 0;
					break;
				}
				areaAcum += pArea;
				for (int j = 0; j < level.pieces.length; j++) {
					if (i == j)
						continue;
					p = level.pieces[i].intersect(level.pieces[j]);
					if (p != null)
						areaAcum -= p.getArea() * 2;
				}
			}
			if (areaAcum / boardArea > solvedThreshold) {
				solved = true;
				clearing = false;
			}
			checkSolved = false;
		}
		if (needsRefresh) {
			rebuildCandidates();
			needsRefresh = false;
		}
	}
	
	/**
	 * Board centre last set by the simple-mode coverage test; draw moves the board back here while
	 * suspended.
	 */
	private double centerX, centerY;

	@SuppressWarnings("unchecked")
	private Entry<ScreenOffset, SnapCandidate> findSnapTarget(final int i, boolean select) {
		Entry<ScreenOffset, SnapCandidate> best = null;
		if (candidateCache[i] == null) {
			if (candidateLoading[i])
				return best;
			candidateLoading[i] = true;
			BackgroundWorker.getInstance().post(new Runnable() {
				@Override
				public void run() {
					// The task does nothing once the level is solved; otherwise it clears the
					// loading flag so a later cache reset can post a new task.
					if (solved)
						return;
					candidateLoading[i] = false;

					HashMap<ScreenOffset, SnapCandidate>[] cache = new HashMap[2];

					// Slot 0 starts with positions against the board in the current orientation;
					// in simple mode it starts empty.
					if (!simpleMode)
						cache[0] = level.board.findSnapPositions(level.pieces[i], 0, true, false, null);
					else
						cache[0] = new HashMap<ScreenOffset, SnapCandidate>();

					// A copy is moved to each candidate position so the overlap test does not move
					// the live piece.
					TPolygon pp = level.pieces[i].copy();
					for (int j = 0; j < level.pieces.length; j++) {
						if (j == i || !level.isPlaced(j))
							continue;
						// Adds positions against each placed piece, dropping any where the moved
						// copy covers more than 1 percent of that piece's overlap ratio.
						HashMap<ScreenOffset, SnapCandidate> candidates = level.pieces[j].findSnapPositions(level.pieces[i], 0, false, simpleMode, null);
						Iterator<Entry<ScreenOffset, SnapCandidate>> iterator = candidates.entrySet().iterator();
						while (iterator.hasNext()) {
							Entry<ScreenOffset, SnapCandidate> entry = iterator.next();
							if (level.pieces[j].overlapRatio(pp.moveTo(entry.getKey().x, entry.getKey().y, false)) > 0.01)
								iterator.remove();
						}
						mergeCandidates(cache[0], candidates);
					}

					if (!simpleMode) {
						//Keep high-scoring candidates and those lying on the board
						for (Iterator<Entry<ScreenOffset, SnapCandidate>> iterator = cache[0].entrySet().iterator(); iterator.hasNext();) {
							Entry<ScreenOffset, SnapCandidate> entry = iterator.next();
							// && binds tighter than ||, so a candidate stays if its score is above
							// 800, or if its position is inside the board and the moved copy lies
							// at least 95 percent on the board.
							if (entry != null && entry.getValue() != null && entry.getValue().score != null
									&& entry.getValue().score > 800
									|| level.board.contains(entry.getKey().x, entry.getKey().y)
									&& !(level.board.overlapRatio(pp.moveTo(entry.getKey().x, entry.getKey().y, false)) < 0.95))
								continue;
							iterator.remove();
						}
					}

					// Slot 1 gathers positions for every other orientation against the board and
					// the placed pieces, each call passing 200 and the orientation index. It keeps
					// only positions inside the board where the rotated copy is at least 99
					// percent on the board, then drops merged scores below 450.
					if (autoRotationEnabled && !simpleMode) {
						cache[1] = new HashMap<ScreenOffset, SnapCandidate>();
						for (int j = 0; j < pieceOrientations[i].length; j++) {
							if (j == homeOrientation[i])
								continue;
							TPolygon from = pieceOrientations[i][j];
							HashMap<ScreenOffset, SnapCandidate> candidates = level.board.findSnapPositions(from, 200, true, false, j);
							for (int k = 0; k < level.pieces.length; k++) {
								if (k == i || !level.isPlaced(k))
									continue;
								HashMap<ScreenOffset, SnapCandidate> candidates2 = level.pieces[k].findSnapPositions(from, 200, false, false, j);
								mergeCandidates(candidates, candidates2);
							}
							TPolygon fp = from.copy();
							for (Iterator<Entry<ScreenOffset, SnapCandidate>> iterator = candidates.entrySet().iterator(); iterator.hasNext();) {
								Entry<ScreenOffset, SnapCandidate> entry = iterator.next();
								if (level.board.contains(entry.getKey().x, entry.getKey().y)
										&& !(level.board.overlapRatio(fp.moveTo(entry.getKey().x, entry.getKey().y, false)) < 0.99))
									continue;
								iterator.remove();
							}
							mergeCandidates(cache[1], candidates);
						}
						for (Iterator<Entry<ScreenOffset, SnapCandidate>> iterator = cache[1].entrySet().iterator(); iterator
								.hasNext();) {
							Entry<ScreenOffset, SnapCandidate> entry = iterator.next();
							if (entry.getValue().score < 450)
								iterator.remove();
						}
					}
					// Publishes the finished cache. A piece still being dragged away from its own
					// centre and not yet snapped is flagged as dragged, so the next update
					// searches the new candidates without waiting for another move.
					candidateCache[i] = cache;
					/* Re-run the snap search for a piece that is still being dragged */
					if (dragPositions[i] != null && dragPositions[i] != level.pieces[i].getCenter() && !snapped[i])
						dragged[i] = true;
				}
			});
		}
		if (select) {
			HashMap<ScreenOffset, SnapCandidate>[] cache = candidateCache[i];
			if (cache != null && dragPositions[i] != null) {
				// The starting bound of 10000 caps squared distances, so a candidate must be
				// closer than both this and the snap radius.
				double tmp = 10000;
				for (Entry<ScreenOffset, SnapCandidate> entry : cache[0].entrySet()) {
					double distance = ScreenOffset.distanceSquared(entry.getKey(), dragPositions[i]);
					if (distance < snapRadiusSquared && distance < tmp) {
						best = entry;
						tmp = distance;
					}
				}
				// Rotated candidates count only while autoRotateOn is set, and one must be
				// strictly closer than the best match in the current orientation to replace it.
				if (autoRotateOn && cache[1] != null) {
					for (Entry<ScreenOffset, SnapCandidate> entry : cache[1].entrySet()) {
						double distance = ScreenOffset.distanceSquared(entry.getKey(), dragPositions[i]);
						if (distance < snapRadiusSquared && distance < tmp) {
							best = entry;
							tmp = distance;
						}
					}
				}
			}
		}
		return best;
	}

	/**
	 * Merges src into dest, matching positions with ScreenOffset.isSame by a linear scan of dest.
	 * For the same orientation the scores add up minus 100, so 500 and 400 give 800. For a
	 * different orientation the higher score wins and brings its orientation. An unmatched entry
	 * is inserted as the same SnapCandidate object that src holds.
	 */
	private void mergeCandidates(HashMap<ScreenOffset, SnapCandidate> dest, HashMap<ScreenOffset, SnapCandidate> src) {
		for (Entry<ScreenOffset, SnapCandidate> entry : src.entrySet()) {
			boolean found = false;
			ScreenOffset o = entry.getKey();
			for (Iterator<Entry<ScreenOffset, SnapCandidate>> i1 = dest.entrySet().iterator(); i1.hasNext();) {
				Entry<ScreenOffset, SnapCandidate> entry2 = i1.next();
				if (!ScreenOffset.isSame(o, entry2.getKey()))
					continue;
				if (entry2.getValue().orientation == entry.getValue().orientation) {
					SnapCandidate sv = entry2.getValue();
					sv.score = sv.score + entry.getValue().score - 100;
				} else if (entry2.getValue().score < entry.getValue().score) {
					entry2.getValue().score = entry.getValue().score;
					entry2.getValue().orientation = entry.getValue().orientation;
				}
				found = true;
				break;
			}
			if (!found)
				dest.put(o, entry.getValue());
		}
	}
	
	/**
	 * Drops every cache and requests new ones. A piece whose earlier task has not started keeps
	 * its loading flag, so no second task is posted for it.
	 */
	private void rebuildCandidates() {
		for (int i = 0; i < level.pieces.length; i++) {
			candidateCache[i] = null;
			findSnapTarget(i, false);
		}
	}

	/**
	 * Switches piece i to orientation index newOrientation around its current centre. A placed
	 * piece that changes orientation becomes unplaced and every cache is rebuilt, since other
	 * pieces may have been snapping against it.
	 */
	private void setOrientation(int i, int newOrientation) {
		if (homeOrientation[i] != newOrientation && level.isPlaced(i)) {
			level.setPlaced(i, false);
			rebuildCandidates();
		}
		homeOrientation[i] = newOrientation;
		
		ScreenOffset offs = level.pieces[i].getCenter();			
		level.pieces[i] = pieceOrientations[i][homeOrientation[i]];
		level.pieces[i].moveTo(offs.x, offs.y, false);
		
		checkSolved = true;
		resetPiece(i);
	}
	
	/**
	 * Cancels any preview orientation for piece i and turns autoRotateOn off, so later drags offer
	 * only the current orientation until a new selection. It drops i's cache and requests one for
	 * the selected piece, which is i in the rotation paths.
	 */
	private void resetPiece(int i) {
		autoRotateOn = false;
		redrawNeeded = true;
		targetOrientation[i] = homeOrientation[i];
		spinOffset[i] = 0;
		candidateCache[i] = null;
		if (selectedPiece != null)
			findSnapTarget(selectedPiece, false);
	}
	
	/**
	 * Calls flip(true) on the selected piece around its centre, rebuilds its orientation list from
	 * the result, and resets the home orientation to the index whose stored angle is 0. If that
	 * index changed and the piece was placed, it is unplaced and all caches are rebuilt; otherwise
	 * only this piece's cache is.
	 */
	public synchronized void finishRotation() {
		if (selectedPiece == null)
			return;
		
		ScreenOffset offs = level.pieces[selectedPiece].getCenter();
		level.pieces[selectedPiece].flip(true);
		level.pieces[selectedPiece].moveTo(offs.x, offs.y, false);
		
		pieceLayers[selectedPiece].invalidate();

		app.selectSound.play(hapticsOn);

		boolean changed = false;
		for (int k = 0; k < orientationAngles[selectedPiece].length; k++) {
			if (orientationAngles[selectedPiece][k] == 0) {
				if (homeOrientation[selectedPiece] != k)
					changed = true;
				homeOrientation[selectedPiece] = k;
				break;
			}
		}
		pieceOrientations[selectedPiece] = level.pieces[selectedPiece].getOrientations();
		checkSolved = true;
		
		if (changed && level.isPlaced(selectedPiece)) {
			level.setPlaced(selectedPiece, false);
			rebuildCandidates();
		} else {
			candidateCache[selectedPiece] = null;
			findSnapTarget(selectedPiece, false);
		}
		targetOrientation[selectedPiece] = homeOrientation[selectedPiece];
		spinOffset[selectedPiece] = 0;		
	}

	private synchronized void onPieceSelected(int selectedPiece) {	}

	/**Reports a pending skin change once.
	 *
	 * @return true when the level skin has changed.
	 */
	public boolean consumeSkinChange() {
		if (skinChanged) {
			skinChanged = false;
			return true;
		}
		return false;
	}

	/**
	 * Steps to the next skin, wrapping from 5 to 0, and saves the choice. Invalidating every layer
	 * makes the next draw, which sees appliedSkin differ, rebuild the paints and repaint
	 * everything.
	 */
	public synchronized void cycleSkin() {
		skinIndex = (skinIndex + 1) % skinCount;
		level.getSettings().putInt("SkinIndex", skinIndex);
		skinChanged = true;

		piecesLayer.invalidate();
		overlayLayer.invalidate();
		for (int i = 0; i < level.pieces.length; i++)
			pieceLayers[i].invalidate();

	}

	/**
	 * Flips the auto-rotation setting, saves it and queues the matching toast text. Caches are
	 * rebuilt because slot 1 is built only while auto-rotation is enabled.
	 */
	public synchronized void toggleAutoRotation() {
		if (autoRotationEnabled) {
			autoRotationEnabled = false;
			autoRotateOn = false;
			level.getSettings().putBoolean("AutoRotationEnabled", autoRotationEnabled);
			toastMessage = autoRotateOffText;
		} else {
			autoRotateOn = true;
			if (!autoRotationEnabled) {
				autoRotationEnabled = true;
				level.getSettings().putBoolean("AutoRotationEnabled", autoRotationEnabled);
				toastMessage = autoRotateOnText;
			}
		}
		redrawNeeded = true;
		rebuildCandidates();
	}
	
	public enum AutorotationState {
		ENABLED, MANUAL, DISABLED	
	}
	
	/**
	 * MANUAL means auto-rotation is enabled but was turned off for the current selection after a
	 * manual rotation.
	 */
	public AutorotationState getAutorotationState() {
		if (!autoRotationEnabled) return AutorotationState.DISABLED;
		else {
			if (!autoRotateOn) return AutorotationState.MANUAL;
			else return AutorotationState.ENABLED;
		}
	}
	
	/** Reports whether the screen must be redrawn because the state changed.
 	*
 	* @return true if the screen must be redrawn; this call resets
 	* the flag for the next update.	
 	*/
	public boolean consumeRedraw() {
		if (redrawNeeded) {
			redrawNeeded = false;
			return true;
		}
		return false;
	}
	
	public String consumeToastMessage() {
		String ret = toastMessage;
		toastMessage = null;
		return ret;
	}
	
	public boolean hasSelection() {
		return (selectedPiece != null);
	}
	
	/**
	 * Both timer paints use 16 as their base size, scaled by the font scale and this factor.
	 */
	public void setTextScale(float textScale) {
		this.textScale = textScale;
		if (timerPaint != null) {
			timerPaint.setTextSize(16 * app.fontScale * textScale);
		}
		if (timerLabelPaint != null) {
			timerLabelPaint.setTextSize(16 * app.fontScale * textScale);
		}
	}
	
	public synchronized void setSuspended(boolean flag) {
		// Resuming invalidates the background and overlay so the board and pieces are repainted.
		if (suspended && !flag) {
			piecesLayer.invalidate();
			overlayLayer.invalidate();			
		}
		suspended = flag;		
	}

	public boolean isSuspended() {
		return suspended;
	}
	
	public String getTimeText() {
		return (showTimer ? timeText : null);
	}
	
	/**
	 * Draws one frame into the bitmap: it rebuilds paints when the skin changed, paints or
	 * restores the cached background, then draws pieces from bottom to top, followed by the board
	 * border, hint icon and timer. Pieces below the first active piece come from the overlay
	 * snapshot when it is valid. Piece shadows come from per-piece bitmaps redrawn only when
	 * invalid.
	 */
	public synchronized void draw(double elapsed, Bitmap canvasArg) {
		if (canvas == null)
			canvas = new Canvas(canvasArg);
		/* If skin has changed we re-apply the colors */
		if (appliedSkin != skinIndex) {
			appliedSkin = skinIndex;
			timerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			timerPaint.setColor(0x8a000000);
			timerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			timerPaint.setTextSize(16f * app.fontScale * textScale);			
			timerLabelPaint = new Paint(timerPaint);
			timerLabelPaint.setTextAlign(Paint.Align.RIGHT);
			fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fadeAlpha = 0;
			hintBitmap = app.rotateHint;
			if (shaderMatrix == null) shaderMatrix = new Matrix();
			elevatedPieces = false;
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			glowPaint = null;
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setAlpha(0); //Hidden by default
			strokePaint.setStyle(Paint.Style.STROKE);
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(0.7f * app.scale);
			borderPaint.setAlpha(0); //Hidden by default
			useShadows = false; //Hidden by default
			useElevation = false; //Hidden by default
			highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			highlightPaint.setStyle(Paint.Style.STROKE);
			highlightPaint.setStrokeWidth(0.7f * app.scale);
			highlightPaint.setColor(0x0);
			ghostPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			ghostPaint.setStyle(Paint.Style.STROKE);
			ghostPaint.setStrokeWidth(0.7f * app.scale);
			ghostPaint.setPathEffect(new DashPathEffect(new float[] { 5 * app.scale, 8 * app.scale }, 0));
			ghostPaint.setColor(0x77000000);
			selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			selectedPaint.setStyle(Paint.Style.STROKE);
			selectedPaint.setStrokeWidth(0.7f * app.scale);
			selectedPaint.setColor(0x0);
			if (pieceFillPaints == null) {
				pieceFillPaints = new Paint[level.pieces.length];
				for (int i = 0; i < level.pieces.length; i++) {
					pieceFillPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				}
			}
			for (int i = 0; i < level.pieces.length; i++) {
				pieceFillPaints[i].reset();
				pieceFillPaints[i].setFlags(Paint.ANTI_ALIAS_FLAG);
			}
			if (pieceShadowPaints == null) {
				pieceShadowPaints = new Paint[level.pieces.length];
				for (int i = 0; i < level.pieces.length; i++) {
					pieceShadowPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				}
			}
			for (int i = 0; i < level.pieces.length; i++) {
				pieceShadowPaints[i].reset();
				pieceShadowPaints[i].setFlags(Paint.ANTI_ALIAS_FLAG);
			}

			switch (skinIndex) {
			
			case 0:
				backgroundPaint = app.skin0Background;

				fillPaint.setColor(0x885d4037);				
				
				glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				glowPaint.setShader(app.skin0Background.getShader());
				glowPaint.setAlpha(127);
				glowPaint.setMaskFilter(new BlurMaskFilter(5 * app.scale, BlurMaskFilter.Blur.INNER));
				
				strokePaint.setColor(0x555d4037);				
				strokePaint.setStrokeWidth(1 * app.scale);
			
				borderPaint.setColor(0x555d4037);					
				
				
				// The alternate layout gives the same seven colors to other piece indices.
				if (getLevel().altLayout) {
					pieceFillPaints[5].setColor(0xffffb74d);
					pieceFillPaints[0].setColor(0xffab47bc);
					pieceFillPaints[6].setColor(0xff64b5f6);
					pieceFillPaints[1].setColor(0xffef5350);
					pieceFillPaints[4].setColor(0xff66bb6a);
					pieceFillPaints[2].setColor(0xfff06292);
					pieceFillPaints[3].setColor(0xfffff176);

					pieceShadowPaints[5].setColor(0xffff9800);
					pieceShadowPaints[0].setColor(0xff8e24aa);
					pieceShadowPaints[6].setColor(0xff2196f3);
					pieceShadowPaints[1].setColor(0xffe53935);
					pieceShadowPaints[4].setColor(0xff43a047);
					pieceShadowPaints[2].setColor(0xffec407a);
					pieceShadowPaints[3].setColor(0xffffeb3b);
				} else  {
					pieceFillPaints[0].setColor(0xffffb74d);
					pieceFillPaints[1].setColor(0xffab47bc);
					pieceFillPaints[2].setColor(0xff64b5f6);
					pieceFillPaints[3].setColor(0xffef5350);
					pieceFillPaints[4].setColor(0xff66bb6a);
					pieceFillPaints[5].setColor(0xfff06292);
					pieceFillPaints[6].setColor(0xfffff176);

					pieceShadowPaints[0].setColor(0xffff9800);
					pieceShadowPaints[1].setColor(0xff8e24aa);
					pieceShadowPaints[2].setColor(0xff2196f3);
					pieceShadowPaints[3].setColor(0xffe53935);
					pieceShadowPaints[4].setColor(0xff43a047);
					pieceShadowPaints[5].setColor(0xffec407a);
					pieceShadowPaints[6].setColor(0xffffeb3b);
				}
				
				useShadows = true;
				useElevation = true;
				highlightPaint.setColor(0x44000000);
				selectedPaint.setColor(0x77000000);
			
				timerLabelPaint.setColor(0xff5d4037);
				break;
				
			case 1:
				backgroundPaint = app.skin1Background;

				fillPaint.setColor(0x00ffffff);				
				
				if (simpleMode) {
					strokePaint.setPathEffect(new DashPathEffect(new float[] { 4 * app.scale, 4 * app.scale }, 0));
					strokePaint.setStrokeWidth(1.5f * app.scale);
					borderPaint.setPathEffect(new DashPathEffect(new float[] { 4 * app.scale, 4 * app.scale }, 0));
				} else {
				    strokePaint.setPathEffect(new DashPathEffect(new float[] { 10 * app.scale, 10 * app.scale }, 0));
				    strokePaint.setStrokeWidth(3 * app.scale);
				    borderPaint.setPathEffect(new DashPathEffect(new float[] { 10 * app.scale, 10 * app.scale }, 0));
				}
				
				strokePaint.setColor(0xffe0e0e0);
				
				borderPaint.setColor(0xffe0e0e0);					
							

				for (int i = 0; i < level.pieces.length; i++) {
					pieceFillPaints[i].setShader(app.skin1PieceTexture.getShader());
					if (!app.simpleEffects)
						pieceFillPaints[i].setMaskFilter(new EmbossMaskFilter(new float[] { 1, 5, 4 }, 0.8f, 2.5f * app.scale, 2.5f * app.scale));
					pieceShadowPaints[i].setShader(pieceFillPaints[i].getShader());
					pieceShadowPaints[i].setMaskFilter(pieceFillPaints[i].getMaskFilter());				
				}

				highlightPaint.setColor(0x55000000);
				ghostPaint.setColor(0x77ffffff);
				useShadows = true;
				useElevation = (app.flatPieces ? false : true);
				hintBitmap = app.rotateHintAlt;
				
				timerLabelPaint.setColor(0xffe0e0e0);
				
				break;
				
			case 2:
				backgroundPaint = app.skin2Background;

				
				fillPaint.setColor(0xffffffff);				
				elevatedPieces = true;
				
				borderPaint.setColor(0x22000000);
				
				if (getLevel().altLayout) {
					pieceFillPaints[5].setColor(0xffffb74d);
					pieceFillPaints[0].setColor(0xffab47bc);
					pieceFillPaints[6].setColor(0xff64b5f6);
					pieceFillPaints[1].setColor(0xffef5350);
					pieceFillPaints[4].setColor(0xff66bb6a);
					pieceFillPaints[2].setColor(0xfff06292);
					pieceFillPaints[3].setColor(0xfffff176);
				} else {
					pieceFillPaints[0].setColor(0xffffb74d);
					pieceFillPaints[1].setColor(0xffab47bc);
					pieceFillPaints[2].setColor(0xff64b5f6);
					pieceFillPaints[3].setColor(0xffef5350);
					pieceFillPaints[4].setColor(0xff66bb6a);
					pieceFillPaints[5].setColor(0xfff06292);
					pieceFillPaints[6].setColor(0xfffff176);
				}

				
				for (int i = 0; i < level.pieces.length; i++) {
					pieceShadowPaints[i].setColor(pieceFillPaints[i].getColor());
					if (!app.simpleEffects)
						pieceFillPaints[i].setMaskFilter(new EmbossMaskFilter(new float[] { 1, 5, 5 }, 0.6f, 4.0f * app.scale, 2.0f * app.scale));
					pieceShadowPaints[i].setMaskFilter(pieceFillPaints[i].getMaskFilter());				
				}
				
				ghostPaint.setColor(0x55000000);
				highlightPaint.setColor(0x88aaaaaa);
				useShadows = false;
				useElevation = false;
				break;

			case 3:
				backgroundPaint = app.skin3Background;

				fillPaint.setColor(0xffffffff);				
				strokePaint.setColor(0xaa9e9e9e);
				elevatedPieces = true;
				
				borderPaint.setColor(0x30ffffff);
				
				pieceFillPaints[0].setColor(0xff8e24aa);
				pieceFillPaints[1].setColor(0xff8e24aa);
				pieceFillPaints[2].setColor(0xffab47bc);
				pieceFillPaints[3].setColor(0xff6a1b9a);
				pieceFillPaints[4].setColor(0xff7b1fa2);
				pieceFillPaints[5].setColor(0xff9c27b0);
				pieceFillPaints[6].setColor(0xff9c27b0);
				
				for (int i = 0; i < level.pieces.length; i++) {
					pieceShadowPaints[i].setColor(pieceFillPaints[i].getColor());
				}
				
				ghostPaint.setColor(0x55000000);
				highlightPaint.setColor(0x44ffffff);
				useShadows = true;
				useElevation = (app.flatPieces ? false : true);
				timerLabelPaint.setColor(0xff6a1b9a);
				break;
			case 4:
				backgroundPaint = app.skin4Background;

				fillPaint.setColor(0x00ffffff);
				
				strokePaint.setColor(0xff7986cb);
								
				
				if (simpleMode) {
					strokePaint.setPathEffect(new DashPathEffect(new float[] { 4 * app.scale, 4 * app.scale }, 0));
					strokePaint.setStrokeWidth(1.8f * app.scale);
					borderPaint.setPathEffect(new DashPathEffect(new float[] { 4 * app.scale, 4 * app.scale }, 0));
				} else {
				    strokePaint.setPathEffect(new DashPathEffect(new float[] { 10 * app.scale, 10 * app.scale }, 0));
				    strokePaint.setStrokeWidth(4 * app.scale);
				    borderPaint.setPathEffect(new DashPathEffect(new float[] { 10 * app.scale, 10 * app.scale }, 0));
				}
				
				borderPaint.setColor(0xff7986cb);			
				borderPaint.setStrokeWidth(1 * app.scale);

				for (int i = 0; i < level.pieces.length; i++) {
					pieceFillPaints[i].setShader(app.skin4PieceTexture.getShader());
					if (!app.simpleEffects)
						pieceFillPaints[i].setMaskFilter(new EmbossMaskFilter(new float[] { 1, 5, 5 }, 0.7f, 3 * app.scale, 2.5f * app.scale));
					pieceShadowPaints[i].setShader(pieceFillPaints[i].getShader());
					pieceShadowPaints[i].setMaskFilter(pieceFillPaints[i].getMaskFilter());				
				}
			
				highlightPaint.setColor(0x55000000);
				useShadows = true;
				useElevation = (app.flatPieces ? false : true);
				timerLabelPaint.setColor(0xff7986cb);
				break;
			case 5:
				backgroundPaint = app.skin5Background;

				
				fillPaint.setColor(0xffb2dfdb);
				
				elevatedPieces = true;
				
				pieceFillPaints[0].setColor(0xff00897b);
				pieceFillPaints[1].setColor(0xff00897b);
				pieceFillPaints[2].setColor(0xff26a69a);
				pieceFillPaints[3].setColor(0xff00695c);
				pieceFillPaints[4].setColor(0xff00796b);
				pieceFillPaints[5].setColor(0xff009688);
				pieceFillPaints[6].setColor(0xff009688);

				for (int i = 0; i < level.pieces.length; i++) {
					pieceShadowPaints[i].setColor(pieceFillPaints[i].getColor());				
				}

				highlightPaint.setColor(0x55ffffff);
				useShadows = true;
				useElevation = true;
				timerLabelPaint.setColor(0xff00695c);
				break;
			}
		}
		Path mainShape = (!simpleMode ? level.board.getPath() : sceneShape.getPath());
		// While suspended, the board is moved back to its stored centre, reset if it does not
		// contain the point at the screen's width and height, and both cached layers are repainted
		// on every frame.
		if (suspended) {
			/* Restore the board position while suspended */
			level.board.moveTo(centerX, centerY, false);
			if (!level.board.contains(ScreenTools.screenWidth, ScreenTools.screenHeight))
				level.resetBoard();
			mainShape = level.board.getPath();
			piecesLayer.invalidate();
			overlayLayer.invalidate();
		}
		// The background layer holds the fill, the board's elevation, fill, glow and outline. When
		// it is valid and the overlay is not, restoring it gives the overlay a clean board to be
		// rebuilt on.
		if (!piecesLayer.isValid()) {
			/* Background layer with the board shape */
			DrawingTools.fill(canvas, backgroundPaint);

			if (elevatedPieces)
				DrawingTools.drawElevation(canvas, mainShape, DrawingTools.Elevation.EVEL2dp, true);
			if (fillPaint.getAlpha() != 0)
				canvas.drawPath(mainShape, fillPaint);
			if (glowPaint != null)
				canvas.drawPath(mainShape, glowPaint);
			if (strokePaint.getAlpha() != 0)
				canvas.drawPath(mainShape, strokePaint);
			piecesLayer.save(canvasArg);
		} else {
			if (!overlayLayer.isValid())
				piecesLayer.restore(canvas); //Skip re-drawing static background layer
		}
		
		// The live ring-rotation angle in sixteenths, computed as in handleTouches.
		double spinAngle = 0;
		if (rotateTouchId != null)
			spinAngle = (rotateCurrentAngle - rotateStartAngle + Math.PI * 4) % (Math.PI * 2) * 8 / Math.PI;
		// The first piece that is dragged, rotating or selected marks a boundary. If the overlay
		// is invalid, everything drawn up to it is saved as the new overlay; if it is valid, the
		// pieces below are skipped and the saved overlay is restored instead. With no active piece
		// and a valid overlay, every piece is skipped and the overlay is restored after the loop.
		boolean overlayReady = overlayLayer.isValid(); //Pieces below the active ones are reused from the cached overlay
		boolean overlayDrawn = false;
		for (java.util.Map.Entry<Integer, Integer> entry : zOrderMap.entrySet()) {
			int i = entry.getValue();
			TPolygon p = level.pieces[i];
			if (!overlayDrawn && (dragPositions[i] != null || (rotateTouchId != null && rotatingPiece == i) || (selectedPiece != null && selectedPiece == i))) {
				if (!overlayLayer.isValid()) {
					overlayLayer.save(canvasArg);
					overlayDrawn = true;
				} else {
					overlayLayer.restore(canvas);
					overlayReady = false;
					overlayDrawn = true;
				}
			}

			if (overlayReady)
				continue;

			// The shadow bitmap is drawn by moving the polygon to the bitmap's centre and then
			// back. Dragged pieces get the lifted elevation when useElevation is set, and unplaced
			// resting pieces get the resting one when useShadows is set.
			if (!pieceLayers[i].isValid()) {
				Canvas c = pieceLayers[i].getCanvas(0);

				ScreenOffset c2 = p.getCenter();
				p.moveTo((float) (pieceLayers[i].getWidth(0)) / 2, (float) (pieceLayers[i].getHeight(0)) / 2, false);
				pieceLayers[i].setShadowed(false);

				if (dragPositions[i] != null) {
					if (useElevation) {
						DrawingTools.drawElevation(c, p.getPath(), DrawingTools.Elevation.EVEL8dp, false);
						pieceLayers[i].setShadowOffset(app.liftedShadowOffset);
						pieceLayers[i].setShadowed(true);
					}
				} else {
					if (!level.isPlaced(i) && useShadows) {
						DrawingTools.drawElevation(c, p.getPath(), DrawingTools.Elevation.EVEL2dp, false);
						pieceLayers[i].setShadowOffset(app.restingShadowOffset);
						pieceLayers[i].setShadowed(true);
					}
				}
				p.moveTo(c2.x, c2.y, false);

				pieceLayers[i].setValid(true);
			}

			// A ring-rotated piece is drawn as a copy rotated by the live spin. A piece with a
			// pending preview orientation advances spinOffset toward the target through snapAngle
			// and adds the same step to its hint and texture angles.
			Double angle = null;
			if (rotateTouchId != null && rotatingPiece == i) {
				p = level.pieces[i].copy().rotate(spinAngle).moveTo(pieceCenters[i].x, pieceCenters[i].y, false);
				angle = spinAngle;
			} else {
				if (!(targetOrientation[i] == homeOrientation[i] && spinOffset[i] == 0)) {
					double totalAngle = orientationAngles[i][targetOrientation[i]] - orientationAngles[i][homeOrientation[i]];

					double delta = snapAngle(totalAngle, spinOffset[i], elapsed, level.pieces[i].symmetry, true);
					this.spinAngle[i] += delta;
					accumulatedSpin[i] += delta;
					spinOffset[i] = snapAngle(totalAngle, spinOffset[i], elapsed, level.pieces[i].symmetry, false);
					angle = spinOffset[i];
					p = level.pieces[i].copy().rotate(angle).moveTo(pieceCenters[i].x, pieceCenters[i].y, false);
				}
			}

			// Rotates a textured piece's shader by its total spin at 22.5 degrees per unit about
			// the piece's origin, so the texture turns with the piece.
			if (pieceFillPaints[i].getShader() != null) {
				double totAngle = 0;
				ScreenOffset c = p.getCenter();
				ScreenOffset c2 = level.getPieceOrigin(i, simpleMode);
				totAngle += accumulatedSpin[i];
				if (rotatingPiece != null && rotatingPiece == i)
					totAngle += spinAngle;
				shaderMatrix.reset();
				shaderMatrix.preTranslate(c2.x - c.x, c2.y - c.y);
				shaderMatrix.setRotate((float) -(totAngle * 22.5), c2.x, c2.y);
				shaderMatrix.postTranslate(c.x - c2.x, c.y - c2.y);
				pieceFillPaints[i].getShader().setLocalMatrix(shaderMatrix);
			}

			// The shadow bitmap is drawn below the piece, shifted down by its offset, and rotated
			// to match when the piece is drawn at an angle.
			if (pieceLayers[i].isShadowed()) {
				if (angle == null)
					pieceLayers[i].draw(0, canvas, p.getCenter().x, p.getCenter().y + pieceLayers[i].getShadowOffset());
				else
					DrawingTools.drawRotated(canvas, pieceLayers[i].getBitmap(0), p.getCenter().x, p.getCenter().y + pieceLayers[i].getShadowOffset(), Math.toRadians(-angle * 22.5), null);
			}

			if (dragPositions[i] != null) {
				if (pieceShadowPaints != null)
					canvas.drawPath(p.getPath(), pieceShadowPaints[i]);
				else
					canvas.drawPath(p.getPath(), pieceFillPaints[i]);
			} else {
				canvas.drawPath(p.getPath(), pieceFillPaints[i]);
			}
				
			// Placed pieces get the selected outline and other pieces the highlight outline, each
			// only when its color is not zero.
			if (level.isPlaced(i) && selectedPaint.getColor() != 0x0)
				canvas.drawPath(p.getPath(), selectedPaint);
			else if (highlightPaint.getColor() != 0x0)
				canvas.drawPath(p.getPath(), highlightPaint);

			// Draws the dashed trail at the finger position by moving the polygon there and back,
			// only while the finger and the drawn centre differ.
			if (dragPositions[i] != null && showTrails && !ScreenOffset.isSame(ghostPositions[i], pieceCenters[i])) {
			    p.moveTo(ghostPositions[i].x, ghostPositions[i].y, false);
				if (highlightPaint.getColor() != 0x0)
					canvas.drawPath(p.getPath(), ghostPaint);
			    p.moveTo(pieceCenters[i].x, pieceCenters[i].y, false);
			}
		}
		
		if (overlayReady)
			overlayLayer.restore(canvas);
		if (!overlayLayer.isValid())
			overlayLayer.save(canvasArg);
		
		/* Paint border outside of all pieces */
		if (borderPaint.getAlpha() != 0)
			canvas.drawPath(mainShape, borderPaint);

		//Draw transparent hint icon around selected piece
		if (selectedPiece != null) {
			// While the selected piece is ring-rotated, the hint follows the live spin. At rest it
			// fades in at 1020 alpha per second, so 0.1 s gives 102, capped at 255. While dragged,
			// the fade restarts from zero.
			if (rotatingPiece != null && rotatingPiece == selectedPiece)
				DrawingTools.drawIcon(canvas, hintBitmap, pieceCenters[selectedPiece], -(spinAngle + this.spinAngle[selectedPiece]));
			else {
				if(dragPositions[selectedPiece] == null) {
					fadeAlpha += (int) (255 * 4 * elapsed);
					if (fadeAlpha > 255)
						fadeAlpha = 255;
					fadePaint.setAlpha(fadeAlpha);
					DrawingTools.drawIconFaded(canvas, hintBitmap, pieceCenters[selectedPiece], -this.spinAngle[selectedPiece], fadePaint);
				} else {
					fadeAlpha = 0;
				}
			}
		}
		
		// Runs delayed tasks even during normal play.
		delayTimer.update(elapsed);
		if (showTimer) {
			// The text is reformatted only when a new whole second starts. For example, 3725 s
			// gives 62 % 60 = 2 minutes and 5 seconds, so "02:05", then the hour prefix makes
			// "1:02:05".
			if ((int) this.elapsed > lastSecond) {
				lastSecond = (int) this.elapsed;
				timeText = String.format("%02d:%02d", lastSecond / 60 % 60, lastSecond % 60);					
				if (lastSecond / 60 >= 60)
					timeText = (lastSecond / 3600) + ":" + timeText;
			}
			canvas.drawText(timeText, ScreenTools.screenWidth - 6 * app.scale, 10 * app.scale + timerLabelPaint.getTextSize(), timerLabelPaint);
		}
	}
	
	/**
	 * Eases a spin offset toward a target angle, both in sixteenths, taking the shortest way
	 * modulo the symmetry period (8 for two-fold, 4 for four-fold, otherwise 16). It shrinks the
	 * remaining distance by (|r| * 4 + 4) * elapsed without overshooting, and returns the new
	 * offset, or with isDelta the step taken, wrapped into half a period. For example, target 4,
	 * offset 0, period 16 and elapsed 0.016: the distance 4 becomes 3.68, so the offset is 0.32
	 * and the step is 0.32.
	 */
	private synchronized double snapAngle(double angleTarget, double angleOffset, double elapsed, TPolygon.Symmetry symmetry, boolean isDelta) {
		double rez = angleTarget - angleOffset;
		int modulator = (symmetry == TPolygon.Symmetry.TWO ? 16 / 2 : (symmetry == TPolygon.Symmetry.FOUR ? 16 / 4 : 16));

		rez = (rez + 16 * 2) % modulator;
		
		if (rez >= modulator / 2) {
			rez = rez - modulator;
			rez = rez + (-rez * 4 + 4) * elapsed;
			if (rez > 0)
				rez = 0;
		} else {
			rez = rez - (rez * 4 + 4) * elapsed;
			if (rez < 0)
				rez = 0;
		}
		
		if (!isDelta)
			rez = angleTarget - rez;
		else {
			rez = angleTarget - rez - angleOffset;
		    if (rez < modulator / 2) rez += modulator;
		    if (rez >= modulator / 2) rez -= modulator;
		}
		
		return rez;
	}
	
	/**
	 * Clear-animation phase: 0 darkens the screen, 1 runs light trails around the board outline,
	 * and 2 or above shows fireworks.
	 */
	private int clearPhase;
	/**
	 * Seconds spent in the current phase; phase 1 advances it faster as the phase goes on.
	 */
	private float phaseTime;
	private Paint scratchPaint;
	/**
	 * Two measures of the board outline from the same start vertex in opposite directions; both
	 * reach the halfway point, where the trails meet, after half the perimeter.
	 */
	private PathMeasure outerPath, innerPath;
	/**
	 * Six stroke paints layered from wide soft glow to bright core for the trails.
	 */
	private Paint[] ringPaints;
	/**
	 * Point halfway along the outline, where the trails meet and the main firework starts.
	 */
	private ScreenOffset fireworkCenter;
	private EffectGroup effects;
	private FadingBitmap sparkleOverlay;
	private Bitmap sparkleBitmap;
	private FadingBitmap starOverlay;
	private Bitmap starBitmap;
	private Bitmap bonusBitmap;
	private String bonusText;
	private Paint titlePaint;
	private Paint subtitlePaint;
	private boolean bonusShown;
	/**
	 * Reused by draw to rotate piece textures; draw creates it if it is null.
	 */
	private Matrix shaderMatrix = new Matrix();
	
	
	/**
	 * Plays the level-cleared sequence that runs without end. The first call clears the selection
	 * and drags, draws a final frame, saves it as the overlay, builds the outline paths, paints
	 * and bitmaps, and schedules the solved sound for 2500 ms later. Each later call restores the
	 * overlay and advances the current phase.
	 */
	public synchronized void startClearAnimation(double elapsed, Bitmap canvasArg, int bonus) {
		if (!clearing) {
			selectedPiece = null;
			rotateTouchId = null;
			rotatingPiece = null;
			for (int i = 0; i < level.pieces.length; i++)
				dragPositions[i] = ghostPositions[i] = null;
			
			draw(elapsed, canvasArg);
			
			clearing = true;

			overlayLayer.save(canvasArg);
			
			ScreenOffset[] p = level.board.getVertices();
			//Two paths around the board outline, running in opposite directions from a random vertex
			Path outerPath = new Path();
			Path innerPath = new Path();
			// A random start vertex. The reverse index adds twice the vertex count to stay
			// non-negative; for example, start 0, step 0 and 4 vertices give (0 - 1 + 8) % 4 = 3.
			int start = (int) (Math.random() * p.length);
			outerPath.moveTo(p[start].x, p[start].y);
			innerPath.moveTo(p[start].x, p[start].y);
			for (int i = 0; i < p.length; i++) {
				outerPath.lineTo(p[(start + i + 1)%p.length].x, p[(start + i + 1)%p.length].y);
				innerPath.lineTo(p[(start - i - 1 + p.length * 2)%p.length].x, p[(start - i - 1 + p.length * 2)%p.length].y);
			}
			this.outerPath = new PathMeasure(outerPath, false);
			this.innerPath = new PathMeasure(innerPath, false);

			phaseTime = 0;
			clearPhase = 0;
			scratchPaint = null;
			ringPaints = null;
			
			ringPaints = null;
			titlePaint = TextPaints.create(28, app.scale, Paint.Align.CENTER, 0xffffffeb, app.titleTypeface);
			titlePaint.setFakeBoldText(true);
			subtitlePaint = new Paint(titlePaint);
			subtitlePaint.setTextAlign(Paint.Align.RIGHT);

			if (sparkleOverlay != null)
				sparkleOverlay.release();
			if (sparkleBitmap == null)
				sparkleBitmap = DrawingTools.scaledBitmap(app.bonusIcon, (int) (80 * app.scale));
			sparkleOverlay = new FadingBitmap(sparkleBitmap, 40);
			sparkleOverlay.start();

			if (starOverlay != null)
				starOverlay.release();
			if (starBitmap == null)
				starBitmap = DrawingTools.scaledBitmap(app.sparkIcon, (int) (100 * app.scale));
			starOverlay = new FadingBitmap(starBitmap, 25);
			starOverlay.start();
			
			if (bonusBitmap == null)
				bonusBitmap = DrawingTools.scaledBitmap(app.bonusIcon, (int) (100 * app.scale));
			bonusShown = false;

			bonusText = "+ " + bonus + " ";
			System.gc();
			
			delayTimer.schedule(new Scheduler.ScheduledTask() {
				@Override
				public void run() {
					if (hapticsOn) {
						GameResources.getInstance().music.setState(true, false, 0.3f);
						app.solvedSound.play(hapticsOn);
					}
				}
			}, 2500L);
		} else {
			overlayLayer.restore(canvas);
			delayTimer.update(elapsed);
			if (clearPhase == 0) {
				phaseTime += elapsed;
				if (scratchPaint == null)
					scratchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// The black veil reaches alpha 153 over half a second; for example, 0.25 s gives
				// 76 in the top byte. The finished dark frame is then saved so later frames start
				// from it.
				if (phaseTime < 0.5f) {
					scratchPaint.setColor((int) (153 * phaseTime / 0.5f) << 24);
					DrawingTools.fill(canvas, scratchPaint);
				} else {
					scratchPaint.setColor(0x99000000);
					DrawingTools.fill(canvas, scratchPaint);
					overlayLayer.save(canvasArg);
					clearPhase = 1;
					phaseTime = 0;
					fireworkCenter = null;
				}
			} else if (clearPhase == 1) {
				/* Accelerating interpolation of phase time */
				float d = phaseTime / phaseDuration;
				phaseTime += (d + 1) * (1 + d) * elapsed;
				if (drawSolveRings()) {
					/* Begin the next phase of the animation - fireworks */
					overlayLayer.save(canvasArg);
					phaseTime = 0;
					clearPhase = 2;
					effects = new EffectGroup();

					// Once the trails close, the darkened frame with the full outline is saved,
					// and 25 confetti pieces plus one large firework start at the meeting point.
					for (int i = 0; i < 25; i++) {
						if (app.simpleEffects) {
							effects.add(new Confetti(app.scale, fireworkCenter, sparkleOverlay, true));
						}else {
							effects.add(new Confetti(app.scale, fireworkCenter, sparkleOverlay, false));
						}
					}
					effects.add(new Firework(app.scale, fireworkCenter, 30, 45, 5700, 0.40f, 2.3561945f, null, GameResources.getInstance().fireworkSound, null));
				}
			} else if (clearPhase == 2) {
				phaseTime += elapsed;
				// The title fades in between 0.5 s and 0.8 s; for example, 0.6 s gives alpha 191.
				// After 0.8 s, a positive bonus shows its text and icon, and the first frame that
				// shows them starts the repeating fireworks.
				if (phaseTime > 0.5) {
					if (phaseTime <= 0.8) {
						titlePaint.setAlpha((int) (phaseTime / 0.8 * 255.9));
					}
					canvas.drawText("LEVEL CLEARED!", ScreenTools.screenWidth / 2, ScreenTools.screenHeight / 3.5f, titlePaint);
					if (bonus > 0 && phaseTime > 0.8) {
						canvas.drawText(bonusText, ScreenTools.screenWidth / 2, ScreenTools.screenHeight / 2, subtitlePaint);
						float x = ScreenTools.screenWidth / 2 - (bonusBitmap.getWidth()) / 6;
						float y = ScreenTools.screenHeight / 2 - (bonusBitmap.getHeight()) / 2 + subtitlePaint.ascent() / 2;
						canvas.drawBitmap(bonusBitmap, x, y, null);
						if (!bonusShown) {
							bonusShown = true;
							scheduleFirework(x, y);
						}
					}
				}
				effects.update((float) elapsed, canvas);
			}
		}
	}

	/**
	 * Draws the light trails for the current phase time and returns true once the phase duration
	 * has passed, after drawing the whole outline once. Each trail's head moves along both paths
	 * toward the meeting point. Trails k = 1 to 3 cover only the distance the head travelled in
	 * the last delay[k] seconds, so the thick bright paints form a short glowing head. Trail 0 is
	 * the full path drawn so far.
	 */
	private synchronized boolean drawSolveRings() {
		if (scratchPaint == null)
			scratchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scratchPaint.setStyle(Paint.Style.STROKE);
		scratchPaint.setStrokeJoin(Paint.Join.ROUND);
		scratchPaint.setStrokeCap(Paint.Cap.ROUND);
		if (ringPaints == null) {
			ringPaints = new Paint[6];
			ringPaints[0] = new Paint(scratchPaint);
			ringPaints[1] = new Paint(scratchPaint);
			ringPaints[2] = new Paint(scratchPaint);
			ringPaints[3] = new Paint(scratchPaint);
			ringPaints[4] = new Paint(scratchPaint);
			ringPaints[5] = new Paint(scratchPaint);
			ringPaints[0].setColor(0xaaffffc0);
			ringPaints[1].setColor(0xaaffffc0);
			ringPaints[2].setColor(0xccffeb3b);
			ringPaints[3].setColor(0xffffeb3b);
			ringPaints[4].setColor(0xffffffff);
			ringPaints[5].setColor(0xffffffff);
			float scale = app.fontScale;
			ringPaints[0].setStrokeWidth(3 * scale);
			ringPaints[0].setMaskFilter(new BlurMaskFilter(2 * scale, BlurMaskFilter.Blur.NORMAL));
			ringPaints[1].setStrokeWidth(2 * scale);
			ringPaints[1].setMaskFilter(new BlurMaskFilter(3 * scale, BlurMaskFilter.Blur.NORMAL));
			ringPaints[2].setStrokeWidth(4 * scale);					
			ringPaints[2].setMaskFilter(new BlurMaskFilter(6 * scale, BlurMaskFilter.Blur.NORMAL));
			ringPaints[3].setStrokeWidth(9 * scale);
			ringPaints[3].setMaskFilter(new BlurMaskFilter(9 * scale, BlurMaskFilter.Blur.NORMAL));
			ringPaints[4].setStrokeWidth(3 * scale);
			ringPaints[4].setMaskFilter(new BlurMaskFilter(4 * scale, BlurMaskFilter.Blur.NORMAL));
			ringPaints[5].setStrokeWidth(12 * scale);
			ringPaints[5].setMaskFilter(new BlurMaskFilter(scale * 5, BlurMaskFilter.Blur.NORMAL));
		}
		if (fireworkCenter == null) {
			// The meeting point is computed once per ring phase, halfway along the outer path.
			float[] rez = new float[2];
			outerPath.getPosTan(outerPath.getLength() / 2, rez, null);
			fireworkCenter = new ScreenOffset(rez[0], rez[1]);
		}
		float[] delay = new float[]  { 0, 0.05f * phaseDuration, 0.03f * phaseDuration, 0.01f * phaseDuration };
		
		float outerLength = outerPath.getLength() / 2;
		if (phaseTime > phaseDuration) {
			Path src = new Path();
			outerPath.getSegment(0, outerPath.getLength(), src, true);
			src.rLineTo(0, 0);
			canvas.drawPath(src, ringPaints[0]);
			return true;
		} else {
			float total = (phaseTime / phaseDuration) * outerLength;
			if (total > outerLength)
				total = outerLength;
			float[] curpos = new float[] {	0, (phaseTime - delay[1]) / phaseDuration * outerLength, 
								(phaseTime - delay[2]) / phaseDuration * outerLength, (phaseTime - delay[3]) / phaseDuration * outerLength};
			
			if (curpos[1] < 0) curpos[1] = 0;
			if (curpos[2] < 0) curpos[2] = 0;
			if (curpos[3] < 0) curpos[3] = 0;
			
			Path[] o = new Path[] { new Path(), new Path(), new Path(), new Path() };
			outerPath.getSegment(0, total, o[0], true);
			o[0].rLineTo(0, 0);
			outerPath.getSegment(curpos[1], total, o[1], true);
			o[1].rLineTo(0, 0);
			outerPath.getSegment(curpos[2], total, o[2], true);
			o[2].rLineTo(0, 0);
			outerPath.getSegment(curpos[3], total, o[3], true);
			o[3].rLineTo(0, 0);

			Path[] u = new Path[] {new Path(), new Path(), new Path(), new Path() };
			innerPath.getSegment(0, total, u[0], true);
			u[0].rLineTo(0, 0);					
			innerPath.getSegment(curpos[1], total, u[1], true);
			u[1].rLineTo(0, 0);
			innerPath.getSegment(curpos[2], total, u[2], true);
			u[2].rLineTo(0, 0);
			innerPath.getSegment(curpos[3], total, u[3], true);
			u[3].rLineTo(0, 0);

			o[0].addPath(u[0]);
			canvas.drawPath(o[0], ringPaints[0]);
			canvas.drawPath(o[1], ringPaints[1]);
			canvas.drawPath(u[1], ringPaints[1]);
			canvas.drawPath(o[2], ringPaints[2]);
			canvas.drawPath(u[2], ringPaints[2]);
			canvas.drawPath(o[3], ringPaints[3]);
			canvas.drawPath(u[3], ringPaints[3]);
			canvas.drawPath(o[2], ringPaints[4]);
			canvas.drawPath(u[2], ringPaints[4]);
			canvas.drawPath(o[3], ringPaints[5]);
			canvas.drawPath(u[3], ringPaints[5]);
			return false;
		}
	}
	
	/**
	 * Launches a firework after a random 200 to 1000 ms, at a random angle and a distance up to
	 * 0.16 of the bonus icon's width from its centre. The distance 1 - r1 * r2 leans toward the
	 * outer edge. When the firework finishes, its callback schedules the next one, so the bursts
	 * repeat while the effects keep being updated.
	 */
	private synchronized void scheduleFirework(final float x, final float y) {
		delayTimer.schedule(new Scheduler.ScheduledTask() { @Override
			public void run() {
				double angle = Math.random() * Math.PI * 2; double distance = ( 1 - Math.random() * Math.random()) * 0.16 * bonusBitmap.getWidth();
				double fx = x  + bonusBitmap.getWidth() / 2 + Math.cos(angle) * distance;
				double fy = y + bonusBitmap.getHeight() / 2 + Math.sin(angle) * distance;
				effects.add(new Firework(app.scale, new ScreenOffset(fx, fy), 15, 40, 2700, 0.5f, 1.0995574f, starOverlay, GameResources.getInstance().fireworkSound, 
					new OnFinishedCallback() {
						@Override
						public void run() {
							scheduleFirework(x, y);
						} }
					));
			}
		}, (int) (Math.random() * 800 + 200));
	}
	
	/**
	 * Plays a cleared sequence that ends. It returns true while running and false once finished.
	 * The first call only sets up, like startClearAnimation but with a 0.3 s veil and a 3 s ring
	 * phase, and draws no animation. When the trails close, the solved sound plays and one
	 * firework starts; its finish starts a 0.8 s countdown after which clearDone is set.
	 */
	public synchronized boolean updateClearAnimation(double elapsed, Bitmap canvasArg, int bonus) {
		if (!clearing) {
			clearDone = false;
			fadeTimer = 1000000;
			selectedPiece = null;
			rotateTouchId = null;
			rotatingPiece = null;
			for (int i = 0; i < level.pieces.length; i++)
				dragPositions[i] = ghostPositions[i] = null;
			
			draw(elapsed, canvasArg);
			
			clearing = true;

			overlayLayer.save(canvasArg);
			
			ScreenOffset[] p = level.board.getVertices();
			// Two paths around the board outline, running in opposite directions from a random vertex
			Path outerPath = new Path();
			Path innerPath = new Path();
			int start = (int) (Math.random() * p.length);
			outerPath.moveTo(p[start].x, p[start].y);
			innerPath.moveTo(p[start].x, p[start].y);
			for (int i = 0; i < p.length; i++) {
				outerPath.lineTo(p[(start + i + 1)%p.length].x, p[(start + i + 1)%p.length].y);
				innerPath.lineTo(p[(start - i - 1 + p.length * 2)%p.length].x, p[(start - i - 1 + p.length * 2)%p.length].y);
			}
			this.outerPath = new PathMeasure(outerPath, false);
			this.innerPath = new PathMeasure(innerPath, false);

			phaseTime = 0;
			clearPhase = 0;
			scratchPaint = null;
			ringPaints = null;
			
			ringPaints = null;
			titlePaint = TextPaints.create(28, app.scale, Paint.Align.CENTER, 0xffffffeb, app.titleTypeface);
			titlePaint.setFakeBoldText(true);
			subtitlePaint = new Paint(titlePaint);
			subtitlePaint.setTextAlign(Paint.Align.RIGHT);

			if (starOverlay != null)
				starOverlay.release();
			if (starBitmap == null)
				starBitmap = DrawingTools.scaledBitmap(app.sparkIcon, (int) (100 * app.scale));
			starOverlay = new FadingBitmap(starBitmap, 25);
			starOverlay.start();
			
			if (bonusBitmap == null)
				bonusBitmap = DrawingTools.scaledBitmap(app.bonusIcon, (int) (100 * app.scale));
			bonusShown = false;

			bonusText = "+ " + bonus + " ";
			System.gc();
			phaseDuration = 3;
			return true;
		}
		if (clearDone)
			return false;

		overlayLayer.restore(canvas);
		delayTimer.update(elapsed);
		if (clearPhase == 0) {
			phaseTime += elapsed;
			if (scratchPaint == null)
				scratchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			if (phaseTime < 0.3f) {
				scratchPaint.setColor((int) (153 * phaseTime / 0.3f) << 24);
				DrawingTools.fill(canvas, scratchPaint);
			} else {
				scratchPaint.setColor(0x99000000);
				DrawingTools.fill(canvas, scratchPaint);
				overlayLayer.save(canvasArg);
				clearPhase = 1;
				phaseTime = 0;
				fireworkCenter = null;
			}
		} else if (clearPhase == 1) {
			/* Accelerating interpolation of phase time */
			float d = phaseTime / phaseDuration;
			phaseTime += (d + 1) * (1 + d) * elapsed;
			if (drawSolveRings()) {
				/* Begin the next phase of the animation - fireworks */
				overlayLayer.save(canvasArg);
				// phaseTime is not reset here, so the later drawSolveRings calls find it past the
				// duration and draw the complete outline on every frame.
				clearPhase = 2;
				effects = new EffectGroup();

				if (hapticsOn) {
					GameResources.getInstance().music.setState(true, false, 0.3f);
					app.solvedSound.play(hapticsOn);
				}

				effects.add(new Firework(app.scale, fireworkCenter, 30, 45, 5700, 0.40f, 2.3561945f, null, 
						GameResources.getInstance().fireworkSound, new OnFinishedCallback() {
							@Override
							public void run() {
								fadeTimer = 0.8f;
							} }));
			}
		} else if (clearPhase > 1) {
			phaseTime += elapsed;
			fadeTimer -= elapsed;
			if (fadeTimer < 0)
				clearDone = true;
			clearPhase++;
			drawSolveRings();
			effects.update((float) elapsed, canvas);
		}
		return true;
	}
	/**
	 * Set when the final fade countdown runs out; the next call to updateClearAnimation returns
	 * false.
	 */
	private boolean clearDone;
	/**
	 * Stays at a very large value until the main firework finishes and sets it to 0.8 seconds.
	 */
	private float fadeTimer = 1000000f;
	/**
	 * Seconds that the trail phase takes; startClearAnimation uses 4 unless updateClearAnimation
	 * has already set it to 3.
	 */
	private float phaseDuration = 4;
	
	/**
	 * Releases the cached layers and effect overlays and recycles the bitmaps created here, for
	 * when this game state is no longer used.
	 */
	public void release() {
		if (piecesLayer != null)
			piecesLayer.release();
		if (overlayLayer != null)
			overlayLayer.release();
		if (pieceLayers != null) {
			for (int i = 0; i < level.pieces.length; i++) {
				if (pieceLayers[i] != null)
					pieceLayers[i].release();
				
			}
		}
		/* Release the effect overlays and their bitmaps */
		if (sparkleOverlay != null)
			sparkleOverlay.release();
		if (sparkleBitmap != null)
			sparkleBitmap.recycle();
		
		if (bonusBitmap != null)
			bonusBitmap.recycle();
		
		if (starOverlay != null)
			starOverlay.release();
		if (starBitmap != null)
			starBitmap.recycle();
	}
}
