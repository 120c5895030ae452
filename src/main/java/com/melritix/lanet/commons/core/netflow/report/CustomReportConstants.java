/*
 * Holds the string names used for custom report filter data. Constants ending in NODE_NAME hold
 * upper-case node names such as "BASE_FILTER" or "DSCP". Constants ending in KEY hold lower
 * camelCase keys such as "matchType", "deviceSerial" or "editable". Every member is a public
 * static final String, so the class carries no state or behaviour.
 */
package com.melritix.lanet.commons.core.netflow.report;

public class CustomReportConstants {

    public static final String BASE_FILTER_NODE_NAME = "BASE_FILTER";
    public static final String MATCH_TYPE_KEY = "matchType";

    public static final String SRC_KEY = "source";
    public static final String DST_KEY = "destination";

    public static final String DATA_RECORD_FILTER_NODE_NAME = "DATA_RECORD_FILTER";

    public static final String EXPORTER_ID_KEY = "exporterId";
    public static final String PACKET_KEY = "packet";

    public static final String DISPLAY_NAME_KEY = "displayName";
    public static final String SRC_DST_IP_FILTER_NODE_NAME = "SRC_DST_IP_FILTER";
    public static final String PROTOCOL_APPLICATION_NODE_NAME = "PROTOCOL_APPLICATION";
    public static final String IS_EDITABLE_KEY = "editable";

    public static final String IP_PROTOCOL_VALUE_KEY = "protocol";

    public static final String DSCP_NODE_NAME = "DSCP";
    public static final String DSCP_VALUE_KEY = "dscp";

    public static final String COUNTRY_NODE_NAME = "COUNTRY";

    public static final String INTERFACE_NODE_NAME = "INTERFACE";
    public static final String DEVICE_SERIAL_KEY = "deviceSerial";
    public static final String INTERFACE_KEY = "interface";
    public static final String DIRECTION_KEY = "direction";
}
