/*
 * Static helpers for loading bitmaps at a reduced size, building text paints and text offsets, and
 * playing sounds from assets. Bitmap decoding first reads only the resource bounds, picks a
 * power-of-two sample size from them, then decodes, doubling the sample size and retrying when
 * memory or decoding fails. decodeFullscreenBitmap and decodeScaledBitmapByMode build on that,
 * then rescale or crop the result and recycle the intermediate bitmaps. Sound wraps either a
 * SoundPool effect or a looping MediaPlayer track, depending on which constructor built it.
 */
package com.torderen.util;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class BitmapUtils {
	/*Decodes an existing resource into a Bitmap
 * that is no more than maxwidth x maxheight in size */
	public static Bitmap decodeScaledBitmap(Resources res, int resourceId, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		//So no bitmap object
		options.inJustDecodeBounds = true;

		boolean ready = false;
		Bitmap result = null;
		// Only fills outWidth and outHeight for calculateInSampleSize; the returned value is
		// ignored.
		BitmapFactory.decodeResource(res, resourceId, options);
		options.inSampleSize = (calculateInSampleSize(options, reqWidth, reqHeight));
		options.inJustDecodeBounds = false;
		// Retry loop: each failure doubles inSampleSize, so the next try decodes at half the width
		// and height, e.g. 2 becomes 4, then 8.
		while (!ready) {
			try {
				result = BitmapFactory.decodeResource(res, resourceId, options);
				if (result == null) {
					// A null result is handled like a memory failure while the sample size is at
					// most 4, so it gets the same doubling; above 4 the method gives up with a
					// NullPointerException.
					if (options.inSampleSize > 4)
						throw new NullPointerException("Loaded bitmap (" + resourceId + ") is null after retrying a few times, and OOM wasn't thrown.");
					else {
						throw new OutOfMemoryError();
					}
				} else {
					ready = true;
				}
			} catch (OutOfMemoryError e) {
				//clear-cache
				System.gc();
				// Clamping to 1 before doubling makes a sample size of 0 or less still grow.
				if (options.inSampleSize < 1)
					options.inSampleSize = 1;
				options.inSampleSize *= 2;
			} catch (IllegalArgumentException e) {
				// Decode errors reported as IllegalArgumentException are also retried with a
				// doubled sample size until it exceeds 8, and are then rethrown.
				if (options.inSampleSize > 8)
					throw e;
				else {
					System.gc();
					if (options.inSampleSize < 1)
						options.inSampleSize = 1;
					options.inSampleSize *= 2;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the largest power of two that still leaves both half-dimensions, divided by it,
	 * strictly above the request, or 1 if the image already fits. E.g. a 1000x2000 (w x h) image
	 * with a 400x300 request has halves 500 and 1000; at 2 they become 250 and 500, and 250 <= 400
	 * stops the loop, so the result is 2 and the decode is 500x1000.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int sampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while (true) {
				if ((halfHeight / sampleSize) <= reqHeight || (halfWidth / sampleSize) <= reqWidth)
					break;
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}

	// CENTER TEXT VERTICALLY
	public static float getScaledTextOffset(Paint textPaint) {
		// Divides by 2.5 instead of 2, so the shift is smaller than getTextOffset's. Ascent is
		// negative, so with ascent -28 and descent 7 this gives 21/2.5 = 8.4 and getTextOffset
		// gives 10.5.
		return (-textPaint.descent() - textPaint.ascent()) / 2.5f;
	}

	public static float getTextOffset(Paint textPaint) {
		return (-textPaint.descent() - textPaint.ascent()) / 2.0f;
	}

	public static Paint createScaledTextPaint(final float defaultTextSize, final float screenScalingFactor, Paint.Align align, int color, Typeface typeface) {
		return createTextPaint(defaultTextSize * screenScalingFactor, align, color, typeface);
	}

	public static Paint createTextPaint(float textSize, Paint.Align align, int color, Typeface typeface) {
		// The alignment decides whether the x passed to drawText is the left edge, the centre or
		// the right edge of the text.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setTypeface(typeface);
		paint.setTextAlign(align);
		paint.setTextSize(textSize);

		return paint;
	}

	/***  START SOUND-RELATED UTILS
	 ***  START SOUND-RELATED UTILS ***/

	public static class Sound {
		private int soundId;
		/**
		 * Each constructor sets only one of mediaPlayer and soundPool, so play acts only on
		 * SoundPool sounds and setPlaying only on MediaPlayer sounds.
		 */
		private final MediaPlayer mediaPlayer;
		private final SoundPool soundPool;
		private float volume;
		/**
		 * True after setPlaying has started the player and until it pauses it, so repeated calls
		 * don't restart playback.
		 */
		private boolean looping;

		/**
		 * SoundPool-backed effect. If loading fails soundPool is null and play does nothing.
		 */
		public Sound(AssetManager assetManager, String filename, SoundPool soundPool, float volume) throws java.io.IOException {
			boolean success = false;
			// Any failure to open or load the asset leaves soundPool null, which makes play a
			// no-op, instead of passing the exception out.
			try (AssetFileDescriptor afd = assetManager.openFd(filename)) {
				this.soundId = soundPool.load(afd, 0);
				success = true;
			} catch (Exception e) {
				//just swallow silently
			}
			this.soundPool = success ? soundPool : null;
			this.volume = volume;
			this.mediaPlayer = null;
		}

		/**
		 * The range check runs only for MediaPlayer sounds. The volume argument is squared before
		 * use, so 0.5 plays at 0.25, and it does not change the stored volume field.
		 */
		public synchronized void setPlaying(boolean userWantSoundOn, boolean allowedToPlay, float volume) {
			if (mediaPlayer == null)
				return;
			if (volume < 0 || volume > 1)
				throw new IllegalArgumentException("Volume has to be [0,1]");
			if (!allowedToPlay || !userWantSoundOn) { // we should not be playing music
				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
				// Resetting looping makes the next allowed call start the player again, resuming
				// from the paused position.
				looping = false;
			} else if (userWantSoundOn && allowedToPlay) { // we should be playing
				volume = volume * volume;
				mediaPlayer.setVolume(volume, volume);
				// The volume is updated on every call, but start runs only on the first allowed
				// call after construction or after a pause.
				if (!looping) {
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
					looping = true;
				}
			}
		}

		public synchronized void play(boolean soundOn) {
			if (soundPool == null)
				return;
			if (soundOn)
				soundPool.play(soundId, volume, volume, 0, 0, 1);
		}

		/** Plays the asset through a MediaPlayer instead of a SoundPool */
		public Sound(AssetManager assetManager, String filename, float volume) throws java.io.IOException {
			MediaPlayer player = null;
			boolean success = false;
			// Prepares synchronously. On any failure a partly set up player is released and
			// mediaPlayer stays null, so setPlaying does nothing.
			try (AssetFileDescriptor afd = assetManager.openFd(filename)) {
				player = new MediaPlayer();
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				player.prepare();
				success = true;
			} catch (Exception e) {
				//just swallow silently
				if (!success && player != null)
					player.release();
			}
			this.mediaPlayer = success ? player : null;
			this.volume = volume;
			this.soundPool = null;
			// -1 marks that this sound has no SoundPool id.
			this.soundId = -1;
			if (mediaPlayer == null)
				return;
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
				}
			});
			mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
				}
			});
		}
	}

	/***  START IMAGE-RELATED UTILS
	 ***  START IMAGE-RELATED UTILS ***/

	/** Ex. useful if we have to show a big picture in background, etc */
	public static Bitmap decodeFullscreenBitmap(Resources res, int resId) {
		// The layer is decoded for a screen whose height/width is exactly MIN_RATIO, plus a border
		// on every side, and the border is then cropped to fit the real screen ratio.
		final double MIN_RATIO = 1.5; // height / width
		final double MAX_RATIO = 1.5334044731733334;
		final double MIN_RATIO2 = 1.50304002816;
		double availableScreenRatio = (double) UiUtils.screenHeight / UiUtils.screenWidth;
		// On a screen relatively wider than MIN_RATIO the short side becomes height / 1.5, so
		// theShortSide * MIN_RATIO never exceeds the screen height.
		double theShortSide = availableScreenRatio < MIN_RATIO ? UiUtils.screenHeight / MIN_RATIO : (double) UiUtils.screenWidth;
		// extra border around the image, cropped away depending on the screen ratio
		final double PT_BORDER = 0.08594;
		final double PX_BORDER = theShortSide * PT_BORDER;
		final double PX_BORDER_VERT = theShortSide * 0.13956333;
		double adjustedSS = theShortSide + 2 * PX_BORDER;
		Bitmap animationLayer;
		int animCompLayerWidth = (int) Math.ceil(adjustedSS);
		int animCompLayerHeight = (int) Math.ceil(theShortSide * MIN_RATIO + 2 * PX_BORDER_VERT);
		animationLayer = BitmapUtils.decodeScaledBitmap(res, resId, animCompLayerWidth, animCompLayerHeight);
		// Rejects images whose height/width lies outside [MIN_RATIO2, MAX_RATIO].
		if ((double) animationLayer.getHeight() / animationLayer.getWidth() > MAX_RATIO || (double) animationLayer.getHeight() / animationLayer.getWidth() < MIN_RATIO2)
			throw new IllegalArgumentException("Image ration should be: " + 1.5182222506666667);
		Bitmap aux = Bitmap.createScaledBitmap(animationLayer, (int) Math.ceil(adjustedSS), (int) Math.ceil(theShortSide * MIN_RATIO + 2 * PX_BORDER_VERT), true);
		// createScaledBitmap can return the same object when the size already matches, so the
		// source is recycled only when a new bitmap came back.
		if (animationLayer != aux)
			animationLayer.recycle();
		animationLayer = aux;
		double cropX = PX_BORDER;
		double cropY = PX_BORDER_VERT;
		// Worked case for a 1080x1920 screen: ratio 1.778, short side 1080, borders 92.8 and
		// 150.7, layer 1266x1922. Then cropY = 150.7 - 0.278/2*1080 = 0.7, and the crop size is
		// capped at 1080x1920.
		if (availableScreenRatio > MIN_RATIO) { //make sure vertically it's contained
			double delta = availableScreenRatio - MIN_RATIO;
			cropY -= delta / 2 * theShortSide;
		} else { // horizontally
			// On a relatively wider screen the horizontal crop shrinks, so more of the side border
			// stays in view.
			double delta = (MIN_RATIO - availableScreenRatio) / (availableScreenRatio * 2);
			cropX -= delta * theShortSide;
		}
		Bitmap result;
		// A negative crop means the layer is smaller than the target on that axis. In that case it
		// is drawn centred on a black bitmap instead of being cut, and in both branches the output
		// size is capped at the screen size.
		if (!(cropX < 0 || cropY < 0))
			result = Bitmap.createBitmap(animationLayer, (int) cropX, (int) cropY, Math.min((int) Math.ceil(animationLayer.getWidth() - 2 * cropX), UiUtils.screenWidth), Math.min((int) Math.ceil(animationLayer.getHeight() - 2 * cropY), UiUtils.screenHeight));
		else {
			//don't cut into layer instead let the background be the result
			result = Bitmap.createBitmap(Math.min((int) Math.ceil(animationLayer.getWidth() - 2 * cropX), UiUtils.screenWidth), Math.min((int) Math.ceil(animationLayer.getHeight() - 2 * cropY), UiUtils.screenHeight), animationLayer.getConfig());
			Canvas canvas = new Canvas(result);
			Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
			background.setColor(Color.BLACK);
			CanvasDraw.fillCanvas(canvas, background);
			CanvasDraw.drawBitmapCentered(canvas, animationLayer, (float) (canvas.getWidth() / 2.0), (float) (canvas.getHeight() / 2.0));
		}
		// createBitmap can return the source itself, so the two are compared before recycling.
		if (result != animationLayer)
			animationLayer.recycle();
		return result;
	}

	/** Ex. useful to scale bitmaps without bothering with math and scaling each time */
	public static Bitmap decodeScaledBitmapByMode(Resources res, int resId, float dp, int baseSize, boolean vertical, boolean checkDp, float matchScreenVertical) {
		if (checkDp && matchScreenVertical != 1)
			throw new IllegalStateException("You either want to scale with DP or to match screen size - never both!");
		// Target size on the fixed axis, e.g. baseSize 100 with dp 2 gives 200.
		baseSize = (int) (baseSize * (checkDp ? dp : 1) * matchScreenVertical);
		// The other axis is requested as 1, so only the fixed axis limits the sample size.
		Bitmap decoded = vertical ? BitmapUtils.decodeScaledBitmap(res, resId, baseSize, 1) : BitmapUtils.decodeScaledBitmap(res, resId, 1, baseSize);
		// When vertical is true the width is fixed and the height follows the aspect ratio with
		// integer division, e.g. a 400x800 decode at size 200 becomes 200x400. Otherwise the
		// height is fixed.
		int width = vertical ? baseSize : decoded.getWidth() * baseSize / decoded.getHeight();
		int height = !vertical ? baseSize : decoded.getHeight() * baseSize / decoded.getWidth();
		Bitmap result = Bitmap.createScaledBitmap(decoded, width, height, true);
		if (decoded != result)
			decoded.recycle();
		return result;
	}

	public static Bitmap decodeBitmap(Resources res, int resId, float dp, int baseSize, boolean vertical) {
		return decodeScaledBitmapByMode(res, resId, dp, baseSize, vertical, true, 1);
	}
}
