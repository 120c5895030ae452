/*
 * Holds menu label text as static string constants, grouped by menu into nested classes. A label
 * either comes from a resource bundle that is loaded once for the display locale, or is a fixed
 * English literal that stays the same in every locale. Literal constants are compile-time
 * constants that Java copies into the code that reads them, so reading one never initializes any
 * class here. Reading a bundle-backed constant first initializes its nested class, which in turn
 * initializes MenuStrings and loads the bundle.
 */
package com.melritix.lanet.client.ui.menus;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used only as a namespace of constants.
 */
public class MenuStrings {
    /**
     * A private constructor stops instances from being created.
     */
    private MenuStrings() {
    }

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The bundle loads when this class is initialized. If it is missing, getBundle throws
     * MissingResourceException and class initialization fails. The locale comes from the DISPLAY
     * category, so labels follow the user's display language.
     */
    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle("com.melritix.lanet.client.ui.menus.MainMenuBundle", Locale.getDefault(Locale.Category.DISPLAY));
    /**
     * Fixed English labels with no bundle lookup. Callers hold copies of these values, so a change
     * here reaches a caller only after that caller is recompiled.
     */
    public static final String EXPORT_DATA = "Export Data";
    public static final String SHOW_VLAN_DIALOG = "Show Hardware Ports";
    public static final String ADD_NEW_DEVICE = "Add New Device";
    public static final String EDIT_DEVICE_SETTINGS = "Edit Device Settings";
    public static final String CONFIGURE_CISCO_DEVICE = "Configure Cisco Device";
    public static final String ADD_OR_REMOVE_INTERFACES = "Add or Remove Interfaces";
    public static final String REFRESH_DEVICE = "Refresh Device";
    public static final String REFRESH_DEVICES = "Refresh Devices";
    public static final String REMOVE_DEVICE = "Remove Device";

    /**
     * Also literals, so they show in English whatever the display locale is.
     */
    public static final String OPEN_COMMAND_LINE = "Open Command Line";
    public static final String MANAGE_PFRV3_POLICY = "Manage PfRv3 Policy";
    public static final String SHOW_UNKNOWN_APPLICATION_PORTS = "Show NBAR Unknown Ports";

    /**
     * These lookups run while MenuStrings itself initializes. getString throws
     * MissingResourceException for an absent key, so one missing key here makes the class fail to
     * load (ExceptionInInitializerError, then NoClassDefFoundError on later use), and every nested
     * class that reads RESOURCE fails with it.
     */
    public static final String DASHBOARD = RESOURCE.getString("Dashboard");
    public static final String MANAGE = RESOURCE.getString("Manage");
    public static final String EXPAND = RESOURCE.getString("Expand");
    public static final String COLLAPSE = RESOURCE.getString("Collapse");
    public static final String SEARCH = RESOURCE.getString("Search");
    public static final String OPTIONS = RESOURCE.getString("Options");

    /**
     * File menu labels, all from the bundle. Each nested class looks up its keys only on first
     * use, so a key missing from the bundle breaks only that class and only when it is first
     * touched.
     */
    public static final class File {
        public static final String FILE = RESOURCE.getString("File");
        public static final String ADD_DEVICE = RESOURCE.getString("AddDevice");
        /**
         * The key need not match the constant name: DEVICE_DISCOVERY shows the text stored under
         * "DiscoverDevices".
         */
        public static final String DEVICE_DISCOVERY = RESOURCE.getString("DiscoverDevices");
        public static final String IMPORT_DEVICES = RESOURCE.getString("ImportDevices");
        public static final String EXPORT_DEVICES = RESOURCE.getString("ExportDevices");
        public static final String MANAGE_DEVICE_DIALOG = RESOURCE.getString("ManageDevices");
        public static final String REFRESH_DEVICES = RESOURCE.getString("RefreshDevices");
        public static final String REMOVE_NETWORK_OBJECTS = RESOURCE.getString("RemoveNetworkObjects");
        public static final String EXIT = RESOURCE.getString("Exit");
    }

    /**
     * View menu labels; every constant here reads the bundle.
     */
    public static final class View {
        public static final String VIEW = RESOURCE.getString("View");
        public static final String SAVE_IMAGE = RESOURCE.getString("SaveImage");
        public static final String FIT_TO_VIEW = RESOURCE.getString("FitToView");
        public static final String RESET_LAYOUT = RESOURCE.getString("ResetLayout");
        public static final String SYNC_TO_MASTER_LAYOUT = RESOURCE.getString("SyncToMasterLayout");
        public static final String SAVE_AS_MASTER_LAYOUT = RESOURCE.getString("SaveAsMasterLayout");
        public static final String SHOW_BANDWIDTHS = RESOURCE.getString("ShowBandwidths");
        public static final String SHOW_ACLS = RESOURCE.getString("ShowAcls");
        public static final String SHOW_LEGENDS = RESOURCE.getString("ShowLegends");
        public static final String SCALE_NAMES = RESOURCE.getString("ScaleNames");
    }

