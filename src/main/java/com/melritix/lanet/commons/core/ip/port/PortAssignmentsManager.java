/*
 * Lookup contract for port assignments: from a port to its assignment or applications, from an
 * application name to its ports by IP protocol, and from a keyword to the ports that match it.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.lanet.commons.domain.ip.IpProtocol;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PortAssignmentsManager {
    
    Map<IpProtocol, Set<Integer>> getIanaApplicationMap(String applicationName);

    Map<Port, PortAssignment> getPortAssignmentMap();

    PortAssignment getPortAssignment(Port port);

    List<Application> getApplications(Port port);

    List<Port> getPorts(String keyword);
}
