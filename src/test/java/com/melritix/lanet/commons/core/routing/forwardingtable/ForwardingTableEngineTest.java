/*
 * Builds a forwarding table with one entry that has an output interface and one entry that has
 * neither an interface nor a next hop. It checks that the bare entry is skipped in two places:
 * when entries are listed for an interface, and when one table's output-interface cache is
 * populated from another table.
 */
package com.melritix.lanet.commons.core.routing.forwardingtable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ForwardingTableEngineTest {

    @Test
    void entryWithNeitherInterfaceNorNextHopIsSkipped() {
        ForwardingTableEntry routed = new ForwardingTableEntry(new Ipv4Subnet(new Ipv4Address("10.0.0.0"), 8), null, "Gi0/1", false);
        // Null next hop and null interface: the case under test.
        ForwardingTableEntry bare = new ForwardingTableEntry(new Ipv4Subnet(new Ipv4Address("192.168.1.0"), 24), null, null, false);
        ForwardingTable table = new ForwardingTable(true, true, null, Arrays.asList(routed, bare));

        // Only the routed entry matches the interface, and the bare one does not break the lookup.
        assertEquals(Collections.singletonList(routed), ForwardingTableEngine.getForwardingEntriesForInterface(table, "Gi0/1"));

        ForwardingTable copy = new ForwardingTable(true, true, null, Arrays.asList(routed, bare));
        // The copy's cache is filled from the original table's entries.
        copy.populateOutputInterfaceCache(table);
        assertEquals("Gi0/1", copy.getCache().getOutputInterface(routed));
        // The bare entry gets no cached interface.
        assertNull(copy.getCache().getOutputInterface(bare));
    }
}
