/*
 * Static screen helpers for a game that draws a 480 by 720 design area. setScreenMetrics stores
 * the pixel size and picks a banner height; computeOffset, computeScale and mapToScreen then fit
 * that area into the full or reduced height. It must run first, since the shared static fields
 * start at zero. The thread helpers post work to the main looper, and the dialog, fade and toast
 * helpers build their views through them, handing dialogs to the GameActivity to show.
 */
package com.torderen.tool;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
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
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderen.GameActivity;
import com.torderen.tangram.R;

public class ScreenTools
{
    public static int screenWidth;  //in px
    public static int screenHeight; //in px
    /**
     * Screen height minus adHeight, set only by setScreenMetrics; the layout methods use it unless
     * the screen type is ADS_NEVER_SHOWN.
     */
    private static int contentHeight; //in px
    /**
     * Banner height in pixels, converted from the dp band chosen in setScreenMetrics.
     */
    private static int adHeight; //in px
    
    /**
     * Starts at 2048; checkTextureSize doubles it until both screen sides fit, then replaces it
     * with the GL-reported limit when one is returned.
     */
    public static int maxTextureSize = 2048;
    
    /**
     * Set once glGetIntegerv writes a nonzero value; until then each checkTextureSize call queries
     * again.
     */
    public static boolean textureSizeQueried = false;
    
    public static void setScreenMetrics(GameActivity game, int width, int height)
    {
        //these dimensions are in pixels, but the ads size are in DP
        //h≤400 - 32dp, 400<h≤720 - 50dp, h>720 - 90dp
        float density = game.getScreenDensity(false);
        // Truncates to whole dp. Example: height 1920 at density 3 gives 640dp, the 50dp band, so
        // adHeight is 150px and contentHeight is 1770.
        int heightInDp = (int)((height + 0.5) / density);
        if (400 < heightInDp && heightInDp <= 720)
            adHeight = (int)(50 * density);
        else if (720 < heightInDp)
            adHeight = (int)(90 * density);
        else
            adHeight = (int)(32 * density);
        
        ScreenTools.screenWidth = width;
        screenHeight = height;
        ScreenTools.contentHeight = screenHeight - adHeight;
    }
    
    /**
     * Returns true only after a GL limit has been read; false means maxTextureSize holds just the
     * screen-based guess.
     */
    public static boolean checkTextureSize()
    {
        // The result is cached after the first successful query, so later calls skip the GL call.
        // No thread is asserted: the query needs the thread whose GL context is current.
        if (textureSizeQueried) {return true;}
        
        // Example: a 1440x2560 screen doubles 2048 once, to 4096, because 2560 exceeds 2048.
        while (screenHeight > maxTextureSize || screenWidth > maxTextureSize)
            maxTextureSize *= 2;
        
        int[] maxTextureSizeArray = new int[1];
        // A thrown exception is ignored and the array keeps its 0, so the flag stays false and a
        // later call retries.
        try { GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSizeArray, 0); }
        catch (Exception ex) {}
        
