/*
 * Lazily builds and caches schedulers per id. Both methods are synchronized, so a registered
 * factory runs at most once until its id is registered again.
 */
package com.zenvaria.support.scheduler;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Scheduler;

/**
 * Schedulers kept under integer ids. Each is made by its factory on first use and then reused.
 */
public final class SchedulerProvider {

    private static final SchedulerProvider INSTANCE = new SchedulerProvider();

    private final Map<Integer, Callable<Scheduler>> factories = new ConcurrentHashMap<>();
    private final Map<Integer, Scheduler> schedulers = new ConcurrentHashMap<>();

    private SchedulerProvider() {
    }

    public static SchedulerProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void register(int id, Callable<Scheduler> factory) {
        // Dropping the cached scheduler makes the next getScheduler call build one from the new
        // factory.
        schedulers.remove(id);
        factories.put(id, factory);
    }

    /** Null while nothing is registered under the id. */
    public synchronized Scheduler getScheduler(int id) {
        Scheduler scheduler = schedulers.get(id);
        if (scheduler == null) {
            Callable<Scheduler> factory = factories.get(id);
            if (factory == null) {
                return null;
            }
            try {
                // A failing factory caches nothing, so the next call for this id tries it again.
                scheduler = factory.call();
            } catch (Exception e) {
                throw new IllegalStateException("scheduler " + id + " could not be created", e);
            }
            schedulers.put(id, scheduler);
        }
        return scheduler;
    }
}
