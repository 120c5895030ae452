/*
 * Tests how SNMP info elements are translated between NetFlow v9 and IPFIX numbering. Standard
 * elements keep their plain ids, while enterprise elements get a flagged v9 id that converts back
 * to the enterprise id. Elements v9 cannot carry have no counterpart: the OrNull lookup returns
 * null for them and the plain lookup throws.
 */
package com.melritix.lanet.commons.core.tech.snmp.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.processor.ProcessesorSnmpInfoElements;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import org.junit.jupiter.api.Test;

class SnmpInfoElementsTest {

    @Test
    void netflowV9CounterpartsKeepStandardIdsAndFlagEnterpriseIds() {
        // A standard element keeps its plain id in v9, here 8 for the IPv4 source address.
        assertEquals(NetflowInfoElementId.create(8), SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV4_SRC_ADDR).getId());
        // Cisco's enterprise 9 field 12235 is V9 field 0x8000 | 12235 = 45003, and maps back.
        InfoElement<?> httpHostV9 = SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.AVC_HOST);
        assertEquals(NetflowInfoElementId.create(45003), httpHostV9.getId());
        // Converting the flagged v9 id to IPFIX recovers both enterprise 9 and field 12235, and
        // looking up the IPFIX element from the v9 one returns the original constant.
        assertEquals(IpfixInfoElementId.create(9, 12235), SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, httpHostV9.getId()));
        assertEquals(SnmpInfoElements.AVC_HOST, SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, httpHostV9));
    }

    @Test
    void elementsNetflowV9CannotCarryHaveNoCounterpart() {
        // For an element with no v9 counterpart, the OrNull variant reports null while
        // getInfoElement raises an IllegalArgumentException for the same gap.
        assertNull(SnmpInfoElements.getInfoElementOrNull(FlowVersion.NETFLOW_V9, SnmpInfoElements.DATE_TIME_MILLIS));
        assertThrows(IllegalArgumentException.class, () -> SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.DATE_TIME_MILLIS));
    }

    @Test
    void everyNetflowV9ConstantResolves() {
        // Both holders look up their elements when they are loaded; one unmapped element fails the load.
        assertEquals(NetflowInfoElementId.create(4), SnmpInfoElementsV9.PROTOCOL.getId());
        // Reading one constant from each holder is what loads it; the asserted ids 4 and 95 check
        // that the lookups landed on the expected elements.
        assertEquals(NetflowInfoElementId.create(95), ProcessesorSnmpInfoElements.APPLICATION_ID_V9.getId());
    }
}
