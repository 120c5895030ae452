/*
 * Puts six tags into a sorted set: two copies each of the WAN and XCon tags, plus a label and a
 * service-provider tag that share one name. It checks that four remain, so equal tags collapse
 * while tags of different kinds with the same name stay apart.
 */
package com.melritix.lanet.commons.core.tagging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class EntityTagTest {

    @Test
    void sortedSetHoldsEachDistinctTagOnce() {
        TreeSet<EntityTag> tags = new TreeSet<>(Arrays.asList(
                EntityTag.getWanInstance(), EntityTag.getWanInstance(),
                EntityTag.getXConInstance(), EntityTag.getXConInstance(),
                EntityTag.newLabelInstance("Core"), EntityTag.newServiceProviderInstance("Core")));

        assertEquals(4, tags.size());
        assertTrue(tags.contains(EntityTag.getWanInstance()));
    }
}
