/*
 * One node of the tree, linked both ways to its parent and its children.
 */
package it.near.sdk.geopolis;

import java.util.List;

/**
 * A node of the geopolis tree: a geofence or region, its parent and its children.
 */
public class Node {
    public String identifier;
    public Node parent;
    public List<Node> children;
}
