/*
 * Routes posted objects to per-registration processors. post checks every registration and calls
 * onNext on each whose type accepts the event, including subclasses. Each register call makes a
 * new tracker, so registering a type twice delivers each event twice. A processor passes on only
 * events posted after its subscriber attached.
 */
package com.zenvaria.support.rxbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.zenvaria.support.xlog.XLog;

import io.reactivex.processors.PublishProcessor;

/**
 * App-wide event bus. register(type) gives a SubscriptionTracker whose processor receives every
 * posted event of that type; unregister stops the delivery and cancels its subscribers.
 */
public final class RxBus {

    private static final RxBus INSTANCE = new RxBus();
    private static volatile boolean debug;

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private RxBus() {
    }

    public static RxBus getInstance() {
        return INSTANCE;
    }

    /** With debug on, every posted event is logged. */
    public static void setDebug(boolean debug) {
        RxBus.debug = debug;
    }

    public void post(Object event) {
        if (debug) {
            XLog.info("RxBus", "post " + event);
        }
        for (Registration registration : registrations) {
            // isInstance is false for null, so posting null reaches no one.
            if (registration.type.isInstance(event)) {
                registration.deliver(event);
            }
        }
    }

    public <T> SubscriptionTracker<T> register(Class<T> type) {
        // Serialized so posts from several threads reach subscribers one at a time.
        SubscriptionTracker<T> tracker = new SubscriptionTracker<>(PublishProcessor.<T>create().toSerialized());
        registrations.add(new Registration(type, tracker));
        return tracker;
    }

    public void unregister(Class<?> type, SubscriptionTracker<?> tracker) {
        // Copy-on-write iteration allows removal inside the loop; the tracker is cancelled even
        // when no registration matched.
        for (Registration registration : registrations) {
            if (registration.type == type && registration.tracker == tracker) {
                registrations.remove(registration);
            }
        }
        tracker.cancelAll();
    }

    private static final class Registration {
        final Class<?> type;
        final SubscriptionTracker<?> tracker;

        Registration(Class<?> type, SubscriptionTracker<?> tracker) {
            this.type = type;
            this.tracker = tracker;
        }

        /**
         * The cast holds because post calls deliver only with events that passed this
         * registration's type check.
         */
        @SuppressWarnings("unchecked")
        void deliver(Object event) {
            ((SubscriptionTracker<Object>) tracker).getProcessor().onNext(event);
        }
    }
}
