/*
 * Moves a spinning, growing sprite from a start point toward a random target that leans toward the
 * middle of the screen, with a downward drift that increases with age. The constructor fixes
 * direction, speed, lifetime, growth and spin. Each draw call advances the state by the elapsed
 * seconds and then paints the sprite.
 */
package com.torderen.particles;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.torderen.GameHost.Task2;
import com.torderen.util.BitmapScaleCache;
import com.torderen.util.CanvasDraw;
import com.torderen.util.EffectQueue;
import com.torderen.util.Point;
import com.torderen.util.UiUtils;

public class DotParticle implements EffectQueue.QueueEffect {
	private float posX;
	private float posY;
	private final float velX;
	private final float velY;
	private final BitmapScaleCache sprite;
	private double angle;
	private final double spin;
	private final Paint paint;
	private float size;
	private float growth;
	private float age;
	private final float lifetime;
	private final float scale;

	public DotParticle(float scale, Point startPoint, BitmapScaleCache sprite,
			boolean volcanoActive) {
		this.sprite = sprite;
		this.scale = scale;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lifetime = (float) (3.0 + Math.random() * 2);
		age = 0;

		double targetX, targetY;

			// The product of two values in [-0.5, 0.5) lies in (-0.25, 0.25] and clusters near
			// zero, so targetX ranges from -width/2 to 1.5·width and is densest at the centre.
			double randX = (Math.random()-0.5) * (Math.random()-0.5);
			targetX = UiUtils.screenWidth * randX * 4 + UiUtils.screenWidth/2;
			// The product of two values in [0, 1) leans toward 0, so randY lies in [-0.5, 1.5) and
			// is denser near the low end.
			double randY = Math.random() * Math.random() * 2 - 0.5;
			targetY = randY * UiUtils.screenHeight;

		posX = startPoint.x;
		posY = startPoint.y;
		double heading = Math.atan2(targetY - posY, targetX - posX);

		// Speed is in pixels per second. For example, a random value of 0.5 with the volcano
		// active and scale 1 gives 350 + 550 = 900.
		final double speed = ((volcanoActive ? 350 : 0) + (Math.random() * 700 + 200)) * scale;
		velX = (float) (speed * Math.cos(heading));
		velY = (float) (speed * Math.sin(heading));

		size = (float) (1 + Math.random() * 9);
		growth = (float) (600 + Math.random() * 1400);
		this.angle = Math.random() * 2 * Math.PI;
		// Spin falls in (-1.5π, 1.5π] radians per second, so either direction is possible.
		spin = (Math.PI * 1.5 - Math.random() * 3 * Math.PI);
	}

	@Override
	public boolean isFinished() {
		// The particle ends once it outlives its 3–5 s lifetime or lies more than its own size
		// past any screen edge.
		if (age > lifetime
				|| posX > UiUtils.screenWidth + size
				|| posX < -size
				|| posY > UiUtils.screenHeight + size
				|| posY < -size) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void draw(float secondsPassed, Canvas canvas) {
		angle += spin * secondsPassed;

		posX += velX * secondsPassed;
		posY += velY * secondsPassed;

		// Downward drift per second: at age 4 s with scale 1 it is 0.25 * 500 = 125 pixels per
		// second, whatever the frame rate.
		posY += ((age / 8f) * (age / 8f)) * 500f * scale * secondsPassed;

		age += secondsPassed;

		// The square of the size grows by growth per second. For example, size 5, growth 1000 and
		// 0.1 s give sqrt(25 + 100) ≈ 11.2.
		size = (float) Math.sqrt(size*size + growth*secondsPassed);

		// Keeps angle in [0, 2π) after adding this frame's spin.
		if (angle < 0)
			angle += Math.PI * 2;
		if (angle >= Math.PI * 2)
			angle -= Math.PI * 2;

		CanvasDraw.drawBitmapRotated(canvas, sprite.getScaled(size*1.5), posX, posY, angle,
				paint);
	}

	/**
	 * Null means the queue has no completion callback to run.
	 */
	@Override
	public Task2 getCallback() {
		return null;
	}

}
