/*
 * Owns a single-thread executor shared through a lazily created singleton. put queues a task and
 * returns at once, and tasks run one at a time in the order they were put.
 */
package com.zalvovan.log.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread for log work, so that logs are built and sent in order and off the caller's
 * thread.
 */
public class LogThread {

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private static class LogThreadHolder {
        static final LogThread instance = new LogThread();
    }

    public static LogThread getInstance() {
        return LogThreadHolder.instance;
    }

    private LogThread() {
    }

    public void put(Runnable task) {
        executorService.execute(task);
    }
}