        // A reported limit replaces the value from the screen-based doubling, also when it is 2048
        // or below.
        if (maxTextureSizeArray[0] > 0) {maxTextureSize = maxTextureSizeArray[0];}
        // Zero leaves the flag false, so the next call runs the query again.
        if (maxTextureSizeArray[0] != 0) {textureSizeQueried = true;}
        return textureSizeQueried;
    }
    
    public static void runOnUiThread(Runnable runnable)
    {
        // Off the main thread the runnable is posted and runs later; on the main thread it runs at
        // once, before this method returns.
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
            (new Handler(Looper.getMainLooper())).post(runnable);
        else
            runnable.run();
    }

    /**
     * Always posts to the main looper after delay milliseconds, even when called from the main
     * thread.
     */
    public static void runDelayed(final Runnable runnable, int delay, final boolean check, final GameActivity game)
    {
    	Handler handler = new Handler(Looper.getMainLooper());
        // Captured at scheduling time; with check set, the runnable is skipped if the level has
        // changed by the time it fires.
        final int startLevel = game.getLevel();
        Runnable guarded = new Runnable()
    	{
            @Override
            public void run()
            {
                if (!check || startLevel == game.getLevel())
                {
                    // In debug mode exceptions propagate and crash; otherwise they are logged
                    // through AnalyticsTools and swallowed.
                    if (Debugger.isDebugMode()) {runnable.run();}
                    else
                    {
                        try {runnable.run();} 
                        catch (Exception e) {AnalyticsTools.logException(game.getActivity(), e, true);}
                    }
                }
            }
        };
        handler.postDelayed(guarded, delay);
    }
    
    public static void assertUiThread()
    {
        if(Looper.getMainLooper().getThread() != Thread.currentThread())
        {throw new IllegalStateException("Asserted that I'm on UI thread!");}
    }
    
    /**
     * Does nothing if the activity has no rootLayout view.
     */
    public static void showFadeInView(Activity activity, int resId)
    {
        RelativeLayout rl = (RelativeLayout)activity.findViewById(R.id.rootLayout);
        if (rl != null)
        {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Passing rl with attachToRoot false gives the view the RelativeLayout's layout params
            // without adding it.
            View view = inflater.inflate(resId, rl, false); // this nice guy processed all the params for the view, but did not add it
            view.setAlpha(0);
            // Index 1 places the view above the first child and below any later ones; rl must
            // already hold at least one child.
            rl.addView(view, 1);
            // Alpha was set to 0 before adding, so the view first appears invisible and then fades
            // in over 200ms.
            view.animate().alpha(1).setInterpolator(new AccelerateInterpolator()).setDuration(200).start();
        }
    }
    
    public static void removeViewById(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        if (view != null)
        {
            ViewGroup parent = (ViewGroup)view.getParent();
            // Assumes the found view has a ViewGroup parent.
            parent.removeView(view);
        }
    }

    /**
     * Show fades the overlay layout from transparent to opaque in 150ms; hide fades it out in
     * 250ms and then sets it GONE.
     */
    public static void fadeScreenTransform(final boolean show, final GameActivity game, final GameActivity.OnFinishedCallback callback)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final LinearLayout fadeLayout = (LinearLayout)game.getActivity().findViewById(R.id.layouForScreenTranformations);
                
                // Visibility is set before animating so the fade-in is seen; on hide the layout
                // stays visible until the animation ends.
                if (show) {fadeLayout.setVisibility(View.VISIBLE);}
                
                // Hiding always starts from alpha 1, whatever the layout's current alpha is.
                ObjectAnimator fade = ObjectAnimator.ofFloat(fadeLayout, "alpha", show ? 0f : 1f, show ? 1f : 0f);
                fade.setDuration(show ? 150 : 250);
                
                fade.addListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        if (!show) {fadeLayout.setVisibility(View.GONE);}
                        // The callback is posted 5ms later with check false, so it runs even if
                        // the level changed during the fade.
                        if (callback != null) {ScreenTools.runDelayed(callback, 5, false, game);}
                    }
                });
                fade.setInterpolator(show ? new AccelerateInterpolator() : new DecelerateInterpolator());
                fade.start();
            }
        });
    }

    /**
     * ADS_NEVER_SHOWN uses the full screen height; the other two use contentHeight, and
     * ADS_NOT_SHOWN also centres within the full screen height.
     */
    public static enum ScreenType
    {
        ADS_SHOWN, ADS_NOT_SHOWN, ADS_NEVER_SHOWN
    }
    
    /**
     * If 1.5 times the width exceeds the height, the area is fitted to the height with side
     * margins. Example: width 1200, height 1500 gives x offset (1200-1000)/2 = 100; otherwise it
     * is fitted to the width and centred vertically.
     */
    public static ScreenOffset computeOffset(ScreenType screenType)
    {
        int contenHeight = screenType == ScreenType.ADS_NEVER_SHOWN ? screenHeight : ScreenTools.contentHeight;

        if (1.5f * screenWidth > contenHeight){
            // adHeight / 2 is integer division, so an odd banner height loses half a pixel.
            return (new ScreenOffset((screenWidth - contenHeight / 1.5f) / 2,
                                    (screenType == ScreenType.ADS_NOT_SHOWN ? adHeight / 2 : 0)));
        }
        else
            return (new ScreenOffset(0, ((screenType == ScreenType.ADS_NOT_SHOWN ? screenHeight : contenHeight) - 1.5f * screenWidth) / 2));
    }
    
    /**
     * Makes the same comparison as computeOffset, so both always take matching branches: 720
     * design units across the height, or 480 across the width.
     */
    public static float computeScale(ScreenType screenType)
    {
        int contenHeight = screenType == ScreenType.ADS_NEVER_SHOWN ? screenHeight : ScreenTools.contentHeight;

        if(1.5f * screenWidth > contenHeight){ return (contenHeight / 720f); }
        else                                 { return (screenWidth / 480f);  }
    }

    /**
     * Example: width 1080, contentHeight 1770, ADS_SHOWN gives scale 2.25 and offset (0, 75), so
     * design point (240, 360) maps to (540, 885).
     */
    public static ScreenOffset mapToScreen(float x, float y, ScreenType screenType)
    {
        ScreenOffset offset = computeOffset(screenType);
        float scale = computeScale(screenType);

        ScreenOffset result = new ScreenOffset(x * scale + offset.x
                                              ,y * scale + offset.y);

        return result;
    }

    /**
     * Always uses the full screen height, ignoring the banner.
     */
    public static ScreenOffset mapPointToScreen(ScreenOffset point){
        return mapToScreen(point.x, point.y, ScreenType.ADS_NEVER_SHOWN);
    }

    /**
     * In pixels; 0 until setScreenMetrics has run.
     */
    public static int getAdHeight()
    {
        return adHeight;
    }

    /**
     * The message is parsed with Html.fromHtml when html is set; the dialog has only one button.
     */
    public static void showMessageDialog(final GameActivity game, final String title, final String message,
                                         final boolean html, final DialogInterface.OnClickListener listener, final String buttonText)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(game.getActivity());
                builder.setTitle(title);
                if (html)
                {
                    builder.setMessage(Html.fromHtml(message));
                }
                else
                {
                    builder.setMessage(message);
                }
                builder.setPositiveButton(buttonText, listener);
                AlertDialog alertDialog = builder.create();
                game.showAlertDialog(alertDialog);
                // Looks up the platform alertTitle id after the dialog is handed to
                // showAlertDialog; any failure is swallowed, and the title keeps its default
                // gravity.
                try {((TextView)alertDialog.findViewById(game.getActivity().getResources().getIdentifier("alertTitle", "id", "android"))).setGravity(Gravity.CENTER);}
                catch (Exception ex) {}
            }
        });
    }
    
    /** @deprecated Use {@link #showMessageDialog(GameActivity, String, String, boolean, DialogInterface.OnClickListener, String)}*/
    @Deprecated
    public static void showSimpleDialog(GameActivity game, String title, String message,
                                        boolean html, DialogInterface.OnClickListener listener)
    {
        // Same as showMessageDialog with a fixed OK label.
        showMessageDialog(game, title, message, html, listener, "OK");
    }
    
    /**
     * The message goes into two text views of a scrolling custom layout instead of the dialog
     * message, and a share image in that layout is wired to Facebook sharing.
     */
    public static void showScrollDialog(final GameActivity game, final String title, final String firstTitle, final String secondTitle, final boolean html,
                                        final DialogInterface.OnClickListener listener, final String buttonText, final String fbShareMessage)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(game.getActivity());
                builder.setTitle(title);
                builder.setPositiveButton(buttonText, listener);
                // Inflated with no parent; its views are found below through the dialog once it
                // has been handed to showAlertDialog.
                builder.setView(game.getActivity().getLayoutInflater().inflate(R.layout.map_scroll_dialog, null));
                AlertDialog alertDialog = builder.create();
                game.showAlertDialog(alertDialog);
                TextView tv1 = (TextView)alertDialog.findViewById(R.id.scrollDialogTextView1);
                TextView tv2 = (TextView)alertDialog.findViewById(R.id.scrollDialogTextView2);
                if (html)
                {
                    tv1.setText(Html.fromHtml(firstTitle));
                    // An empty second text hides its view entirely instead of leaving a blank
                    // line.
                    if (secondTitle.length() > 0){ tv2.setText(Html.fromHtml(secondTitle)); } //idx2 can be empty - hide it if empty
                    else { tv2.setVisibility(View.GONE); }
                }
                else
                {
                    tv1.setText(firstTitle);
                    if (secondTitle.length() > 0){ tv2.setText(secondTitle); } //idx2 can be empty - hide it if empty
                    else { tv2.setVisibility(View.GONE); }
                }
                alertDialog.findViewById(R.id.scrollDialogShareImage).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        game.shareOnFacebook(fbShareMessage);
                        // The event name includes the dialog title, so each scroll dialog logs
                        // separately.
                        AnalyticsTools.logEvent("Clicked Share on Facebook Button (from scroll: " + title + ")");
                    }
                });
                try {((TextView)alertDialog.findViewById(game.getActivity().getResources().getIdentifier("alertTitle", "id", "android"))).setGravity(Gravity.CENTER);}
                catch (Exception ex) {}
            }

        });
    }
    
    /** @deprecated Use {@link #showLabeledYesNoDialog} */
    @Deprecated
    public static void showYesNoDialog(GameActivity game, String title, String message,
                                       boolean html, DialogInterface.OnClickListener positive,
                                       DialogInterface.OnClickListener negative)
    {
        // Fixed Yes and No labels with no neutral button.
        showThreeButtonDialog(game, title, message, html, "Yes", positive, "No", negative, null, null);
    }
    
    public static void showLabeledYesNoDialog(GameActivity game, String title, String message,
                                              boolean html, DialogInterface.OnClickListener positive, String positiveText,
                                              DialogInterface.OnClickListener negative, String negativeText)
    {
        showThreeButtonDialog(game, title, message, html, positiveText, positive, negativeText, negative, null, null);
    }
    
    /**
     * The neutral button is added only when buttonNeutral is non-null; its listener may still be
     * null.
     */
    public static void showThreeButtonDialog(final GameActivity game, final String title, final String message, final boolean html,
                                             final String buttonPos, final DialogInterface.OnClickListener positive,
                                             final String buttonNeg, final DialogInterface.OnClickListener negative,
                                             final String buttonNeutral, final DialogInterface.OnClickListener neutral)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(game.getActivity());
                builder.setTitle(title);
                if (html)
                {
                    builder.setMessage(Html.fromHtml(message));
                }
                else
                {
                    builder.setMessage(message);
                }
                builder.setPositiveButton(buttonPos, positive);
                builder.setNegativeButton(buttonNeg, negative);
                if (buttonNeutral != null) {builder.setNeutralButton(buttonNeutral, neutral);}
                AlertDialog alertDialog = builder.create();
                game.showAlertDialog(alertDialog);
                try {((TextView)alertDialog.findViewById(game.getActivity().getResources().getIdentifier("alertTitle", "id", "android"))).setGravity(Gravity.CENTER);}
                catch (Exception ex) {}
            }
        });
    }
    
    /**
     * Shared by every toast call and touched only inside runnables sent through runOnUiThread.
     */
    private static Toast currentToast = null;
    private static long lastToastTime = 0;			//time the current toast was created

    public static void showToast(final Activity activity, final CharSequence msg)
    {
        showToastDuration(activity, msg, false);
    }
    
    public static void showToastDuration(final Activity activity, final CharSequence msg, final boolean veryShort)
    {
    	// Passed unchanged as the Toast duration, also when a visible toast is reused.
    	final int duration = veryShort ? 1 : 1500;
    	
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	long currentTime = System.currentTimeMillis();
                //reuse the visible toast instead of queueing a new one
                if(currentToast != null && lastToastTime + currentToast.getDuration() - 1 >= currentTime)
                {
                	// Continuing the example, the duration becomes 2000-1000+1500 = 2500, so the
                	// window ends at now plus the new duration; lastToastTime stays at 1000.
                	currentToast.setDuration((int)(currentTime - lastToastTime + duration));
                    currentToast.setText(msg);
                    currentToast.show();
                }
                else
                {
                    // A new toast resets lastToastTime, which starts the reuse window again.
                    currentToast = Toast.makeText(activity, msg, duration);
                    lastToastTime = currentTime;
                    currentToast.show();
                }
            }
        });
    }
}
