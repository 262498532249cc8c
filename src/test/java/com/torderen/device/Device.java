package com.torderen.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torderen.AbGActivity;
import com.torderen.GRendererView;
import com.torderen.PrefsStore;
import com.torderen.tangram.GActivity;
import com.torderen.tangram.R;
import com.torderen.tangram.TangramResources;
import com.torderen.tangram.board.AppState;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.BackgroundExecutor;
import com.torderen.util.InterstitialAdManager;
import com.torderen.util.RatingAndIntegrity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Plays the device's part for the app under Robolectric: it starts GActivity the way Android
 * does, shows its render view on a display whose canvas is a bitmap, moves the main looper's
 * clock, touches the screen, presses back and buttons, turns the sensors and takes screenshots. It holds no game
 * logic. Whatever the app throws on its main thread comes out of the calls that run the looper.
 */
public class Device {
    /** One frame of the clock, as a 60 Hz display shows it. */
    private static final long FRAME_MS = 16;

    /** The device started last; its render thread stops when the next one starts. */
    private static Device current;

    private ActivityController<GActivity> controller;
    private GActivity activity;
    private GRendererView renderView;
    private DeviceSurfaceView.Display display;
    private long touchDownTime;
    private Canvas views;

    /**
     * Builds the activity and shows it. A first-installed version above 0 is stored before the
     * start, as an older install of the game would have left it.
     */
    public static Device start(int firstInstalledVersion) {
        // Stops the previous render thread so that two threads never draw to the displays at once.
        if (current != null) {
            current.renderView.stop();
        }
        resetProcess();
        // 0 or less writes nothing and leaves a fresh install.
        if (firstInstalledVersion > 0) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("FirstInstalledGameVersion", firstInstalledVersion).commit();
        }
        // Sensors are added before the launch so that the activity finds them when it registers.
        final ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        current = new Device();
        current.launch();
        return current;
    }

    /**
     * A new process of the app: what the previous one kept in static fields is gone. The
     * preferences stay, as they do on a device.
     */
    public static void resetProcess() {
        // These are the private static field names of the app classes. Renaming one makes its call
        // throw.
        ReflectionHelpers.setStaticField(PrefsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(AppState.class, "instance", null);
        AppState.soundEnabled = true;
        ReflectionHelpers.setStaticField(TangramResources.class, "inst", null);
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AnalyticsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BackgroundExecutor.class, "instance", null);
        ReflectionHelpers.setStaticField(RatingAndIntegrity.class, "hackDetected", false);
        ReflectionHelpers.setStaticField(AbGActivity.class, "lastCreateTime", 0L);
    }

    private void launch() {
        // the device has been on for a while when the app starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller = Robolectric.buildActivity(GActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        renderView = (GRendererView) activity.findViewById(R.id.gameRenderView);
        display = ((DeviceSurfaceView) Shadow.extract(renderView)).getDisplay();
        // Sized to the screen bitmap. create fires the surface callbacks that let the render view
        // start drawing.
        display.create(activity.getScreenBitmap().getWidth(), activity.getScreenBitmap().getHeight());
        idle();
    }

    /**
     * Ends the activity and starts a new process of the app on the same preferences, a second
     * later by the clock so that the start does not count as a restart loop.
     */
    public void restart() {
        controller.pause().stop().destroy();
        // Over a second, so that the start does not count as a restart loop.
        advance(1100);
        resetProcess();
        launch();
    }

    /** The player leaves the app and comes back to it. */
    public void leaveAndReturn() {
        controller.pause().stop();
        advance(1000);
        controller.restart().start().resume();
        settle();
    }

    public GActivity getActivity() {
        return activity;
    }

    /** Readings of the accelerometer and the magnetometer, as the device lies and turns. */
    public void sense(float[] gravity, float[] magneticField) {
        final SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        final ShadowSensorManager sensors = shadowOf(manager);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), gravity).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), magneticField).build());
        settle();
    }

    /** Runs what is due on the main looper, without moving its clock. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock by the given time, frame by frame, letting the render thread
     * draw a frame at each step.
     */
    public void advance(long millis) {
        // A step is at most one frame, so advance(40) moves 16, 16, then 8 ms.
        for (long done = 0; done < millis; done += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, millis - done)));
            drawViews();
            // After each step the render thread gets time to draw for the new clock.
            awaitFrames(2);
        }
        idle();
    }

    /**
     * Draws the window's views, as the display does each frame; scrolling views move on only when
     * they are drawn.
     */
    private void drawViews() {
        final View decor = activity.getWindow().getDecorView();
        // Only a laid-out, dirty window is drawn. The canvas is made once at the first size and
        // never resized.
        if (decor.getWidth() > 0 && decor.isDirty()) {
            if (views == null) {
                views = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            }
            decor.draw(views);
        }
    }

    /** Waits, in real time, until the render thread has posted the given number of frames. */
    public void awaitFrames(int count) {
        final int target = display.getFrames() + count;
        // Waits at most two real seconds, and stops early when the render thread is gone. It
        // returns without error if the frames never come.
        final long end = realMillis() + 2000;
        final Thread thread = ReflectionHelpers.getField(renderView, "thread");
        while (display.getFrames() < target && realMillis() < end && thread != null && thread.isAlive()) {
            Thread.yield();
        }
    }

    /** The wall clock; Robolectric puts the looper's clock behind System's time calls. */
    public static long realMillis() {
        return java.time.Clock.systemUTC().millis();
    }

    /** Lets the render thread see what was queued and runs what it asked of the main thread. */
    public void settle() {
        // Three rounds, since work run on one thread can queue more for the other.
        for (int i = 0; i < 3; i++) {
            awaitFrames(2);
            idle();
        }
    }

    private void touch(int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        // The down time is kept for the MOVE and UP events of the same gesture.
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownTime = now;
        }
        final MotionEvent event = MotionEvent.obtain(touchDownTime, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        awaitFrames(2);
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Drags a finger in small steps, a frame of the clock apart. */
    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        advance(FRAME_MS);
        final int steps = 12;
        for (int i = 1; i <= steps; i++) {
            // Twelve moves, the last one landing on (x2, y2).
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
            advance(FRAME_MS);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        settle();
    }

    /** The back key: a shown dialog takes it first, as on a device. */
    public void back() {
        final Dialog dialog = getShownDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            activity.onBackPressed();
        }
        settle();
    }

    /**
     * Clicks the shown view or dialog button whose text is the given one (case ignored); a row of
     * a list is clicked as its list clicks it.
     * @return false when no such view is shown
     */
    public boolean press(String text) {
        final Dialog dialog = getShownDialog();
        // Only the dialog's views are searched while a dialog is shown.
        final View found = findText((dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView(), text);
        if (found == null) {
            return false;
        }
        click(found);
        settle();
        return true;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            // Children are searched last first, so the view drawn on top wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(View view) {
        // Any ancestor that is a list row gets an item click in place of performClick.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) child.getParent();
                final int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        View clickable = view;
        // Climbs to the nearest clickable ancestor. Without one, performClick runs on the topmost
        // view reached.
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
    }

    /** The dialog on top, or null when none is shown. */
    public Dialog getShownDialog() {
        final List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched from the end, skipping dialogs that are no longer showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The last frame of the render view with the views and the dialog above it. */
    public Bitmap screenshot() {
        final Bitmap shot = display.copyFrame();
        final Canvas canvas = new Canvas(shot);
        final ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
        // Child 0 is skipped. The others are drawn at their layout positions over the frame.
        for (int i = 1; i < root.getChildCount(); i++) {
            drawView(canvas, root.getChildAt(i), root.getChildAt(i).getLeft(), root.getChildAt(i).getTop());
        }
        final Dialog dialog = getShownDialog();
        if (dialog != null) {
            final View decor = dialog.getWindow().getDecorView();
            if (decor.getWidth() == 0) {
                // A dialog that was never laid out is measured to at most 9/10 of the width, so a
                // 480-wide shot allows 432.
                decor.measure(View.MeasureSpec.makeMeasureSpec(shot.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(shot.getHeight(), View.MeasureSpec.AT_MOST));
                decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            }
            // Centred on the shot.
            drawView(canvas, decor, (shot.getWidth() - decor.getWidth()) / 2, (shot.getHeight() - decor.getHeight()) / 2);
        }
        return shot;
    }

    private static void drawView(Canvas canvas, View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        canvas.save();
        canvas.translate(x, y);
        view.draw(canvas);
        canvas.restore();
    }

    public void screenshot(String file) throws IOException {
        final FileOutputStream out = new FileOutputStream(file);
        try {
            // The stream is closed even when compressing throws.
            screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
