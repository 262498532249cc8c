/*
 * Draws a menu of art level groups as hexagonal badges and turns a touch release inside a badge
 * into a group selection. The constructor derives every size and paint once from TangramResources
 * scale factors. render draws through a Canvas made from the first bitmap it receives, and
 * repaints only while needsRedraw is set: the constructor and show set it, and render clears it.
 * Each badge has a shadow, glow, outline and face, a scaled icon shape, a name label, and either a
 * solved count or a completion mark. update passes touch releases to selectGroupAt, which
 * hit-tests each group's circle and switches to the art levels screen.
 */
package com.torderen.tangram.screen.v1;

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
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.LevelGroup;
import com.torderen.tangram.board.PuzzleLevel;
import com.torderen.util.BitmapUtils;
import com.torderen.util.CanvasDraw;
import com.torderen.util.Point;
import com.torderen.util.Polygon;
import com.torderen.util.UiUtils;

public class ArtGroupsScreen1 extends Screen {
	private final GameHost game;
	private final TangramResources resources;
	private Canvas canvas;
	/**
	 * Written by show and render and read by render, so it is volatile to make a write from one
	 * thread visible to the other.
	 */
	private volatile boolean needsRedraw;
	private final float scale;
	private final float groupRadius;
	private final float moveScale;
	private final float iconScale;
	private final DiscretePathEffect jaggedEffect;
	private final DiscretePathEffect outlineEffect;
	private final int labelOffsetY;
	private final int titleOffset;
	private final int countOffset;
	private final Paint shadowPaint;
	private final Paint outlinePaint;
	private final Paint fillPaint;
	private final Paint labelPaint;
	private final Paint countPaint;
	private final Paint pathPaint;
	private final Paint glowPaint;

	public ArtGroupsScreen1(GameHost game) {
		this.game = game;
		resources = TangramResources.getInstance();
		needsRedraw = true;
		this.scale = resources.adsNeverShownScale;
		// Radius used both for drawing badges and for hit-testing touches; with scale 1.0 it is 74
		// px.
		this.groupRadius = 74 * scale;
		this.moveScale = 1.5416666F;
		// Works out to 0.14 * 1.5416666 * 0.85, about 0.183.
		this.iconScale = 0.14f * moveScale * 0.85f;
		// The segment length is one sixth of the circumference and the deviation is 0. A circle
		// drawn with this effect therefore becomes six straight chords, a hexagon, with no jitter.
		this.jaggedEffect = new DiscretePathEffect((float)(2 * groupRadius * Math.PI / 6), 0.0F);
		// Same hexagon effect for the outline, sized to its radius grown by 1 * scale, so the
		// outline follows the face's edges.
		this.outlineEffect = new DiscretePathEffect((float)(2 * (groupRadius + 1 * scale) * Math.PI / 6), 0.0F);
		this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(0x88222222);
		shadowPaint.setMaskFilter(new BlurMaskFilter(2.0F * resources.scaleX, BlurMaskFilter.Blur.NORMAL));
		shadowPaint.setPathEffect(jaggedEffect);
		this.outlinePaint = new Paint(resources.woodDarkPaint);
		outlinePaint.setStrokeWidth(1.8f * resources.scaleX);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setPathEffect(outlineEffect);
		this.fillPaint = new Paint(resources.shadowLevel3Paint);
		fillPaint.setPathEffect(jaggedEffect);
		this.glowPaint = new Paint(resources.glowLevel3Paint);
		glowPaint.setPathEffect(jaggedEffect);
		labelPaint = BitmapUtils.createScaledTextPaint(15, resources.scaleX, Paint.Align.CENTER, 0xff795548, resources.scriptFont);
		labelPaint.setShader(resources.woodDarkPaint.getShader());
		// -ascent() is the text height above the baseline, so adding it plus 2 * scaleX puts the
		// label's top just under the y it is given.
		labelOffsetY = (int)(-labelPaint.ascent() + 2 * TangramResources.getInstance().scaleX);
		titleOffset = (int)(-5 * TangramResources.getInstance().scaleX);
		countPaint = BitmapUtils.createScaledTextPaint(11, resources.scaleX, Paint.Align.CENTER, 0xff3e2723, resources.scriptFont);
		pathPaint = new Paint(resources.woodLightArtLevelsPaint);
		pathPaint.setPathEffect(jaggedEffect);
		countOffset = (int)(-10 * resources.scaleX);
	}

	/**
	 * The shadow and glow are drawn at a net rotation of -30 degrees and the face at +30. A
	 * hexagon repeats every 60 degrees, so all layers line up. Because the translations come after
	 * a rotation, the shadow and glow offsets run along the tilted axis.
	 */
	private void drawGroup(Point origin, Polygon shape, Paint pathPaint) {
		canvas.save();
		canvas.rotate(30, origin.x, origin.y);
		int shadowHeight = resources.shadowOffset3;
		int glowHeight = resources.glowOffset3;
		canvas.rotate(-60, origin.x, origin.y);
		canvas.translate(0, shadowHeight);
		canvas.drawCircle(origin.x, origin.y, groupRadius, fillPaint);
		// Undoes the shadow offset and applies the glow offset in one step.
		canvas.translate(0, -shadowHeight + glowHeight);
		canvas.drawCircle(origin.x, origin.y, groupRadius, glowPaint);
		canvas.translate(0, -glowHeight);
		canvas.rotate(60, origin.x, origin.y);
		canvas.drawCircle(origin.x, origin.y, groupRadius + 1 * scale, outlinePaint);
		canvas.drawCircle(origin.x, origin.y, groupRadius, pathPaint);
		canvas.restore();
		// The icon is drawn after restore, so it is neither rotated nor offset.
		canvas.drawPath(shape.getPath(), resources.woodDarkPaint);
		CanvasDraw.strokePath(canvas, shape.getPath(), 0x55000000);
	}

