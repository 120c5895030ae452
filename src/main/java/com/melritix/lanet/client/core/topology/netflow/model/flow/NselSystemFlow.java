/*
 * Builds SystemFlow objects for firewall event records, adding an event description and an
 * extended event description to the common flow fields. createFromEntry reads each event from the
 * entry, trying the standard element first and the HSL element second, and uses an empty string
 * when neither lookup returns a value. It then constructs the flow and records the IP TTL against
 * the entry's device serial, in the same way as NetFlowSystemFlow. The two descriptions are set
 * only by the constructor and are read through the getters.
 */
package com.melritix.lanet.client.core.topology.netflow.model.flow;

import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFFwEvent;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFFwExtEvent;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFLiveActionMappedField;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

public class NselSystemFlow extends SystemFlow {

    /**
     * Set only by the constructor; through createFromEntry it is empty when neither event lookup
     * returns a value.
     */
    private String eventCodeDesc;
    private String eventExtCodeDesc;

    public NselSystemFlow(NFIpAddressBean sourceIpAddressBean,
                          NFIpAddressBean destinationIpAddressBean,
                          int srcPort,
                          int destPort,
                          int protocolIndex,
                          int dscpValue,
                          LiveActionCountry srcCountryWrapper,
                          LiveActionCountry dstCountryWrapper,
                          ResolvedColorMappingDefinition resolvedColorMappingDefinition,
                          String applicationName, String eventCodeDesc, String eventExtCodeDesc) {
        super(sourceIpAddressBean, destinationIpAddressBean, srcPort, destPort, protocolIndex, dscpValue, srcCountryWrapper, dstCountryWrapper, resolvedColorMappingDefinition, applicationName);
        this.eventCodeDesc = eventCodeDesc;
        this.eventExtCodeDesc = eventExtCodeDesc;
    }

    @Override
    public void add(final NetFlowEntry netFlowEntry) {
        super.add(netFlowEntry);
    }

    public static NselSystemFlow createFromEntry(NetFlowEntry netFlowEntry, int sourcePort, int destPort, int dscp, CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager) {
        final NFIpAddressBean srcIpAddressBean = NFEntryUtil.getSrcIpAddressBean(netFlowEntry);
        final NFIpAddressBean destIpAddressBean = NFEntryUtil.getDestIpAddressBean(netFlowEntry);

        // The raw FlexFlowFieldValue cast lets an FFFwEvent serve as the empty value for a lookup
        // typed on String and Byte; a null result triggers the FW_HSL_EVENT lookup.
        FlexFlowFieldValue<String, Byte> ffFwEvent = netFlowEntry.getFieldValue(SnmpInfoElements.FW_EVENT, (FlexFlowFieldValue) new FFFwEvent(new byte[] { 0 }));
        if (ffFwEvent == null) {
            ffFwEvent = netFlowEntry.getFieldValue(SnmpInfoElements.FW_HSL_EVENT, (FlexFlowFieldValue) new FFFwEvent(new byte[] { 0 }));
        }
        // Stays empty when both the FW_EVENT and FW_HSL_EVENT lookups return null.
        String eventDesc = "";
        if (ffFwEvent != null) {
            eventDesc = ffFwEvent.getObjectValue();
        }

        // The extended event follows the same two-step order: FW_EXT_EVENT first, then
        // FW_HSL_EXT_EVENT only when the first lookup returns null.
        FlexFlowFieldValue<String, Short> ffFwExtEvent = netFlowEntry.getFieldValue(SnmpInfoElements.FW_EXT_EVENT, (FlexFlowFieldValue) new FFFwExtEvent(new byte[] { 0 }));
        String eventExtDesc = "";
        if (ffFwExtEvent != null) {
            eventExtDesc = ffFwExtEvent.getObjectValue();
        } else {
            // The HSL extended event is looked up with an FFLiveActionMappedField as the empty
            // value, and the result is cast back to that type to read its object value.
            FFLiveActionMappedField mappedField = (FFLiveActionMappedField) netFlowEntry.getFieldValue(SnmpInfoElements.FW_HSL_EXT_EVENT, (FlexFlowFieldValue) new FFLiveActionMappedField(new byte[] {0}));
            if (mappedField != null) {
                eventExtDesc = mappedField.getObjectValue();
            }
        }

        // The descriptions chosen above are passed in last, after the same common fields that
        // NetFlowSystemFlow uses.
        final NselSystemFlow tempSystemFlow = new NselSystemFlow(srcIpAddressBean,
                destIpAddressBean,
                sourcePort, destPort,
                NFEntryUtil.getProtocolIndex(netFlowEntry),
                dscp,
                NFEntryUtil.getSourceCountry(netFlowEntry),
                NFEntryUtil.getDestinationCountry(netFlowEntry),
                netFlowEntry.getFilterMatchValue(),
                NFEntryUtil.getApplication(netFlowEntry),
                eventDesc, eventExtDesc);
        // set the ttl
        final Short ipTtl = NFEntryUtil.getIpTtl(netFlowEntry);
        // The TTL is attached after construction and is keyed by the entry's device serial.
        tempSystemFlow.setIpTtlForDevice(netFlowEntry.getDeviceSerial(), ipTtl);

        return tempSystemFlow;
    }

    /**
     * Returns the description passed to the constructor, which is the one chosen in
     * createFromEntry when the flow was built there.
     */
    public String getFwEventDescription() {
        return eventCodeDesc;
    }

    public String getFwExtendedEventDescription() {
        return eventExtCodeDesc;
    }
}
