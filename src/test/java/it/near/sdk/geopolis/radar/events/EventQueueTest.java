/*
 * Checks that the queue hands its handler one event at a time, in order, and starts the next only
 * when the current event's OnComplete is called, even when two threads enqueue at once. The
 * handler records each event and keeps its OnComplete, so the test decides when each event ends.
 */
package it.near.sdk.geopolis.radar.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EventQueueTest {

    /**
     * Synchronized because the handler may run on the enqueuing threads in the second test.
     */
    private final List<String> handled = Collections.synchronizedList(new ArrayList<String>());
    private final List<EventQueue.OnComplete> pending = Collections.synchronizedList(new ArrayList<EventQueue.OnComplete>());

    /** Records each event and keeps its OnComplete for the test to call later. */
    private EventQueue recordingQueue() {
        EventQueue queue = new EventQueue();
        queue.setHandler(new EventQueue.EventHandler() {
            @Override
            public void handleTransition(String id, String event, EventQueue.OnComplete onComplete) {
                handled.add(id + " " + event);
                pending.add(onComplete);
            }

            @Override
            public void handleLocation(double lat, double lon, EventQueue.OnComplete onComplete) {
                handled.add(lat + "," + lon);
                pending.add(onComplete);
            }
        });
        return queue;
    }

    @Test
    public void nextEventStartsOnlyAfterOnComplete() {
        EventQueue queue = recordingQueue();

        queue.enqueueTransition("a", "gf_enter");
        queue.enqueueLocation(1, 2);
        queue.enqueueTransition("b", "gf_exit");
        // Only the first event runs; the location and b wait behind it.
        assertEquals(Arrays.asList("a gf_enter"), handled);

        // Completing a starts the location, not b: events keep the order they were enqueued in.
        pending.get(0).onComplete();
        assertEquals(Arrays.asList("a gf_enter", "1.0,2.0"), handled);

        pending.get(1).onComplete();
        assertEquals(Arrays.asList("a gf_enter", "1.0,2.0", "b gf_exit"), handled);
    }

    @Test
    public void twoEnqueuesAtOnceStartOnlyOneEvent() throws Exception {
        final EventQueue queue = recordingQueue();
        Thread first = new Thread(() -> queue.enqueueTransition("a", "gf_enter"));
        Thread second = new Thread(() -> queue.enqueueLocation(1, 2));

        // holding the queue's lock lets both callers find it idle before either starts an event
        Field lockField = EventQueue.class.getDeclaredField("SINGLETON_LOCK");
        lockField.setAccessible(true);
        synchronized (lockField.get(null)) {
            first.start();
            second.start();
            // Spins until both threads wait on the lock, so both enqueue calls are in progress
            // together.
            while (first.getState() != Thread.State.BLOCKED || second.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
        }
        first.join();
        second.join();

        // The second event waits for an OnComplete the test never calls, so only one event was
        // started.
        assertEquals(1, handled.size());
    }
}