	@Override
	public boolean render(double elapsed, Bitmap bitmap) {
		if (canvas == null) {
			canvas = new Canvas(bitmap);
		}
		// Returns false when nothing changed, so the caller keeps the previous frame. show sets
		// the flag again.
		if (!needsRedraw) {
			return false;
		}
		CanvasDraw.drawBitmapCentered(canvas, resources.artLevelBackground, UiUtils.screenWidth / 2, UiUtils.screenHeight / 2);
		LevelGroup[] levelGroups;
		// Master mode enlarges icons by 10/9.
		float sizeFactor = game.getState().isMasterMode() ? 10f / 9f : 1;
		levelGroups = game.getState().getArtGroups();
		for (int i = 0; i < levelGroups.length; i++) {
			Point origin = levelGroups[i].origin;
			Polygon icon = levelGroups[i].levels[levelGroups[i].iconLevelIndex].shape.clone();
			icon.scale(scale * sizeFactor * iconScale / resources.adsShownScale);

			Point iconPos = levelGroups[i].positions[levelGroups[i].iconLevelIndex];
			// The stored position is scaled by scale * moveScale. With scale 1, an x of 10 moves
			// the icon about 15.4 px.
			icon.setLocation(origin.x + iconPos.x * scale * moveScale, origin.y + iconPos.y * scale * moveScale, false);

			drawGroup(origin, icon, pathPaint);

			canvas.drawText(levelGroups[i].name, origin.x, origin.y + groupRadius + titleOffset + labelOffsetY, labelPaint);

			int numSolved = 0;
			for (int j = 0; j < levelGroups[i].levels.length; j++) {
				if (levelGroups[i].levels[j].isSolved()) {
					numSolved++;
				}
			}
			// No level solved shows only the name. All solved shows "Completed" and a pin.
			// Anything between shows a count. For example, 5 of 12 solved prints "5/12".
			if (numSolved < 1 || numSolved >= levelGroups[i].levels.length) {
				if (numSolved == levelGroups[i].levels.length) {
					canvas.drawText("Completed", origin.x, origin.y + groupRadius + countOffset, countPaint);
					// 0.68 of the radius along both axes sets the mark toward the lower-right
					// edge, and dx, dy nudge it into place.
					float radialOffset = (float)(groupRadius * 0.68);
					Bitmap pin;
					float dx = 9 * scale;
					float dy = -19 * scale;
					if (game.getState().getInstalledVersion() >= 30) {
						pin = resources.goldenCheckIcon;
					} else {
						pin = resources.checkIconLarge;
					}
					CanvasDraw.drawBitmapCenteredAt(canvas, pin, new Point(origin.x + radialOffset + dx, origin.y + radialOffset + dy));
				}
				continue;
			}
			// With centred text, the leading spaces shift the visible count to the right of the
			// badge centre.
			canvas.drawText("       " + numSolved + "/" + levelGroups[i].levels.length, origin.x, origin.y + groupRadius + countOffset, countPaint);

			int id;
			if (game.getState().getInstalledVersion() >= 30) {
				id = levelGroups[i].goalLevelIndex;
				// A check is drawn only when the group's goal level is solved and old art levels
				// are not being shown.
				if (levelGroups[i].levels[id].getState() == PuzzleLevel.SolveState.SOLVED && !game.getState().isShowOldArtLevels()) {
					float radialOffset = (float)(groupRadius * 0.68);
					float dx = 6 * scale;
					float dy = -14 * scale;
					CanvasDraw.drawBitmapCenteredAt(canvas, resources.checkIconLarge, new Point(origin.x + radialOffset + dx, origin.y + radialOffset + dy));
				}

			}
		}
		// Requests a garbage collection on the main thread half a second after each full repaint.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				System.gc();
			}
		}, 500);
		needsRedraw = false;
		return true;
	}

	@Override
	public void update(double elapsed) {
		game.getInputEvents().clear();

		for (GRendererView.InputEvents.TouchEvent event : game.getInputEvents().drainTouches()) {
			// Only releases select; presses and moves are ignored.
			if (event.action == GRendererView.InputEvents.TouchAction.UP) {
				selectGroupAt(event.toPoint());
			}
		}
	}

	@Override
	public void show() {
		needsRedraw = true;
		UiUtils.fadeInView(game.getActivity(), R.layout.artgroups);
	}

	@Override
	public void hide(boolean cancelled) {
		// The layout is removed whether or not the hide was cancelled.
		UiUtils.removeViewById(game.getActivity(), R.id.artgroups_root);
	}

	@Override
	public ScreenFactory.ScreenName getScreenName() {
		return ScreenFactory.ScreenName.ART_GROUPS;
	}

	protected void selectGroupAt(Point touched) {
		// Comparing squared distances avoids a square root. Because the test is strict, a touch
		// exactly on the radius misses.
		float radiusSquared = groupRadius * groupRadius;
		LevelGroup[] levelGroups = game.getState().getArtGroups();
		for (int i = 0; i < levelGroups.length; i++) {
			if (Point.distanceSquared(touched, levelGroups[i].origin) < radiusSquared) {
				resources.bup5Sound.play(game.getState().getPreferences().isSoundEnabled());
				game.getState().selectArtGroup(i);
				game.setScreen(ScreenFactory.ScreenName.ART_LEVELS);
			}
		}
	}
}
