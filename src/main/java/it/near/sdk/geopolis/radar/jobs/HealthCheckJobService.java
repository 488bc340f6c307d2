/*
 * Job that broadcasts the health check action, which makes the radar restart if its parent node
 * has gone.
 */
package it.near.sdk.geopolis.radar.jobs;

import it.near.sdk.geopolis.radar.events.TreeEventDispatcher;

/**
 * Periodic job that asks the radar to check that its current parent node still exists.
 */
public class HealthCheckJobService extends ActionBroadcastJobService {

    public HealthCheckJobService() {
        super(TreeEventDispatcher.ACTION_HEALTH_CHECK);
    }
}
