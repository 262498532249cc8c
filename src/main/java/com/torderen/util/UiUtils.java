/*
 * Static UI helpers: screen geometry that maps the 480x720 game layout onto the real screen around
 * an ad banner, plus a GL texture limit, dialogs, toasts, fades and main-thread posting.
 * setScreenSize fills the geometry fields that getOffset, getScale and loadMaxTextureSize read, so
 * it must run first. The dialog and toast helpers go through runOnUiThread, so callers on other
 * threads return before the UI changes.
 */
package com.torderen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLES10;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderen.GameHost;
import com.torderen.tangram.R;

public class UiUtils {
	// Screen size in pixels (prior to GL transformation to 480x720) including the Ads.
	// Note that GL and Touch coordinates must be converted using the GRendererView (transformation).
	public static int screenWidth;
	public static int screenHeight;
	
	// Assumed to be 2048 until it has been queried from GL.
	public static int maxTextureSize = 2048;
	/**
	 * Set only after GL reports a nonzero limit; until then, loadMaxTextureSize queries again on
	 * each call.
	 */
	public static boolean maxTextureKnown = false;
	
	// Screen height minus the ads.
	private static int usableHeight;
	
	// Ad height in pixels.
	private static int adHeight;
	
	/**
	 * Used by showToastTimed to extend a toast still on screen instead of stacking a new one.
	 */
	private static Toast currentToast = null;
	private static long toastStartTime = 0;
	
	public static void fadeScreen(boolean fadeIn, GameHost host, GameHost.Task2 task) {
		runOnUiThread(new LayoutFader(host, fadeIn, task));
	}
	
