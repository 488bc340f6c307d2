/*
 * Holds the root nodes and finds a node by its id anywhere below them.
 */
package it.near.sdk.geopolis.radar.model;

import android.support.annotation.Nullable;

import it.near.sdk.geopolis.Node;
import it.near.sdk.utils.lang.Lang;

import java.util.List;

/**
 * Holds the node tree, given as its root nodes.
 */
public class TreeManager {
    /**
     * The caller's list is kept, not copied, so later changes to it, such as removing a root, are
     * seen by fetchNode.
     */
    private final List<Node> rootNodes;

    public TreeManager(List<Node> rootNodes) {
        this.rootNodes = rootNodes;
    }

    public List<Node> getRootNodes() {
        return rootNodes;
    }

    /**
     * @return the node with this identifier among the roots and all their descendants, or null
     */
    @Nullable
    public Node fetchNode(String id) {
        return fetchNode(id, rootNodes);
    }

    /**
     * Depth-first search that checks a node before its children and its whole subtree before its
     * next sibling, so with duplicate ids the first one met wins. Example: for roots [A, B] with A
     * > [a1, a2], looking up a2 checks A, a1 and then a2.
     */
    private static Node fetchNode(String id, List<Node> nodes) {
        for (Node node : Lang.safe(nodes)) {
            // id must not be null, or this throws as soon as a node is checked.
            if(id.equals(node.identifier)) {
                return node;
            }
            Node found = fetchNode(id, node.children);
            if(found != null) {
                return found;
            }
        }
        return null;
    }
}
