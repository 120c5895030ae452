/*
 * Gives StubReport a fixed set of inputs: no required query parameters, six key info elements,
 * thirteen summary elements each mapped to a value type, and a row generator count of 1500. The
 * key list repeats the first six summary elements in the same order. The type map carries one
 * entry per summary element, so the lists and the map must be changed together.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Summary report with a large number of records.
 */
public class LargeSummaryReport extends StubReport {

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return new HashSet<>();
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        return Arrays.asList(
                SnmpInfoElements.PROTOCOL.getId(),
                SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.L4_SRC_PORT.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId(),
                SnmpInfoElements.L4_DST_PORT.getId(),
                SnmpInfoElements.SRC_TOS.getId());
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        return Arrays.asList(
                SnmpInfoElements.PROTOCOL.getId(),
                SnmpInfoElements.IPV4_SRC_ADDR.getId(),
                SnmpInfoElements.L4_SRC_PORT.getId(),
                SnmpInfoElements.IPV4_DST_ADDR.getId(),
                SnmpInfoElements.L4_DST_PORT.getId(),
                SnmpInfoElements.SRC_TOS.getId(),
                SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(),
                SnmpInfoElements.OUT_BYTES.getId(),
                SnmpInfoElements.OUT_PKTS.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId());
    }

    @Override
    protected Map<InfoElementId, Class<?>> getSummaryElementsToTypeMap() {
        final Map<InfoElementId, Class<?>> typeMap = new HashMap<>();
        typeMap.put(SnmpInfoElements.PROTOCOL.getId(), Integer.class);
        typeMap.put(SnmpInfoElements.IPV4_SRC_ADDR.getId(), String.class);
        typeMap.put(SnmpInfoElements.L4_SRC_PORT.getId(), Integer.class);
        typeMap.put(SnmpInfoElements.IPV4_DST_ADDR.getId(), String.class);
        typeMap.put(SnmpInfoElements.L4_DST_PORT.getId(), Integer.class);
        typeMap.put(SnmpInfoElements.SRC_TOS.getId(), String.class);
        typeMap.put(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId(), String.class);
        typeMap.put(SnmpInfoElements.OUT_BYTES.getId(), Integer.class);
        typeMap.put(SnmpInfoElements.OUT_PKTS.getId(), Integer.class);
        typeMap.put(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), Integer.class);
        typeMap.put(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(), Integer.class);
        typeMap.put(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(), Integer.class);
        typeMap.put(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId(), Integer.class);
        return typeMap;
    }

    @Override
    protected int getRowGeneratorCount() {
        return 1500;
    }
}