    /**
     * Users menu labels, all from the bundle.
     */
    public static final class Users {
        public static final String USERS = RESOURCE.getString("Users");
        public static final String USER_MANAGEMENT = RESOURCE.getString("UserManagement");
        public static final String CHANGE_PASSWORD = RESOURCE.getString("ChangePassword");
    }

    /**
     * A mix of the two kinds. Reading ENABLE_QOS_POLLING or one of the apply/remove literals does
     * not initialize Qos, while reading QOS or any other bundle-backed label runs every lookup in
     * this class.
     */
    public static class Qos {
        public static final String QOS = RESOURCE.getString("Qos");
        public static final String ENABLE_QOS_POLLING = "Enable QoS Polling";
        public static final String CREATE_POLICY_FROM_TEMPLATE = RESOURCE.getString("CreatePolicyFromTemplate");
        public static final String CREATE_POLICY_FROM_APPLICATIONS = RESOURCE.getString("CreatePolicyFromApplications");
        /**
         * The two "using" labels have their own keys, "UsingInput" and "UsingOutput", so
         * translations can word them independently.
         */
        public static final String CREATE_POLICY_USING_INPUT = RESOURCE.getString("UsingInput");
        public static final String CREATE_POLICY_USING_OUTPUT = RESOURCE.getString("UsingOutput");
        public static final String ADJUST_INPUT_QOS = RESOURCE.getString("AdjustInputQos");
        public static final String ADJUST_OUTPUT_QOS = RESOURCE.getString("AdjustOutputQos");
        public static final String MANAGE_QOS = RESOURCE.getString("ManageQosSettings");
        public static final String REVERT_QOS_CONFIG = RESOURCE.getString("RevertQosConfiguration");
        /**
         * The singular and plural forms are separate literals, so a change to one leaves the other
         * as it is.
         */
        public static final String APPLY_POLICY_TO_INTERFACE = "Apply Policy to Interface...";
        public static final String APPLY_POLICY_TO_INTERFACES = "Apply Policy to Interfaces...";
        public static final String REMOVE_POLICY_FROM_INTERFACE = "Remove Policy from Interface...";
        public static final String REMOVE_POLICY_FROM_INTERFACES = "Remove Policy from Interfaces...";
        public static final String COPY_POLICY_TO_DEVICES = RESOURCE.getString("CopyPolicyToDevices");
        public static final String MANAGE_APPLICATION_RECOGNITION = RESOURCE.getString("ManageNbar");
        public static final String SET_MAX_RESERVED_BANDWIDTH = RESOURCE.getString("SetMaxReservedBandwidth");
        public static final String AUDIT = RESOURCE.getString("Audit");
    }

    /**
     * Flow menu labels. The PfRv3, ACL and DisplayFilter labels are literals and stay in English.
     */
    public static class Flow {
        public static final String FLOW = RESOURCE.getString("Flow");
        public static final String SHOW_MERGED_FLOWS = RESOURCE.getString("ShowMergedFlows");
        public static final String CONFIGURE_FLOW_EXPORT = RESOURCE.getString("ConfigureFlow");
        public static final String CONFIGURE_PFR_V3_WIZARD = "Configure PfRv3";
        public static final String LEARN_PFR_V3_SETTINGS = "Learn PfRv3 Settings";
        public static final String REFRESH_SYSTEM_VIEW = RESOURCE.getString("RefreshSystemViewFlows");
        public static final String COLOR_MAPPING = RESOURCE.getString("ColorMapping");
        public static final String HISTORICAL_PLAYBACK = RESOURCE.getString("HistoricalPlayback");
        public static final String CREATE_ACL = "Create ACL based on flow...";
        public static final String DATA_STATUS = RESOURCE.getString("DataStatus");


        /**
         * Holds only literals, so using it never looks up a bundle key and does not initialize
         * Flow or MenuStrings.
         */
        public static class DisplayFilter {
            public static final String CREATE_FILTER = "Create Display Filter";
            public static final String ADD_TO_CURRENT_FILTER = "Add to Current Display Filter";
            public static final String INBOUND_INTERFACE_FILTER = "Flows Inbound To This Interface";
            public static final String OUTBOUND_INTERFACE_FILTER = "Flows Outbound From This Interface";
            public static final String INBOUND_AND_OUTBOUND_INTERFACE_FILTER = "Flows Inbound and Outbound From This Interface";
        }
    }

