/*
 * Carries one position through EventQueue to the handler's handleLocation call.
 */
package it.near.sdk.geopolis.radar.events;

public class LocationUpdate extends GeopolisEvent{
    double lat;
    double lon;

    public LocationUpdate(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
