package com.melritix.lanet.commons.core.ip.util;

import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProtocolUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds a display string for a port/protocol combination.
     * If the protocol is TCP or UDP the application name for that protocol/port combination is
     * retrieved from the PortAssignmentsManager and prepended.
     * If the protocol is unknown, the raw protocol index is shown instead of its name.
     */
    public static String getProtocolStringHelper(StandardIpProtocol standardIpProtocol, int protocolIndex, int portNumber, PortAssignmentsManager portAssignmentsManager) {
        final StringBuilder builder = new StringBuilder();
        // A null protocol means the number is not a known StandardIpProtocol. Port 80 with
        // protocol 200 gives " (80/Protocol 200)".
        if (standardIpProtocol == null) {
            builder.append(" (");
            builder.append(portNumber);
            builder.append("/Protocol ");
            builder.append(protocolIndex);
            builder.append(')');
        } else if (standardIpProtocol == StandardIpProtocol.TCP || standardIpProtocol == StandardIpProtocol.UDP) {
            final PortAssignment portAssignment = portAssignmentsManager.getPortAssignment(new Port(portNumber, standardIpProtocol));
            final String portApplication = portAssignment == null ? "" : portAssignment.getApplicationString();
            builder.append(portApplication);
            builder.append(" (");
            builder.append(portNumber);
            builder.append('/');
            builder.append(standardIpProtocol.getDisplayName());
            builder.append(')');
        } else {
            builder.append(" (");
            builder.append(portNumber);
            builder.append('/');
            builder.append(standardIpProtocol.getDisplayName());
            builder.append(')');
        }

        return builder.toString();
    }
}
