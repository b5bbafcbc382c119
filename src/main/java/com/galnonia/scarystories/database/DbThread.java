/*
 * Funnels every database action onto one shared background thread, so actions run one at a time in
 * the order they were submitted.
 */
package com.galnonia.scarystories.database;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DbThread {
    static final ExecutorService executor;
    private static volatile Thread runnerThread;

    static {
        executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> runnerThread = Thread.currentThread());
    }

    public static void runOnDbThread(Runnable runnable) {
        // wait until the executor has reported its thread
        while (runnerThread == null) {
            Thread.yield();
        }
        // A call made from the runner thread itself runs inline; queuing it would defer it until
        // the current task finishes.
        if (runnerThread == Thread.currentThread())
            runnable.run();
        else executor.execute(runnable);
    }
}
