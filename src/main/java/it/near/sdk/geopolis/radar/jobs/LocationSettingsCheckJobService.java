/*
 * Job that broadcasts the location settings check action; the radar is turned off or on if the
 * settings changed since the last check.
 */
package it.near.sdk.geopolis.radar.jobs;

import it.near.sdk.geopolis.radar.events.TreeEventDispatcher;

/**
 * Periodic job that asks the radar to compare the location settings with the last ones seen.
 */
public class LocationSettingsCheckJobService extends ActionBroadcastJobService {

    public LocationSettingsCheckJobService() {
        super(TreeEventDispatcher.ACTION_LOCATION_SETTINGS_CHECK);
    }
}
