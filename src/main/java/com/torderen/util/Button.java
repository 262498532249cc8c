/*
 * Image button that draws a normal or a pressed bitmap centred on a point and turns a DOWN and UP
 * from the same pointer into a click. The hit area is the bitmap size scaled by scaleX and scaleY
 * around the position, and a later UP must match the pointer id captured on DOWN.
 */
package com.torderen.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torderen.GRendererView;
import com.torderen.GameHost;

public class Button {

	public final Point position;
	private final Bitmap normalBitmap, pressedBitmap;
	public final Rectangle bounds;
	private final int width, height;
	private boolean pressed;
	private int pointerId;
	private GameHost.Task2 onClick;

	/**
	 * Only the widths are compared. Width comes from the normal bitmap and height from the pressed
	 * one.
	 */
	public Button(Point position, Bitmap normalBitmap, Bitmap pressedBitmap, GameHost.Task2 onClick, float scaleX, float scaleY) {
		if (normalBitmap.getWidth() != pressedBitmap.getWidth())
			throw new IllegalArgumentException("Bitmaps must be of the same size");
		this.position = position;
		this.normalBitmap = normalBitmap;
		this.pressedBitmap = pressedBitmap;
		this.width = normalBitmap.getWidth();
		this.height = pressedBitmap.getHeight();
		this.pressed = false;
		this.pointerId = -1;
		this.onClick = onClick;
		// E.g. a 100x40 bitmap at (200,300) with scales 1.2 and 1 covers x 140..260 and y
		// 280..320.
		this.bounds = Rectangle.fromCorners(position.x - scaleX * this.width / 2f, position.y - scaleY * this.height / 2f, position.x + scaleX * this.width / 2f, position.y + scaleY * this.height / 2f);
	}

	public void draw(Canvas canvas) {
		if (!pressed)
			CanvasDraw.drawBitmapCenteredAt(canvas, normalBitmap, position);
		else
			CanvasDraw.drawBitmapCenteredAt(canvas, pressedBitmap, position);
	}

	public float getHeight() {
		return height;
	}

	public boolean onTouch(GRendererView.InputEvents.TouchEvent touch) {
		// An UP from the captured pointer always clears the pressed state and is consumed, but
		// onClick runs only if it was also released inside the bounds.
		if ((touch.action == GRendererView.InputEvents.TouchAction.UP && touch.pointerId == pointerId)) {
			if (pressed && onClick != null && bounds != null && bounds.containsTouch(touch))
				onClick.run();
			pressed = false;
			pointerId = -1;
			return true;
		}
		// A DOWN inside the bounds captures this pointer; touches that match neither branch are
		// not consumed.
		if (touch.action == GRendererView.InputEvents.TouchAction.DOWN && bounds != null && bounds.containsTouch(touch)) {
			pressed = true;
			pointerId = touch.pointerId;
			return true;
		}
		return false;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}
}
