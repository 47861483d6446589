/*
 * Keeps the Subscription of every TrackingSubscriber created through it so cancelAll can cancel
 * them together, and exposes the FlowableProcessor it was built with. TrackingSubscriber drives
 * backpressure itself: it requests initialRequest items on subscribe and batchSize more before
 * each item, and routes callbacks to overridable hooks whose exceptions are logged instead of
 * reaching the stream.
 */
package com.zenvaria.support.rxbus;

import android.support.annotation.NonNull;


import com.zenvaria.support.xlog.XLog;

import io.reactivex.processors.FlowableProcessor;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubscriptionTracker<T> {

    private FlowableProcessor<T> processor;
    private List<Subscription> subscriptions = new ArrayList<>();

    public SubscriptionTracker(@NonNull FlowableProcessor<T> processor) {
        this.processor = processor;
    }

    /**
     * Inner (non-static) so each instance records its subscription in the enclosing tracker's
     * list.
     */
    public abstract class TrackingSubscriber<X> implements Subscriber<X> {
        private final String tag = TrackingSubscriber.class.getSimpleName();
        private Subscription s;
        private int initialRequest;
        private int batchSize;

        public TrackingSubscriber() {
            this(1, 1);
        }

        public TrackingSubscriber(int initialRequest) {
            // Batch is min(initialRequest, 1): 5 gives a batch of 1, while 0 gives 0, so nothing
            // is ever requested.
            this(initialRequest, Math.min(initialRequest, 1));
        }

        public TrackingSubscriber(int initialRequest, int batchSize) {
            this.initialRequest = initialRequest;
            this.batchSize = batchSize;
        }

        public abstract void onValue(X x);

        public void onSubscribed(Subscription s) {
        }

        public void onFinished() {
        }

        public void onFailure(Throwable e) {
        }

        @Override
        public final void onSubscribe(Subscription s) {
            this.s = s;
            subscriptions.add(this.s);
            if (initialRequest > 0) {
                this.s.request(initialRequest);
            }
            try {
                onSubscribed(s);
            } catch (Throwable e) {
                XLog.error(tag, e);
            }
        }

        @Override
        public final void onNext(X t) {
            // Requesting the next batch before running onValue keeps items flowing even when
            // onValue throws.
            if (batchSize > 0) {
                s.request(batchSize);
            }
            try {
                onValue(t);
            } catch (Throwable cause) {
                XLog.error(tag, cause);
            }
        }

        @Override
        public final void onError(Throwable e) {
            // Errors are logged before the hook runs; the subscription stays in the list until
            // cancelAll.
            XLog.error(tag, e);
            try {
                onFailure(e);
            } catch (Throwable cause) {
                XLog.error(tag, cause);
            }
        }

        @Override
        public final void onComplete() {
            try {
                onFinished();
            } catch (Throwable e) {
                XLog.error(tag, e);
            }
        }

    }

    public void cancelAll() {
        Iterator<Subscription> iterator = subscriptions.iterator();
        while (iterator.hasNext()) {
            Subscription subscription = iterator.next();
            // Null entries are skipped and left in the list; each cancelled one is removed through
            // the iterator, which avoids a ConcurrentModificationException.
            if (subscription != null) {
                subscription.cancel();
                iterator.remove();
            }
        }
    }

    @NonNull
    public FlowableProcessor<T> getProcessor() {
        return processor;
    }

}
