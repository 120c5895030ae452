package com.melritix.lanet.commons.core.tech.netflow.deduplication;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.NetFlowEntryBusinessLogic;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFProtocol;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

/**
 * Reads the source and destination addresses, ports and protocol from an entry's record to form
 * the five-tuple that deduplication keys are grouped and compared by. Each part is read through
 * NetFlowEntryBusinessLogic. Addresses fall back to site id fields from SnmpInfoElements when the
 * record has none. Absent ports become 0 and an absent protocol stays null, so FlowFiveTuple can
 * receive null addresses and a null protocol.
 */
public class FlowDeduplicatorKeyFiveTupleExtractor {

    public FlowFiveTuple extractFiveTuple(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);

        IpAddress sourceAddress = extractSourceIpAddress(entry);
        IpAddress destinationAddress = extractDestinationIpAddress(entry);
        Integer sourcePort = extractSourcePort(entry);
        Integer destinationPort = extractDestinationPort(entry);
        StandardIpProtocol protocol = extractProtocol(entry);

        return new FlowFiveTuple(sourceAddress, destinationAddress,
                sourcePort, destinationPort, protocol);
    }

    private IpAddress extractSourceIpAddress(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);

        IpAddress srcIpAddress = NetFlowEntryBusinessLogic.getSrcIpAddress(entry.getFlexDataRecord());
        // A record without a source address falls back to the source site id field; if that field
        // is missing too, the result is null.
        if (srcIpAddress == null) {
            IpAddress pfrIpAddress = extractIpAddress(entry, SnmpInfoElements.SOURCE_SITE_ID);
            return pfrIpAddress;
        } else {
            return srcIpAddress;
        }
    }

    private IpAddress extractDestinationIpAddress(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);

        IpAddress srcIpAddress = NetFlowEntryBusinessLogic.getDstIpAddress(entry.getFlexDataRecord());
        // Uses the same fallback as the source, but reads the destination site id field.
        if (srcIpAddress == null) {
            IpAddress pfrIpAddress = extractIpAddress(entry, SnmpInfoElements.DESTINATION_SITE_ID);
            return pfrIpAddress;
        } else {
            return srcIpAddress;
        }
    }

    private IpAddress extractIpAddress(FlexDataEntry entry, InfoElement<Ipv4Address> infoElement) {
        ValidationUtils.checkNull(entry);
        ValidationUtils.checkNull(infoElement);

        FFIpAddress address = new FFIpAddress(0);
        FlexFlowFieldValue<IpAddress, Integer> fieldValue = entry.getFieldValue(infoElement, address);
        // A missing field yields null instead of an address.
        if (fieldValue == null) {
            return null;
        }
        return fieldValue.getObjectValue();
    }

    private Integer extractSourcePort(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);

        FFPort srcPort = NetFlowEntryBusinessLogic.getSrcPort(entry.getFlexDataRecord());
        return getPort(srcPort);
    }

    private Integer extractDestinationPort(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);

        FFPort dstPort = NetFlowEntryBusinessLogic.getDstPort(entry.getFlexDataRecord());
        return getPort(dstPort);
    }

    private Integer getPort(FFPort port) {
        // An absent port becomes 0, so a record without a port and a record with port 0 give equal
        // tuples.
        if (port == null) {
            return 0;
        }
        return port.getObjectValue();
    }

    private StandardIpProtocol extractProtocol(FlexDataEntry entry) {
        ValidationUtils.checkNull(entry);

        FFProtocol protocol = NetFlowEntryBusinessLogic.getProtocol(entry.getFlexDataRecord());
        // Unlike ports, an absent protocol is kept as null.
        if (protocol == null) {
            return null;
        }
        return protocol.getObjectValue();
    }

}
