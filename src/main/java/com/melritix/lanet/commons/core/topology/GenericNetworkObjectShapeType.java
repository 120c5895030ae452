/*
 * Defines the fixed set of node shapes, each pairing a user-facing label with an icon built from
 * an .svgz resource name when the enum is initialized. getEnumForDisplayName resolves a label back
 * to its constant, and toString returns the same label, so the two round-trip.
 */
package com.melritix.lanet.commons.core.topology;

import com.melritix.commons.util.Labeled;

import javax.swing.Icon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum GenericNetworkObjectShapeType implements Labeled {

    FILE_SERVER("File Server", "file_server.svgz"),
    GENERIC_CIRCLE("Generic Circle", "generic_circle.svgz"),
    GENERIC_SQUARE("Generic Square", "generic_square.svgz"),
    PC("PC", "pc.svgz"),
    ROUTER("Router", "router.svgz"),
    IP_PHONE("IP Phone", "ip_phone.svgz"),
    LAPTOP("Laptop", "laptop.svgz"),
    SWITCH_PROCESSOR("Switch Processor", "switch_processor.svgz"),
    NETWORK_CLOUD("Network Cloud", "cloud_user.svgz"),
    NETWORK_CLOUD_BLUE("Network Cloud (blue)", "cloud_user_blue.svgz"),
    CUSTOM("Custom...", null);

    private static final Logger LOGGER = LogManager.getLogger();

    private final String displayName;
    private final Icon icon;

    GenericNetworkObjectShapeType(final String displayName, final String iconFile) {
        this.displayName = displayName;
        // CUSTOM passes a null file name, so it is the only constant without an icon. Every other
        // icon is created once, during class initialization.
        this.icon = iconFile != null ? TopologyIconUtil.createTopologyNodeIcon(iconFile) : null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Scans values() in order with a case-sensitive equals, and the first constant whose label
     * matches wins: "Network Cloud (blue)" yields NETWORK_CLOUD_BLUE. A null or unknown label
     * matches nothing, is logged at info level and raises IllegalArgumentException.
     */
    public static GenericNetworkObjectShapeType getEnumForDisplayName(final String displayName) {
        for (final GenericNetworkObjectShapeType nodeType : GenericNetworkObjectShapeType.values()) {
            if (nodeType.getDisplayName().equals(displayName)) {
                return nodeType;
            }
        }
        LOGGER.info("Unknown GenericNetworkObjectType with displayName= " + displayName);
        throw new IllegalArgumentException("No GenericNetworkObjectType with name " + displayName);
    }

    /**
     * Returns the icon or <code>null</code> if the shape type is {@link #CUSTOM}.
     *
     * @return The icon.
     */
    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
