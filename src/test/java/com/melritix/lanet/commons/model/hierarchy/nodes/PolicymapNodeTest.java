/*
 * Checks that a policy map node with a class map child equals its deep copy and hashes the same
 * way, so the copy is found in a HashSet holding the original.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PolicymapNodeTest {

    @Test
    void aPolicyMapWithChildrenEqualsItsDeepCopyAndIsFoundInAHashSet() {
        PolicymapNode policymap = new PolicymapNode();
        policymap.setName("WAN-OUT");
        ClassmapNode classmap = new ClassmapNode();
        classmap.setName("VOICE");
        policymap.add(classmap);

        assertEquals(policymap, policymap.deepCopy());
        Set<PolicymapNode> set = new HashSet<>();
        set.add(policymap);
        // The HashSet lookup needs hashCode to agree with equals across the copy, including the
        // child.
        assertTrue(set.contains(policymap.deepCopy()));
    }
}
