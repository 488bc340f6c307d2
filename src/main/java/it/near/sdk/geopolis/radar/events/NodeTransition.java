package it.near.sdk.geopolis.radar.events;

/**
 * Queued transition: a node id and a simplified event string such as "gf_enter" or "gf_exit".
 */
class NodeTransition extends GeopolisEvent {
    String id; //node id
    String event; //gf event simplified

    public NodeTransition(String id, String event) {
        this.id = id;
        this.event = event;
    }
}
