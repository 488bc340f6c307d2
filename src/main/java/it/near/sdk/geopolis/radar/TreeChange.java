/*
 * Result of a tree change: the ids to stop monitoring, the ids to start monitoring, and the
 * resulting level.
 */
package it.near.sdk.geopolis.radar;

import it.near.sdk.geopolis.radar.model.TreeLevel;

import java.util.List;

/**
 * Ids to stop and to start monitoring, and the tree level that results.
 */
public class TreeChange {
    public List<String> idsToRemove;
    public List<String> idsToAdd;
    public TreeLevel newTreeLevel;
}
