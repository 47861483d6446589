/*
 * Two shared thread pools, created on first use of the class and never shut down here.
 */
package com.zenvaria.bll.application.configuration.scheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The thread pools behind SchedulerConfig's computation and io schedulers.
 */
final class SchedulerExecutors {

    /**
     * At least two threads, else one per processor: one core gives 2, eight cores give 8.
     */
    static final Executor computationExecutor =
            Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));

    /**
     * Grows a thread for each task that finds no idle one, and reuses idle threads.
     */
    static final Executor ioExecutor = Executors.newCachedThreadPool();

    private SchedulerExecutors() {
    }
}
