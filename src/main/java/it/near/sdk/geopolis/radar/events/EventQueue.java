/*
 * Serializes geofence and region transitions and location updates so the handler processes one at
 * a time, in arrival order. The enqueue methods add to a concurrent queue and then try to start
 * processing. The busy flag stays set until the handler calls the OnComplete it was given, which
 * clears the flag and pulls the next event. Without a handler, events wait in the queue until a
 * later enqueue or completion finds one set.
 */
package it.near.sdk.geopolis.radar.events;

import java.util.concurrent.ConcurrentLinkedQueue;

public class EventQueue {
    private volatile boolean busy = false;

    private EventHandler handler;
    private ConcurrentLinkedQueue<GeopolisEvent> eventQueue = new ConcurrentLinkedQueue<>();
    /**
     * This lock is static, so every EventQueue instance shares it.
     */
    private static final Object SINGLETON_LOCK = new Object();

    public void setHandler(EventHandler handler) {
        this.handler = handler;
    }

    public void enqueueTransition(String id, String event) {
        eventQueue.add(new NodeTransition(id, event));
        processQueue();
    }

    public void enqueueLocation(double lat, double lon) {
        eventQueue.add(new LocationUpdate(lat, lon));
        processQueue();
    }

    private void processQueue() {
        // busy is read again inside the lock, so two threads that both pass this unlocked check
        // cannot both start an event.
        if(!busy) {
            synchronized (SINGLETON_LOCK) {
                if(!busy && eventQueue.peek() != null && handler != null) {
                    busy = true;
                    GeopolisEvent event = eventQueue.poll();
                    if(event instanceof NodeTransition) {
                        NodeTransition t = (NodeTransition) event;
                        handler.handleTransition(t.id, t.event, new OnComplete() {
                            @Override
                            public void onComplete() {
                                // If the handler completes synchronously, this runs on the same
                                // thread while the lock is still held. The lock is reentrant, so
                                // the next event starts at once.
                                busy = false;
                                processQueue();
                            }
                        });
                    } else if(event instanceof LocationUpdate) {
                        LocationUpdate l = (LocationUpdate) event;
                        handler.handleLocation(l.lat, l.lon, new OnComplete() {
                            @Override
                            public void onComplete() {
                                busy = false;
                                processQueue();
                            }
                        });
                    }
                }
            }
        }
    }

    public interface EventHandler {
        void handleTransition(String id, String event, OnComplete onComplete);
        void handleLocation(double lat, double lon, OnComplete onComplete);
    }

    public interface OnComplete {
        void onComplete();
    }
}
