/*
 * Computes how the set of monitored nodes must change when the user enters or leaves a node of the
 * TreeManager tree, or when monitoring starts at the roots. Each method builds one TreeChange
 * holding the ids to stop watching, the ids to start watching and the new TreeLevel, then hands it
 * straight to the listener on the caller's thread. Callers pass the current level's parent and
 * children, and onOut walks upward from that parent through its parent links.
 */
package it.near.sdk.geopolis.radar;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.model.TreeLevel;
import it.near.sdk.geopolis.radar.model.TreeManager;
import it.near.sdk.geopolis.radar.neighbors.NearNeighborResolver;
import it.near.sdk.utils.lang.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeChangeCalculator {

    private final TreeManager treeManager;
    private final NearNeighborResolver nearNeighborResolver;

    public TreeChangeCalculator(TreeManager treeManager, NearNeighborResolver nearNeighborResolver) {
        this.treeManager = treeManager;
        this.nearNeighborResolver = nearNeighborResolver;
    }

    /**
     * On In event, we fetch the entered node by its id and reorganize the tree starting from it.
     * @throws IllegalStateException if the id is not among the current children
     */
    void onIn(@Nullable Node currentParent, @Nullable List<Node> currentChildren, @NonNull String id,
                      TreeChangeListener listener) throws IllegalStateException {
        // Every child other than the entered one is dropped from monitoring, and children without
        // an identifier are skipped. Example: children A, B, C with id B give toRemove [A, C] and
        // entered B.
        List<String> toRemove = new ArrayList<>();
        Node entered = null;

        for (Node child : Lang.safe(currentChildren)) {
            if(id.equals(child.identifier)) {
                entered = child;
                continue;
            }

            if(child.identifier != null) {
                toRemove.add(child.identifier);
            }
        }

        if(entered == null) {
            throw new IllegalStateException();
        }

        TreeChange treeChange = new TreeChange();
        treeChange.idsToRemove = toRemove;
        // The entered node's own children become the next ring to watch. The new level's parent is
        // looked up again in treeManager by id rather than taken from the child instance.
        treeChange.idsToAdd = listOfIds(entered.children);
        treeChange.newTreeLevel = new TreeLevel(treeManager.fetchNode(id), entered.children);
        listener.onTreeChanged(treeChange);
    }

    /**
     * On Out event, we move the tree level up to the generation of the exited node.
     * @throws IllegalStateException if the id is not in the current parent chain
     */
    void onOut(@Nullable Node currentParent, @Nullable List<Node> currentChildren, @NonNull String id,
                      TreeChangeListener listener) throws IllegalStateException {

        List<String> idsToRemove = new ArrayList<>();
        List<String> idsToAdd = new ArrayList<>();

        Node newParentBase = null;

        //handle whole tree out
        if(currentParent == null) {
            // With no current parent the level is already the roots, so the change only resets to
            // the root nodes, with both id lists empty.
            TreeChange tc = new TreeChange();
            tc.idsToRemove = idsToRemove;
            tc.idsToAdd = idsToAdd;
            tc.newTreeLevel = new TreeLevel(null, treeManager.getRootNodes());
            listener.onTreeChanged(tc);
            return;
        }

        // On an exit, the current children always leave monitoring.
        if(currentChildren != null) {
            idsToRemove.addAll(listOfIds(currentChildren));
        }
        Node found = null;

        // Walks from the current parent up toward the root, marking each ancestor below the exited
        // node for removal; the exited node itself is not removed. Example: parent P under G under
        // root R, with children C1 and C2, exiting G gives idsToRemove [C1, C2, P] and found G.
        Node chain = currentParent;
        while (chain != null) {
            if(id.equals(chain.identifier)) {
                found = chain;
                break;
            }
            idsToRemove.add(chain.identifier);
            chain = chain.parent;
        }

        if(found != null) {
            List<Node> siblings; //fetch generation
            // A root-level node takes the root list as its generation and leaves newParentBase
            // null. Otherwise its parent's children are used, and that parent becomes the new
            // level's parent.
            if(found.parent == null) {
                siblings = new ArrayList<>(treeManager.getRootNodes());
            } else {
                if(found.parent.children == null) {
                    throw new IllegalStateException();
                }
                siblings = found.parent.children;
                newParentBase = found.parent;
            }

            // The new level keeps the exited node among its children; only idsToAdd leaves it out.
            // Continuing the example with R's children [G, H], idsToAdd is [H] and the level is R
            // with [G, H].
            List<Node> newChildrenList = new ArrayList<>(siblings);
            //the found node is not added again since now it is out
            for (Node sibling : siblings) {
                if(!found.identifier.equals(sibling.identifier)) {
                    idsToAdd.add(sibling.identifier);
                }
            }

            TreeChange treeChange = new TreeChange();
            treeChange.idsToAdd = idsToAdd;
            treeChange.idsToRemove = idsToRemove;

            treeChange.newTreeLevel = new TreeLevel(newParentBase, newChildrenList);
            listener.onTreeChanged(treeChange);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Builds the initial change from nothing: the roots become the level, all their ids are added
     * and none are removed.
     */
    void startingTreeChange(TreeChangeListener listener) {
        List<Node> rootNodes = treeManager.getRootNodes();
        TreeChange treeChange = new TreeChange();
        treeChange.newTreeLevel = new TreeLevel(null, rootNodes);
        treeChange.idsToAdd = listOfIds(rootNodes);
        treeChange.idsToRemove = Collections.emptyList();
        listener.onTreeChanged(treeChange);
    }

    /**
     * Null identifiers are copied as they are, unlike the filtering loop in onIn.
     */
    private static List<String> listOfIds(@Nullable List<Node> nodes) {
        List<String> ids = new ArrayList<>();
        for (Node node : Lang.safe(nodes)) {
            ids.add(node.identifier);
        }
        return ids;
    }

    /**
     * Called once per computed change, synchronously from onIn, onOut or startingTreeChange.
     */
    public interface TreeChangeListener {
        void onTreeChanged(TreeChange treeChange);
    }
}
