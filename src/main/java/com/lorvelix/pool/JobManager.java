/*
 * Gives the app one shared executor: getInstance returns the single JobManager built at class
 * load, and submitRunnable queues work on its threads.
 */
package com.lorvelix.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs background work (downloads, uploads, file jobs) on a small shared pool of daemon threads.
 */
public class JobManager {
    private static final int POOL_SIZE = 3;
    private static final JobManager INSTANCE = new JobManager();

    private final ExecutorService mExecutor;

    private JobManager() {
        final AtomicInteger count = new AtomicInteger();
        // A fixed pool runs at most three jobs at once; further submissions wait in the executor's
        // unbounded queue.
        mExecutor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "JobManager-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive once the other threads have ended.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static JobManager getInstance() {
        return INSTANCE;
    }

    public void submitRunnable(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
