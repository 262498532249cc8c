/*
 * Immutable axis-aligned rectangle, stored as its top-left corner plus its size, used to hit-test
 * touch events.
 */
package com.torderen.util;

import com.torderen.GRendererView;

public class Rectangle {
	public final float left;
	public final float top;
	public final float width;
	public final float height;

	public Rectangle(float left, float top, float width, float height) {
		this.left   = left;
		this.top    = top;
		this.width  = width;
		this.height = height;
	}
	
	public static Rectangle fromCorners(float topLeftX, float topLeftY,
				                         float bottomRightX, float bottomRightY) {
		// Rejects inverted corners, so width and height are never negative; equal corners give an
		// empty rectangle that contains no point.
		if (topLeftX > bottomRightX || topLeftY > bottomRightY) {
			throw new IllegalArgumentException("Can't create Rectangle with negativ area (must be left <= right, and top <= bottom)!");
		}
		return new Rectangle(topLeftX, topLeftY, bottomRightX-topLeftX, bottomRightY-topLeftY);
	}
	
	public boolean containsTouch(GRendererView.InputEvents.TouchEvent touch) {
		return this.contains(touch.x, touch.y);
	}
	
	/**
	 * Half-open test: the left and top edges are inside and the right and bottom edges are not, so
	 * two rectangles sharing an edge never both claim a point on it.
	 */
	public boolean contains(float x, float y) {
		return x >= left && x < left + width
			&& y >= top && y < top + height;
	}
	
	@Override
	public String toString() {
		return "{ " + "(" + left + ", " + top + "), w=" + width + ", h=" + height + "}";
	}
}
