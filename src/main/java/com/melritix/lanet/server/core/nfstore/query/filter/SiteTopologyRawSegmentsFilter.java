/*
 * Accepts flow records whose exporter interface lies on one of a set of site-topology segment
 * endpoints. For each record it picks IPFIX or NetFlow v9 field definitions from the template's
 * flow version. It then decides whether the traffic runs on the regular or the reverse path, and
 * looks up the input and output interface indexes as endpoint keys. On the reverse path the
 * direction tags are swapped before lookup. Any exception while reading is logged and the record
 * rejected.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter raw segments for a site topology
 **/
@Immutable
public class SiteTopologyRawSegmentsFilter implements Filter {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Private copy of the caller's endpoints, so later changes to the passed set do not affect
     * matching.
     */
    private final Set<SiteTopologyRawSegmentsFilterSegementEndpoint> segmentEndpoints = new HashSet<>();

    public SiteTopologyRawSegmentsFilter(Set<SiteTopologyRawSegmentsFilterSegementEndpoint> segmentEndpoints) {
        ValidationUtils.checkNull(segmentEndpoints);
        this.segmentEndpoints.addAll(segmentEndpoints);
    }

    @Override
    public boolean accept(FlexDataRecord flexDataRecord) {
        // With no endpoints nothing can match, so records are rejected before any field is read.
        if (segmentEndpoints.isEmpty()) {
            return false;
        }

        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        ExporterId exporterId = flexDataRecord.getExporterId();

        try {
            // Each field is read through the definition that matches the record's flow version;
            // whether a server address is present decides the path below.
            Ipv4Address avcServerAddress = flexDataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.AVC_IPV4_SERVER_ADDRESS : SnmpInfoElementsV9.AVC_IPV4_SERVER_ADDRESS);

            if (avcServerAddress != null) {
                Ipv4Address srcIpAddress = flexDataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.IPV4_SRC_ADDR : SnmpInfoElementsV9.IPV4_SRC_ADDR);
                // The path counts as regular when the server is the flow's source, otherwise as
                // reversed; records with no server address are always treated as regular.
                boolean isRegularAvcPath = avcServerAddress.equals(srcIpAddress);
                return acceptRecord(flexDataRecord, flowVersion, exporterId, isRegularAvcPath);
            } else {
                return acceptRecord(flexDataRecord, flowVersion, exporterId, true);
            }
        } catch (Exception e) {
            LOGGER.error("", e);
            return false;
        }
    }

    /**
     * Builds keys from exporter id and interface index and tests set membership. The keys always
     * carry the IPFIX interface elements as direction tags, so v9 records match the same endpoints
     * by id. Example: exporter E with input 3 and output 7 matches inbound 3 or outbound 7 on the
     * regular path, and outbound 3 or inbound 7 on the reverse path.
     */
    private boolean acceptRecord(FlexDataRecord flexDataRecord, FlowVersion flowVersion, ExporterId exporterId, boolean isRegularPath) throws InvalidDataException {
        if (isRegularPath) {
            /* The traffic is not AVC'ed or the traffic uses the normal path defined by the endpoints */
            {
                // A missing index yields null, which matches only an endpoint stored with a null
                // index.
                UnsignedInteger inputInterfaceIndex = flexDataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.INTERFACE_INDEX : SnmpInfoElementsV9.INTERFACE_INDEX);

                if (segmentEndpoints.contains(SiteTopologyRawSegmentsFilterSegementEndpoint.makeInboundInterface(exporterId, inputInterfaceIndex))) {
                    return true;
                }
            }

            {
                UnsignedInteger outputInterfaceIndex = flexDataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUTPUT_SNMP : SnmpInfoElementsV9.OUTPUT_SNMP);

                if (segmentEndpoints.contains(SiteTopologyRawSegmentsFilterSegementEndpoint.makeOutboundInterface(exporterId, outputInterfaceIndex))) {
                    return true;
                }
            }
        } else {
            /* The traffic is AVC'ed and uses the reverse path, so input and output interfaces are swapped */
            {
                UnsignedInteger inputInterfaceIndex = flexDataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.INTERFACE_INDEX : SnmpInfoElementsV9.INTERFACE_INDEX);

                if (segmentEndpoints.contains(SiteTopologyRawSegmentsFilterSegementEndpoint.makeOutboundInterface(exporterId, inputInterfaceIndex))) {
                    return true;
                }
            }

            {
                UnsignedInteger outputInterfaceIndex = flexDataRecord.readFieldValueOrNull(flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.OUTPUT_SNMP : SnmpInfoElementsV9.OUTPUT_SNMP);
                SiteTopologyRawSegmentsFilterSegementEndpoint endpoint = SiteTopologyRawSegmentsFilterSegementEndpoint.makeInboundInterface(exporterId, outputInterfaceIndex);

                if (segmentEndpoints.contains(endpoint)) {
                    return true;
                }
            }
        }

        // Neither interface matched an endpoint in its expected direction.
        return false;
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
