/*
 * Calls TreeChangeCalculator's onIn and onOut directly on a fixed tree and checks the single
 * TreeChange each call passes to this test as listener. JUnit builds a fresh instance for every
 * test, so the tree changed in one test cannot reach another.
 */
package it.near.sdk.geopolis.radar;

import static it.near.sdk.geopolis.radar.Fixtures.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.model.TreeManager;
import it.near.sdk.geopolis.radar.neighbors.NearNeighborResolver;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TreeChangeCalculatorTest implements TreeChangeCalculator.TreeChangeListener {

    // roots A and R; A > B, S; B > C; C > x, y
    private final Node a = node("A", null);
    private final Node r = node("R", null);
    private final Node b = node("B", a);
    private final Node s = node("S", a);
    private final Node c = node("C", b);
    /**
     * Kept to pass as C's children; it holds the same nodes as c.children.
     */
    private final List<Node> cChildren = Arrays.asList(node("x", c), node("y", c));
    private final TreeChangeCalculator calculator =
            new TreeChangeCalculator(new TreeManager(Arrays.asList(a, r)), new NearNeighborResolver());
    /**
     * Null until a change is delivered; stays null when every call throws.
     */
    private TreeChange change;

    @Override
    public void onTreeChanged(TreeChange treeChange) {
        change = treeChange;
    }

    /**
     * The parent is compared by identity, the lists by equality.
     */
    private void assertChange(List<String> removed, List<String> added, Node parent, List<Node> children) {
        assertEquals(removed, change.idsToRemove);
        assertEquals(added, change.idsToAdd);
        assertSame(parent, change.newTreeLevel.getParent());
        assertEquals(children, change.newTreeLevel.getChildren());
    }

    @Test
    public void inDropsTheSiblingsAndAddsTheChildren() {
        calculator.onIn(a, a.children, "B", this);
        // At level A with children [B, S], entering B drops the sibling S, adds B's child C and
        // makes B the parent.
        assertChange(Arrays.asList("S"), Arrays.asList("C"), b, b.children);
    }

    @Test
    public void outMovesUpToTheExitedNodesGeneration() {
        calculator.onOut(c, cChildren, "B", this);
        // From level C, exiting its grandparent B removes C's children x and y and C itself, adds
        // B's sibling S, and leaves the level at A.
        assertChange(Arrays.asList("x", "y", "C"), Arrays.asList("S"), a, Arrays.asList(b, s));

        calculator.onOut(b, b.children, "A", this);
        // From level B, exiting the root A removes C and B and adds the other root R; the level
        // becomes the roots.
        assertChange(Arrays.asList("C", "B"), Arrays.asList("R"), null, Arrays.asList(a, r));

        // At the roots there is nothing to leave: the change is empty and the level stays at the
        // roots.
        calculator.onOut(null, null, "anything", this);
        assertChange(Collections.<String>emptyList(), Collections.<String>emptyList(), null, Arrays.asList(a, r));
    }

    @Test
    public void idsOutsideTheLevelThrowWithoutChange() {
        try {
            // C is a grandchild of A, not one of its children.
            calculator.onIn(a, a.children, "C", this);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // With no level, not even a root can be entered.
            calculator.onIn(null, null, "A", this);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // R is not an ancestor of B.
            calculator.onOut(b, b.children, "R", this);
            fail();
        } catch (IllegalStateException expected) {
        }
        // S now has a parent whose children are null, so S is in no children list, and leaving it
        // throws.
        s.parent = node("orphanParent", null);
        s.parent.children = null;
        try {
            calculator.onOut(s, null, "S", this);
            fail();
        } catch (IllegalStateException expected) {
        }
        // No failed call reached the listener.
        assertNull(change);
    }
}