    /**
     * Routing labels. Polling, single-interface route map and routing table labels are literals;
     * the plural route map labels and refresh labels come from the bundle.
     */
    public static class Routing {
        public static final String ROUTING = RESOURCE.getString("Routing");
        public static final String ENABLE_ROUTING_POLLING = "Enable Routing Polling";
        public static final String MANAGE_POLICY_BASED_ROUTING = RESOURCE.getString("ManagePolicyBasedRouting");
        public static final String APPLY_ROUTE_MAP_TO_INTERFACE = "Apply Route Map to Interface";
        public static final String REMOVE_ROUTE_MAP_FROM_INTERFACE = "Remove Route Map from Interface";
        public static final String APPLY_ROUTE_MAP_TO_INTERFACES = RESOURCE.getString("ApplyRouteMapToInterfaces");
        public static final String REMOVE_ROUTE_MAP_FROM_INTERFACES = RESOURCE.getString("RemoveRouteMapFromInterfaces");
        public static final String REFRESH_ROUTES = RESOURCE.getString("RefreshRoutes");
        public static final String REFRESH_ALL_ROUTES = RESOURCE.getString("RefreshAllRoutes");
        public static final String REFRESH_SPECIFIED_ROUTES = RESOURCE.getString("RefreshSpecifiedRoutes");
        public static final String SHOW_ROUTING_TABLE = "Show Routing Table";
    }

    /**
     * IP SLA labels. Only the polling toggle label is a literal.
     */
    public static class IpSla {
        public static final String IP_SLA = RESOURCE.getString("IpSla");
        public static final String ENABLE_IP_SLA_POLLING = "Enable IP SLA Polling";
        public static final String SETUP_QUICK_TEST = RESOURCE.getString("SetupQuickTest");
        public static final String MANAGE_TESTS = RESOURCE.getString("ManageTests");
        public static final String SETUP_RESPONDER = RESOURCE.getString("SetupResponder");
        public static final String SHOW_IP_SLA_TEST_STATUS = RESOURCE.getString("ShowIpSlaTestStatus");
        public static final String MANAGE_SYSTEM_TESTS = RESOURCE.getString("ManageSystemTests");
    }

    /**
     * ENABLE_LAN_POLLING and SHOW_VLAN_ASSOCIATION_LINKS are literals, so building those two
     * checkboxes loads no bundle. FIND_IP_MAC is looked up, so the first read of it initializes
     * this class and, if needed, MenuStrings and its bundle.
     */
    public static class Lan {
        public static final String LAN = RESOURCE.getString("Lan");
        public static final String ENABLE_LAN_POLLING = "Enable LAN Polling";
        public static final String SHOW_VLAN_ASSOCIATION_LINKS = "Show VLAN Association Links";
        public static final String FIND_IP_MAC = RESOURCE.getString("FindIpMac");
    }

    /**
     * Tools menu labels. Only PORT_ASSIGNMENTS is a literal.
     */
    public static class Tools {
        public static final String TOOLS = RESOURCE.getString("Tools");
        public static final String VIEW_ALERTS = RESOURCE.getString("ViewAlerts");
        public static final String CONFIGURE_ALERTS = RESOURCE.getString("ConfigureAlerts");
        public static final String VIEW_ADVISORIES = RESOURCE.getString("ViewAdvisories");
        public static final String USE_IP_MAPPINGS = RESOURCE.getString("UseIpMappings");
        public static final String EDIT_IP_MAPPINGS = RESOURCE.getString("EditIpMappings");
        public static final String USE_IP_BLACKLIST = RESOURCE.getString("UseIpBlacklist");
        public static final String EDIT_IP_BLACKLIST = RESOURCE.getString("EditIpBlacklist");
        public static final String MSI_ENDPOINTS = RESOURCE.getString("MsiEndpoints");
        /**
         * VSOM_MAPPINGS reads "EditVsomMappings", while USE_VSOM_MAPPINGS reads "UseVsomMappings".
         */
        public static final String VSOM_MAPPINGS = RESOURCE.getString("EditVsomMappings");
        public static final String USE_VSOM_MAPPINGS = RESOURCE.getString("UseVsomMappings");
        public static final String MANAGE_APPLICATION_GROUPS = RESOURCE.getString("ManageApplicationGroups");
        public static final String PORT_ASSIGNMENTS = "Port Assignments";
        public static final String MANAGE_CUSTOM_APPLICATIONS = RESOURCE.getString("ManageCustomApplications");
        public static final String DEFINE_CUSTOM_APPLICATION = RESOURCE.getString("DefineCustomApplication");
        public static final String ENABLE_DNS_RESOLUTION = RESOURCE.getString("EnableDnsResolution");
        public static final String SHOW_DNS_NAMES = RESOURCE.getString("ShowDnsNames");
    }

