/*
 * Collects the fixed strings and numbers shared by the dashboard code: display labels, gadget
 * identifiers, XML node and attribute names, default sizes, image resource paths and property
 * keys. Every member is a static final constant. Only INBOUND and OUTBOUND are computed; they are
 * read from InterfaceDirection when the class is first initialised.
 */
package com.melritix.lanet.commons.core.dashboard;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

public final class DashboardConstants {

    /**
     * Private and empty so the class cannot be instantiated; its members are used statically.
     */
    private DashboardConstants() {
    }

    /**
     * Taken from the enum's display name, so these labels change whenever InterfaceDirection's
     * display names change.
     */
    public static final String INBOUND = InterfaceDirection.INPUT.getDisplayName();
    public static final String OUTBOUND = InterfaceDirection.OUTPUT.getDisplayName();
    public static final String WAN_INTERFACES = "WAN only";
    public static final String ALL_INTERFACES = "All interfaces";
    public static final String QOS_DASHBOARD_NAME = "QoS Dashboard";
    public static final String NO_DATA_MSG = "Waiting for dashboard data . . .";

    public static final int HEIGHT = 300;
    public static final int WIDTH = 775;
    public static final int TABLE_HEIGHT = 245;

    /**
     * These are key strings that name a width and height setting, unlike the numeric HEIGHT and
     * WIDTH above.
     */
    public static final String QOS_DASHBOARD_WIDTH = "QosDashboardWidth";
    public static final String QOS_DASHBOARD_HEIGHT = "QosDashboardHeight";

    public static final String HOME_PAGE = "Home Page";
    public static final String NEW_DASHBOARD = "New";
    public static final String SHOW_PALETTE_BUTTON_LABEL = "Show Palette";
    public static final String HIDE_PALETTE_BUTTON_LABEL = "Hide Palette";

    public static final String WIDGET_CONFIG_FILENAME = "widget.config.xml";

    /**
     * Gadget identifiers kept as plain strings, so renaming one changes the identifier seen by
     * every user of the constant.
     */
    public static final String INTERFACE_TRAFFIC_GADGET = "InterfaceTrafficGadget";
    public static final String QOS_CPU_USAGE_GADGET = "QosCpuUsageGadget";
    public static final String QOS_SITE_GADGET = "QosSiteGadget";
    public static final String QOS_DEVICE_GADGET = "QosDeviceGadget";
    public static final String QOS_INTERFACE_BANDWIDTH_GADGET = "QosInterfaceBandwidthGadget";
    public static final String QOS_INTERFACE_DROPS_GADGET = "QosInterfaceDropsGadget";
    public static final String QOS_MEMORY_USAGE_GADGET = "QosMemoryUsageGadget";
    public static final String QOS_NBAR_GADGET = "QosNbarGadget";
    public static final String QOS_INTERFACE_GADGET = "QosInterfaceGadget";
    public static final String CLASS_BANDWIDTH = "Class Bandwidth";
    public static final String CLASS_DROPS = "Class Drops";

    public static final String EXCLUDE_CLASS_DEFAULT = "Exclude class-default";

    /**
     * XML node names, kept apart from the attribute names further down.
     */
    public static final String USERS_NODE_NAME = "users";
    public static final String CUSTOM_DASHBOARD_NODE_NAME = "custom-dashboard";
    public static final String XML_DOCUMENT_NODE_NAME = "xml-document";
    public static final String WIDGETS_NODE_NAME = "widgets";

    /**
     * FRAME_HEIGHT and FRAME_WIDTH hold the same strings as FRAME_HEIGHT_ATTR and
     * FRAME_WIDTH_ATTR, so both pairs match the same name.
     */
    public static final String FRAME_HEIGHT = "height";
    public static final String FRAME_WIDTH = "width";
    public static final String ACTIVE_DASHBOARD = "active-dashboard";

    public static final String CONTENTS_ATTR = "contents";
    public static final String GADGET_NAME_ATTR = "gadgetName";
    public static final String DIRECTION_ATTR = "direction";
    public static final String DEVICE_NAME_ATTR = "deviceName";
    public static final String INTERFACE_NAME_ATTR = "interfaceName";
    public static final String CHART_TYPE_ATTR = "chartType";
    public static final String DESTINATION_ATTR = "destination";

    public static final String FRAME_HEIGHT_ATTR = "height";
    public static final String FRAME_WIDTH_ATTR = "width";

    /**
     * Resource paths that start with a slash, written from the classpath root rather than relative
     * to this package.
     */
    public static final String IMAGE_ICON_URL = "/com/melritix/lanet/reporting/model/resources/images/la_logo.gif";
    public static final String BGRND_IMG_URL = "/com/melritix/lanet/reporting/model/resources/images/apn_header.png";
    public static final String DASHBOARD_KEY = "dashboardKey";
    public static final String IS_MINIMIZED = "isMinimized";

    /**
     * Key strings for the open state of the custom dashboard and the QoS dashboard.
     */
    public static final String IS_CUSTOM_DASHBOARD_OPEN = "isCustomDashboardOpen";
    public static final String IS_QOS_DASHBOARD_OPEN = "isQosDashboardOpen";
}
