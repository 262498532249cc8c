package com.torderen.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torderen.tangram.TangramResources;

/**
 * Static helpers for drawing onto an Android Canvas. Several of them reuse one shared static
 * Matrix or Paint, so they are not meant to be called from more than one thread at once.
 */
public class CanvasDraw {
	
	static final public Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	static public void drawBitmapCentered(Canvas canvas, Bitmap bitmap, float x, float y)
	{
		// Halving with 2.f keeps the fraction, so an odd-sized bitmap is placed on a half pixel
		// rather than shifted by integer division.
		canvas.drawBitmap(bitmap, x-bitmap.getWidth()/2.f, y-bitmap.getHeight()/2.f, null);
	}
	
	static public void drawBitmapCenteredWithPaint(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint)
	{
		canvas.drawBitmap(bitmap, x-bitmap.getWidth()/2.f, y-bitmap.getHeight()/2.f, paint);
	}
	
	static public void drawBitmapCenteredAt(Canvas canvas, Bitmap bitmap, Point location)
	{
		canvas.drawBitmap(bitmap, location.x-bitmap.getWidth()/2.f, location.y-bitmap.getHeight()/2.f, null);
	}
	

	/**
	 * Created on first use and shared by both rotation helpers. Every call resets it before use,
	 * so nothing carries over from the previous draw.
	 */
	static private Matrix matrix;
	
	// Rotates the bitmap around its center by the given angle in radians.
	static public void drawBitmapRotated(Canvas canvas, Bitmap bitmap, float x, float y, double angle, Paint paint)
	{
		if (matrix == null)
			matrix = new Matrix();
		
		// The reset is needed because setRotate and postTranslate build on the previous state.
		// Without it, old transforms would pile up.
		matrix.reset();
		// The rotation pivots on the bitmap's own center, in bitmap coordinates, before the bitmap
		// is moved into place.
		matrix.setRotate((float)Math.toDegrees(angle), bitmap.getWidth()/2.f, bitmap.getHeight()/2.f);
		// postTranslate applies after the rotation. The result is that the bitmap's center lands
		// on (x, y) whatever the angle.
		matrix.postTranslate(x-bitmap.getWidth()/2.f, y-bitmap.getHeight()/2.f);
		canvas.drawBitmap(bitmap, matrix, paint);
	}
	
	// Rotates the bitmap by the specified number of steps.
	// 16 steps = 360 degrees.
	static public void drawBitmapRotatedSteps(Canvas canvas, Bitmap bitmap, Point location, double steps)
	{
		drawBitmapRotatedStepsWithPaint(canvas, bitmap, location, steps, null);
	}
	
