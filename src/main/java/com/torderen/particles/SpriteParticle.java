/*
 * Grows a spinning sprite at a fixed point until its size passes maxSize, then shrinks it at the
 * same rate and reports it finished once it drops below 5. It draws a cached scaled sprite when
 * one is given; otherwise it rescales the supplied bitmap on every frame. The callback passed to
 * the constructor is handed back to the effect queue through getCallback.
 */
package com.torderen.particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torderen.GameHost.Task2;
import com.torderen.util.BitmapScaleCache;
import com.torderen.util.CanvasDraw;
import com.torderen.util.EffectQueue;
import com.torderen.util.Point;

public class SpriteParticle implements EffectQueue.QueueEffect {
	private final float scale;
	private float posX, posY;
	private boolean growing;
	private float size;
	private float maxSize;
	private float growthRate;
	private final Paint paint;
	private Task2 onFinishedCallback;
	private final double spinSpeed;
	private double angle;
	private BitmapScaleCache sprite;
	private Bitmap bitmap;
	private float elapsed = 0;

	public SpriteParticle(float scale, Point startPoint, float startSize,
			float maxSize, float growthRate, float fullAlpha,
			float spinSpeedInRad, BitmapScaleCache sprite, Bitmap bitmap,
			Task2 onFinishedCallback) {
		this.scale = scale;
		this.posX = startPoint.x;
		this.posY = startPoint.y;
		growing = true;
		size = startSize;
		this.maxSize = maxSize;
		this.growthRate = growthRate;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Maps fullAlpha from 0–1 onto the paint's 0–255 alpha, so 0.5 gives 127.
		paint.setAlpha((int) (fullAlpha * 255f));
		this.onFinishedCallback = onFinishedCallback;
		this.sprite = sprite;
		this.bitmap = bitmap;
		spinSpeed = spinSpeedInRad;
		angle = Math.random() * Math.PI * 2;
	}

	@Override
	public boolean isFinished() {
		// Shrinking clamps the squared size at 1, so size bottoms out at 1 and, with a positive
		// growthRate, eventually falls below this limit.
		return size < 5;
	}

	@Override
	public Task2 getCallback() {
		return onFinishedCallback;
	}

	@Override
	public void draw(float secondsPassed, Canvas canvas) {
		elapsed += secondsPassed;

		// growing latches to false once size passes maxSize and is never set back to true.
		if (size > maxSize)
			growing = false;
		if (growing)
			size = (float) Math.sqrt(size * size + growthRate * secondsPassed);
		else {
			// Shrinking mirrors growth by taking growthRate per second off the square. For
			// example, size 10, rate 200 and 0.25 s give sqrt(100 - 50) ≈ 7.07.
			float sizeSquared = size * size - growthRate * secondsPassed;
			if (sizeSquared < 1)
				sizeSquared = 1;
			size = (float) Math.sqrt(sizeSquared);
		}
		if (size < 0)
			size = 0;

		angle += secondsPassed * spinSpeed;
		if (angle >= Math.PI * 2)
			angle -= Math.PI * 2;
		if (angle < 0)
			angle += Math.PI * 2;

		if (sprite != null) {
			CanvasDraw.drawBitmapRotated(canvas, sprite.getScaled(size*1.5), posX, posY, angle, paint);
		} else {
			// The fallback bitmap is sized at size·scale and is built for this frame only, so it
			// is recycled right after drawing.
			Bitmap tempBmp = CanvasDraw.scaleToFit(bitmap, (int) (size * scale));
			CanvasDraw.drawBitmapRotated(canvas, tempBmp, posX, posY, angle, paint);
			tempBmp.recycle();
		}
	}
}
