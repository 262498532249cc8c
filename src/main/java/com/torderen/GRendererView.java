/*
 * Runs the game loop on its own thread named "surface". Each pass measures the elapsed seconds,
 * lets the activity's current screen update and then render into the shared back-buffer bitmap,
 * and copies that bitmap to the SurfaceView. When the screen reports no change, only a one-pixel
 * region is posted. start and stop must be paired, and stop blocks until the thread has ended. The
 * nested InputEvents registers itself as the view's key and touch listener and queues touch events
 * to be drained later.
 */
package com.torderen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Process;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torderen.util.AnalyticsManager;
import com.torderen.util.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class GRendererView extends SurfaceView implements Runnable {
	/**
	 * Bitmap supplied by the activity. render writes into it while holding its lock, and the loop
	 * draws it to the surface.
	 */
	private final Bitmap buffer;
	private final SurfaceHolder holder;
	private final AbGActivity activity;

	/**
	 * Volatile so that the render thread sees the write made in stop and leaves its loop.
	 */
	private volatile boolean running = false;
	private Thread thread = null;
	/**
	 * Holds at most one action to run after the next full frame is posted. It is swapped
	 * atomically because setOnDrawFrameCallbackOnce sets it from its caller's thread while the
	 * render thread takes it.
	 */
	private final AtomicReference<GameHost.Task2> frameCallback = new AtomicReference<GameHost.Task2>();
	private final InputEvents events;
	
	public GRendererView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Draws the buffer at the origin without scaling, unlike the loop, which stretches it to the
	 * clip bounds. Returns false when the surface is invalid or no canvas could be locked.
	 */
	public boolean blitBuffer() {
		if (holder.getSurface().isValid()) {
			Canvas canvas = holder.lockCanvas();
			if (canvas == null)
				return false;
			canvas.drawBitmap(buffer, 0, 0, null);
			
			holder.unlockCanvasAndPost(canvas);
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps retrying join on interrupt, so it returns only once the render thread has ended. start
	 * must have run first, because thread is null before that.
	 */
	public void stop() {
		running = false;
		while (true) {
			try {
				thread.join();
				break;
			} catch (InterruptedException e) {
			}
		}
	}
	
	public void start() {
		// The flag is set before the thread starts, so the loop's first check passes.
		running = true;
		thread = new Thread(this);
		thread.setName("surface");
		thread.start();
	}
	
	public InputEvents getAllEvents() {
		return events;
	}
	
	@Override
	public void run() {
		try {
			// A failure to raise the priority is ignored, and the loop then runs at its default
			// priority.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		} catch (Exception e) {
		}
		
		boolean delayed = false;
		Rect screenRect = new Rect();
		Rect pixelRect = new Rect(0, 0, 1, 1);

		double timestep = 0;
		long lastNano = System.nanoTime();
		while (running) {
			// While the surface is invalid the loop spins with yield and lastNano is not advanced,
			// so the first valid pass's timestep covers the whole wait.
			if (!holder.getSurface().isValid()) {
				Thread.yield();
				continue;
			} else {
				long newNano = System.nanoTime();
				// Converts nanoseconds to seconds: a gap of 16,666,667 ns gives about 0.0167.
				timestep = (newNano - lastNano) / 1000000000.0;
				lastNano = newNano;
			}
			
			Screen screen = activity.getCurrentScreen();
			boolean repaint = false;
			if (screen != null && activity.isScreenLoaded()) {
				// update runs before render in each pass. render draws while holding the buffer's
				// lock.
				try {
					screen.update(timestep);
					synchronized (buffer) {
						repaint = screen.render(timestep, buffer);
					}
				} catch (Exception e) {
					// An exception from a screen is logged and the loop goes on. repaint stays
					// false, so the pass counts as delayed.
					AnalyticsManager.logException(activity, e, false);
				}
				// A frame with no repaint, or whose screen stopped being loaded during the pass,
				// posts only the one-pixel region below.
				if (!repaint || !activity.isScreenLoaded()) {
					Thread.yield();
					delayed = true;
				} else
					delayed = false;
			} else {
				Thread.yield();
				delayed = true;
			}
			
			// If the current screen changed during this pass, nothing is posted, and the next pass
			// renders the new screen.
			if (screen != activity.getCurrentScreen())
				continue;
			
			if (delayed) {
				// Nothing new to show: post only a single pixel to keep the surface alive
				if (pixelRect.right != 1 || pixelRect.bottom != 1)
					pixelRect = new Rect(0, 0, 1, 1);
				// Copying the buffer's own pixel onto the locked 1x1 region leaves the shown
				// content as it was. An exception while posting is ignored.
				Canvas canvas = holder.lockCanvas(pixelRect);
				if (canvas != null) {
					canvas.drawBitmap(buffer, pixelRect, pixelRect, null);
				try {
					holder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {
				}
				}
			} else {
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					// The clip bounds of a fully locked canvas cover the whole surface, so the
					// buffer is stretched to fill it whatever the buffer's own size.
					canvas.getClipBounds(screenRect);
					canvas.drawBitmap(buffer, null, screenRect, null);
					
					holder.unlockCanvasAndPost(canvas);
					// The callback is taken and cleared only after a full frame has been posted,
					// so it runs once, on the render thread.
					GameHost.Task2 callback = frameCallback.getAndSet(null);
					if (callback != null) {
						callback.run();
					}
				}
			}
		}
	}

	/**
	 * Installs action for the next full frame. An action that is already waiting is run at once on
	 * the caller's thread rather than dropped.
	 */
	public void setOnDrawFrameCallbackOnce(GameHost.Task2 action) {
		GameHost.Task2 waiting = frameCallback.getAndSet(action);
		if (waiting != null)
			waiting.run();
	}

	public GRendererView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The context must be an AbGActivity, which also supplies the back buffer; any other
		// context fails this cast.
		this.activity = (AbGActivity)context;
		buffer = activity.getScreenBitmap();
		
		holder = getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);
		events = new InputEvents(this);
	}
	
	/**
	 * Collects input from the view's key and touch listeners so the game side can read it once per
	 * frame.
	 */
	public static class InputEvents implements OnKeyListener, OnTouchListener {
		/**
		 * Pressed state for key codes 0 to 127. Other codes are still queued but are not tracked
		 * here.
		 */
		private boolean[] keyDown = new boolean[128];
		@SuppressWarnings("unused")
		public class TouchEvent {
			public final TouchAction action;
			public final int pointerId;
			public final int x, y;
			public TouchEvent(TouchAction action, int pointerId, int x, int y) {
				this.action = action;
				this.pointerId = pointerId;
				this.x = x;
				this.y = y;
			}
			
			public Point toPoint() {
				return new Point(x, y);
			}
			
			@Override
			public String toString() {
				return "Touch"+action+"("+x+","+y+":id="+pointerId+")";
			}
		}
		public enum TouchAction {
			UP,
			DOWN,
			MOVE
		}
		
		private ArrayList<KeyEntry> keyEvents = new ArrayList<KeyEntry>();
		@SuppressWarnings("unused")
		public class KeyEntry {
			public KeyEntry(int keyCode, int unicodeChar, int action) {
			}
		}
		private ArrayList<KeyEntry> pendingKeyEvents = new ArrayList<KeyEntry>();
		private int activeQueue = 0;
		/**
		 * A synchronized list, because onTouch adds to it while drainTouches reads and clears it
		 * under the same list lock.
		 */
		private List<TouchEvent> touchEvents = Collections.synchronizedList(new ArrayList<TouchEvent>());
		/**
		 * Shared empty result, returned when nothing is queued so that no list is allocated per
		 * frame; callers must not modify it.
		 */
		private ArrayList<TouchEvent> noTouches = new ArrayList<TouchEvent>();
		
		public InputEvents(View container) {
			container.setOnKeyListener(this);
			container.setOnTouchListener(this);
		}

		public void clear() {
			keyEvents.clear();
			pendingKeyEvents.clear();
		}
		
		/**
		 * Walks the queue from newest to oldest, so the first MOVE met for each pointer is its
		 * latest. For example, DOWN(0), MOVE(0,a), MOVE(0,b), UP(0) collects UP, MOVE b, DOWN, and
		 * the reverse then restores the order DOWN, MOVE b, UP.
		 */
		public ArrayList<TouchEvent> drainTouches() {
			if (touchEvents.size() == 0)
				return noTouches;
			
			// Keeps only the latest MOVE per pointer; other events are all kept
			ArrayList<TouchEvent> kept = new ArrayList<InputEvents.TouchEvent>();
			// Has one slot for each pointer id from 0 to 9. A MOVE whose pointer id is 10 or
			// higher fails the bound check and is not kept.
			boolean[] moveSeen = new boolean[10];
			synchronized (touchEvents) {
				for (int i = touchEvents.size() - 1; i >= 0; i--) {
					TouchEvent te = touchEvents.get(i);
					if (te.action != TouchAction.MOVE || (te.pointerId < moveSeen.length && !moveSeen[te.pointerId])) {
						if (te.action == TouchAction.MOVE)
							moveSeen[te.pointerId] = true;
						kept.add(te);
					}
				}
				touchEvents.clear();
			}
			Collections.reverse(kept);
			
			return kept;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			synchronized (this) {
				if (keyCode >= 0 && keyCode <= 127) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						keyDown[keyCode] = true;
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						keyDown[keyCode] = false;
					}
			    }
				if (activeQueue == 0) {
					keyEvents.add(new KeyEntry(keyCode, event.getUnicodeChar(), event.getAction()));
				} else {
					pendingKeyEvents.add(new KeyEntry(keyCode, event.getUnicodeChar(), event.getAction()));
				}
				return false;
			}
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			synchronized (this) {
				// getActionMasked strips the pointer index, so multi-touch variants compare equal
				// to the base actions. For DOWN and UP, only the pointer at getActionIndex
				// changed, while a MOVE batch carries every pointer.
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
					int idx = event.getActionIndex();
					touchEvents.add(new TouchEvent(TouchAction.DOWN, event.getPointerId(idx), (int)event.getX(idx), (int)event.getY(idx)));
					return true;
				} else if (action == MotionEvent.ACTION_MOVE) {
					for (int i = 0; i < event.getPointerCount(); i++) {
						touchEvents.add(new TouchEvent(TouchAction.MOVE, event.getPointerId(i), (int)event.getX(i), (int)event.getY(i)));
					}
					return true;
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
					int idx = event.getActionIndex();
					touchEvents.add(new TouchEvent(TouchAction.UP, event.getPointerId(idx), (int)event.getX(idx), (int)event.getY(idx)));
					return true;
				} else {
					// Other actions are consumed without being queued.
					return true;
				}
			}
		}
	}
}
