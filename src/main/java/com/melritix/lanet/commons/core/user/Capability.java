package com.melritix.lanet.commons.core.user;

/**
 * Inserting, removing or reordering constants shifts ordinal() and the iteration order of EnumSet
 * and EnumMap. Java serialization of enums uses the constant's name, so renaming one breaks any
 * serialized Capability sets that are read back.
 */
public enum Capability {
    MANAGE_NODES,

    // BCM Capabilities
    DISCOVER_DEVICE,
    ADD_EDIT_REMOVE_DEVICE,
    CONFIGURE_REMOTE_DEVICE_BASIC,
    CONFIGURE_REMOTE_DEVICE_ADVANCED,

    // Administration tab
    MANAGE_OTHER_USER_ACCOUNTS,
    MANAGE_CURRENT_USER_ACCOUNT,
    CONFIGURE_LOGIN_SETTINGS,
    CONFIGURE_SESSION_SETTINGS,
    MANAGE_DNS_SETTINGS,
    MANAGE_ALERTS,
    CONFIGURE_EMAIL,
    MANAGE_IP_MAPPING,
    MANAGE_APPLICATION_GROUPS,
    EXPORT_IMPORT_CONFIGURATIONS,
    GROUP_MANAGEMENT,
    MASTER_TOPOLOGY_LAYOUT_MANAGEMENT,
    TOPOLOGY_LAYOUT_MANAGEMENT,
    PORT_ASSIGNMENTS,
    CUSTOM_APPLICATIONS,
    MANAGE_GNO,
    MANAGE_ANNOTATIONS,
    MANAGE_FLOW_FILTERS,
    MANAGE_TAGGING,

    // Preferences tab
    MANAGE_SITE,
    MANAGE_DATABASE,
    MANAGE_PREFERENCES,

    // Reporting tab
    MANAGE_REPORTS,
    SCHEDULE_REPORTS,

    // manage IpSLA dashboard data
    MANAGE_IPSLA_DASHBOARD,
    // copy requests for flow dashboard
    CONFIGURE_FLOW_DASHBOARD_SOURCE,
    //manage MSI endpoints
    MANAGE_MSI_ENDPOINTS,
    //manage VSOM watched servers
    MANAGE_VSOM_SERVERS,
    //override topology subnet computation rules
    OVERRIDE_TOPOLOGY_SUBNETS,
    //manage business hours (create, edit, remove)
    MANAGE_BUSINESS_HOURS,
    //manage ldap poller
    MANAGE_LDAP_POLLER,
    //manage windows poller
    MANAGE_WMIC_POLLER,
    //manage licenses and advanced features
    MANAGE_LICENSES,
    //general system management
    SYSTEM_MANAGEMENT,
    // user audit
    USER_AUDIT,
    // manage long-term reports
    MANAGE_LONG_TERM_REPORTS,
    // manage poller custom OIDs
    CONFIGURE_CUSTOM_OIDS,
    // manage profiler capability
    MANAGE_PROFILER,
    //maintenance mode
    MAINTENANCE_MODE,

    //Manage AAA authentication
    MANAGE_AAA_AUTHENTICATION
}
