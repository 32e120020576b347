/*
 * Holds two shared fixed-size pools. The core pool has one thread, so its tasks run one at a time
 * in the order they were submitted. The other pool runs tasks in parallel on one thread fewer than
 * the processor count. Both queues are unbounded, so tasks wait in the queue instead of being
 * rejected while the pools run.
 */
package com.welrarex.middleware.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorUtils {

    private static final ThreadPoolExecutor coreExecutor;
    private static final ThreadPoolExecutor otherExecutor;

    static {
        // Core and maximum size are equal, so the 10-second keep-alive does not end the single
        // core thread.
        coreExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());

        // at least one thread, also on single-core devices
        int processors = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        otherExecutor = new ThreadPoolExecutor(processors, processors, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
    }

    public static void executeOnCore(Runnable runnable) {
        coreExecutor.execute(runnable);
    }

    public static void executeOnOther(Runnable runnable) {
        otherExecutor.execute(runnable);
    }

    public static void sleep(long millis) {
        try {
            // An interrupt is printed and swallowed, and the thread's interrupt flag stays
            // cleared.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
