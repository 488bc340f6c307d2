/*
 * Common base that lets transitions and location updates share one event queue.
 */
package it.near.sdk.geopolis.radar.events;

abstract class GeopolisEvent {
}
