package it.near.sdk.geopolis.radar.events;

/**
 * Callbacks the dispatcher uses to forward parsed events. Ids are node identifiers and event types
 * are plain strings.
 */
public interface GeoEventReceiver {
    /**
     * Notify an event of a certain node identified by its id
     * @param id of the node
     * @param geofenceTransitionType event type
     */
    void notifyEvent(String id, String geofenceTransitionType);

    /**
     * The user enabled the location
     */
    void locationOn();

    /**
     * The user disabled the location
     */
    void locationOff();

    /**
     * The configuration has changed
     */
    void onNewConfig();

    /**
     * Check if the top parent node is still active
     */
    void parentHealthCheck();
}
