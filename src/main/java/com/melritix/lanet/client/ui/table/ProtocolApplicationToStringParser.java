/*
 * Names a protocol and port pair for a table cell. Port assignments come either from a
 * PortAssignmentsManager or from a fixed map; each constructor sets one source and leaves the
 * other null. For TCP, UDP and DCCP, a matched assignment gives its application string with the
 * protocol and port. Otherwise the text falls back to protocol and port, the protocol alone, or
 * the raw L4 protocol value when no standard protocol matches.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.Map;

public class ProtocolApplicationToStringParser implements ToStringParser<ProtocolApplication> {

    private final PortAssignmentsManager portAssignmentsManager;
    /**
     * Set only by the map constructor. The manager field is null in that case, and this field is
     * null when the manager constructor is used.
     */
    private final Map<Port, PortAssignment> portAssignmentMap;
    private final String nullValueString;

    public ProtocolApplicationToStringParser(PortAssignmentsManager portAssignmentsManager, String nullValueString) {
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(nullValueString);
        this.portAssignmentsManager = portAssignmentsManager;
        this.portAssignmentMap = null;
        this.nullValueString = nullValueString;
    }

    public ProtocolApplicationToStringParser(Map<Port, PortAssignment> portAssignmentMap, String nullValueString) {
        ValidationUtils.checkNull(portAssignmentMap);
        ValidationUtils.checkNull(nullValueString);
        this.portAssignmentMap = portAssignmentMap;
        this.portAssignmentsManager = null;
        this.nullValueString = nullValueString;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(ProtocolApplication value) throws Exception {
        if (value == null) {
            return getNullValueString();
        }

        StandardIpProtocol standardIpProtocol = value.getL4Protocol().getStandardIpProtocol();
        if (standardIpProtocol != null) {
            // Only these three protocols are looked up, as they are the ones carrying ports here;
            // any other standard protocol skips to the fallback text.
            if (standardIpProtocol == StandardIpProtocol.TCP || standardIpProtocol == StandardIpProtocol.UDP || standardIpProtocol == StandardIpProtocol.DCCP) {
                Port port = new Port(value.getPort(), standardIpProtocol);

                PortAssignment portAssignment = null;
                if (portAssignmentsManager != null) {
                    portAssignment = portAssignmentsManager.getPortAssignment(port);
                } else if (portAssignmentMap != null) {
                    portAssignment = portAssignmentMap.get(port);
                }

                if (portAssignment != null) {
                    // Example: an assignment found for TCP port 80 gives its application string, a
                    // space, then the protocol display name, a slash and 80 inside parentheses.
                    return portAssignment.getApplicationString() + " (" + standardIpProtocol.getDisplayName() + "/" + value.getPort() + ")";
                }
            }

            // With no assignment, a valid port gives the display name, a slash and the port, and
            // an invalid port gives the display name alone.
            if (value.isPortValid()) {
                return standardIpProtocol.getDisplayName() + "/" + value.getPort();
            }
            return standardIpProtocol.getDisplayName();
        } else {
            // Example: a nonstandard protocol value of 253 gives "L4 Protocol 253".
            return "L4 Protocol " + value.getL4Protocol().getValue();
        }

    }

}
