/*
 * Shows the loading view, starts loading only after the view has been painted, and then switches
 * to the main menu. show sets the pending flag and fades in the loading layout. The next render
 * paints the background into the back buffer and clears the flag. Only after that does update
 * start a background thread that loads assets and a first puzzle. The volatile state carries that
 * thread's result back to update, which changes screen once it reads FINISHED.
 */
package com.torderen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.widget.TextView;

import com.torderen.util.AnalyticsManager;
import com.torderen.util.CanvasDraw;
import com.torderen.util.Point;
import com.torderen.util.UiUtils;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory.ScreenName;

public class LoadingScreen extends Screen {
    private final GameHost host;
    /**
     * Set by show and cleared by the first render after it. While it is set, update does nothing.
     */
    private volatile boolean pending;
    private volatile LoadState state = LoadState.NOT_STARTED;

    private enum LoadState {
        NOT_STARTED,
        STARTED,
        FINISHED
    }

    public LoadingScreen(GameHost host) {
        this.host = host;
        pending = false;
    }

    @Override
    public boolean render(double timestep, Bitmap backbuffer) {
        if (pending) {
            // Paints the whole loading image once, then reports a repaint so the loop posts the
            // full frame.
            drawLoadingScreen(host.getActivity(), host.getScale(true), backbuffer);
            pending = false;
            return true;
        }
        return false;
    }

    @Override
    public void hide(boolean animated) {
        UiUtils.removeViewById(host.getActivity(), R.id.loading_root);
    }

    @Override
    public void show() {
        pending = true;

        UiUtils.fadeInView(host.getActivity(), R.layout.loading);

        //noinspection ConstantConditions
        host.getActivity().findViewById(R.id.corner_flag_cro);
        TextView loadingText = (TextView) host.getActivity().findViewById(R.id.loading_text);
        float scale = host.getScale(true);
        // Text size and top padding follow the height scale: at scale 2 this gives 27 px text and
        // 240 px padding.
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13.5f * scale);
        loadingText.setPadding(0, (int) (120 * scale), 0, 0);
    }

    @Override
    public void update(double timestep) {
        if (pending) {
            // Draw before loading
            return;
        }
        // While STARTED, updates do nothing. From FINISHED on, each update calls setScreen for the
        // main menu again until the screen changes.
        if (state == LoadState.NOT_STARTED) {
            startLoading();
        } else if (state == LoadState.FINISHED) {
            host.setScreen(ScreenName.MAIN_MENU);
        }
    }

    @Override
    public ScreenName getScreenName() {
        return ScreenName.LOADING;
    }

    @Override
    public boolean isOverlay() {
        return true;
    }

    private void startLoading() {
        // Set before the thread starts, so the next update cannot launch a second loader.
        state = LoadState.STARTED;
        new Thread(new Runnable() {
            public void run() {
                try {
                    host.loadAssets();

                    try {
                        // A failure to preload the first level is ignored, and loading still
                        // counts as finished.
                        host.getState().getGame().loadPuzzle(host.getState().getLevels(true)[0], false, false);
                    } catch (Exception e) {
                    }

                    state = LoadState.FINISHED;
                } catch (final Exception error) {
                    AnalyticsManager.logException(host.getActivity(), error, true);
                    UiUtils.postDelayed(new Runnable() {
                        public void run() {
                        	throw ((RuntimeException) error);
                         }
                    }, 5000, false, host);
                }
            }
        }).start();
    }

    /**
     * Fills the whole buffer with a repeating tile scaled to 70 px width, then draws an image 140
     * px wide centred on the screen. Each height keeps its source's aspect ratio with integer
     * division: a 200x100 source at scale 1.5 becomes 105x52.
     */
    public static void drawLoadingScreen(Activity activity, float scale, Bitmap backbuffer) {
        Canvas canvas = new Canvas(backbuffer);

        Bitmap source = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_white_pattern_loading);
        int scaledWidth = (int) (70 * scale);
        int scaledHeight = source.getHeight() * scaledWidth / source.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        // createScaledBitmap may return the source itself when the size already matches, so the
        // source is recycled only when a new bitmap was made.
        if (scaled != source) {
            source.recycle();
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        CanvasDraw.fillCanvas(canvas, paint);

        source = BitmapFactory.decodeResource(activity.getResources(), R.drawable.littlebear_loading);
        scaledWidth = (int) (140 * scale);
        scaledHeight = source.getHeight() * scaledWidth / source.getWidth();
        try {
            scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        } catch (java.lang.OutOfMemoryError e) {
            System.gc();
            scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        }
        if (scaled != source) {
            source.recycle();
        }
        CanvasDraw.drawBitmapCenteredAt(canvas, scaled, new Point(UiUtils.screenWidth / 2f, UiUtils.screenHeight / 2f));
    }
}
