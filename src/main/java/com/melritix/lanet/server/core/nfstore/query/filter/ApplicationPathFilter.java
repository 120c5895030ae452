/*
 * Matches flow records of one IPv4 conversation: a fixed protocol, source address and destination
 * address, plus optional source and destination ports. accept picks the IPFIX or NetFlow v9 field
 * constants from the record's template. It then compares against the AVC client/server fields when
 * the record carries an AVC server address, and against the plain source/destination fields
 * otherwise. Any exception during matching is logged and counts as no match.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class ApplicationPathFilter implements Filter {

    private static final Logger LOGGER = LogManager.getLogger();

    private final UnsignedByte protocol;
    private final com.melritix.lanet.common.domain.ip.Ipv4Address srcAddress;
    private final com.melritix.lanet.common.domain.ip.Ipv4Address dstAddress;
    private final UnsignedShort srcPort;
    private final UnsignedShort dstPort;

    /**
     * Both addresses are required, while each port may be null; a null port later matches any
     * value.
     */
    public ApplicationPathFilter(byte protocol, com.melritix.lanet.common.domain.ip.Ipv4Address srcAddress, com.melritix.lanet.common.domain.ip.Ipv4Address dstAddress, Short srcPort, Short dstPort) {
        ValidationUtils.checkNull(srcAddress);
        ValidationUtils.checkNull(dstAddress);
        this.protocol = new UnsignedByte(protocol);
        this.srcAddress = srcAddress;
        this.dstAddress = dstAddress;
        if (srcPort != null) {
            this.srcPort = new UnsignedShort(srcPort);
        } else {
            this.srcPort = null;
        }
        if (dstPort != null) {
            this.dstPort = new UnsignedShort(dstPort);
        } else {
            this.dstPort = null;
        }
    }

    /**
     * Returns true unconditionally, whatever ports were given.
     */
    public boolean isSpecificFlow() {
        return true;
    }

    @Override
    public boolean accept(com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord flexDataRecord) {
        // IPFIX records are read with SnmpInfoElements constants and every other flow version with
        // SnmpInfoElementsV9, a choice repeated for each field below.
        com.melritix.lanet.commons.core.tech.flow.store.FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        try {
            // A null result selects the plain source/destination branch. An absent field read
            // later compares unequal to the stored values, so the record fails.
            Ipv4Address serverAddress = flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS);
            // When an AVC server address is present, matching uses the client/server fields.
            // dstAddress is compared with the client address and srcAddress with the server
            // address. The port clause passes if both ports are null or a non-null port equals the
            // server port.
            if (serverAddress != null) {
                // With dstPort 443 and srcPort 8080, a server port of either value passes, since
                // each non-null port is tried against the same server port field.
                return dstAddress.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.AVC_IPV4_CLIENT_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_CLIENT_ADDRESS))
                        && srcAddress.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS))
                        && ((dstPort == null && srcPort == null) || (dstPort != null && dstPort.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.SERVER_TRANSPORT_PORT : SnmpInfoElementsV9.SERVER_TRANSPORT_PORT)))
                            || (srcPort != null && srcPort.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.SERVER_TRANSPORT_PORT : SnmpInfoElementsV9.SERVER_TRANSPORT_PORT))))
                        && protocol.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.PROTOCOL : SnmpInfoElementsV9.PROTOCOL));
            }
            else {
                // Without AVC fields, each value is checked against its own field: srcAddress
                // against the source and dstAddress against the destination. Each non-null port is
                // checked against its own port field, so dstPort 443 with srcPort null accepts any
                // source port.
                return dstAddress.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.IPV4_DST_ADDR : SnmpInfoElementsV9.IPV4_DST_ADDR))
                        && srcAddress.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.IPV4_SRC_ADDR : SnmpInfoElementsV9.IPV4_SRC_ADDR))
                        && (dstPort == null || dstPort.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.L4_DST_PORT : SnmpInfoElementsV9.L4_DST_PORT)))
                        && (srcPort == null || srcPort.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.L4_SRC_PORT : SnmpInfoElementsV9.L4_SRC_PORT)))
                        && protocol.equals(flexDataRecord.readFieldValueOrNull((flowVersion == com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX) ? SnmpInfoElements.PROTOCOL : SnmpInfoElementsV9.PROTOCOL));
            }
        } catch (Exception e) {
            // Reading a field can throw; the error is logged and the record rejected, so the
            // exception does not reach the caller.
            LOGGER.error("", e);
            return false;
        }
    }

    /**
     * Matching uses no country data, so the lookup is ignored.
     */
    @Override
    public void setCountryLookup(CountryLookup countryLookup) {

    }

    @Override
    public boolean isValid() {
        return true;
    }
}