	// Rotates the bitmap by the specified number of steps.
	// 16 steps = 360 degrees.
	static public void drawBitmapRotatedStepsWithPaint(Canvas canvas, Bitmap bitmap, Point location, double steps, Paint paint)
	{
		if (matrix == null)
			matrix = new Matrix();
		
		matrix.reset();
		// 360 / 16 = 22.5 degrees per step. For example, 4 steps is 90 degrees and 2.5 steps is
		// 56.25 degrees. Fractional steps pass straight through.
		matrix.setRotate((float)(22.5 * steps), bitmap.getWidth()/2.f, bitmap.getHeight()/2.f);
		matrix.postTranslate(location.x-bitmap.getWidth()/2.f, location.y-bitmap.getHeight()/2.f);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	static private Paint strokePaint;
	
	static public void strokePath(Canvas canvas, Path p, int strokeColor)
	{
		// Style and width are set only once, on first use. A later change to scaleX is not picked
		// up, while the color is set on every call.
		if (strokePaint == null)
		{
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(TangramResources.getInstance().scaleX*1f);
		}
		strokePaint.setColor(strokeColor);
		canvas.drawPath(p, strokePaint);
	}	
	public static enum ElevationLevel
	{
		EVEL2dp, EVEL4dp, EVEL6dp, EVEL8dp, EVEL12dp, EVEL16dp, EVEL24dp
	}

	// Draws the path twice, with the shadow paint and then with the glow paint,
	// each shifted down by its offset when shadows are enabled.
	// The path is moved back to its original position afterwards.
	static public void drawElevatedPath(Canvas canvas, Path path, ElevationLevel elevationLevel, boolean deviceSupportsShadow)
	{
		TangramResources r = TangramResources.getInstance();
		
		// With shadows turned off, both offsets stay 0. Both layers are still drawn, but exactly
		// on top of the path.
		int shadowOffset = 0;
		int glowOffset = 0;
		
		switch (elevationLevel)
		{
		case EVEL2dp:
			if (deviceSupportsShadow)
			{
				shadowOffset = r.shadowOffset1;
				glowOffset = r.glowOffset1;
			}
			// The path is changed in place. The second offset moves it from the shadow position to
			// the glow position: for shadow 3 and glow 1, that is +3, then -2, then -1, a total of
			// 0. The caller gets the path back where it started, unless drawPath throws.
			path.offset(0, shadowOffset);
			canvas.drawPath(path, r.shadowLevel1Paint);
			path.offset(0, -shadowOffset+glowOffset);
			canvas.drawPath(path, r.glowLevel1Paint);
			path.offset(0, -glowOffset);
			break;
		case EVEL4dp:
			if (deviceSupportsShadow)
			{
				shadowOffset = r.shadowOffset2;
				glowOffset = r.glowOffset2;
			}
			path.offset(0, shadowOffset);
			canvas.drawPath(path, r.shadowLevel2Paint);
			path.offset(0, -shadowOffset+glowOffset);
			canvas.drawPath(path, r.glowLevel2Paint);
			path.offset(0, -glowOffset);
			break;
		case EVEL6dp:
			if (deviceSupportsShadow)
			{
				shadowOffset = r.shadowOffsetMid12;
				glowOffset = r.glowOffsetMid12;
			}
			path.offset(0, shadowOffset);
			canvas.drawPath(path, r.shadowMid12Paint);
			path.offset(0, -shadowOffset+glowOffset);
			canvas.drawPath(path, r.glowMid12Paint);
			path.offset(0, -glowOffset);
			break;
		case EVEL8dp:
			if (deviceSupportsShadow)
			{
				shadowOffset = r.shadowOffset3;
				glowOffset = r.glowOffset3;
			}
			path.offset(0, shadowOffset);
			canvas.drawPath(path, r.shadowLevel3Paint);
			path.offset(0, -shadowOffset+glowOffset);
			canvas.drawPath(path, r.glowLevel3Paint);
			path.offset(0, -glowOffset);
			break;
		case EVEL12dp:
			if (deviceSupportsShadow)
			{
				shadowOffset = r.shadowOffsetMid23;
				glowOffset = r.glowOffsetMid23;
			}
			path.offset(0, shadowOffset);
			canvas.drawPath(path, r.shadowMid23Paint);
			path.offset(0, -shadowOffset+glowOffset);
			canvas.drawPath(path, r.glowMid23Paint);
			path.offset(0, -glowOffset);
			break;
		case EVEL16dp:
			if (deviceSupportsShadow)
			{			
				shadowOffset = r.shadowOffset4;
				glowOffset = r.glowOffset4;
			}
			path.offset(0, shadowOffset);
			canvas.drawPath(path, r.shadowLevel4Paint);
			path.offset(0, -shadowOffset+glowOffset);
			canvas.drawPath(path, r.glowLevel4Paint);
			path.offset(0, -glowOffset);
			break;
		case EVEL24dp:
			if (deviceSupportsShadow)
			{			
				shadowOffset = r.shadowOffset5;
				glowOffset = r.glowOffset5;
			}
			path.offset(0, shadowOffset);
			canvas.drawPath(path, r.shadowLevel5Paint);
			path.offset(0, -shadowOffset+glowOffset);
			canvas.drawPath(path, r.glowLevel5Paint);
			path.offset(0, -glowOffset);
			break;
		default:
			throw new IllegalArgumentException("Provided Elevation not supported!");
		}
	}

	/**
	 * One Paint shared by all fillRect calls. Its color and style are overwritten on every call.
	 */
	static private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	static public void fillRect(Canvas canvas, int x, int y, int width, int height, int color)
	{
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);
		// Right and bottom are x+width and y+height, so width and height are extents, not end
		// coordinates.
		canvas.drawRect(x, y, x+width, y+height, fillPaint);
	}
	
