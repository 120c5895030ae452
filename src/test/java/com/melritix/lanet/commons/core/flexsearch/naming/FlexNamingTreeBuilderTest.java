/*
 * Tests how FlexNamingTreeBuilder adds dotted paths to a tree rooted at "flow", with and without
 * an info element.
 */
package com.melritix.lanet.commons.core.flexsearch.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.junit.jupiter.api.Test;

class FlexNamingTreeBuilderTest {

    @Test
    void addingAnExistingPathAgainMergesIntoThatNode() {
        FlexNamingTreeBuilder builder = new FlexNamingTreeBuilder(new FlexNamingTree("flow"));
        builder.addChild("flow.ip.src", SnmpInfoElements.IPV4_SRC_ADDR, "172.16.1.1", true);
        // The same path is added again with a different info element. It must land on the existing
        // node rather than nesting a second "src" beneath it, and the later info element is the
        // one kept there.
        builder.addChild("flow.ip.src", SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS, "172.16.1.1", true);

        assertNull(builder.getTree().getChildAtPath("ip.src.src"));
        assertEquals(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS, builder.getTree().getInfoElementAtPath("flow.ip.src"));
    }

    @Test
    void pathWithoutInfoElementAddsAPlainNode() {
        FlexNamingTreeBuilder builder = new FlexNamingTreeBuilder(new FlexNamingTree("flow"));
        // The single-argument addChild takes only a path. The new node must still be reachable by
        // its full dotted path.
        builder.addChild("flow.ip");

        assertNotNull(builder.getTree().getChildAtPath("flow.ip"));
    }
}
