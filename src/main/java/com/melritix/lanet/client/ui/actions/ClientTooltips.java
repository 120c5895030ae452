/*
 * Holds the fixed tooltip texts for client actions as public string constants on a class that
 * cannot be instantiated. Each action picks its text by constant name, and a few texts contain \n
 * to split them over two lines.
 */
package com.melritix.lanet.client.ui.actions;

public final class ClientTooltips {

    /**
     * Private and empty so no instance can be made; the class serves only as a namespace for the
     * constants below.
     */
    private ClientTooltips() { }

    /**
     * The text speaks of a device while this and several other names say router. Callers select
     * the constant by name, so renaming one means updating every reference to it.
     */
    public static final String ADD_NEW_ROUTER_TOOLTIP = "Start the Add New Device Wizard";
    public static final String ADD_MULTIPLE_DEVICES_TOOLTIP = "Start the Add Multiple Devices Wizard";
    public static final String REMOVE_ROUTER_TOOLTIP = "Remove the selected device";
    public static final String DISCOVER_DEVICE_TOOLTIP = "Discover new devices";
    public static final String MANAGE_DEVICE_TOOLTIP = "Manage the devices in the Application";
    public static final String VIEW_REPORTS_TOOLTIP = "View reports of historical data for selected item";
    public static final String REFRESH_ROUTER_TOOLTIP = "Get current data for selected device";
    public static final String REFRESH_ROUTERS_TOOLTIP = "Get current data for all devices";
    public static final String EDIT_ROUTER_TOOLTIP = "Modify the device connection settings and select interfaces to manage";
    public static final String EDIT_QOS_TOOLTIP = "Create and edit policies and classes";
    public static final String EDIT_INPUT_TOOLTIP = "Edit input bandwidth for a policy";
    public static final String EDIT_OUTPUT_TOOLTIP = "Edit output bandwidth for a policy";
    public static final String QOS_WIZARD_TOOLTIP = "Start the wizard to help you configure QoS on the selected interface";
    /**
     * The embedded \n puts the second half of the text on its own line; the policy snapshot text
     * below uses the same split.
     */
    public static final String LOAD_ROUTER_SNAPSHOT_TOOLTIP = "Change the device's policies and classes \nby loading a saved device configuration snapshot";
    public static final String LOAD_POLICY_SNAPSHOT_TOOLTIP = "Change the device's policies and classes \nby loading a saved device policy snapshot";
    public static final String APPLY_POLICY_TOOLTIP = "Choose a policy to apply to the selected interface";
    public static final String REMOVE_POLICY_TOOLTIP = "Remove the current policy from selected interface";
    public static final String SAVE_TO_STARTUP_TOOLTIP = "Save running-config to startup-config";
    public static final String ADD_POLICY_TOOLTIP = "Add a new policy to this device";
    public static final String COPY_POLICY_TOOLTIP = "Copy an existing policy to a new policy";
    public static final String RENAME_POLICY_TOOLTIP = "Rename an existing policy";
    /**
     * The line after \n warns that deletion is permanent, which sets this apart from removing a
     * policy from an interface.
     */
    public static final String DELETE_POLICY_TOOLTIP = "Remove a policy from the device.\nThis will permanently remove the policy.";
    /**
     * Two sentences split by \n, the second telling the user that drag-and-drop in the tree builds
     * the same hierarchy.
     */
    public static final String CREATE_HIERARCHICAL_TOOLTIP = "Create a hierarchical relationship between 2 policies. \nDragging-and-dropping policies in the tree will also create hierarchical policies.";
    public static final String REMOVE_HIERARCHICAL_TOOLTIP = "Remove the hierarchical relationship between 2 policies";
    public static final String SCHEDULE_POLICY_TOOLTIP = "Create a schedule to apply policies at specific times";
    public static final String EDIT_POLICY_PROPERTIES_TOOLTIP = "Edit the selected policy's properties";
    public static final String SAVE_ROUTER_SNAPSHOT_TOOLTIP = "Save a snapshot of the device's current configuration";
    public static final String CREATE_ACL_TOOLTIP = "Create and edit ACLs";
    public static final String SAVE_POLICY_SNAPSHOT_TOOLTIP = "Save a snapshot of the selected device policy";
    public static final String ADD_CLASS_TO_POLICY_TOOLTIP = "Add a new or existing class to the selected policy";
    /**
     * Adds a class to the device as a whole, whereas the constant above adds one to the selected
     * policy.
     */
    public static final String ADD_CLASS_TOOLTIP = "Add a new class to the device";
    public static final String COPY_CLASS_TOOLTIP = "Copy an existing class to a new class";
    /**
     * Pairs with REMOVE_CLASS_TOOLTIP below: deleting drops the class from the device, while
     * removing only detaches it from the policy and leaves it on the device.
     */
    public static final String DELETE_CLASS_TOOLTIP = "Permanently delete the selected class from the device";
    public static final String REMOVE_CLASS_TOOLTIP = "Remove the class from the selected policy (The class will still exist on the device).";
    public static final String DELETE_MATCH_TOOLTIP = "Permanently delete the selected match statement from the device";
    public static final String SET_MAX_RESERVED_BANDWIDTH_TOOLTIP = "Set the max reserved bandwidth for interfaces on the device";
    public static final String EDIT_NBAR_CONFIGURATION_TOOLTIP = "View and edit the NBAR Configuration for the device";
    /**
     * This name and VIEW_TERMINAL lack the _TOOLTIP suffix the other constants carry, yet they
     * hold tooltip text like the rest.
     */
    public static final String VIEW_CBQOS_MIB_VIEWER = "View the low level QoS statistics";
    public static final String MANAGE_APPLICATIONS_TOOLTIP = "View and edit application ports for the device";
    public static final String VIEW_UNKNOWN_PORTS_TOOLTIP = "View and edit unknown ports for the device";
    public static final String VIEW_TERMINAL = "Open a terminal connection to the device";
    public static final String EXTENDED_VIEW_TOOLTIP = "View historical data";
    public static final String VLAN_MEMBER_DIALOG_TOOLTIP = "View the VLAN member ports and QoS statistics";
    public static final String EXPORT_CONFIGURATIONS_TOOLTIP = "Export Configuration";
    public static final String IMPORT_CONFIGURATIONS_TOOLTIP = "Import Configuration";
}