    /**
     * Device tools labels, all from the bundle.
     */
    public static final class DeviceTools {
        public static final String DEVICE_TOOLS = RESOURCE.getString("DeviceTools");

        public static final String SAVE_TO_STARTUP_CONFIG = RESOURCE.getString("SaveToStartupConfig");
        public static final String OPEN_DEVICE_WEB_PAGE = RESOURCE.getString("OpenDeviceWebPage");
        public static final String MANAGE_ACLS = RESOURCE.getString("ManageAcls");
    }

    /**
     * Statistics labels. A constant name does not always match its key: CBQOS_MIB_VIEWER shows the
     * text stored under "ShowAllInterfaces".
     */
    public static final class Statistics {
        public static final String STATISTICS = RESOURCE.getString("Statistics");
        public static final String VIEW_INTERFACE_DETAILS = RESOURCE.getString("ShowInterfaceDetails");
        public static final String CBQOS_MIB_VIEWER = RESOURCE.getString("ShowAllInterfaces");
        public static final String VIEW_ACL_STATISTICS = RESOURCE.getString("ShowAclStatistics");
        public static final String SHOW_CUSTOM_OID_CHARTS = RESOURCE.getString("ShowCustomOidCharts");
        public static final String CONFIGURE_CUSTOM_OID_POLLING = RESOURCE.getString("ManageCustomOidCharts");
    }

    /**
     * EXPAND_GROUP and COLLAPSE_GROUP are English literals and are separate from the top-level
     * localized EXPAND and COLLAPSE, so changing one pair leaves the other alone.
     * USE_FIXED_SIZE_COLLAPSED_GROUPS reads "UseSmallCollapsedGroups".
     */
    public static final class Groups {
        public static final String GROUP_MANAGEMENT = RESOURCE.getString("GroupManagement");
        public static final String EXPAND_ALL_GROUPS = RESOURCE.getString("ExpandAllGroups");
        public static final String COLLAPSE_ALL_GROUPS = RESOURCE.getString("CollapseAllGroups");
        public static final String EDIT_GROUPS = RESOURCE.getString("EditGroups");
        /**
         * The per-group expand and collapse labels and their persistent forms are all literals, so
         * they do not follow the display locale.
         */
        public static final String EXPAND_THIS_GROUP = "Expand This Group";
        public static final String EXPAND_GROUP = "Expand";
        public static final String PERSISTENT_EXPAND_GROUP = "Persistent Expand (disable auto-collapse)";
        public static final String COLLAPSE_GROUP = "Collapse";
        public static final String PERSISTENT_COLLAPSE_GROUP = "Persistent Collapse (disable auto-expand)";
        public static final String PERSISTENT_EXPAND_ALL_GROUPS = "Persistent Expand All (disable auto-collapse)";
        public static final String PERSISTENT_COLLAPSE_ALL_GROUPS = "Persistent Collapse All (disable auto-expand)";
        public static final String USE_FIXED_SIZE_COLLAPSED_GROUPS = RESOURCE.getString("UseSmallCollapsedGroups");
    }

    /**
     * Reports labels, all from the bundle.
     */
    public static final class Reports {
        public static final String REPORTS = RESOURCE.getString("Reports");
        public static final String SCHEDULE = RESOURCE.getString("Schedule");
        public static final String CUSTOM_DASHBOARD = RESOURCE.getString("CustomDashboard");
    }

    /**
     * Help menu labels, all from the bundle. A key missing here breaks only this class's first
     * use, not the other menus.
     */
    public static final class Help {
        public static final String HELP = RESOURCE.getString("Help");
        public static final String ADMIN_GUIDE = RESOURCE.getString("AdminGuide");
        public static final String USER_GUIDE = RESOURCE.getString("UserGuide");
        public static final String QUICK_START_GUIDE = RESOURCE.getString("QuickStartGuide");
        public static final String SUGGESTION_BOX = RESOURCE.getString("SuggestionBox");
        public static final String WEB_SITE = RESOURCE.getString("WebSite");
        public static final String SET_LOG_LEVEL = RESOURCE.getString("SetLogLevel");
        public static final String EXPORT_LOGS = RESOURCE.getString("ExportLogs");
        public static final String ABOUT_LIVEACTION = RESOURCE.getString("AboutLiveAction");
    }
}
