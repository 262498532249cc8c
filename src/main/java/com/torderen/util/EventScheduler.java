package com.torderen.util;

import com.torderen.GameHost;

import java.util.Map;
import java.util.TreeMap;

// All times are second-measured fractions.
public class EventScheduler {
    public interface ScheduledEvent extends GameHost.BaseTask {
        @Override
        void run();
    }

    private double time = 0;
    private TreeMap<Double, ScheduledEvent> events = new TreeMap<>();

    public EventScheduler() { }

    // Run the ScheduledEvent at t (= this.time + delay/1000). If something is already scheduled for t, then
    // randomly apply a jitter to the action to avoid collisions.
    // delay is measured in milliseconds.
    public void schedule(ScheduledEvent action, long delay) {
        // Zero or negative delays are rejected, so an event is always in the future relative to
        // the current time.
        if (delay <= 0) {
            throw new IllegalArgumentException();
        }

        double t = (double) delay / 1000;

        while (events.containsKey(time + t)) {
            // Add a small random jitter until the slot is free.
            t += Math.random() / 10000;
        }
        events.put(time + t, action);
    }

    public synchronized void clear() {
        events.clear();
    }

    // Play out events up to and including 'time' + dt.
    // dt is measured in seconds.
    public void advance(double dt) {
        time += dt;
        Map.Entry<Double, ScheduledEvent> next;

        while (!events.isEmpty() && events.firstKey() <= time) {
            next = events.firstEntry();
            next.getValue().run();
            events.pollFirstEntry();
        }

    }
}
