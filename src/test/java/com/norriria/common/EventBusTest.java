/*
 * Tests the EventBus singleton together with EventRegistry, which subscribes typed callbacks for
 * MessageEvent and StatusEvent and schedules delayed calls. Each callback records its event, and
 * whether it ran on the main looper, into got. The tests drain the Robolectric main looper with
 * idle() to release queued deliveries. Because the bus and the registry outlive a single test,
 * clear() unsubscribes and drops sticky events after each one.
 */
package com.norriria.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norriria.common.bus.EventBus;
import com.norriria.common.bus.EventRegistry;
import com.norriria.common.event.MessageEvent;
import com.norriria.common.event.StatusEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Delivery on the main thread, sticky events first, and a registry that stays usable. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    private final List<String> got = new ArrayList<>();

    private void subscribeMessages() {
        EventRegistry.subscribe(null, new EventRegistry.EventCallback() {
            @Override
            public void onMessage(MessageEvent event) {
                // Appends the event type plus @main or @other, so one string shows both the
                // content and the delivery thread.
                got.add(event.getType() + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
            }
        });
    }

    @After
    public void clear() {
        EventRegistry.unsubscribe();
        EventBus.getInstance().removeAllStickyEvents();
    }

    @Test
    public void eventsArriveOnTheMainThreadByType() throws Exception {
        subscribeMessages();
        EventRegistry.subscribe(null, new EventRegistry.EventListener() {
            @Override
            public void onEvent(StatusEvent event) {
                got.add("status" + event.code);
            }
        });
        // Posts from a separate thread, and join() makes sure both posts are made before the
        // assertions run.
        Thread poster = new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().post(new MessageEvent("login"));
                EventBus.getInstance().post(new StatusEvent(0));
            }
        });
        poster.start();
        poster.join();
        // Nothing is delivered until the main looper runs, since delivery is queued onto it.
        assertEquals(0, got.size());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, each event reaches the callback for its own type, in post order, on the
        // main thread.
        assertEquals("[login@main, status0]", got.toString());
    }

    @Test
    public void stickyEventsReachLaterSubscribersFirstUntilRemoved() {
        // The sticky event is posted before any subscriber exists, and it is handed to the later
        // subscriber ahead of the event posted afterwards.
        EventBus.getInstance().postSticky(new MessageEvent("BUTTONACTIVE"));
        subscribeMessages();
        EventBus.getInstance().post(new MessageEvent("later"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[BUTTONACTIVE@main, later@main]", got.toString());

        EventRegistry.unsubscribe();
        // Both the subscription and the sticky event are cleared, so the new subscriber gets only
        // the event posted after it.
        EventBus.getInstance().removeStickyEvent(MessageEvent.class);
        got.clear();
        subscribeMessages(); // usable again after unsubscribe
        EventBus.getInstance().post(new MessageEvent("again"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[again@main]", got.toString());
    }

    @Test
    public void delayCallsBackOnceOnTheMainThread() throws Exception {
        // Asks for a single callback after 50 ms.
        EventRegistry.delay(50, new EventRegistry.DelayCallback() {
            @Override
            public void doNext(long l) {
                got.add("tick" + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
            }
        });
        // Polls up to 20 times at 20 ms, idling the main looper each time, and stops as soon as
        // the tick arrives.
        for (int i = 0; i < 20 && got.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra wait and idle give a repeated tick the chance to show up. The list must still
        // hold exactly one tick, delivered on the main thread.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[tick@main]", got.toString());
    }
}
