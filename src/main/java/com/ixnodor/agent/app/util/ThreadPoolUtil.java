package com.ixnodor.agent.app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work off the caller's thread.
 */
public class ThreadPoolUtil {
    /**
     * At most three tasks run at once. Further tasks wait in an unbounded queue in submission
     * order.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    public static void addThreadPoolTask(Runnable task) {
        executor.execute(task);
    }
}
