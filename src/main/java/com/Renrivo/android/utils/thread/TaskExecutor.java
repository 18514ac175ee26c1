package com.Renrivo.android.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared background executor for short tasks.
 */
public class TaskExecutor {
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TaskExecutor-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    public static void executeAsynchronous(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
