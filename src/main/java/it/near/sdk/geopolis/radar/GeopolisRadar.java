/*
 * Tracks which node ids are monitored and which tree level is current, and moves both as events
 * arrive. The constructor makes itself the event queue's handler and gives the queue to the
 * dispatcher as the receiver. The dispatcher turns broadcasts and job runs into queued transitions
 * and locations, and into location, config and health callbacks. Each transition asks the tree
 * change calculator for an in or out change, which comes back through onTreeChanged and updates
 * monitoredIds and currentLevel. start, which also runs on location on, on a new config or when
 * the parent is missing, resets both to the root nodes.
 */
package it.near.sdk.geopolis.radar;

import android.content.Context;

import it.near.sdk.GlobalConfig;
import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.events.EventQueue;
import it.near.sdk.geopolis.radar.events.GeoEventReceiver;
import it.near.sdk.geopolis.radar.events.TreeEventDispatcher;
import it.near.sdk.geopolis.radar.model.TreeLevel;
import it.near.sdk.geopolis.radar.model.TreeManager;
import it.near.sdk.geopolis.radar.neighbors.NearNeighborResolver;
import it.near.sdk.logging.NearLog;
import it.near.sdk.trackings.TrackManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar an app creates: it keeps the monitored node ids and the current tree level, moving
 * them on the events that the dispatcher parses and queues.
 */
public class GeopolisRadar implements GeoEventReceiver, EventQueue.EventHandler, TreeChangeCalculator.TreeChangeListener {

    private static final String TAG = "GeopolisRadar";
    /**
     * Only these two event names move the level; handleTransition just notifies any other event,
     * such as a proximity level.
     */
    private static final String GF_ENTER = "gf_enter";
    private static final String GF_EXIT = "gf_exit";

    private final TreeManager treeManager;
    private final TreeChangeCalculator treeChangeCalculator;

    /**
     * Starts empty. start fills it from the roots, onTreeChanged keeps it in step, and locationOff
     * empties it.
     */
    final List<String> monitoredIds = new ArrayList<>();
    /**
     * Null until the first tree change and again after locationOff; handleTransition and
     * parentHealthCheck then work with a null parent.
     */
    TreeLevel currentLevel;

    public GeopolisRadar(Context context, TreeManager treeManager, TrackManager trackManager, GlobalConfig globalConfig) {
        this.treeManager = treeManager;
        this.treeChangeCalculator = new TreeChangeCalculator(treeManager, new NearNeighborResolver());
        EventQueue eventQueue = new EventQueue();
        // The handler is set before the dispatcher gets the queue, so the events the dispatcher
        // enqueues are handled by this radar.
        eventQueue.setHandler(this);
        // Construction also schedules the periodic health check and location settings jobs, every
        // 15 and 60 minutes, as GeopolisRadarTest shows.
        TreeEventDispatcher.obtain(this, context, trackManager, globalConfig, eventQueue);
    }

    /**
     * Starts monitoring from the root nodes.
     */
    public void start() {
        // Cleared first, so the ids monitored afterwards are exactly the roots the starting change
        // brings, with nothing left from a deeper level.
        monitoredIds.clear();
        treeChangeCalculator.startingTreeChange(this);
    }

    @Override
    public void onTreeChanged(TreeChange treeChange) {
        // Removing before adding keeps an id that is in both lists monitored. Example: at the
        // roots [A, B], entering A removes [B] and adds [a1, a2], giving [A, a1, a2].
        monitoredIds.removeAll(treeChange.idsToRemove);
        monitoredIds.addAll(treeChange.idsToAdd);
        currentLevel = treeChange.newTreeLevel;
        Node parent = currentLevel.getParent();
        NearLog.d(TAG, "Tree changed, removed: " + treeChange.idsToRemove + " added: " + treeChange.idsToAdd
                + " level: " + (parent != null ? parent.identifier : "roots") + " monitored: " + monitoredIds);
    }

    @Override
    public void handleTransition(String id, String event, EventQueue.OnComplete onComplete) {
        // After locationOff the level is null, so the calculator gets a null parent and null
        // children; an enter then throws and is caught below.
        Node parent = currentLevel != null ? currentLevel.getParent() : null;
        List<Node> children = currentLevel != null ? currentLevel.getChildren() : null;
        // The calculator throws IllegalStateException, with no tree change, for an id outside the
        // current level.
        try {
            if(GF_ENTER.equals(event)) {
                treeChangeCalculator.onIn(parent, children, id, this);
            } else if(GF_EXIT.equals(event)) {
                treeChangeCalculator.onOut(parent, children, id, this);
            }
        } catch (IllegalStateException e) {
            NearLog.d(TAG, "Node " + id + " is not in the current level, " + event + " leaves it as it is");
        }
        // The event is notified and completed even when the id was outside the level; without
        // onComplete the queue would hold back every later event.
        notifyEvent(id, event);
        onComplete.onComplete();
    }

    @Override
    public void handleLocation(double lat, double lon, EventQueue.OnComplete onComplete) {
        // Locations are only logged; completing at once lets the next queued event start.
        NearLog.d(TAG, "Location: " + lat + ", " + lon);
        onComplete.onComplete();
    }

    @Override
    public void notifyEvent(String id, String geofenceTransitionType) {
        NearLog.d(TAG, "Node event: " + id + " " + geofenceTransitionType);
    }

    @Override
    public void locationOn() {
        start();
    }

    @Override
    public void locationOff() {
        // Both are emptied, so nothing counts as monitored while location is off; the next
        // locationOn restarts from the roots.
        monitoredIds.clear();
        currentLevel = null;
        NearLog.d(TAG, "Location off, nothing monitored");
    }

    @Override
    public void onNewConfig() {
        start();
    }

    @Override
    public void parentHealthCheck() {
        // A parent that can no longer be found anywhere in the tree, for example after its root is
        // removed from the TreeManager's list, sends the radar back to the roots; at the roots, or
        // with no level, there is nothing to check.
        Node parent = currentLevel != null ? currentLevel.getParent() : null;
        if(parent != null && treeManager.fetchNode(parent.identifier) == null) {
            NearLog.d(TAG, "Parent " + parent.identifier + " is gone, restarting");
            start();
        }
    }
}
