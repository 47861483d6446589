/*
 * Keeps one scheduler under a fixed id in SchedulerProvider: scheduleDefault registers
 * AndroidSchedulers::b, and getScheduler reads back whatever that id holds.
 */
package app.schedule;

import com.zenvaria.support.scheduler.SchedulerProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.f0_2;

public final class Schedulers {
    private static final int SCHEDULER_ID = 6019;

    private Schedulers() {

    }

    public static void scheduleDefault() {
        SchedulerProvider.getInstance().register(SCHEDULER_ID, AndroidSchedulers::b);
    }

    public static f0_2 getScheduler() {
        return SchedulerProvider.getInstance().get(SCHEDULER_ID);
    }
}
