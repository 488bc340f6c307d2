package it.near.sdk.geopolis.radar.neighbors;

/**
 * Resolves the neighbors of a node; no member is used by this program.
 */
public class NearNeighborResolver {
}