	public static void assertUiThread() {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Asserted that I'm on UI thread!");
		}
	}
	
	/**
	 * Runs runnable on the main thread after delayMillis. The screen change count is read when the
	 * runnable is posted; if shouldBeLevelSelected is set and the count has changed by run time,
	 * the run is dropped. Exceptions are logged, unless RatingAndIntegrity.isHackDetected() is
	 * true, in which case they propagate.
	 */
	public static void postDelayed(final Runnable runnable, int delayMillis, final boolean shouldBeLevelSelected, final GameHost host) {
		Handler handler = new Handler(Looper.getMainLooper());
		final int level = host.getScreenChangeCount();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (shouldBeLevelSelected && level != host.getScreenChangeCount()) return;
				
				if (RatingAndIntegrity.isHackDetected()) {
					runnable.run();
				} else {
					try {
						runnable.run();
					} catch (Exception e) {
						AnalyticsManager.logException(host.getActivity(), e, true);
					}
				}
			}
		}, delayMillis);
	}
	
	public static int getAdHeight() {
		return adHeight;
	}
	
	/**
	 * Pixel where the 480x720 layout starts. A screen wider than 2:3 gets side bars: 1200x1600
	 * with ADS_NEVER_SHOWN gives (1200 - 1600/1.5)/2 ≈ 66.7 across and 0 down, and ADS_NOT_SHOWN
	 * adds adHeight/2 down. A taller screen gets bars above and below: 1080x1920 gives (1920 -
	 * 1620)/2 = 150.
	 */
	public static Point getOffset(AdState adstate) {
		int correctScreenHeight = adstate == AdState.ADS_NEVER_SHOWN ? screenHeight : usableHeight;
		
		if (screenWidth * 1.5f > correctScreenHeight) {
			float horizontalOffset = (screenWidth - (correctScreenHeight / 1.5f)) / 2;
			int verticalOffset = adstate == AdState.ADS_NOT_SHOWN ? (adHeight / 2) : 0;
			
			return new Point(horizontalOffset, verticalOffset);
		} else {
			if (adstate == AdState.ADS_NOT_SHOWN) correctScreenHeight = screenHeight;
			float verticalOffset = (correctScreenHeight - (screenWidth * 1.5f)) / 2;
			return new Point(0, verticalOffset);
		}
	}
	
	// Return a scale factor where 1.0f means 480x720.
	public static float getScale(AdState adstate) {
		// Uses the same fit test as getOffset: the height sets the scale on screens wider than
		// 2:3, the width otherwise. 1080x1920 with ADS_NEVER_SHOWN gives 1080/480 = 2.25;
		// 1200x1600 gives 1600/720 ≈ 2.22.
		int correctScreenHeight = adstate == AdState.ADS_NEVER_SHOWN ? screenHeight : usableHeight;
		
		if (screenWidth * 1.5f > correctScreenHeight) {
			return correctScreenHeight / 720.0f;
		} else {
			return screenWidth / 480.0f;
		}
	}
	
	public static void fadeInView(Activity activity, int layoutId) {
		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.rootLayout);
		if (layout == null) return; // do nothing if the root layout is missing
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		// Inflates the view into rootLayout at child index 1, above the first child and below the
		// later ones, then fades it in over 200 ms.
		View view = inflater.inflate(layoutId, layout, false);
		view.setAlpha(0f);
		layout.addView(view, 1);
		
		view.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(200).start();
	}
	
	public static void setScreenSize(GameHost host, int w, int h) {
		float scaleFactor = host.getScale(false);
		// host.getScale(false) is used as the pixels-per-dp factor. Up to 400 dp gives a 32 dp ad,
		// up to 720 dp gives 50 dp, and taller screens give 90 dp; a 1920 px screen at factor 3 is
		// 640 dp, so adHeight is 150 px and usableHeight is 1770.
		int heightDp = (int) ((h+0.5) / scaleFactor);
		int adHeightDp = 32;
		if (400 < heightDp && heightDp <= 720) {
			adHeightDp = 50;
		} else if (720 < heightDp) {
			adHeightDp = 90;
		}
		adHeight = (int) (adHeightDp * scaleFactor);
		
		screenWidth = w;
		screenHeight = h;
		usableHeight = h - adHeight;
	}
	
	public static boolean loadMaxTextureSize() {
		if (maxTextureKnown) return true;
		assertUiThread();

		// Doubles the 2048 default until it covers both screen sides; a 2560 px side gives 4096. A
		// zero GL answer leaves the limit unknown, so a later call queries again, and once the
		// limit is known, calls return before the thread check.
		while (screenHeight > maxTextureSize || screenWidth > maxTextureSize) {
			maxTextureSize *= 2;
		}
		
		int[] maxTextureArray = new int[1];
		
		try {
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureArray, 0);
		} catch (Exception e) {
			// keep initial value from UiUtils.maxTextureSize (hard-coded in static initializer)
		}

		// A value from GL replaces the screen-based guess, also when it is 2048 or below.
		if (maxTextureArray[0] > 0) {
			maxTextureSize = maxTextureArray[0];
		}
		if (maxTextureArray[0] != 0) {
			maxTextureKnown = true;
		}
		
		return maxTextureKnown;
	}
	
	public static void removeViewById(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view == null) return;
		ViewGroup viewGroup = (ViewGroup) view.getParent();
		viewGroup.removeView(view);
	}
	
	/**
	 * Runs inline when already on the main thread, so the work is done on return; from any other
	 * thread it is only queued.
	 */
	public static void runOnUiThread(Runnable runnable) {
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(runnable);
		} else {
			runnable.run();
		}
	}

	public static void showAlertDialog(final GameHost host, final String title, final String message, final boolean isHtml
		, final String button1Text, final DialogInterface.OnClickListener button1Listener
		, final String button2Text, final DialogInterface.OnClickListener button2Listener
		, final String button3Text, final DialogInterface.OnClickListener button3Listener) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBox = new AlertDialog.Builder(host.getActivity());
				alertBox.setTitle(title);
				if (isHtml) alertBox.setMessage(Html.fromHtml(message));
				else        alertBox.setMessage(message);
				alertBox.setPositiveButton(button1Text, button1Listener);
				alertBox.setNegativeButton(button2Text, button2Listener);
				// The neutral button is added only when button3Text is not null.
				if (button3Text != null) alertBox.setNeutralButton(button3Text, button3Listener);
				AlertDialog dialog = alertBox.create();
				host.showDialog(dialog);
				try {
					TextView textView = (TextView) dialog.findViewById(host.getActivity().getResources().getIdentifier("alertTitle", "id", "android"));
					if (textView != null) textView.setGravity(Gravity.CENTER);
				} catch (Exception e) {
					// Do nothing (there's no need to center the text)
				}
			}
		});
	}
	
	@Deprecated
	public static void showOkDialog(final GameHost host, final String title, final String message, final boolean isHtml, final DialogInterface.OnClickListener okListener) {
		showMessageDialog(host, title, message, isHtml, okListener, "OK");
	}

	public static void showMessageDialog(final GameHost host, final String title, final String message, final boolean isHtml, final DialogInterface.OnClickListener okListener, final String okText) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBox = new AlertDialog.Builder(host.getActivity());
				alertBox.setTitle(title);
				if (isHtml) alertBox.setMessage(Html.fromHtml(message));
				else        alertBox.setMessage(message);
				alertBox.setPositiveButton(okText, okListener);
				AlertDialog dialog = alertBox.create();
				host.showDialog(dialog);
				try {
					TextView textView = (TextView) dialog.findViewById(host.getActivity().getResources().getIdentifier("alertTitle", "id", "android"));
					if (textView != null) textView.setGravity(Gravity.CENTER);
				} catch (Exception e) {
					// Do nothing (there's no need to center the text)
				}
			}
		});
	}

	public static void showShareDialog(final GameHost host, final String title, final String msg, final String msg2, final boolean isHtml, final DialogInterface.OnClickListener okListener, final String okText, final String shareButtonEvent) {
		runOnUiThread(new ShareDialogRunnable(host, title, okText, okListener, isHtml, msg, msg2, shareButtonEvent));
	}

	@Deprecated
	public static void showYesNoDialog(GameHost host, final String title, final String message, final boolean isHtml, final DialogInterface.OnClickListener listener1, final DialogInterface.OnClickListener listener2) {
		showAlertDialog(host, title, message, isHtml
			, "Yes", listener1  // button1Text + Listener
			, "No", listener2   // button2Text + Listener
			, null, null);      // button3Text + Listener
	}
	
	// By default, the first button is yes and the second is no.
	public static void showChoiceDialog(GameHost host, final String title, final String message, final boolean isHtml, final DialogInterface.OnClickListener listener1, final String text1, final DialogInterface.OnClickListener listener2, final String text2) {
		showAlertDialog(host, title, message, isHtml
			, text1, listener1  // button1Text + Listener
			, text2, listener2  // button2Text + Listener
			, null, null);      // button3Text + Listener
	}

	public static Point toLayoutPoint(Point point) {
		// Maps a point in 480x720 layout units to screen pixels over the full height with no ad
		// shift. On 1080x1920, offset (0, 150) and scale 2.25 take (240, 360) to (540, 960).
		return transformPoint(point.x, point.y, AdState.ADS_NEVER_SHOWN);
	}

	public static Point transformPoint(float x, float y, AdState adState) {
		Point offset = getOffset(adState);
		float scale = getScale(adState);

		return new Point(offset.x + (x * scale)
					   , offset.y + (y * scale));
	}

	public static void showToast(final Activity activity, final CharSequence text) {
		showToastTimed(activity, text, false);
	}
	
	public static void showToastTimed(final Activity activity, final CharSequence text, final boolean shortTime) {
		final int duration = shortTime ? Toast.LENGTH_LONG : 1500;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				// A toast started less than its duration ago is reused, and its new duration is
				// the time already shown plus the new duration: shown 1000 ms with a duration of
				// 1500 gives 2500.
				if (currentToast != null && (toastStartTime + currentToast.getDuration()) - 1 >= now) {
					// there is an existing toast... extend the duration.
					int newDuration = (int) ((now - toastStartTime) + duration);
					currentToast.setDuration(newDuration);
					currentToast.setText(text);
					currentToast.show();
				} else {
					currentToast = Toast.makeText(activity, text, duration);
					toastStartTime = now;
					currentToast.show();
				}
			}
		});
	}
	
	/**
	 * ADS_NEVER_SHOWN lays out over the full screen height; the other two states size the layout
	 * to usableHeight, and ADS_NOT_SHOWN also centres it over the full height.
	 */
	public static enum AdState { ADS_SHOWN, ADS_NOT_SHOWN, ADS_NEVER_SHOWN }
}
