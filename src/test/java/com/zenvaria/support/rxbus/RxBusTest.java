/*
 * Checks RxBus delivery by event type on the singleton. A tracker registered for MarkerEvent
 * receives only MarkerEvents, in posting order, and nothing after unregister. The asserts follow
 * the posts at once, so delivery is expected to finish before post returns.
 */
package com.zenvaria.support.rxbus;

import static org.junit.Assert.assertEquals;

import com.zenvaria.bll.rxevents.KeysEvent;
import com.zenvaria.bll.rxevents.MarkerEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The event bus that BaseActivity (finish on MarkerEvent), LiveActivity and ChannelDialog rely on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RxBusTest {

    @Test
    public void eventReachesOnlyItsTypeAndStopsAfterUnregister() {
        final List<Object> got = new ArrayList<>();
        SubscriptionTracker<MarkerEvent> tracker = RxBus.getInstance().register(MarkerEvent.class);
        // TrackingSubscriber is an inner class of the tracker, hence the tracker.new form.
        tracker.getProcessor().subscribe(tracker.new TrackingSubscriber<MarkerEvent>() {
            @Override
            public void onValue(MarkerEvent markerEvent) {
                got.add(markerEvent);
            }
        });

        MarkerEvent first = new MarkerEvent();
        RxBus.getInstance().post(first);
        // A KeysEvent posted in between must not reach this subscriber.
        RxBus.getInstance().post(new KeysEvent("1"));
        RxBus.getInstance().post(new MarkerEvent());
        assertEquals(2, got.size());
        // The first event received is the same object as the first one posted.
        assertEquals(first, got.get(0));

        // After unregister, a further MarkerEvent leaves the count at 2.
        RxBus.getInstance().unregister(MarkerEvent.class, tracker);
        RxBus.getInstance().post(new MarkerEvent());
        assertEquals(2, got.size());
    }
}
