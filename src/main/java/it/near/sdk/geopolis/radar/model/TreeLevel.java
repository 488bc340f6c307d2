/*
 * Pairs the node the radar is inside, null at the roots, with the nodes below it that the
 * calculator works on. Both are kept by reference, not copied.
 */
package it.near.sdk.geopolis.radar.model;

import it.near.sdk.geopolis.Node;

import java.util.List;

/**
 * The radar's position in the tree: the node it is inside of (null at the roots) and the nodes
 * below it.
 */
public class TreeLevel {
    private final Node parent;
    private final List<Node> children;

    public TreeLevel(Node parent, List<Node> children) {
        this.parent = parent;
        this.children = children;
    }

    public Node getParent() {
        return parent;
    }

    public List<Node> getChildren() {
        return children;
    }
}
