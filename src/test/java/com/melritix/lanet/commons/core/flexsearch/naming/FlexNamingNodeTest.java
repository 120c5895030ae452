/*
 * Tests FlexNamingNode path lookup and equality on node chains built under a root named "flow".
 */
package com.melritix.lanet.commons.core.flexsearch.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class FlexNamingNodeTest {

    /**
     * Adds each name as a child of the node before it and returns the deepest node. Callers reach
     * the root through repeated getParent calls.
     */
    private static FlexNamingNode build(String... path) {
        FlexNamingNode node = FlexNamingNode.make("flow");
        for (String name : path) {
            FlexNamingNode child = FlexNamingNode.make(name);
            node.addChild(child);
            node = child;
        }
        return node;
    }

    @Test
    void aSegmentRecurringLaterInThePathIsStrippedOnlyAsPrefix() {
        // "ba" ends with "a" and "overflow" ends with "flow". A lookup that stripped those names
        // anywhere but at the start would miss the leaf, so the path must resolve both with and
        // without the leading root name.
        FlexNamingNode leaf = build("a", "ba", "overflow", "x");
        FlexNamingNode root = leaf.getParent().getParent().getParent().getParent();

        assertSame(leaf, root.getChildAtPath("a.ba.overflow.x"));
        assertSame(leaf, root.getChildAtPath("flow.a.ba.overflow.x"));
    }

    @Test
    void nodesOfTwoIdenticallyBuiltTreesAreEqual() {
        FlexNamingNode first = build("a", "b");
        FlexNamingNode second = build("a", "b");

        // Separate node objects with the same names in the same positions must compare equal and
        // hash alike.
        assertEquals(first.getParent(), second.getParent());
        assertEquals(first.getParent().hashCode(), second.getParent().hashCode());
    }
}