	static public void fillRectWithPaint(Canvas canvas, int x, int y, int width, int height, Paint paint)
	{
		canvas.drawRect(x, y, x+width, y+height, paint);
	}

	/**
	 * Keeps a copy of a bitmap's pixels. The clone bitmap is reused across capture calls
	 * until release drops it.
	 */
	static public class BitmapSnapshot
	{
		private Bitmap clone = null;
		private boolean cloned = false;
		private Rect cloneRect = null;

		// Blits the provided bitmap onto a clone, so this clone can be drawn
		// later on at any time to result in the same snapshot, even after 
		// the contents in the original bitmap will eventually change.
		//
		// This does not recycle the original or the previous clone bitmap.
		public void capture(Bitmap original)
		{
			// The clone is sized only on the first call. A later original of a different size is
			// drawn scaled into the clone's existing size.
			if (clone == null)
				clone = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
			
			Canvas c = new Canvas(clone);
			// A reused clone is cleared first, so no part of the previous snapshot shows through.
			c.drawColor(0, PorterDuff.Mode.CLEAR);
			// The destination rect uses the original's size. For an original that matches the
			// clone, this is a one-to-one copy.
			c.drawBitmap(original, null, new Rect(0,0,original.getWidth(),original.getHeight()), null);
			cloned = true;
			cloneRect = new Rect(0,0,original.getWidth(),original.getHeight());
		}
		
		// Draws the snapshot bitmap from the last capture() call
		// onto the provided canvas.
		public void restore(Canvas canvas)
		{
			// This checks for the clone bitmap, not the cloned flag. After invalidate, the
			// old snapshot still draws.
			if (clone == null)
				throw new IllegalStateException("cloneBitmap was never called");
			// The clone is drawn without scaling, so the target canvas must match its size
			// exactly.
			if (clone.getWidth() != canvas.getWidth() || clone.getHeight() != canvas.getHeight())
				throw new IllegalArgumentException("Bitmap has to be of the same size as bitmap provided to cloneBitmap() method!");
			canvas.drawBitmap(clone, null, cloneRect, null);
		}
		
		public void release()
		{
			// Free memory for the cloned bitmap
			if (clone != null)
				clone.recycle();
			clone = null;
			cloned = false;
		}
		
		/**
		 * Only the flag is cleared and the bitmap is kept. This way the next capture can
		 * overwrite it without allocating again.
		 */
		public void invalidate()
		{
			cloned = false;
		}
		
		public boolean isValid()
		{
			return cloned;
		}
	}
	
	/**
	 * Holds frames of bitmaps, each with a Canvas for drawing into it. Sizes are cached at
	 * construction, and the array passed in is kept, not copied.
	 */
	static public class BitmapSet
	{
		private final int count;
		private final Bitmap[] bitmaps;
		private final Canvas[] canvases;
		private final Rect[] rects;
		private final float[] widths;
		private final float[] heights;
		private boolean valid = false;
		private int shadowOffset = 0;
		private boolean shadowed = false;
		
		public BitmapSet(Bitmap[] bitmaps_)
		{
			int bitmapCount = bitmaps_.length;
			count = bitmapCount;
			bitmaps = bitmaps_;
			canvases = new Canvas[bitmapCount];
			rects = new Rect[bitmapCount];
			widths = new float[bitmapCount];
			heights = new float[bitmapCount];
			
			for (int i=0; i<bitmapCount; ++i)
			{
				// Every entry must be non-null here, or the Canvas constructor and getWidth fail.
				canvases[i] = new Canvas(bitmaps[i]);
				rects[i] = new Rect(0, 0, bitmaps[i].getWidth(), bitmaps[i].getHeight());
				widths[i] = bitmaps[i].getWidth();
				heights[i] = bitmaps[i].getHeight();
			}
			valid = true;
		}

