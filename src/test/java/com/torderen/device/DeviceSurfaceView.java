/*
 * Shadows SurfaceView under Robolectric so that the render thread gets a holder with a surface it
 * can draw on. Each shadow hands out one Display from getHolder. create must run before any
 * lockCanvas call, since the bitmap and canvas are made there, and it reports the surface as
 * created and changed to every callback registered by then. Each lockCanvas takes the lock and
 * saves the canvas; the matching unlockCanvasAndPost restores it, counts a frame and releases the
 * lock, so copyFrame waits for a frame in progress to be posted.
 */
package com.torderen.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The device's display behind a SurfaceView: a surface that is valid, whose canvas is a bitmap of
 * the screen's size, and which counts the frames posted to it. Robolectric's own SurfaceView has
 * no surface.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    /**
     * One holder per shadowed view, returned by every getHolder call so that the callbacks the
     * view adds stay on it.
     */
    private final Display display = new Display();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return display;
    }

    public Display getDisplay() {
        return display;
    }

    public static class Display implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<Callback>();
        private final ReentrantLock lock = new ReentrantLock();
        /** Invalid until the window shows the view. */
        private Surface surface = new Surface();
        private Bitmap screen;
        private Canvas canvas;
        /**
         * Written only by the posting thread while it holds the lock; volatile so a test thread
         * polling getFrames sees each new count.
         */
        private volatile int frames;

        /** Makes the surface and tells the callbacks, as the window does once it is shown. */
        void create(int width, int height) {
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(screen);
            // A surface that reports itself valid replaces the initial one, so code checking
            // isValid before drawing starts drawing.
            surface = new Surface() {
                @Override
                public boolean isValid() {
                    return true;
                }
            };
            // Iterates over a copy so a callback may add or remove callbacks without breaking the
            // loop.
            for (Callback callback : new ArrayList<Callback>(callbacks)) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, 0, width, height);
            }
        }

        int getFrames() {
            return frames;
        }

        /** A copy of the last frame posted. */
        Bitmap copyFrame() {
            lock.lock();
            try {
                // A mutable copy taken under the lock, so callers can draw over it without
                // touching the live screen bitmap.
                return screen.copy(Bitmap.Config.ARGB_8888, true);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The lock stays held after return until unlockCanvasAndPost; being a ReentrantLock,
            // it must be released by the same thread that took it.
            lock.lock();
            canvas.save();
            if (dirty != null) {
                canvas.clipRect(dirty);
            }
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas posted) {
            canvas.restore();
            // Counted before the lock is released, so a waiter that sees the new count also finds
            // the frame in the bitmap.
            frames++;
            lock.unlock();
        }

        @Override
        public Rect getSurfaceFrame() {
            // Reports the bitmap's size, so it needs create to have run first.
            return new Rect(0, 0, screen.getWidth(), screen.getHeight());
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        /**
         * The format, size and keep-on requests below are ignored; the bitmap keeps the size given
         * to create.
         */
        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
