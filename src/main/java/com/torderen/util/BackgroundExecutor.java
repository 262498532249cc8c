/*
 * Holds one process-wide thread pool for background work. init creates it and getInstance returns
 * it, throwing until init has run. Tasks passed to execute run on worker threads, one per CPU at
 * most. Any throwable that escapes a task goes to AnalyticsManager with the context kept by the
 * latest init.
 */
package com.torderen.util;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {
    private static Context appContext;
    /**
     * Set once by the first init and then shared by every caller of getInstance.
     */
    private static BackgroundExecutor instance;
    private final ThreadPoolExecutor executor;
    
    private BackgroundExecutor() {
        final int cpus = Runtime.getRuntime().availableProcessors();
        int corePoolSize = cpus;
        int maximumPoolSize = cpus;
        final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes are equal, so the pool never holds more than one thread per CPU.
        // The LinkedBlockingQueue is unbounded, so extra tasks wait in order rather than being
        // rejected. The 300-second keep-alive affects only threads above the core size, and there
        // are none here.
        this.executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, (long)300, TimeUnit.SECONDS, workQueue, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                // The worker lowers its own priority as it starts.
                Thread th = defaultThreadFactory.newThread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(1);
                        r.run();
                    }
                });
                th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    
                    @Override
                    public void uncaughtException(Thread thread,
                                                  Throwable ex) {
                        // Errors are reported as well as exceptions. appContext is the application
                        // context of whatever init was given most recently.
                        AnalyticsManager.logException(appContext, ex, true);
                    }
                });
                return th;
            }
        });
    }
    
    /**
     * Fails fast with IllegalStateException if init has not run, rather than returning null.
     */
    public static BackgroundExecutor getInstance() {
        final BackgroundExecutor instance = BackgroundExecutor.instance;
        if (instance == null) {
            throw new IllegalStateException("Call init() before calling get()");
        }
        return instance;
    }
    
    /**
     * Creates the pool only on the first call. Each call keeps the Activity's application
     * context for exception logging, so no destroyed Activity is held.
     */
    public static void init(final Activity activity) {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        appContext = activity.getApplicationContext();
    }
    
    /**
     * A null task is rejected here with IllegalArgumentException before it reaches the pool.
     */
    public void execute(final Runnable runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException();
        }
        this.executor.execute(runnable);
    }
}
