package com.torderen.util;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide pool with one thread per CPU. Its queue has no bound, so execute() never rejects
 * because of load.
 */
public class BackgroundExecutor {
    private static Activity activity;
    private static BackgroundExecutor instance;
    private final ThreadPoolExecutor executor;
    
    private BackgroundExecutor() {
        final int cpus = Runtime.getRuntime().availableProcessors();
        int corePoolSize = cpus;
        int maximumPoolSize = cpus;
        final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
        final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
        this.executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, (long)300, TimeUnit.SECONDS, workQueue, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                Thread th = defaultThreadFactory.newThread(r);
                // This sets the priority of the thread calling newThread, not of the new thread
                // th.
                android.os.Process.setThreadPriority(1);
                th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    
                    @Override
                    public void uncaughtException(Thread thread,
                                                  Throwable ex) {
                        // The cast fails for a Throwable that is not an Exception, such as an
                        // Error. activity is whatever init2 stored most recently.
                        AnalyticsManager.logException(activity, (Exception) ex, true);
                    }
                });
                return th;
            }
        });
    }
    
    public static BackgroundExecutor getInstance() {
        final BackgroundExecutor instance = BackgroundExecutor.instance;
        if (instance == null) {
            throw new IllegalStateException("Call init() before calling get()");
        }
        return instance;
    }
    
    /**
     * Creates the pool only on the first call. Later calls just replace the Activity used for
     * exception logging.
     */
    public static void init2(final Activity _activity) {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        activity = _activity;
    }
    
    public void execute(final Runnable runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException();
        }
        this.executor.execute(runnable);
    }
}
