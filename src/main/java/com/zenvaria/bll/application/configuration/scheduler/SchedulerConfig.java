/*
 * Registers two RxJava schedulers with SchedulerProvider under fixed integer keys, and the getters
 * fetch them with the same keys. Each scheduler comes from Schedulers.from over an executor held
 * by SchedulerExecutors, one for computation and one for IO. initSchedulers must run before either
 * getter, and AppContext.init calls it.
 */
package com.zenvaria.bll.application.configuration.scheduler;

import com.zenvaria.support.scheduler.SchedulerProvider;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * 调度器配置
 */
public final class SchedulerConfig {

    private static final int COMPUTATION_KEY = 34617;

    private static final int IO_KEY = 4997;

    private SchedulerConfig() {
    }

    public static Scheduler getIoScheduler() {
        return SchedulerProvider.getInstance().getScheduler(IO_KEY);
    }

    public static void initSchedulers() {

        SchedulerProvider provider = SchedulerProvider.getInstance();

        // A supplier is registered, not a finished scheduler, so when each one is created is up to
        // SchedulerProvider.
        provider.register(COMPUTATION_KEY, () -> createComputationScheduler());

        provider.register(IO_KEY, () -> createIoScheduler());
    }

    private static Scheduler createComputationScheduler() {
        return Schedulers.from(SchedulerExecutors.computationExecutor);
    }

    private static Scheduler createIoScheduler() {
        return Schedulers.from(SchedulerExecutors.ioExecutor);
    }

    public static Scheduler getComputationScheduler() {
        return SchedulerProvider.getInstance().getScheduler(COMPUTATION_KEY);
    }
}
