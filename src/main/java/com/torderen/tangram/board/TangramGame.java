/*
 * Runs one tangram board. Touch input selects, drags and turns pieces. update eases held pieces
 * toward the finger or a snap candidate and tests whether the pieces cover the outline well enough
 * to win, and draw paints each frame from layered bitmap caches. Snap candidates for each piece
 * are computed on a BackgroundExecutor thread into cachedMoves and picked up by a later update
 * through needsRefresh. Most per-piece state lives in parallel arrays indexed like puzzle.tiles,
 * drawing order is kept in pieceOrder and pieceOrderMap, and loadPuzzle must run first because it
 * allocates that state. Rotations are counted in steps of 22.5 degrees, sixteen per turn, and
 * showLevelCleared or animateLevelEnd draw one last board frame on their first call and then play
 * an end animation on later calls.
 */
package com.torderen.tangram.board;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.torderen.AbGActivity;
import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.particles.DotParticle;
import com.torderen.particles.SpriteParticle;
import com.torderen.tangram.R;
import com.torderen.tangram.TangramResources;
import com.torderen.util.BackgroundExecutor;
import com.torderen.util.BitmapScaleCache;
import com.torderen.util.BitmapUtils;
import com.torderen.util.CanvasDraw;
import com.torderen.util.CanvasDraw.BitmapSet;
import com.torderen.util.CanvasDraw.BitmapSnapshot;
import com.torderen.util.EffectQueue;
import com.torderen.util.EventScheduler;
import com.torderen.util.IntPair;
import com.torderen.util.Point;
import com.torderen.util.Polygon;
import com.torderen.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TangramGame {
    /**
     * Length of pointerPieces; onTouch indexes that array directly with each event's pointer id.
     */
    private static final int MAX_POINTERS = 20;

    /// Accessor to shared application resources (sizes, paints, bitmaps, sounds)
    TangramResources resources;

    /// Current puzzle level and skin index
    private PuzzleLevel puzzle;
    /**
     * Skin index 0 to 5, read from the store in loadPuzzle and advanced modulo 6 by nextSkin; it
     * selects the case of the paint switch in draw.
     */
    private int skin;
    /**
     * Skin the paints were last built for; draw rebuilds every paint whenever this differs from
     * skin, and loadPuzzle sets it to -1 so the first frame always builds them.
     */
    private int lastSkin;

    private Paint labelPaint = null;
    private Paint timerPaint = null;
    /**
     * Set in loadPuzzle to (int)(adsShownScale * 3); stepTowardTarget lets a moving piece land
     * exactly on its target once the remaining gap on an axis is within this many units.
     */
    private int maxStep;
    private Paint hintPaint = null;
    /// Rotation states of every piece
    private Polygon[][] rotationStates;
    /**
     * rotationAngles[i][j] is the angle of rotation state j of piece i in 22.5-degree steps,
     * copied from getRotationAngles; rotationStates holds the matching polygons, and differences
     * of these angles are taken modulo 16 when turning.
     */
    private double[][] rotationAngles;
    /**
     * Index of the state now stored in puzzle.tiles[i]; loadPuzzle starts it at the state whose
     * angle is 0.
     */
    private int[] rotationIndex;
    /**
     * Package-visible so SparkBurst can centre its sparks on it; created on first need by the end
     * animations and recycled in release.
     */
    Bitmap badgeBitmap;

    /**
     * Where loadPuzzle places the preview copy of the outline after scaling it to 0.4.
     */
    private final Point homePosition = new Point(116.0F, 571.0F);
    private boolean showTimer;
    /**
     * Whole seconds last formatted into timeText; -1 makes draw format the time on the first
     * frame.
     */
    private int lastSeconds;
    private String autoOnText;
    private String autoOffText;
    /**
     * Seconds of play, summed from deltaTime in update until the level is finished; draw turns it
     * into timeText.
     */
    private double elapsedSeconds;
    private String timeText;

    private BitmapScaleCache starSprite;
    /**
     * Package-visible for SparkBurst, which hands it to each spark particle; rebuilt at the start
     * of each end animation.
     */
    BitmapScaleCache sparkSprite;
    private Bitmap sparkSpriteBitmap;
    private Bitmap starSpriteBitmap;
    private Bitmap hintBitmap;

    /**
     * Opacity of the rotation hint icon; draw raises it by 1020 per second, so a fade from 0
     * reaches the cap of 255 in 0.25 s.
     */
    private int hintAlpha;
    /**
     * centerX and centerY are the area-weighted centroid of the pieces, computed in update only in
     * preview mode and zeroed by loadPuzzle; a paused draw moves the outline there.
     */
    private double centerY;
    private double centerX;
    /**
     * One off-screen bitmap per piece holding its drop shadow, allocated on the first load only
     * and invalidated whenever the piece's look or held state changes so draw repaints it.
     */
    private BitmapSet[] pieceCaches = null;

    /**
     * Reused for every textured piece each frame to align the piece's shader with the piece.
     */
    private Matrix shaderMatrix = new Matrix();

    /**
     * Copy of the outline at 0.4 scale, drawn as the outline in preview mode.
     */
    private Polygon previewShape;
    private boolean previewMode;
    /**
     * Cleared on load; a touch while paused only resumes, and a paused draw redraws the whole
     * board every frame.
     */
    private volatile boolean paused;
    /**
     * True only during the nested loadPuzzle call made when the starting layout overlaps too much,
     * which stops that call from retrying again.
     */
    private volatile boolean retrying = false;
    /**
     * Fraction of the outline area the pieces must cover, taken from the level; update declares
     * the level finished once coverage passes it.
     */
    private double winRatio;

    /**
     * Per-skin switches set in draw: glowEnabled gives loose pieces a small shadow and lifts loose
     * pieces above snapped ones on release, hintGlow gives a held piece a deeper shadow, and
     * elevateShape raises the outline on the background.
     */
    private boolean glowEnabled = false;
    private boolean hintGlow = false;
    private boolean elevateShape = false;

    private float textScale = 1.0F;

    /**
     * Source of drawing-order keys; it only grows, so each pieceOrder value stays unique and no
     * two pieces share a key in pieceOrderMap.
     */
    private int orderCounter;
    /**
     * Amount of animTime the trails take to reach their meeting point; it also scales the lag of
     * each trail layer. It starts at 4 and animateLevelEnd sets it to 3.
     */
    private float animScale = 4.0F;
    /**
     * Total rotation steps applied to each piece, used to turn a textured piece's shader together
     * with the piece.
     */
    private double[] accumulatedSpin;
    /**
     * Advanced in update; a fresh scheduler is made on every load.
     */
    private EventScheduler timer;
    /**
     * Runs spark bursts and the delayed win sound; advanced by draw and by the end animations, not
     * by update.
     */
    private EventScheduler delayedTasks;
    /**
     * Where each piece is drawn; update eases it toward targetPositions while the piece is held.
     */
    private Point[] currentPositions;
    /**
     * Rotation state a piece is turning toward, taken from a snap candidate; equal to
     * rotationIndex when no turn is pending.
     */
    private int[] targetRotation;
    /**
     * Rotation offset in steps now shown between rotationIndex and targetRotation, eased by
     * snapRotation in draw and zeroed when the piece is changed, flipped or released.
     */
    private double[] spinOffset;
    /**
     * Non-null only while a piece is held: set on touch down, moved to the finger on each move or
     * to a snap candidate by update, and cleared by update after release.
     */
    private Point[] targetPositions;
    /**
     * Raw finger position of each held piece; draw shows the piece dashed there when it differs
     * from the eased position.
     */
    private Point[] dragPositions;
    /**
     * Piece held by each pointer id, or null when that pointer holds none.
     */
    private Integer[] pointerPieces;
    /**
     * atan2 of the touch relative to the rotating piece at touch down; dragAngle is the same for
     * the latest move, and their difference gives the turn in progress.
     */
    private double dragStartAngle;
    private double dragAngle;
    /**
     * Steps the rotation hint icon is turned by for each piece; zeroed when the piece is newly
     * selected and raised by finished gestures and eased turns.
     */
    private double[] spinAngle;
    /**
     * Snap distance in level units, 15 in preview and 20 otherwise; snapDistSquared is the same
     * distance in screen units, squared, so candidates are compared without a square root.
     */
    private float snapRadius;
    private float snapDistSquared;
    /**
     * Whether letting go of the piece places it on its target and marks it snapped; update sets it
     * when it finds a candidate.
     */
    private boolean[] snapOnRelease;
    /**
     * Asks update to look up a snap candidate for the piece; set by finger moves and by the
     * background worker once candidates are ready.
     */
    private boolean[] needsRefresh;

    /**
     * Time into the current end-animation phase, in seconds, run faster during the trail phase.
     */
    private float animTime;
    /**
     * Maps drawing-order key to piece index; draw iterates it in ascending key order, bottom to
     * top, and it must be kept in step with pieceOrder.
     */
    private TreeMap<Integer, Integer> pieceOrderMap;
    /**
     * Marks a piece whose snap candidates are being computed, so findSnapCandidate does not submit
     * another task while cachedMoves is still empty.
     */
    private volatile boolean[] computing;
    private Integer selectedPiece;
    /**
     * The piece turned by the current rotation gesture; set and cleared together with
     * dragPointerId.
     */
    private Integer rotatingPiece;
    /**
     * Piece let go of during the latest onTouch batch; the next update finishes its placement and
     * clears this.
     */
    private Integer releasedPiece = null;
    /**
     * Pointer id of the rotation gesture; null when no rotation is in progress, and draw and
     * onTouch read rotatingPiece only while it is set.
     */
    private Integer dragPointerId;
    private int[] pieceOrder;
    /**
     * Per piece: index 0 holds snap points for its current rotation, index 1 points reachable
     * after turning to another state, filled only with auto-rotation. Each value's first is a
     * score and second the rotation state, null for the current one. A null entry means not yet
     * computed.
     */
    private volatile HashMap<Point, IntPair>[][] cachedMoves;
    /**
     * autoRotateEnabled is the stored setting; autoRotateActive is cleared whenever a piece is
     * changed and set again when a new piece is selected, and only while it is set are turned
     * candidates offered.
     */
    private boolean autoRotateEnabled;
    private boolean autoRotateActive;
    private ArrayList<Integer> misplaced = new ArrayList<>();
    /**
     * Set when a release changes which pieces are snapped; update then recomputes every piece's
     * candidates, since snapped pieces are snap targets for others.
     */
    private boolean candidatesDirty = false;
    /**
     * Set when pieces are released, turned or flipped; update then repeats the coverage test.
     */
    private boolean boardDirty;
    private boolean rotationChanged;
    /**
     * Text for the UI, handed out once by consumeMessage.
     */
    private String pendingMessage;
    private boolean sfxEnabled;
    /**
     * From the store's tile-outline setting; enables the dashed ghost of a held piece at the
     * finger position.
     */
    private boolean showGhostPath;
    private boolean stateChanged;

    private Paint backgroundPaint = null;
    private Paint fillPaint = null;
    private Paint innerGlowPaint = null;
    private Paint outlinePaint = null;
    private Paint guidePaint = null;
    private Paint[] piecePaints = null;
    private Paint[] pieceShadowPaints = null;
    private Paint selectionPaint = null;
    private Paint ghostPaint = null;
    private Paint lockedPaint = null;

    /**
     * Measure the two trail paths built at the start of an end animation; both run around the
     * whole outline from one vertex, in opposite directions.
     */
    private PathMeasure pathMeasureA;
    private PathMeasure pathMeasureB;
    /**
     * End animation phase: 0 fades the board, 1 runs the trails, higher values show the result.
     */
    private int endPhase = 0;
    /**
     * cacheA holds the background with the outline's fill and guide; cacheB holds the board up to
     * the first moving piece, or the whole board when nothing moves, and during end animations the
     * frame each phase builds on.
     */
    private BitmapSnapshot cacheA = null;
    private BitmapSnapshot cacheB = null;
    /**
     * Six stroke layers for the trails, built on first use in drawTrail and cleared when an end
     * animation starts.
     */
    private Paint[] glowPaints;
    /**
     * Particle queue for the end animation, package-visible so SparkBurst can add sparks to it.
     */
    EffectQueue particles;
    private Paint clearedPaint;
    private Paint bonusPaint;
    private String bonusText;
    private boolean badgeShown;
    /**
     * Seconds left before animateLevelEnd reports it is done; stays at 1E6 until the final
     * sprite's callback sets it to 0.8.
     */
    private float exitCountdown = 1E06F;
    private boolean exitDone = false;
    private Paint fadePaint;
    /**
     * Halfway point of the first trail path, where both trails meet and particles start; cleared
     * when phase 1 begins and recomputed by drawTrail.
     */
    private Point pathCenter;
    /**
     * False until an end animation has run its setup call; cleared on load and when update detects
     * a win.
     */
    private boolean endAnimStarted;
    /**
     * Wraps the bitmap passed to the first draw call; later calls keep drawing into that bitmap.
     */
    private Canvas drawCanvas;
    /**
     * Set by update once the pieces cover the outline; the snap worker then skips its work and
     * update stops moving pieces.
     */
    private volatile boolean finished;

    /**
     * Eases a rotation offset towards the target angle (in steps of 22.5 degrees).
     * Returns either the new offset or, when {@code delta} is set, the change applied in this frame.
     */
    private synchronized double snapRotation(double target, double current, double deltaTime, Polygon.Symmetry symmetry, boolean delta) {
        // Signed turn still needed, in steps; for example a target of 3 from a current of 0 gives
        // 3.
        double diff = target - current;
        // A full turn is 16 steps; a shape with two- or four-fold symmetry looks the same after 8
        // or 4 steps, so the turn is reduced modulo that period and the shorter way round is
        // taken.
        int period = 16;
        if (symmetry == Polygon.Symmetry.TWO) {
            period = 8;
        } else if (symmetry == Polygon.Symmetry.FOUR) {
            period = 4;
        }
        double periodSteps = period;
        // Java's % keeps the sign of the dividend, so adding 32 keeps the remainder in [0, period)
        // for any diff above -32.
        double wrapped = (diff + 32.0) % periodSteps;
        double half = period / 2;
        double remaining = 0.0;
        double next;
        // Past half a period, going backwards is shorter: negative is the turn the other way, in
        // [-half, 0).
        if (wrapped >= half) {
            double negative = wrapped - periodSteps;
            // Closes the gap at 4 steps per second plus 4 times the gap per second; a step past
            // zero leaves remaining at 0, so the offset lands exactly on the target.
            next = negative + (-negative * 4.0 + 4.0) * deltaTime;
            if (!(next > 0.0)) {
                remaining = next;
            }
        } else {
            // Same easing in the forward direction. Example, period 16, wrapped 3, deltaTime 0.1:
            // next is 3 - 16 * 0.1 = 1.4, so 1.4 steps remain and the new offset is target - 1.4.
            next = wrapped - (wrapped * 4.0 + 4.0) * deltaTime;
            if (!(next < 0.0)) {
                remaining = next;
            }
        }
        if (!delta) {
            // After the backward branch the returned offset can exceed the target by a whole
            // period, which turns the shape onto itself.
            return target - remaining;
        }
        // Delta mode returns this frame's change wrapped into [-half, half), so the spin counters
        // get the small actual turn. Example: target 14, current 0, period 16, deltaTime 0.1: the
        // backward branch leaves -0.8, so step is 14.8, wrapped to -1.2.
        double step = target - remaining - current;
        if (step < period / 2) {
            step += periodSteps;
        }
        return step >= period / 2 ? step - periodSteps : step;
    }

    /**
     * Returns the snap point closest to the piece's held position within snapDistSquared, or null.
     * If no candidates are cached and none are being computed, it submits a background
     * computation, so that call usually finds nothing; the worker sets needsRefresh so a later
     * update calls again with pick true. With pick false it only ensures that computation.
     */
    private Map.Entry<Point, IntPair> findSnapCandidate(final int piece, boolean pick) {
        HashMap<Point, IntPair>[] cache = cachedMoves[piece];
        Map.Entry<Point, IntPair> best = null;
        if (cache == null) {
            if (computing[piece]) {
                return null;
            }
            // Set before submitting, so repeat calls in the same frame do not queue a second task.
            computing[piece] = true;
            // Snap positions are computed in the background and picked up on a later call
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (finished) {
                        return;
                    }
                    computing[piece] = false;
                    // Index 0 for the current rotation, index 1 for other rotation states.
                    HashMap<Point, IntPair>[] maps = new HashMap[2];
                    if (!previewMode) {
                        // Points where the piece, as it is turned now, fits the outline; preview
                        // mode takes no points from the outline.
                        maps[0] = puzzle.shape.findSnapPositions(puzzle.tiles[piece], 0, Boolean.TRUE, false, null);
                    } else {
                        maps[0] = new HashMap<>();
                    }
                    // A clone is moved to each candidate so overlap can be measured without moving
                    // the real piece.
                    Polygon probe = puzzle.tiles[piece].clone();
                    for (int i = 0; i < puzzle.tiles.length; i++) {
                        // Snapped pieces also offer points; any whose probe gives a coverage value
                        // above 0.01 against that neighbour is dropped before merging.
                        if (i != piece && puzzle.isSnappedAt(i)) {
                            HashMap<Point, IntPair> m = puzzle.tiles[i].findSnapPositions(puzzle.tiles[piece], 0, Boolean.FALSE, previewMode, null);
                            Iterator<Map.Entry<Point, IntPair>> it = m.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<Point, IntPair> me = it.next();
                                Polygon other = puzzle.tiles[i];
                                probe.setLocation(me.getKey().x, me.getKey().y, false);
                                if (other.coverage(probe) > 0.01) {
                                    it.remove();
                                }
                            }
                            mergeCandidates(maps[0], m);
                        }
                    }
                    // Keeps a point when its score is above 800, or when it lies inside the
                    // outline and the probe placed there has outline coverage of at least 0.95;
                    // every other point is removed.
                    if (!previewMode) {
                        Iterator<Map.Entry<Point, IntPair>> it = maps[0].entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Point, IntPair> me = it.next();
                            if (me != null && me.getValue() != null && me.getValue().first != null
                                    && me.getValue().first.intValue() > 800) {
                                continue;
                            }
                            if (puzzle.shape.contains(me.getKey().x, me.getKey().y)) {
                                probe.setLocation(me.getKey().x, me.getKey().y, false);
                                if (!(puzzle.shape.coverage(probe) < 0.95)) {
                                    continue;
                                }
                            }
                            it.remove();
                        }
                    }
                    // Candidates that also need a turn: for every other rotation state, outline
                    // and snapped-neighbour points are merged, tagged with that state, and kept
                    // only inside the outline with coverage of at least 0.99, stricter than for
                    // the current rotation.
                    if (autoRotateEnabled && !previewMode) {
                        maps[1] = new HashMap<>();
                        for (int i = 0; i < rotationStates[piece].length; i++) {
                            if (i != rotationIndex[piece]) {
                                Polygon rotated = rotationStates[piece][i];
                                HashMap<Point, IntPair> m = puzzle.shape.findSnapPositions(rotated, 200, Boolean.TRUE, false, i);
                                for (int j = 0; j < puzzle.tiles.length; j++) {
                                    if (j != piece && puzzle.isSnappedAt(j)) {
                                        HashMap<Point, IntPair> v = puzzle.tiles[j].findSnapPositions(rotated, 200, Boolean.FALSE, false, i);
                                        mergeCandidates(m, v);
                                    }
                                }
                                Polygon rotatedProbe = rotated.clone();
                                Iterator<Map.Entry<Point, IntPair>> it = m.entrySet().iterator();
                                while (it.hasNext()) {
                                    Map.Entry<Point, IntPair> me = it.next();
                                    if (puzzle.shape.contains(me.getKey().x, me.getKey().y)) {
                                        rotatedProbe.setLocation(me.getKey().x, me.getKey().y, false);
                                        if (!(puzzle.shape.coverage(rotatedProbe) < 0.99)) {
                                            continue;
                                        }
                                    }
                                    it.remove();
                                }
                                mergeCandidates(maps[1], m);
                            }
                        }
                        // Turned candidates must also score at least 450 after merging.
                        Iterator<Map.Entry<Point, IntPair>> it = maps[1].entrySet().iterator();
                        while (it.hasNext()) {
                            if (it.next().getValue().first.intValue() < 450) {
                                it.remove();
                            }
                        }
                    }
                    // Both maps are stored in one assignment, so a reader sees either none or
                    // both.
                    cachedMoves[piece] = maps;
                    // If the piece is still held away from its tile location and not yet set to
                    // snap, ask update to pick from the new candidates.
                    if (targetPositions[piece] != null && targetPositions[piece] != puzzle.tiles[piece].getLocation()
                            && !snapOnRelease[piece]) {
                        needsRefresh[piece] = true;
                    }
                }
            });
        }
        if (!pick) {
            return null;
        }
        HashMap<Point, IntPair>[] maps = cachedMoves[piece];
        if (maps == null) {
            return null;
        }
        if (targetPositions[piece] == null) {
            return null;
        }
        // Upper bound on squared distance; snapDistSquared is also checked, so the smaller of the two
        // applies.
        double bestDist = 10000.0;
        // Example: with snapDistSquared 900, a point 25 units away (625) qualifies while one 35
        // away (1225) does not.
        for (Map.Entry<Point, IntPair> candidate : maps[0].entrySet()) {
            double dist = Point.distanceSquared(candidate.getKey(), targetPositions[piece]);
            if (dist < snapDistSquared && dist < bestDist) {
                best = candidate;
                bestDist = dist;
            }
        }
        // Turned candidates count only while auto-rotation is active, and win only when strictly
        // closer than the best unturned one, so ties favour not turning.
        if (autoRotateActive && maps[1] != null) {
            for (Map.Entry<Point, IntPair> candidate : maps[1].entrySet()) {
                double dist = Point.distanceSquared(candidate.getKey(), targetPositions[piece]);
                if (dist < snapDistSquared && dist < bestDist) {
                    best = candidate;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /**
     * Merges source into target, treating keys that are Point.nearlyEquals as one spot by scanning
     * target for each source entry. Same rotation: the existing score gains the source score minus
     * 100, so 500 and 300 become 700. Different rotation: the higher score and its rotation win.
     * Unmatched entries are inserted as they are.
     */
    private void mergeCandidates(HashMap<Point, IntPair> target, HashMap<Point, IntPair> source) {
        for (Map.Entry<Point, IntPair> entry : source.entrySet()) {
            Point key = entry.getKey();
            boolean found = false;
            for (Map.Entry<Point, IntPair> existing : target.entrySet()) {
                if (!Point.nearlyEquals(key, existing.getKey())) {
                    continue;
                }
                if (existing.getValue().second == entry.getValue().second) {
                    IntPair value = existing.getValue();
                    value.first = value.first.intValue() + (entry.getValue().first.intValue() - 100);
                } else if (existing.getValue().first.intValue() < entry.getValue().first.intValue()) {
                    // Different rotation state - keep the better-scoring one
                    existing.getValue().first = entry.getValue().first;
                    existing.getValue().second = entry.getValue().second;
                }
                found = true;
                // Only the first near match is updated.
                break;
            }
            if (!found) {
                target.put(key, entry.getValue());
            }
        }
    }

    private synchronized void onSelectPiece(int piece) {
    }

    /**
     * Drops and restarts the candidate computation for every piece; needed whenever the snapped
     * set or turning options change, because snapped pieces are snap targets for the others.
     */
    private void invalidateAllCandidates() {
        for (int i = 0; i < puzzle.tiles.length; i++) {
            cachedMoves[i] = null;
            findSnapCandidate(i, false);
        }
    }

    /**
     * Puts the piece into rotation state index at its current location. A snapped piece that
     * changes state is unsnapped and all candidates are redone, since neighbours used it as a snap
     * target.
     */
    private void setRotationIndex(int piece, int index) {
        if (rotationIndex[piece] != index && puzzle.isSnappedAt(piece)) {
            puzzle.setSnapped(piece, false);
            invalidateAllCandidates();
        }
        rotationIndex[piece] = index;
        Point location = puzzle.tiles[piece].getLocation();
        // The tile object itself is swapped for the stored state, so the location read above is
        // copied onto it.
        puzzle.tiles[piece] = rotationStates[piece][rotationIndex[piece]];
        puzzle.tiles[piece].setLocation(location.x, location.y, false);
        boardDirty = true;
        // Resets the pending turn so draw does not animate toward an old target.
        onPieceChanged(piece);
    }

    /**
     * Moves currentPositions one frame toward the target: the gap shrinks by 10 times deltaTime,
     * then by maxStep per axis, and the piece lands on the target once the rest is within maxStep.
     * Example, gap 100, deltaTime 0.016, maxStep 3: 100 - 16 = 84, minus 3 leaves 81. A deltaTime
     * of 0.1 or more jumps straight to the target.
     */
    private void stepTowardTarget(double deltaTime, int piece) {
        double dx = targetPositions[piece].x - currentPositions[piece].x;
        double dy = targetPositions[piece].y - currentPositions[piece].y;
        if (dx == 0.0 && dy == 0.0) {
            return;
        }
        double remainingX;
        double remainingY;
        if (deltaTime < 0.1) {
            remainingX = dx - dx * 10.0 * deltaTime;
            remainingY = dy - 10.0 * dy * deltaTime;
        } else {
            remainingX = 0.0;
            remainingY = 0.0;
        }
        int step = maxStep;
        double offsetX = remainingX > step ? remainingX - step : remainingX < -step ? remainingX + step : 0.0;
        double offsetY = 0.0;
        if (remainingY > step) {
            offsetY = remainingY - step;
        } else if (remainingY < -step) {
            offsetY = step + remainingY;
        }
        // A new Point each frame, so a previous position kept by update stays unchanged.
        currentPositions[piece] = new Point(targetPositions[piece].x - offsetX, targetPositions[piece].y - offsetY);
    }

    /**
     * Called when a piece is turned or grabbed for rotation: cancels any animated turn, hides
     * turned candidates until a new selection, drops this piece's candidates and restarts the
     * computation for the selected piece.
     */
    private void onPieceChanged(int piece) {
        autoRotateActive = false;
        stateChanged = true;
        targetRotation[piece] = rotationIndex[piece];
        spinOffset[piece] = 0.0;
        cachedMoves[piece] = null;
        if (selectedPiece != null) {
            findSnapCandidate(selectedPiece, false);
        }
    }

    /**
     * Queues a SparkBurst at badge corner (x, y) after a random delay from 200 to 1000 on
     * delayedTasks; SparkCallback calls back here from each spark particle.
     */
    final synchronized void scheduleSparks(float x, float y) {
        delayedTasks.schedule(new SparkBurst(this, x, y), (int) (Math.random() * 800.0 + 200.0));
    }

    /**
     * Draws the two glowing trails for the current animTime and returns false, or, once animTime
     * passes animScale, draws the whole outline with the first layer and returns true. Each
     * trail's head covers half its path in animScale time, so the forward and backward trails meet
     * at pathCenter.
     */
    private synchronized boolean drawTrail() {
        if (fadePaint == null) {
            fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // The glow paints below are copies of fadePaint, so they inherit these stroke settings.
        fadePaint.setStyle(Paint.Style.STROKE);
        fadePaint.setStrokeJoin(Paint.Join.ROUND);
        fadePaint.setStrokeCap(Paint.Cap.ROUND);
        if (glowPaints == null) {
            glowPaints = new Paint[6];
            glowPaints[0] = new Paint(fadePaint);
            glowPaints[1] = new Paint(fadePaint);
            glowPaints[2] = new Paint(fadePaint);
            glowPaints[3] = new Paint(fadePaint);
            glowPaints[4] = new Paint(fadePaint);
            glowPaints[5] = new Paint(fadePaint);
            glowPaints[0].setColor(-1426063424);
            glowPaints[1].setColor(-1426063424);
            glowPaints[2].setColor(-855643333);
            glowPaints[3].setColor(-5317);
            glowPaints[4].setColor(-1);
            glowPaints[5].setColor(-1);
            // Widths and blur radii scale with resources.scaleY; the layers drawn over the
            // shortest tails use the widest strokes.
            float scale = resources.scaleY;
            glowPaints[0].setStrokeWidth(3.0F * scale);
            glowPaints[0].setMaskFilter(new BlurMaskFilter(scale * 2.0F, BlurMaskFilter.Blur.NORMAL));
            glowPaints[1].setStrokeWidth(scale * 2.0F);
            glowPaints[1].setMaskFilter(new BlurMaskFilter(3.0F * scale, BlurMaskFilter.Blur.NORMAL));
            glowPaints[2].setStrokeWidth(4.0F * scale);
            glowPaints[2].setMaskFilter(new BlurMaskFilter(6.0F * scale, BlurMaskFilter.Blur.NORMAL));
            glowPaints[3].setStrokeWidth(9.0F * scale);
            glowPaints[3].setMaskFilter(new BlurMaskFilter(9.0F * scale, BlurMaskFilter.Blur.NORMAL));
            glowPaints[4].setStrokeWidth(3.0F * scale);
            glowPaints[4].setMaskFilter(new BlurMaskFilter(4.0F * scale, BlurMaskFilter.Blur.NORMAL));
            glowPaints[5].setStrokeWidth(12.0F * scale);
            glowPaints[5].setMaskFilter(new BlurMaskFilter(scale * 5.0F, BlurMaskFilter.Blur.NORMAL));
        }
        if (pathCenter == null) {
            float[] position = new float[2];
            pathMeasureA.getPosTan(pathMeasureA.getLength() / 2.0F, position, null);
            pathCenter = new Point(position[0], position[1]);
        }
        // Each trail layer lags a little behind the head
        float[] lags = new float[4];
        lags[0] = 0.0F;
        // Example, animScale 4: layer 1 starts 0.2 s behind the head, so it spans 0.05 of half the
        // path; layers 2 and 3 span 0.03 and 0.01.
        lags[1] = 0.05F * animScale;
        lags[2] = 0.03F * animScale;
        lags[3] = animScale * 0.01F;
        float halfLength = pathMeasureA.getLength() / 2.0F;
        // After the meeting point the full outline stays lit with the first layer only.
        if (animTime > animScale) {
            Path full = new Path();
            pathMeasureA.getSegment(0.0F, pathMeasureA.getLength(), full, true);
            // A zero-length rLineTo lets a segment from getSegment display on hardware-accelerated
            // canvases of older Android releases.
            full.rLineTo(0.0F, 0.0F);
            drawCanvas.drawPath(full, glowPaints[0]);
            return true;
        }
        // Head length grows linearly; e.g. animTime 2 of animScale 4 gives half of halfLength.
        float head = animTime / animScale * halfLength;
        if (head > halfLength) {
            head = halfLength;
        }
        float[] starts = {0.0F, (animTime - lags[1]) / animScale * halfLength,
                (animTime - lags[2]) / animScale * halfLength, (animTime - lags[3]) / animScale * halfLength};
        // Early in the animation the lagged starts fall below zero and are clamped to the path
        // start.
        if (starts[1] < 0.0F) {
            starts[1] = 0.0F;
        }
        if (starts[2] < 0.0F) {
            starts[2] = 0.0F;
        }
        if (starts[3] < 0.0F) {
            starts[3] = 0.0F;
        }
        Path[] pathsA = {new Path(), new Path(), new Path(), new Path()};
        pathMeasureA.getSegment(0.0F, head, pathsA[0], true);
        pathsA[0].rLineTo(0.0F, 0.0F);
        pathMeasureA.getSegment(starts[1], head, pathsA[1], true);
        pathsA[1].rLineTo(0.0F, 0.0F);
        pathMeasureA.getSegment(starts[2], head, pathsA[2], true);
        pathsA[2].rLineTo(0.0F, 0.0F);
        pathMeasureA.getSegment(starts[3], head, pathsA[3], true);
        pathsA[3].rLineTo(0.0F, 0.0F);
        Path[] pathsB = {new Path(), new Path(), new Path(), new Path()};
        pathMeasureB.getSegment(0.0F, head, pathsB[0], true);
        pathsB[0].rLineTo(0.0F, 0.0F);
        pathMeasureB.getSegment(starts[1], head, pathsB[1], true);
        pathsB[1].rLineTo(0.0F, 0.0F);
        pathMeasureB.getSegment(starts[2], head, pathsB[2], true);
        pathsB[2].rLineTo(0.0F, 0.0F);
        pathMeasureB.getSegment(starts[3], head, pathsB[3], true);
        pathsB[3].rLineTo(0.0F, 0.0F);
        // Layer 0 draws both trails from the start vertex in one call; the shorter tails are drawn
        // per path, with the widest layers drawn last on top.
        pathsA[0].addPath(pathsB[0]);
        drawCanvas.drawPath(pathsA[0], glowPaints[0]);
        drawCanvas.drawPath(pathsA[1], glowPaints[1]);
        drawCanvas.drawPath(pathsB[1], glowPaints[1]);
        drawCanvas.drawPath(pathsA[2], glowPaints[2]);
        drawCanvas.drawPath(pathsB[2], glowPaints[2]);
        drawCanvas.drawPath(pathsA[3], glowPaints[3]);
        drawCanvas.drawPath(pathsB[3], glowPaints[3]);
        drawCanvas.drawPath(pathsA[2], glowPaints[4]);
        drawCanvas.drawPath(pathsB[2], glowPaints[4]);
        drawCanvas.drawPath(pathsA[3], glowPaints[5]);
        drawCanvas.drawPath(pathsB[3], glowPaints[5]);
        return false;
    }

    /**
     * Mirrors the selected piece in place, rebuilds its rotation states from the mirrored shape
     * and sets its index to the state whose stored angle is 0, without animation. If that changes
     * the index of a snapped piece, it is unsnapped and all candidates are redone; otherwise only
     * this piece's are.
     */
    public synchronized void flipSelectedPiece() {
        if (selectedPiece != null) {
            Point prevPos = puzzle.tiles[selectedPiece].getLocation();
            puzzle.tiles[selectedPiece].mirror(true);
            puzzle.tiles[selectedPiece].setLocation(prevPos.x, prevPos.y, false);
            // Its cached shadow still shows the old shape.
            pieceCaches[selectedPiece].invalidate();
            resources.bup3LowSound.play(sfxEnabled);
            boolean changed = false;
            for (int i = 0; i < rotationAngles[selectedPiece].length; i++) {
                if (rotationAngles[selectedPiece][i] == 0.0) {
                    changed = rotationIndex[selectedPiece] != i;
                    rotationIndex[selectedPiece] = i;
                    break;
                }
            }
            rotationStates[selectedPiece] = puzzle.tiles[selectedPiece].getRotations();
            boardDirty = true;
            if (changed && puzzle.isSnappedAt(selectedPiece)) {
                puzzle.setSnapped(selectedPiece, false);
                invalidateAllCandidates();
            } else {
                cachedMoves[selectedPiece] = null;
                findSnapCandidate(selectedPiece, false);
            }
            targetRotation[selectedPiece] = rotationIndex[selectedPiece];
            spinOffset[selectedPiece] = 0.0;
        }
    }

    /**
     * DISABLED when the setting is off, MANUAL when it is on but autoRotateActive was cleared by a
     * change to a piece, ENABLED otherwise.
     */
    public RotationMode getRotationModeValue() {
        if (!autoRotateEnabled) {
            return RotationMode.DISABLED;
        }
        if (!autoRotateActive) {
            return RotationMode.MANUAL;
        }
        return RotationMode.ENABLED;
    }

    public boolean isPaused() {
        return paused;
    }

    public PuzzleLevel getPuzzle() {
        return puzzle;
    }

    /**
     * Reports the flag once and clears it.
     */
    public boolean consumeRotationChanged() {
        if (rotationChanged) {
            rotationChanged = false;
            return true;
        }
        return false;
    }

    /**
     * Null while the timer is hidden; otherwise the text draw last formatted.
     */
    public String getTimeText() {
        if (!showTimer) {
            return null;
        }
        return timeText;
    }

    /**
     * Returns the pending message once, then null until a new one is queued.
     */
    public String consumeMessage() {
        String message = pendingMessage;
        pendingMessage = null;
        return message;
    }

    /**
     * Handles one batch of touch events in order. Down selects the topmost piece under the finger,
     * or starts a rotation gesture when it lands in the ring around the selected piece; move drags
     * a held piece or updates the gesture angle; up finishes the gesture with a rotation state or
     * releases the piece, snapped or loose. Placement after release is finished by the next
     * update.
     */
    public synchronized void onTouch(double deltaTime, ArrayList<GRendererView.InputEvents.TouchEvent> events) {
        if (events.isEmpty()) {
            return;
        }
        // These describe only this batch; the next update acts on them.
        candidatesDirty = false;
        releasedPiece = null;
        for (GRendererView.InputEvents.TouchEvent e : events) {
            GRendererView.InputEvents.TouchAction action = e.action;
            if (action == GRendererView.InputEvents.TouchAction.DOWN) {
                if (paused) {
                    setPaused(false);
                    // Returns at once, so the rest of the batch is dropped.
                    return;
                }
                // The layer below the first moving piece may change with this touch.
                cacheB.invalidate();
                if (selectedPiece != null) {
                    double dist = Point.distanceSquared(e.toPoint(), currentPositions[selectedPiece]);
                    // A touch in the ring around the selected piece starts a rotation
                    if (dist < resources.maxTouchArea && dist > resources.minTouchArea) {
                        // minTouchArea and maxTouchArea are compared with a squared distance.
                        dragPointerId = e.pointerId;
                        Point touch = e.toPoint();
                        rotatingPiece = selectedPiece;
                        // atan2 is given the x difference first, so angles are measured from the y
                        // axis; only the change between down and later moves is used.
                        dragAngle = dragStartAngle = Math.atan2(touch.x - currentPositions[rotatingPiece].x,
                                touch.y - currentPositions[rotatingPiece].y);
                        // Cancels a pending eased turn so the gesture starts from the piece's
                        // current state.
                        onPieceChanged(rotatingPiece);
                        pieceCaches[selectedPiece].invalidate();
                        continue;
                    }
                }
                // Topmost hit wins: among pieces containing the point, the one with the highest
                // pieceOrder.
                int hit = -1;
                int topOrder = -1;
                for (int i = 0; i < puzzle.tiles.length; i++) {
                    if (pieceOrder[i] > topOrder && puzzle.tiles[i].contains(e.x, e.y)) {
                        topOrder = pieceOrder[i];
                        hit = i;
                    }
                }
                if (hit >= 0) {
                    // Only a newly selected piece reactivates auto-rotation, starts its candidate
                    // computation, plays the sound and resets its hint spin; touching the selected
                    // piece again skips this.
                    if (selectedPiece == null || hit != selectedPiece) {
                        if (autoRotateEnabled) {
                            autoRotateActive = true;
                            findSnapCandidate(hit, false);
                            onSelectPiece(hit);
                        }
                        stateChanged = true;
                        // snapOnRelease starts as the current snap state so releasing without a move
                        // keeps the piece snapped.
                        snapOnRelease[hit] = puzzle.isSnappedAt(hit);
                        selectedPiece = hit;
                        resources.bup3LowSound.play(sfxEnabled);
                        spinAngle[hit] = 0.0;
                    }
                    pointerPieces[e.pointerId] = hit;
                    // All three positions start at the tile's location, so grabbing does not make
                    // the piece jump.
                    dragPositions[hit] = targetPositions[hit] = currentPositions[hit] = puzzle.tiles[hit].getLocation();
                    targetRotation[hit] = rotationIndex[hit];
                    // Brings the piece to the top: its old key is removed before the new one is
                    // added, keeping one key per piece. With seven pieces, load leaves
                    // orderCounter at 7, so the first touch gives order 8.
                    pieceOrderMap.remove(Integer.valueOf(pieceOrder[hit]));
                    pieceOrder[hit] = ++orderCounter;
                    pieceOrderMap.put(pieceOrder[hit], hit);
                    pieceCaches[hit].invalidate();
                } else {
                    // Touching empty board clears the selection, with a sound only if something
                    // was selected.
                    pointerPieces[e.pointerId] = null;
                    if (selectedPiece != null) {
                        resources.bup5Sound.play(sfxEnabled);
                    }
                    selectedPiece = null;
                    stateChanged = true;
                }
            } else if (action == GRendererView.InputEvents.TouchAction.MOVE) {
                // The rotation pointer only updates the gesture angle; the piece itself is drawn
                // turned in draw.
                if (dragPointerId != null && dragPointerId.intValue() == e.pointerId) {
                    Point touch = e.toPoint();
                    dragAngle = Math.atan2(touch.x - currentPositions[rotatingPiece].x,
                            touch.y - currentPositions[rotatingPiece].y);
                } else if (pointerPieces[e.pointerId] != null) {
                    Integer piece = pointerPieces[e.pointerId];
                    if (piece != null) {
                        dragPositions[piece] = targetPositions[piece] = new Point(e.x, e.y);
                        // Tells update to look for a snap candidate near the new finger position.
                        needsRefresh[piece] = true;
                    }
                }
            } else if (action == GRendererView.InputEvents.TouchAction.UP) {
                if (dragPointerId != null && dragPointerId.intValue() == e.pointerId) {
                    // Gesture turn in steps of 22.5 degrees, in [0, 16): adding 4 pi keeps the
                    // dividend positive. Example: a quarter turn of pi/2 gives 4 steps.
                    double steps = (dragAngle - dragStartAngle + 4 * Math.PI) % (2 * Math.PI) * 8.0 / Math.PI;
                    int period = puzzle.tiles[rotatingPiece].symmetry.getPeriod();
                    double bestDiff = 16.0;
                    int best = 0;
                    // Chooses the state whose angle offset from the current state, reduced modulo
                    // the symmetry period into [-half, half), is nearest the gesture. Example,
                    // period 16, 4 steps: a state 4 ahead gives (4 + 32) % 16 - 4 + 32 = 32, which
                    // reduces to 0.
                    for (int i = 0; i < rotationAngles[rotatingPiece].length; i++) {
                        double diff = (rotationAngles[rotatingPiece][i]
                                - rotationAngles[rotatingPiece][rotationIndex[rotatingPiece]] + 32.0) % 16.0 - steps + 32.0;
                        double periodSteps = period;
                        diff = diff % periodSteps;
                        if (diff >= period / 2) {
                            diff -= periodSteps;
                        }
                        if (Math.abs(diff) < bestDiff) {
                            bestDiff = Math.abs(diff);
                            best = i;
                        }
                    }
                    setRotationIndex(rotatingPiece, best);
                    if (selectedPiece != null) {
                        // The hint icon turns by the gesture rounded to a multiple of 2 steps;
                        // e.g. 4.8 steps gives (int) 2.9 * 2 = 4.
                        double snapped = (int) (steps / 2.0 + 0.5) * 2;
                        spinAngle[selectedPiece] += snapped;
                        accumulatedSpin[selectedPiece] += snapped;
                    }
                    pieceCaches[rotatingPiece].invalidate();
                    // Ends the gesture; rotatingPiece is not read again until a new gesture sets
                    // it.
                    dragPointerId = null;
                    rotatingPiece = null;
                } else if (pointerPieces[e.pointerId] != null) {
                    Integer piece = pointerPieces[e.pointerId];
                    if (piece != null) {
                        boardDirty = true;
                        boolean wasSnapped = puzzle.isSnappedAt(piece);
                        // snapOnRelease is true only when update found a candidate, or when the
                        // piece was snapped and has not been moved since touch down.
                        if (snapOnRelease[piece]) {
                            puzzle.setSnapped(piece, true);
                            if (targetPositions[piece] != puzzle.tiles[piece].getLocation()) {
                                // Snap to correct place + sound
                                resources.bup3Sound.play(sfxEnabled);
                            }
                            // If the candidate needs another rotation state, it is applied now at
                            // the target; update applies it again when it finishes the release.
                            if (targetRotation[piece] != rotationIndex[piece]) {
                                rotationIndex[piece] = targetRotation[piece];
                                puzzle.tiles[piece] = rotationStates[piece][rotationIndex[piece]];
                                puzzle.tiles[piece].setLocation(targetPositions[piece].x, targetPositions[piece].y, false);
                            }
                        } else {
                            puzzle.setSnapped(piece, false);
                        }
                        // Candidates for all pieces are redone when the snapped set changes or a
                        // snapped piece lands on a new spot.
                        if (wasSnapped != puzzle.isSnappedAt(piece)
                                || puzzle.isSnappedAt(piece) && targetPositions[piece] != puzzle.tiles[piece].getLocation()) {
                            candidatesDirty = true;
                        }
                        // update uses this to place the piece and clear its target.
                        releasedPiece = piece;
                        spinOffset[piece] = 0.0;
                        pieceCaches[piece].invalidate();
                    }
                    pointerPieces[e.pointerId] = null;
                }
                // Loose pieces are moved on top of the snapped ones
                if (glowEnabled && !previewMode) {
                    // Loose pieces are gathered first, in current bottom-to-top order, so the
                    // TreeMap is not changed while it is iterated, and they are re-added on top in
                    // that order to keep their stacking among themselves.
                    misplaced.clear();
                    for (Map.Entry<Integer, Integer> entry : pieceOrderMap.entrySet()) {
                        int index = entry.getValue();
                        if (!puzzle.isSnappedAt(index)) {
                            misplaced.add(index);
                        }
                    }
                    for (int index : misplaced) {
                        pieceOrderMap.remove(Integer.valueOf(pieceOrder[index]));
                        pieceOrder[index] = ++orderCounter;
                        pieceOrderMap.put(pieceOrder[index], index);
                    }
                }
                // Every release changes what lies below the moving pieces, so the layer is
                // rebuilt.
                cacheB.invalidate();
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean hasSelectedPiece() {
        return selectedPiece != null;
    }

    /**
     * Applies to the label and timer paints at once if they exist; draw uses textScale when it
     * rebuilds them.
     */
    public void setTextScale(float scale) {
        textScale = scale;
        if (labelPaint != null) {
            labelPaint.setTextSize(resources.scaleY * 16.0F * scale);
        }
        if (timerPaint != null) {
            timerPaint.setTextSize(resources.scaleY * 16.0F * textScale);
        }
    }

    /**
     * Resuming invalidates both cached layers so the next frame is drawn in full.
     */
    public synchronized void setPaused(boolean pause) {
        if (paused && !pause) {
            cacheA.invalidate();
            cacheB.invalidate();
        }
        paused = pause;
    }

    /**
     * Loads a puzzle and (re)allocates the per-piece game state.
     * @param level puzzle to load
     * @param loadLayout passed on to the level's tile layout
     * @param inPreview true for the small preview mode
     */
    public synchronized void loadPuzzle(PuzzleLevel level, boolean loadLayout, boolean inPreview) {
        // A null level is rejected before any state is changed.
        if (level == null) {
            throw new IllegalArgumentException();
        }
        puzzle = level;
        previewMode = inPreview;
        paused = false;
        finished = false;
        endAnimStarted = false;
        // Resources are first fetched here, so methods that use them cannot run before a load.
        resources = TangramResources.getInstance();
        AbGActivity activity = AbGActivity.getInstance();
        activity.getActivity();
        autoOnText = activity.getString(R.string.g_autorotation_is_enabled);
        AbGActivity activity2 = AbGActivity.getInstance();
        activity2.getActivity();
        autoOffText = activity2.getString(R.string.g_autorotation_is_disabled);
        if (inPreview) {
            // In preview the drawn outline is a copy at 0.4 scale placed at homePosition, while
            // update moves the level's own outline with the pieces.
            Polygon preview = level.shape.clone();
            preview.scale(0.4F);
            preview.setLocation(homePosition.x, homePosition.y, true);
            previewShape = preview;
        }
        level.setPreviewMode(inPreview);
        // Fresh schedulers drop any sparks or sounds queued for an earlier level.
        timer = new EventScheduler();
        delayedTasks = new EventScheduler();
        elapsedSeconds = 0.0;
        System.currentTimeMillis();
        lastSeconds = -1;
        showTimer = level.getStore().isTimerEnabled();
        // Initial drawing order follows tile index, keys 0 up to the tile count minus one.
        pieceOrder = new int[level.tiles.length];
        pieceOrderMap = new TreeMap<>();
        orderCounter = 0;
        for (int i = 0; i < level.tiles.length; i++) {
            pieceOrder[i] = orderCounter++;
            pieceOrderMap.put(pieceOrder[i], i);
        }
        currentPositions = new Point[level.tiles.length];
        for (int i = 0; i < level.tiles.length; i++) {
            currentPositions[i] = level.tiles[i].getLocation();
        }
        level.layoutTiles(loadLayout, inPreview);
        try {
            // Sums the area of every overlapping pair in the starting layout, truncating to an int
            // at each step. Example: outline area 1000 and overlaps of 50 and 30 give 0.08, above
            // 0.07, so a fresh clone of the level is loaded once.
            double shapeArea = level.shape.getArea();
            int overlapSum = 0;
            for (int i = 0; i < level.tiles.length; i++) {
                for (int j = i + 1; j < level.tiles.length; j++) {
                    Polygon overlap = level.tiles[i].intersect(level.tiles[j]);
                    if (overlap != null) {
                        overlapSum = (int) (overlapSum + overlap.getArea());
                    }
                }
            }
            // Too much overlap in the starting layout: ask for a new one
            if (overlapSum / shapeArea > 0.07 && !retrying) {
                // Set before the nested call so that call cannot retry again; getPuzzle already
                // returns the new level here.
                retrying = true;
                loadPuzzle(AbGActivity.getInstance().getState().cloneLevel(getPuzzle()), loadLayout, inPreview);
                return;
            }
        } catch (Exception e) {
        }
        // Cleared by the nested call once it has loaded the new level, so only the outer call can
        // retry.
        retrying = false;
        targetPositions = new Point[level.tiles.length];
        dragPositions = new Point[level.tiles.length];
        boardDirty = false;
        winRatio = level.getWinRatio(inPreview);
        // Example: adsShownScale 1.5 gives (int) 4.5 = 4.
        maxStep = (int) (resources.adsShownScale * 3.0F);
        // Pointer ids from 0 to MAX_POINTERS - 1 each get a slot.
        pointerPieces = new Integer[MAX_POINTERS];
        if (inPreview) {
            snapRadius = 15.0F;
        } else {
            snapRadius = 20.0F;
        }
        // Example: snapRadius 20 and scaleX 1.5 give 30 screen units, so snapDistSquared is 900.
        snapDistSquared = snapRadius * resources.scaleX * (snapRadius * resources.scaleX);
        needsRefresh = new boolean[level.tiles.length];
        snapOnRelease = new boolean[level.tiles.length];
        selectedPiece = null;
        rotationStates = new Polygon[level.tiles.length][];
        rotationAngles = new double[level.tiles.length][];
        // Rotation states come from each tile as laid out, and the state with angle 0 becomes the
        // current index.
        for (int i = 0; i < level.tiles.length; i++) {
            rotationStates[i] = level.tiles[i].getRotations();
        }
        rotationIndex = new int[level.tiles.length];
        for (int i = 0; i < level.tiles.length; i++) {
            int[] angles = level.tiles[i].getRotationAngles();
            rotationAngles[i] = new double[angles.length];
            for (int j = 0; j < angles.length; j++) {
                rotationAngles[i][j] = angles[j];
                if (angles[j] == 0) {
                    rotationIndex[i] = j;
                }
            }
        }
        targetRotation = new int[level.tiles.length];
        for (int i = 0; i < level.tiles.length; i++) {
            targetRotation[i] = rotationIndex[i];
        }
        spinOffset = new double[level.tiles.length];
        spinAngle = new double[level.tiles.length];
        accumulatedSpin = new double[level.tiles.length];
        // Auto-rotation needs both the stored switch and the level store's autorotate flag, and is
        // never used in preview.
        autoRotateEnabled = level.getStore().getBoolean("AutoRotationEnabled", AppState.soundEnabled)
                && level.getStore().isAutorotateEnabled()
                && !inPreview;
        autoRotateActive = autoRotateEnabled;
        dragPointerId = null;
        dragStartAngle = 0.0;
        dragAngle = 0.0;
        rotatingPiece = null;
        // lastSkin -1 makes the next draw build paints for this skin.
        skin = level.getStore().getInt("SkinIndex", 0);
        lastSkin = -1;
        stateChanged = true;
        pendingMessage = null;
        rotationChanged = false;
        // Layer caches are kept across levels and only invalidated.
        if (cacheA != null) {
            cacheA.invalidate();
        } else {
            cacheA = new BitmapSnapshot();
        }
        if (cacheB != null) {
            cacheB.invalidate();
        } else {
            cacheB = new BitmapSnapshot();
        }
        // Shadow bitmaps are made on the first load only, each a square of twice the tile radius
        // plus 39 units; e.g. radius 60 gives 198. On OutOfMemoryError the created ones are
        // released and all are made again, with one more collect and attempt per bitmap; a further
        // failure propagates.
        if (pieceCaches == null) {
            pieceCaches = new BitmapSet[level.tiles.length];
            try {
                for (int i = 0; i < level.tiles.length; i++) {
                    int size = (int) ((level.tiles[i].getRadius() + 24.0 + 15.0) * 2.0);
                    Bitmap pieceBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    pieceCaches[i] = new BitmapSet(new Bitmap[]{pieceBitmap});
                    pieceCaches[i].setValid(false);
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                for (int i = 0; i < level.tiles.length; i++) {
                    if (pieceCaches[i] != null) {
                        pieceCaches[i].release();
                    }
                }
                System.gc();
                for (int i = 0; i < level.tiles.length; i++) {
                    int size = (int) ((level.tiles[i].getRadius() + 24.0 + 15.0) * 2.0);
                    try {
                        Bitmap pieceBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        pieceCaches[i] = new BitmapSet(new Bitmap[]{pieceBitmap});
                        pieceCaches[i].setValid(false);
                    } catch (OutOfMemoryError e2) {
                        System.gc();
                        Bitmap pieceBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                        pieceCaches[i] = new BitmapSet(new Bitmap[]{pieceBitmap});
                        pieceCaches[i].setValid(false);
                    }
                }
            }
        } else {
            for (int i = 0; i < level.tiles.length; i++) {
                if (pieceCaches[i] != null) {
                    pieceCaches[i].invalidate();
                }
            }
        }
        // Fresh flags and caches, then every piece's candidate computation starts.
        computing = new boolean[level.tiles.length];
        cachedMoves = new HashMap[level.tiles.length][];
        invalidateAllCandidates();
        // Music is stopped when disabled; loading does not start it.
        if (!level.getStore().isBackgroundMusicEnabled()) {
            TangramResources.getInstance().wallpaperSound.setPlaying(false, false, 0.3F);
        }
        sfxEnabled = level.getStore().isSoundEnabled();
        showGhostPath = level.getStore().isTileOutlineShown();
        // In preview mode update sets the centroid again once the board changes.
        centerY = 0.0;
        centerX = 0.0;
    }

    /**
     * Reports a state change once and clears the flag.
     */
    public boolean consumeStateChanged() {
        if (stateChanged) {
            stateChanged = false;
            return true;
        }
        return false;
    }

    /**
     * Flips auto-rotation, saves it to the store, queues the matching message and redoes all
     * candidates, since turned candidates are built only while it is on. Turning it on also makes
     * it active right away.
     */
    public synchronized void toggleAutoRotation() {
        boolean wasEnabled = autoRotateEnabled;
        if (wasEnabled) {
            autoRotateEnabled = false;
            autoRotateActive = false;
            puzzle.getStore().setBoolean("AutoRotationEnabled", autoRotateEnabled);
            pendingMessage = autoOffText;
        } else {
            autoRotateActive = true;
            if (!wasEnabled) {
                autoRotateEnabled = true;
                puzzle.getStore().setBoolean("AutoRotationEnabled", autoRotateEnabled);
                pendingMessage = autoOnText;
            }
        }
        stateChanged = true;
        invalidateAllCandidates();
    }

    /**
     * Advances one frame: handles snap lookups and easing for held pieces, finishes the piece
     * released in the last onTouch, re-tests coverage when the board changed and redoes candidates
     * when snapping changed.
     */
    public synchronized void update(double deltaTime) {
        // After a win nothing moves and the clock stops.
        if (finished) {
            return;
        }
        elapsedSeconds += deltaTime;
        timer.advance(deltaTime);
        for (int i = 0; i < puzzle.tiles.length; i++) {
            if (targetPositions[i] != null) {
                // A refresh replaces the target with the candidate point while dragPositions keeps
                // the finger, so draw can show the piece dashed at the finger while it eases
                // toward the snap point.
                if (needsRefresh[i]) {
                    snapOnRelease[i] = false;
                    Map.Entry<Point, IntPair> candidate = findSnapCandidate(i, true);
                    if (candidate != null) {
                        targetPositions[i] = candidate.getKey();
                        Integer rotation = candidate.getValue().second;
                        // A null rotation means the candidate needs no turn.
                        targetRotation[i] = rotation != null ? rotation.intValue() : rotationIndex[i];
                        snapOnRelease[i] = true;
                    } else {
                        // No candidate: any pending turn is cancelled and the piece will not snap
                        // on release.
                        targetRotation[i] = rotationIndex[i];
                    }
                    needsRefresh[i] = false;
                }
                Point previous = currentPositions[i];
                stepTowardTarget(deltaTime, i);
                // The tile is moved only when the step is noticeable; otherwise the previous point
                // is kept.
                if (!Point.nearlyEquals(previous, currentPositions[i])) {
                    puzzle.tiles[i].setLocation(currentPositions[i].x, currentPositions[i].y, false);
                } else {
                    currentPositions[i] = previous;
                }
            }
            // For the released piece, a snapping release puts it exactly on its target in the
            // target state; then its target and drag positions are cleared so it is no longer
            // held.
            if (releasedPiece != null && releasedPiece.intValue() == i) {
                if (snapOnRelease[i] && targetPositions[i] != null) {
                    rotationIndex[i] = targetRotation[i];
                    puzzle.tiles[i] = rotationStates[i][rotationIndex[i]];
                    currentPositions[i] = targetPositions[i];
                    puzzle.tiles[i].setLocation(currentPositions[i].x, currentPositions[i].y, false);
                    candidatesDirty = true;
                }
                targetPositions[i] = null;
                dragPositions[i] = null;
                releasedPiece = null;
            }
        }
        if (boardDirty) {
            double shapeArea = puzzle.shape.getArea();
            if (previewMode) {
                // In preview mode the outline follows the pieces' centroid
                double sumX = 0.0;
                double sumArea = 0.0;
                double sumY = 0.0;
                for (int i = 0; i < puzzle.tiles.length; i++) {
                    Point location = puzzle.tiles[i].getLocation();
                    double area = puzzle.tiles[i].getArea();
                    sumX += location.x * area;
                    sumY += location.y * area;
                    sumArea += area;
                }
                // Example: areas 10 at x 0 and 30 at x 40 give centerX (0 + 1200) / 40 = 30.
                centerX = sumX / sumArea;
                centerY = sumY / sumArea;
                puzzle.shape.setLocation(centerX, centerY, false);
            }
            // Coverage is each piece's area inside the outline, minus twice each overlap area in
            // the pass of each piece of the pair, so an overlapping pair loses four times its
            // overlap in total.
            double covered = 0.0;
            for (int i = 0; i < puzzle.tiles.length; i++) {
                Polygon inside = puzzle.shape.intersect(puzzle.tiles[i]);
                // A piece with nothing inside the outline ends the sum there, leaving only the
                // pieces before it counted.
                if (inside == null) {
                    break;
                }
                double area = inside.getArea();
                // Unless the level uses placed tiles, piece 3 must have at least 0.0842 of the
                // outline area inside the outline, or coverage is zero and this pass cannot win.
                if (!puzzle.usesPlacedTiles && i == 3 && area / shapeArea < 0.0842) {
                    covered = 0.0;
                    break;
                }
                covered += area;
                for (int j = 0; j < puzzle.tiles.length; j++) {
                    if (i != j) {
                        Polygon overlap = puzzle.tiles[i].intersect(puzzle.tiles[j]);
                        if (overlap != null) {
                            covered -= overlap.getArea() * 2.0;
                        }
                    }
                }
            }
            // Finished when the covered fraction passes the level's winRatio; endAnimStarted is
            // reset so the end animation starts from its setup step.
            if (covered / shapeArea > winRatio) {
                finished = true;
                endAnimStarted = false;
            }
            boardDirty = false;
        }
        // Recomputing after the release placement lets the snap searches see the final positions.
        if (candidatesDirty) {
            invalidateAllCandidates();
            candidatesDirty = false;
        }
    }

    /**
     * Cycles the skin 0 to 5, saves it and invalidates all caches; draw rebuilds the paints
     * because skin then differs from lastSkin.
     */
    public synchronized void nextSkin() {
        skin = (skin + 1) % 6;
        puzzle.getStore().setInt("SkinIndex", skin);
        cacheA.invalidate();
        cacheB.invalidate();
        for (int i = 0; i < puzzle.tiles.length; i++) {
            pieceCaches[i].invalidate();
        }
    }

    /**
     * Frees every cached bitmap; each one may still be null. It reads puzzle.tiles, so it needs a
     * loaded puzzle once pieceCaches exists.
     */
    public void release() {
        if (cacheA != null) {
            cacheA.release();
        }
        if (cacheB != null) {
            cacheB.release();
        }
        if (pieceCaches != null) {
            for (int i = 0; i < puzzle.tiles.length; i++) {
                if (pieceCaches[i] != null) {
                    pieceCaches[i].release();
                }
            }
        }
        if (starSprite != null) {
            starSprite.release();
        }
        if (starSpriteBitmap != null) {
            starSpriteBitmap.recycle();
        }
        if (badgeBitmap != null) {
            badgeBitmap.recycle();
        }
        if (sparkSprite != null) {
            sparkSprite.release();
        }
        if (sparkSpriteBitmap != null) {
            sparkSpriteBitmap.recycle();
        }
    }

    /**
     * Paints one frame: background and outline fill from cacheA, pieces bottom to top from
     * pieceOrderMap with cacheB standing in for the unchanged pieces below the first moving one,
     * then outline stroke, rotation hint and timer. It also eases pending turns and advances
     * delayedTasks.
     */
    public synchronized void draw(double deltaTime, Bitmap theDrawBitmap) {
        if (drawCanvas == null) {
            drawCanvas = new Canvas(theDrawBitmap);
        }
        // Setup cached state derived from skin
        if (lastSkin != skin) {
            lastSkin = skin;
            // Every paint starts from a neutral default, with guide and outline at alpha 0 and
            // selection and locked colours 0, which later checks treat as not drawn, so a skin
            // only sets what it shows.
            labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelPaint.setColor(-1979711488);
            labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            labelPaint.setTextSize(resources.scaleY * 16.0F * textScale);
            timerPaint = new Paint(labelPaint);
            timerPaint.setTextAlign(Paint.Align.RIGHT);
            hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            hintAlpha = 0;
            hintBitmap = resources.rotationIcon;
            if (shaderMatrix == null) {
                shaderMatrix = new Matrix();
            }
            elevateShape = false;
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            innerGlowPaint = null;

            guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            guidePaint.setAlpha(0);
            guidePaint.setStyle(Paint.Style.STROKE);

            outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(resources.scaleX * 0.7F);
            outlinePaint.setAlpha(0);
            glowEnabled = false;
            hintGlow = false;

            selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectionPaint.setStyle(Paint.Style.STROKE);
            selectionPaint.setStrokeWidth(resources.scaleX * 0.7F);
            selectionPaint.setColor(0);

            ghostPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ghostPaint.setStyle(Paint.Style.STROKE);
            ghostPaint.setStrokeWidth(resources.scaleX * 0.7F);
            ghostPaint.setPathEffect(new DashPathEffect(new float[]{resources.scaleX * 5.0F, resources.scaleX * 8.0F}, 0.0F));
            ghostPaint.setColor(1996488704);

            lockedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            lockedPaint.setStyle(Paint.Style.STROKE);
            lockedPaint.setStrokeWidth(resources.scaleX * 0.7F);
            lockedPaint.setColor(0);

            // Piece paints are allocated once and reset on every rebuild, so shaders and mask
            // filters of the previous skin do not carry over.
            if (piecePaints == null) {
                piecePaints = new Paint[puzzle.tiles.length];
                for (int i = 0; i < puzzle.tiles.length; i++) {
                    piecePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
                }
            }
            for (int i = 0; i < puzzle.tiles.length; i++) {
                piecePaints[i].reset();
                piecePaints[i].setFlags(Paint.ANTI_ALIAS_FLAG);
            }
            if (pieceShadowPaints == null) {
                pieceShadowPaints = new Paint[puzzle.tiles.length];
                for (int i = 0; i < puzzle.tiles.length; i++) {
                    pieceShadowPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
                }
            }
            for (int i = 0; i < puzzle.tiles.length; i++) {
                pieceShadowPaints[i].reset();
                pieceShadowPaints[i].setFlags(Paint.ANTI_ALIAS_FLAG);
            }

            // Skins 0 and 2 assign their colours to other piece indices when the level uses placed
            // tiles.
            switch (skin) {
                case 0:
                    backgroundPaint = resources.whitePatternPaint;
                    fillPaint.setColor(-2007154633);
                    innerGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    innerGlowPaint.setShader(resources.whitePatternPaint.getShader());
                    innerGlowPaint.setAlpha(127);
                    innerGlowPaint.setMaskFilter(new BlurMaskFilter(resources.scaleX * 5.0F, BlurMaskFilter.Blur.INNER));
                    guidePaint.setColor(1432174647);
                    guidePaint.setStrokeWidth(resources.scaleX * 1.0F);
                    outlinePaint.setColor(1432174647);
                    if (getPuzzle().usesPlacedTiles) {
                        piecePaints[5].setColor(-18611);
                        piecePaints[0].setColor(-5552196);
                        piecePaints[6].setColor(-10177034);
                        piecePaints[1].setColor(-1092784);
                        piecePaints[4].setColor(-10044566);
                        piecePaints[2].setColor(-1023342);
                        piecePaints[3].setColor(-3722);
                        pieceShadowPaints[5].setColor(-26624);
                        pieceShadowPaints[0].setColor(-7461718);
                        pieceShadowPaints[6].setColor(-14575885);
                        pieceShadowPaints[1].setColor(-1754827);
                        pieceShadowPaints[4].setColor(-12345273);
                        pieceShadowPaints[2].setColor(-1294214);
                        pieceShadowPaints[3].setColor(-5317);
                    } else {
                        piecePaints[0].setColor(-18611);
                        piecePaints[1].setColor(-5552196);
                        piecePaints[2].setColor(-10177034);
                        piecePaints[3].setColor(-1092784);
                        piecePaints[4].setColor(-10044566);
                        piecePaints[5].setColor(-1023342);
                        piecePaints[6].setColor(-3722);
                        pieceShadowPaints[0].setColor(-26624);
                        pieceShadowPaints[1].setColor(-7461718);
                        pieceShadowPaints[2].setColor(-14575885);
                        pieceShadowPaints[3].setColor(-1754827);
                        pieceShadowPaints[4].setColor(-12345273);
                        pieceShadowPaints[5].setColor(-1294214);
                        pieceShadowPaints[6].setColor(-5317);
                    }
                    glowEnabled = true;
                    hintGlow = true;
                    selectionPaint.setColor(1140850688);
                    lockedPaint.setColor(1996488704);
                    timerPaint.setColor(-10665929);
                    break;

                case 1:
                    backgroundPaint = resources.darkBlueFabricPaint;
                    fillPaint.setColor(16777215);
                    // Preview uses shorter dashes and thinner guide strokes than full play.
                    if (previewMode) {
                        guidePaint.setPathEffect(new DashPathEffect(new float[]{resources.scaleX * 4.0F, resources.scaleX * 4.0F}, 0.0F));
                        guidePaint.setStrokeWidth(resources.scaleX * 1.5F);
                        outlinePaint.setPathEffect(new DashPathEffect(new float[]{resources.scaleX * 4.0F, resources.scaleX * 4.0F}, 0.0F));
                    } else {
                        guidePaint.setPathEffect(new DashPathEffect(new float[]{resources.scaleX * 10.0F, resources.scaleX * 10.0F}, 0.0F));
                        guidePaint.setStrokeWidth(resources.scaleX * 3.0F);
                        outlinePaint.setPathEffect(new DashPathEffect(new float[]{resources.scaleX * 10.0F, resources.scaleX * 10.0F}, 0.0F));
                    }
                    guidePaint.setColor(-2039584);
                    outlinePaint.setColor(-2039584);
                    for (int i = 0; i < puzzle.tiles.length; i++) {
                        piecePaints[i].setShader(resources.woodLightPaint.getShader());
                        // Emboss is skipped on high-resolution screens.
                        if (!resources.isHighResolution) {
                            piecePaints[i].setMaskFilter(new EmbossMaskFilter(new float[]{1.0F, 5.0F, 4.0F}, 0.8F,
                                    2.5F * resources.scaleX, resources.scaleX * 2.5F));
                        }
                        // The shadow paint shares shader and mask, so held pieces look the same as
                        // resting ones in this skin.
                        pieceShadowPaints[i].setShader(piecePaints[i].getShader());
                        pieceShadowPaints[i].setMaskFilter(piecePaints[i].getMaskFilter());
                    }
                    selectionPaint.setColor(1426063360);
                    ghostPaint.setColor(2013265919);
                    glowEnabled = true;
                    if (resources.isVeryHighResolution) {
                        hintGlow = false;
                    } else {
                        hintGlow = true;
                    }
                    hintBitmap = resources.rotationOnDarkIcon;
                    timerPaint.setColor(-2039584);
                    break;

                case 2:
                    backgroundPaint = resources.paperPatternPaint;
                    fillPaint.setColor(-1);
                    elevateShape = true;
                    outlinePaint.setColor(570425344);
                    if (getPuzzle().usesPlacedTiles) {
                        piecePaints[5].setColor(-18611);
                        piecePaints[0].setColor(-5552196);
                        piecePaints[6].setColor(-10177034);
                        piecePaints[1].setColor(-1092784);
                        piecePaints[4].setColor(-10044566);
                        piecePaints[2].setColor(-1023342);
                        piecePaints[3].setColor(-3722);
                    } else {
                        piecePaints[0].setColor(-18611);
                        piecePaints[1].setColor(-5552196);
                        piecePaints[2].setColor(-10177034);
                        piecePaints[3].setColor(-1092784);
                        piecePaints[4].setColor(-10044566);
                        piecePaints[5].setColor(-1023342);
                        piecePaints[6].setColor(-3722);
                    }
                    for (int i = 0; i < puzzle.tiles.length; i++) {
                        // Shadow paints take the plain colours; only the piece paints get the
                        // emboss.
                        pieceShadowPaints[i].setColor(piecePaints[i].getColor());
                        if (!resources.isHighResolution) {
                            piecePaints[i].setMaskFilter(new EmbossMaskFilter(new float[]{1.0F, 5.0F, 5.0F}, 0.6F,
                                    resources.scaleX * 4.0F, resources.scaleX * 2.0F));
                        }
                        pieceShadowPaints[i].setMaskFilter(piecePaints[i].getMaskFilter());
                    }
                    ghostPaint.setColor(1426063360);
                    selectionPaint.setColor(-2002081110);
                    glowEnabled = false;
                    hintGlow = false;
                    break;

                case 3:
                    backgroundPaint = resources.polkaDotPaint;
                    fillPaint.setColor(-1);
                    guidePaint.setColor(-1432445282);
                    elevateShape = true;
                    outlinePaint.setColor(822083583);
                    piecePaints[0].setColor(-7461718);
                    piecePaints[1].setColor(-7461718);
                    piecePaints[2].setColor(-5552196);
                    piecePaints[3].setColor(-9823334);
                    piecePaints[4].setColor(-8708190);
                    piecePaints[5].setColor(-6543440);
                    piecePaints[6].setColor(-6543440);
                    for (int i = 0; i < puzzle.tiles.length; i++) {
                        pieceShadowPaints[i].setColor(piecePaints[i].getColor());
                    }
                    ghostPaint.setColor(1426063360);
                    selectionPaint.setColor(1157627903);
                    glowEnabled = true;
                    if (resources.isVeryHighResolution) {
                        hintGlow = false;
                    } else {
                        hintGlow = true;
                    }
                    timerPaint.setColor(-9823334);
                    break;

                case 4:
                    backgroundPaint = resources.woodLightLevelPaint;
                    fillPaint.setColor(16777215);
                    guidePaint.setColor(-8812853);
                    if (previewMode) {
                        guidePaint.setPathEffect(new DashPathEffect(new float[]{resources.scaleX * 4.0F, resources.scaleX * 4.0F}, 0.0F));
                        guidePaint.setStrokeWidth(resources.scaleX * 1.8F);
                        outlinePaint.setPathEffect(new DashPathEffect(new float[]{resources.scaleX * 4.0F, resources.scaleX * 4.0F}, 0.0F));
                    } else {
                        guidePaint.setPathEffect(new DashPathEffect(new float[]{resources.scaleX * 10.0F, resources.scaleX * 10.0F}, 0.0F));
                        guidePaint.setStrokeWidth(resources.scaleX * 4.0F);
                        outlinePaint.setPathEffect(new DashPathEffect(new float[]{resources.scaleX * 10.0F, resources.scaleX * 10.0F}, 0.0F));
                    }
                    outlinePaint.setColor(-8812853);
                    outlinePaint.setStrokeWidth(resources.scaleX * 1.0F);
                    for (int i = 0; i < puzzle.tiles.length; i++) {
                        piecePaints[i].setShader(resources.woodCherryPaint.getShader());
                        if (!resources.isHighResolution) {
                            piecePaints[i].setMaskFilter(new EmbossMaskFilter(new float[]{1.0F, 5.0F, 5.0F}, 0.7F,
                                    3.0F * resources.scaleX, resources.scaleX * 2.5F));
                        }
                        pieceShadowPaints[i].setShader(piecePaints[i].getShader());
                        pieceShadowPaints[i].setMaskFilter(piecePaints[i].getMaskFilter());
                    }
                    selectionPaint.setColor(1426063360);
                    glowEnabled = true;
                    if (resources.isVeryHighResolution) {
                        hintGlow = false;
                    } else {
                        hintGlow = true;
                    }
                    timerPaint.setColor(-8812853);
                    break;

                case 5:
                    backgroundPaint = resources.geometricPaperPaint;
                    fillPaint.setColor(-5054501);
                    elevateShape = true;
                    piecePaints[0].setColor(-16742021);
                    piecePaints[1].setColor(-16742021);
                    piecePaints[2].setColor(-14244198);
                    piecePaints[3].setColor(-16750244);
                    piecePaints[4].setColor(-16746133);
                    piecePaints[5].setColor(-16738680);
                    piecePaints[6].setColor(-16738680);
                    for (int i = 0; i < puzzle.tiles.length; i++) {
                        pieceShadowPaints[i].setColor(piecePaints[i].getColor());
                    }
                    selectionPaint.setColor(1442840575);
                    glowEnabled = true;
                    hintGlow = true;
                    timerPaint.setColor(-16750244);
                    break;
            }
        }

        Path outlinePath = !previewMode ? puzzle.shape.getPath() : previewShape.getPath();
        if (paused) {
            // While paused the outline is moved to centerX, centerY and reset if it no longer fits
            // the screen, and both layers are invalidated, so every paused frame is drawn in full.
            puzzle.shape.setLocation(centerX, centerY, false);
            if (!puzzle.shape.fitsWithin(UiUtils.screenWidth, UiUtils.screenHeight)) {
                puzzle.resetShape();
            }
            outlinePath = puzzle.shape.getPath();
            cacheA.invalidate();
            cacheB.invalidate();
        }

        // cacheA holds the background with the outline
        if (!cacheA.isValid()) {
            // cacheA is captured after background and outline fill; when cacheB is valid it
            // already contains this, so cacheA is not restored.
            CanvasDraw.fillCanvas(drawCanvas, backgroundPaint);
            if (elevateShape) {
                CanvasDraw.drawElevatedPath(drawCanvas, outlinePath, CanvasDraw.ElevationLevel.EVEL2dp, true);
            }
            if (fillPaint.getAlpha() != 0) {
                drawCanvas.drawPath(outlinePath, fillPaint);
            }
            if (innerGlowPaint != null) {
                drawCanvas.drawPath(outlinePath, innerGlowPaint);
            }
            if (guidePaint.getAlpha() != 0) {
                drawCanvas.drawPath(outlinePath, guidePaint);
            }
            cacheA.capture(theDrawBitmap);
        } else if (!cacheB.isValid()) {
            cacheA.restore(drawCanvas);
        }

        // Gesture turn in steps, computed as on touch up; 0 when no gesture runs.
        double rotationSteps = dragPointerId != null
                ? (dragAngle - dragStartAngle + 4 * Math.PI) % (2 * Math.PI) * 8.0 / Math.PI : 0.0;
        // While cacheB is valid, pieces are skipped until the first held, rotating or selected
        // piece, where cacheB is restored and drawing resumes; when it is invalid, the canvas is
        // captured into it at that point. If no piece is active, every piece is skipped and cacheB
        // is restored after the loop.
        boolean belowCached = cacheB.isValid();
        boolean splitDone = false;
        for (Map.Entry<Integer, Integer> entry : pieceOrderMap.entrySet()) {
            int index = entry.getValue();
            Polygon piece = puzzle.tiles[index];
            boolean skip = belowCached;
            // cacheB holds everything below the first piece that is being moved
            if (!splitDone && (targetPositions[index] != null
                    || dragPointerId != null && rotatingPiece.intValue() == index
                    || selectedPiece != null && selectedPiece.intValue() == index)) {
                if (!cacheB.isValid()) {
                    cacheB.capture(theDrawBitmap);
                } else {
                    cacheB.restore(drawCanvas);
                    skip = false;
                }
                splitDone = true;
            }
            belowCached = skip;
            if (skip) {
                continue;
            }
            // The shadow is drawn into the piece bitmap with the tile moved to the bitmap centre
            // and then moved back. Held pieces get the deep shadow when hintGlow is on, loose
            // pieces the small one when glowEnabled is on, and snapped pieces none.
            if (!pieceCaches[index].isValid()) {
                Canvas c = pieceCaches[index].getCanvas(0);
                Point location = piece.getLocation();
                piece.setLocation(pieceCaches[index].getWidth(0) / 2.0F, pieceCaches[index].getHeight(0) / 2.0F, false);
                pieceCaches[index].setShadowVisible(false);
                if (targetPositions[index] != null) {
                    if (hintGlow) {
                        CanvasDraw.drawElevatedPath(c, piece.getPath(), CanvasDraw.ElevationLevel.EVEL8dp, false);
                        pieceCaches[index].setShadowOffset(resources.shadowOffset3);
                        pieceCaches[index].setShadowVisible(true);
                    }
                } else if (!puzzle.isSnappedAt(index) && glowEnabled) {
                    CanvasDraw.drawElevatedPath(c, piece.getPath(), CanvasDraw.ElevationLevel.EVEL2dp, false);
                    pieceCaches[index].setShadowOffset(resources.shadowOffset1);
                    pieceCaches[index].setShadowVisible(true);
                }
                piece.setLocation(location.x, location.y, false);
                pieceCaches[index].setValid(true);
            }
            Double angle = null;
            Polygon p = piece;
            // A piece is drawn as a turned clone during its rotation gesture or while an eased
            // turn is pending; otherwise the tile itself is drawn.
            if (dragPointerId != null && rotatingPiece.intValue() == index) {
                p = puzzle.tiles[index].clone();
                p.rotate(rotationSteps);
                p.setLocation(currentPositions[index].x, currentPositions[index].y, false);
                angle = rotationSteps;
            } else if (targetRotation[index] != rotationIndex[index] || spinOffset[index] != 0.0) {
                double targetAngle = rotationAngles[index][targetRotation[index]] - rotationAngles[index][rotationIndex[index]];
                // Both calls start from the same spinOffset: the first returns this frame's change
                // for the spin counters, the second the new offset.
                double step = snapRotation(targetAngle, spinOffset[index], deltaTime, puzzle.tiles[index].symmetry, true);
                spinAngle[index] += step;
                accumulatedSpin[index] += step;
                spinOffset[index] = snapRotation(targetAngle, spinOffset[index], deltaTime, puzzle.tiles[index].symmetry, false);
                p = puzzle.tiles[index].clone();
                p.rotate(spinOffset[index]);
                p.setLocation(currentPositions[index].x, currentPositions[index].y, false);
                angle = spinOffset[index];
            }
            if (piecePaints[index].getShader() != null) {
                // Keep the texture fixed to the piece while it moves and turns
                Point location = p.getLocation();
                Point origin = puzzle.getTilePosition(index, previewMode);
                double spin = accumulatedSpin[index]
                        + (rotatingPiece != null && rotatingPiece.intValue() == index ? rotationSteps : 0.0);
                shaderMatrix.reset();
                shaderMatrix.preTranslate(origin.x - location.x, origin.y - location.y);
                // Steps become degrees at 22.5 each, negated to match the piece's turn.
                shaderMatrix.setRotate((float) (-spin * 22.5), origin.x, origin.y);
                shaderMatrix.postTranslate(location.x - origin.x, location.y - origin.y);
                piecePaints[index].getShader().setLocalMatrix(shaderMatrix);
            }
            // The shadow bitmap is drawn at the piece's location, offset downward, and turned with
            // the piece when the piece is drawn turned.
            if (pieceCaches[index].hasShadow()) {
                if (angle == null) {
                    pieceCaches[index].draw(0, drawCanvas, p.getLocation().x,
                            p.getLocation().y + pieceCaches[index].getShadowOffset());
                } else {
                    CanvasDraw.drawBitmapRotated(drawCanvas, pieceCaches[index].getBitmap(0), p.getLocation().x,
                            p.getLocation().y + pieceCaches[index].getShadowOffset(), Math.toRadians(-angle * 22.5), null);
                }
            }
            // Held pieces use the shadow paint, which some skins give a different colour.
            if (targetPositions[index] != null) {
                if (pieceShadowPaints != null) {
                    drawCanvas.drawPath(p.getPath(), pieceShadowPaints[index]);
                } else {
                    drawCanvas.drawPath(p.getPath(), piecePaints[index]);
                }
            } else {
                drawCanvas.drawPath(p.getPath(), piecePaints[index]);
            }
            // A snapped piece gets the locked stroke if that colour is set; any other piece, or a
            // snapped one when it is not, gets the selection stroke if that colour is set.
            if (puzzle.isSnappedAt(index) && lockedPaint.getColor() != 0) {
                drawCanvas.drawPath(p.getPath(), lockedPaint);
            } else if (selectionPaint.getColor() != 0) {
                drawCanvas.drawPath(p.getPath(), selectionPaint);
            }
            // The ghost at the finger is drawn only when selectionPaint has a colour, then the
            // clone is moved back.
            if (targetPositions[index] != null && showGhostPath
                    && !Point.nearlyEquals(dragPositions[index], currentPositions[index])) {
                p.setLocation(dragPositions[index].x, dragPositions[index].y, false);
                if (selectionPaint.getColor() != 0) {
                    drawCanvas.drawPath(p.getPath(), ghostPaint);
                }
                p.setLocation(currentPositions[index].x, currentPositions[index].y, false);
            }
        }
        // No piece was active, so the cached layer stands for the whole board.
        if (belowCached) {
            cacheB.restore(drawCanvas);
        }
        // If it was not captured, the finished board becomes the cached layer.
        if (!cacheB.isValid()) {
            cacheB.capture(theDrawBitmap);
        }
        // The outline stroke goes over the pieces and is not part of any cache.
        if (outlinePaint.getAlpha() != 0) {
            drawCanvas.drawPath(outlinePath, outlinePaint);
        }

        // During a gesture the hint follows the live turn; a selected piece at rest gets the hint
        // fading in; a held piece hides it and resets the fade.
        if (selectedPiece != null) {
            if (rotatingPiece != null && rotatingPiece.equals(selectedPiece)) {
                CanvasDraw.drawBitmapRotatedSteps(drawCanvas, hintBitmap, currentPositions[selectedPiece],
                        -(spinAngle[selectedPiece] + rotationSteps));
            } else if (targetPositions[selectedPiece] == null) {
                if ((hintAlpha = (int) (hintAlpha + 1020.0 * deltaTime)) > 255) {
                    hintAlpha = 255;
                }
                hintPaint.setAlpha(hintAlpha);
                CanvasDraw.drawBitmapRotatedStepsWithPaint(drawCanvas, hintBitmap, currentPositions[selectedPiece],
                        -spinAngle[selectedPiece], hintPaint);
            } else {
                hintAlpha = 0;
            }
        }
        delayedTasks.advance(deltaTime);
        if (showTimer) {
            // Formatted once per whole second as mm:ss, with hours prefixed past 60 minutes; e.g.
            // 3725 s gives 1:02:05.
            if ((int) elapsedSeconds > lastSeconds) {
                lastSeconds = (int) elapsedSeconds;
                timeText = String.format("%02d:%02d", lastSeconds / 60 % 60, lastSeconds % 60);
                if (lastSeconds / 60 >= 60) {
                    timeText = lastSeconds / 3600 + ":" + timeText;
                }
            }
            drawCanvas.drawText(timeText, UiUtils.screenWidth - 6.0F * resources.scaleX,
                    resources.scaleX * 10.0F + timerPaint.getTextSize(), timerPaint);
        }
    }

    /**
     * End-of-level animation. The first call clears selection and held pieces, draws a last board
     * frame into cacheB, builds the two trail paths from a random vertex and prepares sprites and
     * text, scheduling the win sound 2500 later. Later calls start from cacheB and run the phases:
     * fade, trails, then particles with the text, bonus and badge.
     */
    public synchronized void showLevelCleared(double deltaTime, Bitmap theDrawBitmap, int winScore) {
        if (!endAnimStarted) {
            selectedPiece = null;
            dragPointerId = null;
            rotatingPiece = null;
            for (int i = 0; i < puzzle.tiles.length; i++) {
                targetPositions[i] = null;
                dragPositions[i] = null;
            }
            // With no piece held or selected, draw treats no piece as active.
            draw(deltaTime, theDrawBitmap);
            endAnimStarted = true;
            cacheB.capture(theDrawBitmap);
            // Two trails run around the outline in opposite directions from a random corner
            Point[] vertices = puzzle.shape.getVertices();
            Path pathA = new Path();
            Path pathB = new Path();
            int start = (int) (Math.random() * vertices.length);
            pathA.moveTo(vertices[start].x, vertices[start].y);
            pathB.moveTo(vertices[start].x, vertices[start].y);
            for (int i = 0; i < vertices.length; i++) {
                // Forward indices wrap with modulo; backward ones add twice the vertex count first
                // so the remainder is never negative. Both paths end back at the start vertex.
                int forward = start + i + 1;
                pathA.lineTo(vertices[forward % vertices.length].x, vertices[forward % vertices.length].y);
                int backward = start - i - 1;
                pathB.lineTo(vertices[(vertices.length * 2 + backward) % vertices.length].x,
                        vertices[(backward + vertices.length * 2) % vertices.length].y);
            }
            pathMeasureA = new PathMeasure(pathA, false);
            pathMeasureB = new PathMeasure(pathB, false);
            animTime = 0.0F;
            endPhase = 0;
            fadePaint = null;
            glowPaints = null;
            clearedPaint = BitmapUtils.createScaledTextPaint(28.0F, resources.scaleX, Paint.Align.CENTER, -21,
                    resources.titleFont);
            clearedPaint.setFakeBoldText(true);
            bonusPaint = new Paint(clearedPaint);
            bonusPaint.setTextAlign(Paint.Align.RIGHT);
            // Sprite caches are rebuilt on every run while the scaled source bitmaps are made once
            // and reused.
            if (starSprite != null) {
                starSprite.release();
            }
            if (starSpriteBitmap == null) {
                starSpriteBitmap = CanvasDraw.scaleToFit(resources.starWithShine, (int) (resources.scaleX * 80.0F));
            }
            starSprite = new BitmapScaleCache(starSpriteBitmap, 40);
            starSprite.prepare();
            if (sparkSprite != null) {
                sparkSprite.release();
            }
            if (sparkSpriteBitmap == null) {
                sparkSpriteBitmap = CanvasDraw.scaleToFit(resources.shine, (int) (resources.scaleX * 100.0F));
            }
            sparkSprite = new BitmapScaleCache(sparkSpriteBitmap, 25);
            sparkSprite.prepare();
            if (badgeBitmap == null) {
                badgeBitmap = CanvasDraw.scaleToFit(resources.starWithShine, (int) (resources.scaleX * 100.0F));
            }
            badgeShown = false;
            bonusText = "+ " + winScore + " ";
            System.gc();
            delayedTasks.schedule(new EventScheduler.ScheduledEvent() {
                @Override
                public void run() {
                    if (sfxEnabled) {
                        TangramResources.getInstance().wallpaperSound.setPlaying(true, false, 0.3F);
                        resources.youWinSound.play(sfxEnabled);
                    }
                }
            }, 2500L);
            return;
        }
        cacheB.restore(drawCanvas);
        // Sparks and the win sound are run from here during the animation.
        delayedTasks.advance(deltaTime);
        if (endPhase == 0) {
            animTime = (float) (animTime + deltaTime);
            if (fadePaint == null) {
                fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            // Phase 0 darkens the board over 0.5 s; at the end the final shade is captured so
            // later phases start from the dark board.
            if (!(animTime < 0.5F)) {
                fadePaint.setColor(-1728053248);
                CanvasDraw.fillCanvas(drawCanvas, fadePaint);
                cacheB.capture(theDrawBitmap);
                endPhase = 1;
                animTime = 0.0F;
                pathCenter = null;
                return;
            }
            // Multiplying by 2^24 puts the value in the alpha byte, so the fill is black with
            // opacity rising from 0 toward 153 at 0.5 s.
            fadePaint.setColor((int) (animTime * 153.0F / 0.5F) * 16777216);
            CanvasDraw.fillCanvas(drawCanvas, fadePaint);
        } else if (endPhase == 1) {
            // The trail speeds up: the clock runs (1 + animTime / animScale)^2 times faster; e.g.
            // animTime 2 of 4 gives 2.25.
            float timeScale = animTime / animScale + 1.0F;
            animTime = (float) (animTime + deltaTime * (timeScale * timeScale));
            if (drawTrail()) {
                // Finished trails are captured into cacheB, then 25 dot particles and one sprite
                // start at the meeting point.
                cacheB.capture(theDrawBitmap);
                animTime = 0.0F;
                endPhase = 2;
                particles = new EffectQueue();
                for (int i = 0; i < 25; i++) {
                    if (resources.isHighResolution) {
                        particles.add(new DotParticle(resources.scaleX, pathCenter, starSprite, true));
                    } else {
                        particles.add(new DotParticle(resources.scaleX, pathCenter, starSprite, false));
                    }
                }
                particles.add(new SpriteParticle(resources.scaleX, pathCenter, 30.0F, 45.0F, 5700.0F, 0.4F,
                        (float) (3.0f * Math.PI / 4.0f), null, TangramResources.getInstance().shineYellow, null));
            }
        } else if (endPhase == 2) {
            animTime = (float) (animTime + deltaTime);
            // Text appears after 0.5 s; its alpha follows animTime / 0.8, so it starts near 159
            // and is full from 0.8 s, e.g. 191 at 0.6 s.
            if (animTime > 0.5) {
                if (animTime <= 0.8) {
                    clearedPaint.setAlpha((int) (animTime / 0.8 * 255.9));
                }
                drawCanvas.drawText("LEVEL CLEARED!", UiUtils.screenWidth / 2, UiUtils.screenHeight / 3.5F, clearedPaint);
                // Past 0.8 s the bonus text and badge are drawn each frame, and the first such
                // frame starts the sparks at the badge's top-left corner.
                if (winScore > 0 && animTime > 0.8) {
                    drawCanvas.drawText(bonusText, UiUtils.screenWidth / 2, UiUtils.screenHeight / 2, bonusPaint);
                    float xx = UiUtils.screenWidth / 2 - badgeBitmap.getWidth() / 6;
                    float yy = UiUtils.screenHeight / 2 - badgeBitmap.getHeight() / 2 + bonusPaint.ascent() / 2.0F;
                    drawCanvas.drawBitmap(badgeBitmap, xx, yy, null);
                    if (!badgeShown) {
                        badgeShown = true;
                        scheduleSparks(xx, yy);
                    }
                }
            }
            // Particles draw over everything, including the text.
            particles.drawEffects((float) deltaTime, drawCanvas);
        }
    }

    /**
     * Shorter variant that reports progress: returns true while running and false once finished.
     * Setup matches showLevelCleared but uses animScale 3 and no star sprite; the fade takes 0.3
     * s, the win sound plays when the trails meet, and the last sprite's callback starts a 0.8 s
     * countdown to the end.
     */
    public synchronized boolean animateLevelEnd(double deltaTime, Bitmap bitmap, int winScore) {
        if (!endAnimStarted) {
            exitDone = false;
            exitCountdown = 1E06F;
            selectedPiece = null;
            dragPointerId = null;
            rotatingPiece = null;
            for (int i = 0; i < puzzle.tiles.length; i++) {
                targetPositions[i] = null;
                dragPositions[i] = null;
            }
            draw(deltaTime, bitmap);
            endAnimStarted = true;
            cacheB.capture(bitmap);
            Point[] vertices = puzzle.shape.getVertices();
            Path pathA = new Path();
            Path pathB = new Path();
            int start = (int) (Math.random() * vertices.length);
            pathA.moveTo(vertices[start].x, vertices[start].y);
            pathB.moveTo(vertices[start].x, vertices[start].y);
            for (int i = 0; i < vertices.length; i++) {
                int forward = start + i + 1;
                pathA.lineTo(vertices[forward % vertices.length].x, vertices[forward % vertices.length].y);
                int backward = start - i - 1;
                pathB.lineTo(vertices[(vertices.length * 2 + backward) % vertices.length].x,
                        vertices[(backward + vertices.length * 2) % vertices.length].y);
            }
            pathMeasureA = new PathMeasure(pathA, false);
            pathMeasureB = new PathMeasure(pathB, false);
            animTime = 0.0F;
            endPhase = 0;
            fadePaint = null;
            glowPaints = null;
            clearedPaint = BitmapUtils.createScaledTextPaint(28.0F, resources.scaleX, Paint.Align.CENTER, -21,
                    resources.titleFont);
            clearedPaint.setFakeBoldText(true);
            bonusPaint = new Paint(clearedPaint);
            bonusPaint.setTextAlign(Paint.Align.RIGHT);
            if (sparkSprite != null) {
                sparkSprite.release();
            }
            if (sparkSpriteBitmap == null) {
                sparkSpriteBitmap = CanvasDraw.scaleToFit(resources.shine, (int) (resources.scaleX * 100.0F));
            }
            sparkSprite = new BitmapScaleCache(sparkSpriteBitmap, 25);
            sparkSprite.prepare();
            if (badgeBitmap == null) {
                badgeBitmap = CanvasDraw.scaleToFit(resources.starWithShine, (int) (resources.scaleX * 100.0F));
            }
            badgeShown = false;
            bonusText = "+ " + winScore + " ";
            System.gc();
            animScale = 3.0F;
            return true;
        }
        // Once done, each call returns false and draws nothing.
        if (exitDone) {
            return false;
        }
        cacheB.restore(drawCanvas);
        delayedTasks.advance(deltaTime);
        int phase = endPhase;
        if (phase == 0) {
            animTime = (float) (animTime + deltaTime);
            if (fadePaint == null) {
                fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            if (!(animTime < 0.3F)) {
                fadePaint.setColor(-1728053248);
                CanvasDraw.fillCanvas(drawCanvas, fadePaint);
                cacheB.capture(bitmap);
                endPhase = 1;
                animTime = 0.0F;
                pathCenter = null;
                return true;
            }
            fadePaint.setColor((int) (animTime * 153.0F / 0.3F) * 16777216);
            CanvasDraw.fillCanvas(drawCanvas, fadePaint);
        } else if (phase == 1) {
            // Same accelerating clock as in showLevelCleared, here with animScale 3.
            float timeScale = animTime / animScale + 1.0F;
            animTime = (float) (animTime + deltaTime * (timeScale * timeScale));
            if (drawTrail()) {
                cacheB.capture(bitmap);
                endPhase++;
                particles = new EffectQueue();
                if (sfxEnabled) {
                    TangramResources.getInstance().wallpaperSound.setPlaying(true, false, 0.3F);
                    resources.youWinSound.play(sfxEnabled);
                }
                // The callback of this sprite starts the exit countdown, so the end waits for it.
                particles.add(new SpriteParticle(resources.scaleX, pathCenter, 30.0F, 45.0F, 5700.0F, 0.4F,
                        (float) (3.0f * Math.PI / 4.0f), null, TangramResources.getInstance().shineYellow,
                        new GameHost.Task2() {
                            @Override
                            public void run() {
                                exitCountdown = 0.8F;
                            }
                        }));
            }
        } else if (phase > 1) {
            animTime = (float) (animTime + deltaTime);
            // animTime keeps growing past animScale, so drawTrail keeps drawing the full outline
            // over the captured frame.
            if ((exitCountdown = (float) (exitCountdown - deltaTime)) < 0.0F) {
                exitDone = true;
            }
            // endPhase keeps increasing here; any value above 1 stays in this branch.
            endPhase = phase + 1;
            drawTrail();
            particles.drawEffects((float) deltaTime, drawCanvas);
        }
        return true;
    }

    /**
     * Values returned by getRotationModeValue.
     */
    public enum RotationMode {
        ENABLED,
        MANUAL,
        DISABLED
    }
}
