/*
 * Keeps one scheduler under a fixed id in SchedulerProvider: scheduleDefault registers
 * AndroidSchedulers::mainThread, and getScheduler reads back whatever that id holds.
 */
package app.schedule;

import com.zenvaria.support.scheduler.SchedulerProvider;

import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class Schedulers {
    private static final int SCHEDULER_ID = 6019;

    private Schedulers() {

    }

    public static void scheduleDefault() {
        SchedulerProvider.getInstance().register(SCHEDULER_ID, AndroidSchedulers::mainThread);
    }

    public static Scheduler getScheduler() {
        return SchedulerProvider.getInstance().getScheduler(SCHEDULER_ID);
    }

    public static Scheduler io() {
        return io.reactivex.schedulers.Schedulers.io();
    }

    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }

    /** Work on the io scheduler, results on the main thread. */
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return upstream -> upstream.subscribeOn(io()).observeOn(mainThread());
    }
}
