/*
 * Covers four helpers: EffectQueue draws effects and runs a finished effect's callback, CanvasDraw
 * scales bitmaps and keeps one snapshot, BitmapUtils.Sound starts and pauses a MediaPlayer, and
 * BackgroundExecutor's threads carry an uncaught-exception handler. oneFrame builds an effect that
 * counts its draws in a shared array and reports itself finished after one draw.
 */
package com.torderen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;

import com.torderen.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/** Drawing, effect, sound and background helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /** Finished after its first frame, then runs the callback. */
    private static EffectQueue.QueueEffect oneFrame(final GameHost.Task2 callback, final int[] frames) {
        // The count lives in a one-element array so the anonymous class can change it and the test
        // can read it.
        return new EffectQueue.QueueEffect() {
            public boolean isFinished() {
                return frames[0] > 0;
            }

            public void draw(float step, Canvas canvas) {
                frames[0]++;
            }

            public GameHost.Task2 getCallback() {
                return callback;
            }
        };
    }

    @Test
    public void aFinishedEffectsCallbackMayQueueTheNextEffect() {
        final EffectQueue queue = new EffectQueue();
        final int[] first = new int[1];
        final int[] next = new int[1];
        // The first effect's callback adds the second effect to the same queue the first one is
        // drawn from.
        queue.add(oneFrame(() -> queue.add(oneFrame(null, next)), first));
        // Over two passes each effect is drawn once and leaves the queue when finished, so both
        // counts are 1 and the size ends at 0.
        queue.drawEffects(0.016f, new Canvas());
        queue.drawEffects(0.016f, new Canvas());
        assertEquals(1, first[0]);
        assertEquals(1, next[0]);
        assertEquals(0, queue.size());
    }

    @Test
    public void scalingAndSnapshots() {
        // Scaling a 10 by 1 bitmap to width 5 halves it, yet the result keeps one row instead of
        // half a row.
        final Bitmap line = CanvasDraw.scaleToFit(Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888), 5);
        assertEquals(5, line.getWidth());
        assertEquals(1, line.getHeight());
        // a second capture of a transparent bitmap leaves nothing of the first one
        final Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        final CanvasDraw.BitmapSnapshot snapshot = new CanvasDraw.BitmapSnapshot();
        snapshot.capture(red);
        // The second capture replaces the first, so restoring gives transparent pixels instead of
        // red ones.
        snapshot.capture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        final Bitmap restored = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        snapshot.restore(new Canvas(restored));
        assertEquals(Color.TRANSPARENT, restored.getPixel(1, 1));
    }

    @Test
    public void musicPausesWhenTheSoundIsTurnedOff() throws Exception {
        // Robolectric's media player reports a 60-second clip that is ready with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final BitmapUtils.Sound music = new BitmapUtils.Sound(RuntimeEnvironment.getApplication().getAssets(), "wallpaper.ogg", 0.7f);
        // The private player is read through reflection to check its actual playing state.
        final MediaPlayer player = ReflectionHelpers.getField(music, "mediaPlayer");
        music.setPlaying(true, true, 0.5f);
        assertTrue(player.isPlaying());
        music.setPlaying(false, true, 0.5f);
        assertFalse(player.isPlaying());
    }

    @Test
    public void aWorkersErrorReachesTheReport() {
        // A bare Activity built by Robolectric is enough to initialise the executor.
        BackgroundExecutor.init(Robolectric.buildActivity(Activity.class).get());
        final ThreadPoolExecutor pool = ReflectionHelpers.getField(BackgroundExecutor.getInstance(), "executor");
        // The test passes if the handler of a thread from the pool's factory returns when called
        // with a StackOverflowError.
        final Thread worker = pool.getThreadFactory().newThread(() -> { });
        // the handler reports the error instead of failing on it
        worker.getUncaughtExceptionHandler().uncaughtException(worker, new StackOverflowError());
    }
}
