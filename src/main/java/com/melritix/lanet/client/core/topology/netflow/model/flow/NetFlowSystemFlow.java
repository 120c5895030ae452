/*
 * Builds NetFlow SystemFlow objects from a NetFlowEntry. createFromEntry pulls the addresses,
 * protocol, countries, application and filter match from the entry through NFEntryUtil, and takes
 * the ports and DSCP value from its caller. It then constructs the flow and records the entry's IP
 * TTL against the entry's device serial. add only forwards to SystemFlow.
 */
package com.melritix.lanet.client.core.topology.netflow.model.flow;

import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

public class NetFlowSystemFlow extends SystemFlow {

    public NetFlowSystemFlow(NFIpAddressBean sourceIpAddressBean,
                             NFIpAddressBean destinationIpAddressBean,
                             int srcPort,
                             int destPort,
                             int protocolIndex,
                             int dscpValue,
                             LiveActionCountry srcCountryWrapper,
                             LiveActionCountry dstCountryWrapper,
                             ResolvedColorMappingDefinition resolvedColorMappingDefinition,
                             String applicationName) {
        // Passes every argument unchanged to SystemFlow; this class keeps no state of its own.
        super(sourceIpAddressBean, destinationIpAddressBean, srcPort, destPort, protocolIndex, dscpValue, srcCountryWrapper, dstCountryWrapper, resolvedColorMappingDefinition, applicationName);
    }

    @Override
    public void add(final NetFlowEntry netFlowEntry) {
        super.add(netFlowEntry);
    }

    /**
     * Ports and DSCP come from the caller rather than the entry, so the flow keeps whatever values
     * the caller passes even when the entry holds different ones.
     */
    public static NetFlowSystemFlow createFromEntry(NetFlowEntry netflowEntry, int sourcePort, int destPort, int dscp, CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager) {
        final NFIpAddressBean srcIpAddressBean = NFEntryUtil.getSrcIpAddressBean(netflowEntry);
        final NFIpAddressBean destIpAddressBean = NFEntryUtil.getDestIpAddressBean(netflowEntry);
        final NetFlowSystemFlow tempSystemFlow = new NetFlowSystemFlow(srcIpAddressBean,
                destIpAddressBean,
                sourcePort, destPort,
                NFEntryUtil.getProtocolIndex(netflowEntry),
                dscp,
                NFEntryUtil.getSourceCountry(netflowEntry),
                NFEntryUtil.getDestinationCountry(netflowEntry),
                netflowEntry.getFilterMatchValue(),
                NFEntryUtil.getApplication(netflowEntry));
        // set the ttl
        final Short ipTtl = NFEntryUtil.getIpTtl(netflowEntry);
        // The TTL is attached after construction and is keyed by the entry's device serial, since
        // setIpTtlForDevice takes both.
        tempSystemFlow.setIpTtlForDevice(netflowEntry.getDeviceSerial(), ipTtl);

        return tempSystemFlow;
    }

}
