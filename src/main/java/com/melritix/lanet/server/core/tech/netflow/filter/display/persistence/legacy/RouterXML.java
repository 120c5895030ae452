/*
 * Collects the XML element and attribute names for router topology and netflow filter settings.
 * Both restore classes iterate the repeated elements named by FILTER_NETFLOW. The topology restore
 * also reads the attribute named by NETFLOW_FILTER from the Device graph element.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

public class RouterXML {
    public static final String ROUTERS = "routers";
    public static final String LAYOUT_AUTO = "layoutAuto";
    public static final String AUTO_ARRANGE = "autoArrange";
    public static final String SHOW_GRID = "showGrid";
    public static final String SNAP_GRID = "snapGrid";
    public static final String DEVICE = "device";
    public static final String INTERFACE_NODE = "interface";
    public static final String TERMINAL_NODE = "terminal";
    public static final String SUBNET_NODE = "subnet";
    /**
     * Differs from FILTER_NETFLOWS below only by the trailing s; the restore loops match this
     * singular name exactly.
     */
    public static final String FILTER_NETFLOW = "filterNetflow";
    public static final String FILTER_NETFLOWS = "filterNetflows";
    public static final String FILTERING_ENABLED = "filteringEnabled";
    public static final String EDITABLE = "editable";
    public static final String DSCP_FILTER = "dscpFilter";
    public static final String PORT_FILTER = "portFilter";
    public static final String PORT_LIST = "portList";
    public static final String IPAD_FILTER = "ipadFilter";
    public static final String IPV4_FILTER = "ipv4Filter";
    public static final String IPV4_PORT = "ipv4Port";
    public static final String IPV4_PORTLIST = "ipv4PortList";
    public static final String IPV4_PORTFILTER = "ipv4PortFilter";
    public static final String SHOW_ALL_BANDWIDTHS = "showAllBandwidths";
    public static final String DEVICE_SERIAL = "deviceSerial";
    public static final String DEVICE_NAME = "deviceName";
    public static final String INTERFACE_NAME = "interfaceName";
    public static final String DIRECTION = "direction";
    public static final String TERMINALS = "terminals";
    public static final String MERGE = "merge";
    /**
     * Not the same string as FILTER_NETFLOW: this one is matched as an attribute name on the graph
     * element, not as a child element.
     */
    public static final String NETFLOW_FILTER = "netflowFilter";
    public static final String BPS_MIN = "bpsMin";
    public static final String BPS_MAX = "bpsMax";
    public static final String BYTE_MIN = "byteMin";
    public static final String BYTE_MAX = "byteMax";
    public static final String COLOR_VALUE_ENABLED = "colorValueEnabled";
    public static final String COLOR_VALUE = "colorValue";
}
