/*
 * Keeps downscaled copies of one source bitmap in levelCount size buckets, so that requests for
 * similar scales reuse one bitmap. getScaled turns a percentage into a target short side, maps it
 * to a bucket and creates that bucket's bitmap on first use. prepare fills the buckets ahead of
 * time, and release recycles the cached copies but never the source.
 */
package com.torderen.util;

import android.graphics.Bitmap;

public class BitmapScaleCache {
	private final Bitmap source;
    private final int levelCount;
	private final Bitmap[] scaledCache;
	private final int sourceHeight;
	private final int sourceWidth;
    private final int minSide;

	public BitmapScaleCache(Bitmap source, int precision) {
        // precision is number of steps, to have finer quality
		if (source == null) throw new IllegalArgumentException();
		this.source = source;
        levelCount = precision;
		scaledCache = new Bitmap[precision];
		sourceHeight = source.getHeight();
		sourceWidth = source.getWidth();
        minSide = Math.min(sourceHeight, sourceWidth);
    }
	
	public void prepare() {
        for (int k = 1; k <= levelCount; k++) {
            getScaled(k * 100.0 / levelCount);
        }
	}

	public Bitmap getScaled(double scale) {
        if (scale < 1) scale = 1; // Impossible to make it smaller
        if (scale > 100) scale = 100; // Impossible to make it bigger

        int shortSide = (int) (minSide / 100.0 * scale);
        if (shortSide == 0) shortSide = 1;

        // Bucket by size, e.g. levelCount 10, shortSide 100, minSide 200 gives index 5; scale
        // 100 gives 10 and returns the source.
        int index = (levelCount * shortSide) / minSide;
        if (index == levelCount) return source;

        // A bucket keeps the size made by its first request, so later scales in the same bucket
        // get that bitmap and not their exact size. The short side becomes shortSide and the long
        // side keeps the ratio: 300x200 at shortSide 100 gives 150x100.
        if (scaledCache[index] == null) {
            scaledCache[index] = Bitmap.createScaledBitmap(source, (int) (sourceWidth <= sourceHeight
                                                                          ? shortSide
                                                                          : sourceWidth * (double) shortSide / sourceHeight),
                                                                   (int) (sourceHeight <= sourceWidth
                                                                          ? shortSide
                                                                          : sourceHeight * (double) shortSide / sourceWidth),
                                                                   true);
        }

        return scaledCache[index];
	}

	/**
	 * Cleared slots are rebuilt by later getScaled calls.
	 */
	public void release() {
		for (int i = 0; i < scaledCache.length; i++) {
			if (scaledCache[i] != null) {
				scaledCache[i].recycle();
				scaledCache[i] = null;
			}
		}
	}
}