		/**
		 * The entries of the caller's array are set to null as well. After this, getBitmap returns
		 * null, and drawAt throws until setValid(true).
		 */
		public void release()
		{
			for (int i=0; i<count; ++i)
			{
				if (bitmaps[i] != null)
					bitmaps[i].recycle();
				bitmaps[i] = null;
			}
				
			valid = false;
		}

		public void draw(int frame, Canvas canvas, float x, float y)
		{
			// This uses the sizes cached at construction, so it still works after the bitmaps are
			// recycled. drawAt then throws.
			drawAt(frame, canvas, x-widths[frame]/2f, y-heights[frame]/2f);
		}
		
		public void drawAt(int frame, Canvas canvas, float x, float y)
		{
			if (valid != true)
				throw new IllegalStateException("Bitmap is not valid");

			canvas.drawBitmap(bitmaps[frame], x, y, null);
		}
		
		public float getHeight(int frame)
		{
			return heights[frame];
		}

		public Bitmap getBitmap(int frame)
		{
			return bitmaps[frame];
		}

		public Canvas getCanvas(int frame)
		{
			return canvases[frame];
		}
		
		public boolean hasShadow()
		{
			return shadowed;
		}

		public int getShadowOffset()
		{
			return shadowOffset;
		}

		public float getWidth(int frame)
		{
			return widths[frame];
		}

		/**
		 * Each bitmap is made fully transparent and the set is marked invalid. The caller must
		 * redraw the frames and call setValid(true) before drawAt works again.
		 */
		public void invalidate()
		{
			valid = false;
			for (int i=0; i<count; ++i)
				canvases[i].drawColor(0, PorterDuff.Mode.CLEAR);
		}

		public boolean isValid()
		{
			return valid;
		}

		public void setValid(boolean valid)
		{
			this.valid = valid;
		}

		public void setShadowVisible(boolean shadowed)
		{
			this.shadowed = shadowed;
		}

		public void setShadowOffset(int shadowOffset)
		{
			this.shadowOffset = shadowOffset;
		}
	}

	// Fills the Canvas with the provided Paint.
	static public void fillCanvas(Canvas canvas, Paint paint)
	{
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
	}

	// Converts Drawable to a Bitmap.
	static public Bitmap drawableToBitmap(Drawable drawable) 
	{
        // A BitmapDrawable's own bitmap is returned as is, so the caller shares it with the
        // drawable.
        if (drawable instanceof BitmapDrawable) 
            if (((BitmapDrawable)drawable).getBitmap() != null)
                return ((BitmapDrawable)drawable).getBitmap();
        
        // A null drawable, or one with no intrinsic size (such as a plain color, which reports
        // -1), falls through to null.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
        {
	        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        // The drawable's bounds are changed here and stay changed for its other users.
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    	    drawable.draw(canvas);
    	    return bitmap;
        }

	    // Found no valid image source in the drawable object.
        return null;
    }

	// Creates a new bitmap scaled as large as possible to the provided size,
	// while respecting the image aspect ratio.
	// It will never create empty bitmap (which would cause exception).
	// If bitmap would become empty, it will reuslt in 1 pixel image.
	public static Bitmap scaleToFit(Bitmap bitmap, int targetSize)
	{
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int newWidth;
        int newHeight;
        
        // The longer side gets targetSize, and the shorter side is scaled in proportion. For
        // example, 200x100 with a target of 50 gives 50x25.
        if (width < height)
        {
            newHeight = targetSize;
            newWidth = (int) ((double)width * (double)targetSize / (double) height);
        }
        else
        {
            newWidth = targetSize;
            newHeight = (int) ((double)height * (double)targetSize / (double) width);			
        }
        
        // Make sure it cannot become an empty bitmap.
        if (newWidth < 1)
        	newWidth = 1;
        if (newHeight < 1)
        	newHeight = 1;
        
        // Keep one side different from the original size, so a new bitmap is created; a side of
        // one pixel is kept, so a 1x1 original may come back as it is.
        if (newWidth > newHeight && newWidth == bitmap.getWidth())
        	newWidth--;
        else if (newHeight == bitmap.getHeight() && newHeight > 1)
        	newHeight--;
        
        // The last argument, true, turns on bilinear filtering.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        return resizedBitmap;
    }
}
