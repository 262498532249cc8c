/*
 * Holds visual effects that are drawn each frame until they report finished, then removes each one
 * and runs its completion callback. add, clear and drawEffects share the object's lock.
 */
package com.torderen.util;

import android.graphics.Canvas;

import com.torderen.GameHost;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EffectQueue {
	private ConcurrentLinkedQueue<QueueEffect> effects = new ConcurrentLinkedQueue<>();

	public synchronized void add(QueueEffect effect) {
		effects.add(effect);
	}

	public synchronized void clear() {
		effects.clear();
	}

	public int size() {
		return effects.size();
	}

	public synchronized void drawEffects(float step, Canvas canvas) {
		if (!effects.isEmpty()) {
			Iterator<EffectQueue.QueueEffect> itr = effects.iterator();
			while (itr.hasNext()) {
				EffectQueue.QueueEffect item = itr.next();
				item.draw(step, canvas);
				// isFinished is checked after drawing, so an effect still gets its last frame. The
				// callback runs after removal, still holding the lock.
				if (item.isFinished()) {
					itr.remove();
					GameHost.Task2 callback = item.getCallback();
					if (callback != null) {
						callback.run();
					}
				}
			}
		}
	}

	public interface QueueEffect {
		boolean isFinished();

		void draw(float step, Canvas canvas);

		GameHost.Task2 getCallback();
	}
}
