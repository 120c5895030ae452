/*
 * Enum of system test categories, each with a display label, a description, the topologies it
 * supports together with the allowed directions per topology, and the device test types it covers.
 * The per-category topology maps are built in the nested TopologyDirections holder, and the
 * constant arguments read them. A static block then indexes the constants by label. The getters
 * expose the maps and sets through unmodifiable views.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla.Type;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum IpSlaSystemTestType
        implements Labeled, Serializable {

    NOT_SPECIFIED("Not Specified", "Test type not specified.",
            TopologyDirections.NOT_SPECIFIED_TOPOLOGIES, EnumSet.of(Type.UNKNOWN)),
    REALTIME("Realtime Services", "Test the performance of realtime applications like voice and jitter between devices "
            + "that support IP SLA.", TopologyDirections.REALTIME_TOPOLOGIES,
            EnumSet.of(Type.VIDEO, Type.JITTER, Type.ECHO)),
    /**
     * ECHO is listed under both REALTIME and APPLICATIONS, so one device test type can belong to
     * more than one category.
     */
    APPLICATIONS("Applications", "Test the performance of applications from devices that support IP SLA.",
            TopologyDirections.APPLICATION_TOPOLOGIES, EnumSet.of(Type.DHCP, Type.DNS, Type.ECHO, Type.FTP, Type.HTTP));

    private static final Map<String, IpSlaSystemTestType> displayNameToEnumMap;

    static {

        displayNameToEnumMap = new HashMap<>();
        for (IpSlaSystemTestType type : IpSlaSystemTestType.values()) {
            displayNameToEnumMap.put(type.getDisplayName(), type);
        }

    }

    private final String displayName;
    private final String description;
    private final Map<IpSlaSystemTestTopologyType, Set<IpSlaSystemTestDirection>> supportedTopologies;
    private final Set<Type> supportedTestTypes;

    IpSlaSystemTestType(String displayName,
            String description,
            Map<IpSlaSystemTestTopologyType, Set<IpSlaSystemTestDirection>> supportedTopologies,
            Set<Type> supportedTestTypes) {

        this.displayName = displayName;
        this.description = description;
        // Callers can't change these collections through the getters; the topology maps were
        // already wrapped read-only in TopologyDirections, so this adds a second read-only layer.
        this.supportedTopologies = Collections.unmodifiableMap(supportedTopologies);
        this.supportedTestTypes = Collections.unmodifiableSet(supportedTestTypes);

    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The keys come from an EnumMap, so they iterate in declaration order: REALTIME yields
     * HUB_AND_SPOKE then MESH, and APPLICATIONS yields only HUB_AND_SPOKE.
     */
    public Set<IpSlaSystemTestTopologyType> getSupportedTopologyTypes() {
        return supportedTopologies.keySet();
    }

    /**
     * Returns null for a topology the category does not list; for example, APPLICATIONS with MESH
     * gives null.
     */
    public Set<IpSlaSystemTestDirection> getSupportedDirections(IpSlaSystemTestTopologyType topologyType) {
        return supportedTopologies.get(topologyType);
    }

    public Set<Type> getSupportedTestTypes() {
        return supportedTestTypes;
    }

    /**
     * Exact label lookup; an unknown or null label gives null.
     */
    public static IpSlaSystemTestType getEnumFromDisplayName(String displayName) {
        return displayNameToEnumMap.get(displayName);
    }

    /**
     * A nested class is initialized on first access, so these maps are ready when the enum
     * constants above are constructed; static fields of the enum itself could not be used in the
     * constant arguments.
     */
    private static class TopologyDirections {

        private static final Map<IpSlaSystemTestTopologyType, Set<IpSlaSystemTestDirection>> NOT_SPECIFIED_TOPOLOGIES;
        private static final Map<IpSlaSystemTestTopologyType, Set<IpSlaSystemTestDirection>> REALTIME_TOPOLOGIES;
        private static final Map<IpSlaSystemTestTopologyType, Set<IpSlaSystemTestDirection>> APPLICATION_TOPOLOGIES;

        static {

            Map<IpSlaSystemTestTopologyType, Set<IpSlaSystemTestDirection>> notSpecifiedTopologies
                    = new EnumMap<>(IpSlaSystemTestTopologyType.class);
            // The NOT_SPECIFIED topology pairs only with the NOT_SPECIFIED direction.
            notSpecifiedTopologies.put(IpSlaSystemTestTopologyType.NOT_SPECIFIED,
                    EnumSet.of(IpSlaSystemTestDirection.NOT_SPECIFIED));
            NOT_SPECIFIED_TOPOLOGIES = Collections.unmodifiableMap(notSpecifiedTopologies);

            // Realtime test types
            Map<IpSlaSystemTestTopologyType, Set<IpSlaSystemTestDirection>> realtimeTopologies =
                    new EnumMap<>(IpSlaSystemTestTopologyType.class);
            realtimeTopologies.put(IpSlaSystemTestTopologyType.HUB_AND_SPOKE, EnumSet.of(
                    IpSlaSystemTestDirection.BIDIRECTIONAL,
                    IpSlaSystemTestDirection.HUB_TO_SPOKE,
                    IpSlaSystemTestDirection.SPOKE_TO_HUB));
            // Mesh realtime tests allow only bidirectional, while hub-and-spoke realtime tests
            // allow all three directions listed above.
            realtimeTopologies.put(IpSlaSystemTestTopologyType.MESH, EnumSet.of(
                    IpSlaSystemTestDirection.BIDIRECTIONAL));
            REALTIME_TOPOLOGIES = Collections.unmodifiableMap(realtimeTopologies);

            // Application test types
            Map<IpSlaSystemTestTopologyType, Set<IpSlaSystemTestDirection>> applicationTopologies =
                    new EnumMap<>(IpSlaSystemTestTopologyType.class);
            // Applications support only hub-and-spoke running from hub to spoke, and there is no
            // MESH entry.
            applicationTopologies.put(IpSlaSystemTestTopologyType.HUB_AND_SPOKE,
                    EnumSet.of(IpSlaSystemTestDirection.HUB_TO_SPOKE));
            APPLICATION_TOPOLOGIES = Collections.unmodifiableMap(applicationTopologies);

        }

    }

}
