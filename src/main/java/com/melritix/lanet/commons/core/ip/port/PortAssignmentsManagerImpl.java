/*
 * Answers port and application lookups from a fixed set of port assignments. Both constructors
 * freeze the assignments into an immutable map keyed by port, then call createApplicationPortsMap.
 * That method builds a reverse index from lower-cased application name to IP protocol to port
 * numbers. getIanaApplicationMap reads the index, while the port-keyed getters and getPorts read
 * the frozen map directly. Both structures are filled only during construction.
 */
package com.melritix.lanet.commons.core.ip.port;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.IpProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class PortAssignmentsManagerImpl implements PortAssignmentsManager {

    private final ImmutableMap<Port, PortAssignment> portAssignmentMap;
    /**
     * Reverse index from lower-cased application name to protocol to port numbers. Only
     * createApplicationPortsMap writes it, and only during construction.
     */
    private final Map<String, Map<IpProtocol, Set<Integer>>> applicationNameToProtocolPortsMap
        = new HashMap<String, Map<IpProtocol, Set<Integer>>>();

    
    public PortAssignmentsManagerImpl(PortAssignment... portAssignments) {
      ImmutableMapBuilder<Port, PortAssignment> portAssignmentMap = new ImmutableMapBuilder<Port, PortAssignment>();

      // Each assignment is keyed by the port it carries.
      Arrays.asList(portAssignments).forEach(pa -> portAssignmentMap.put(pa.getPort(), pa));

      this.portAssignmentMap = portAssignmentMap.freeze();

      createApplicationPortsMap();
    }

    public PortAssignmentsManagerImpl(Map<Port, PortAssignment> portAssignmentMap) {
        ValidationUtils.checkNull(portAssignmentMap);
        this.portAssignmentMap = CollectionUtils.toImmutableMap(portAssignmentMap);
        createApplicationPortsMap();
    }

    /**
     * Walks every assignment and, for each of its applications, adds the assignment's port number
     * under name and then protocol, creating the inner map and set on first use. Example: TCP 80
     * with HTTP and TCP 8080 with http both land in "http" -> {TCP -> {80, 8080}}; a port repeated
     * for the same name and protocol is kept once by the set.
     */
    private void createApplicationPortsMap() {
        // Clearing first stops a repeated call from merging old entries into the rebuilt index.
        applicationNameToProtocolPortsMap.clear();
        for (PortAssignment portAssignment : portAssignmentMap.values()) {
            Port port = portAssignment.getPort();
            IpProtocol ipProtocol = port.getL4Protocol().getIpProtocol();
            int portNumber = port.getDecimal();
            List<Application> applications = portAssignment.getApplications();
            for (Application application : applications) {
                // Names are stored lower-cased; getIanaApplicationMap lower-cases the name it is given.
                String applicationName = application.getName().toLowerCase();
                Map<IpProtocol, Set<Integer>> protocolToPortsMap = applicationNameToProtocolPortsMap.get(applicationName);
                if (protocolToPortsMap == null) {
                    // The linked map and set keep protocols and ports in the order the assignments
                    // are visited.
                    protocolToPortsMap = new LinkedHashMap<IpProtocol, Set<Integer>>();
                    applicationNameToProtocolPortsMap.put(applicationName, protocolToPortsMap);
                }
                Set<Integer> ports = protocolToPortsMap.get(ipProtocol);
                if (ports == null) {
                    ports = new LinkedHashSet<Integer>();
                    protocolToPortsMap.put(ipProtocol, ports);
                }
                ports.add(portNumber);
            }
        }
    }


    @Override
    public Map<IpProtocol, Set<Integer>> getIanaApplicationMap(String applicationName) {
        // Lower-cased here to match the stored keys.
        Map<IpProtocol, Set<Integer>> map = applicationNameToProtocolPortsMap.get(
            applicationName == null ? null : applicationName.toLowerCase());
        // An unknown or null name gives null, not an empty map.
        if (map == null) {
            return null;
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public Map<Port, PortAssignment> getPortAssignmentMap() {
        return portAssignmentMap;
    }

    @Override
    public PortAssignment getPortAssignment(Port port) {
        return portAssignmentMap.get(port);
    }


    @Override
    public List<Application> getApplications(Port port) {
        PortAssignment assignment = portAssignmentMap.get(port);
        // Returns null, not an empty list, when no assignment exists for the port.
        return (assignment != null) ? assignment.getApplications() : null;
    }

    /**
     * Compares names exactly, case included, unlike getIanaApplicationMap. A port is added once
     * for each matching application, and the result is an empty list, not null, when nothing
     * matches.
     */
    @Override
    public List<Port> getPorts(String keyword) {
        ArrayList<Port> ports = new ArrayList<Port>();

        for(PortAssignment pa : portAssignmentMap.values()){
            for(int i=0;i < pa.getApplications().size();i++){
                if(pa.getApplications().get(i).getName().equals(keyword)){
                    ports.add(pa.getPort());
                }
            }
        }

        return ports;
    }
}
