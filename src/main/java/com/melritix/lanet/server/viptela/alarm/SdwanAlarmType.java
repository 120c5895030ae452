/*
 * Catalogue of SD-WAN alarm types, each holding a key, a readable value and a description, with a
 * case-insensitive lookup from key text to constant. A static map is filled once, when the class
 * initialises, by uppercasing every constant's key. getSdwanAlarmTypeFromString uppercases its
 * argument and reads that map, so only keys resolve, not values or constant names.
 * ViptelaAlarmsManagerImpl holds a set of these constants and compares each polled alarm's rule
 * name against both key and value.
 */
package com.melritix.lanet.server.viptela.alarm;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("Duplicates")
public enum SdwanAlarmType implements Serializable {

    /**
     * Each constant passes key, value and description in that order; the key is what the lookup
     * map indexes, so BFD_Node_Up is stored under BFD_NODE_UP and both "bfd_node_up" and
     * "BFD_NODE_UP" resolve here.
     */
    BFD_NODE_UP("BFD_Node_Up", "BFD Node Up", "A BFD session for a router transitioned to the Up state"),
    /**
     * Up and Down are separate constants for each BFD scope (node, between sites, TLOC, site), so
     * selecting only one direction lets only that direction's alarms through the manager's filter.
     */
    BFD_NODE_DOWN("BFD_Node_Down", "BFD Node Down", "All BFD sessions for a router are in the Down state. This means that no data traffic can be sent to or transmitted from that router"),
    BFD_BETWEEN_SITES_UP("BFD_Between_Sites_Up", "BFD Between Sites Up", "A BFD session on a router between two sites transitioned to the Up state"),
    BFD_BETWEEN_SITES_DOWN("BFD_Between_Sites_Down", "BFD Between Sites Down", "All BFD sessions on all routers between two sites are in the Down state. This means that no data traffic can be sent to or transmitted between those two routers"),
    BFD_TLOC_UP("BFD_TLOC_Up", "BFD TLOC Up", "A BFD session for a TLOC transitioned to the Up state"),
    BFD_TLOC_DOWN("BFD_TLOC_Down", "BFD TLOC Down", "All BFD sessions for a TLOC (transport tunnel identified by a color) are in the Down state. This means that no data traffic can be sent to or transmitted from that transport tunnel"),
    BFD_SITE_UP("BFD_Site_Up", "BFD Site Up", "A BFD session on a router in a site transitioned to the Up state"),
    BFD_SITE_DOWN("BFD_Site_Down", "BFD Site Down", "All BFD sessions on all vEdge routers in a site are in the Down state. This means that no data traffic can be sent to or transmitted from that site"),
    /**
     * Control connection types keep the same Up/Down pairing per scope; lookups use the key text,
     * not the constant name, so CONTROL_VSMARTS_UP is found by Control_Vsmarts_Up.
     */
    CONTROL_VSMART_UP("Control_Vsmart_Up", "Control Vsmart Up", "A control connection from a vSmart controller in the overlay network transitioned to the Up state"),
    CONTROL_VSMART_DOWN("Control_Vsmart_Down", "Control Vsmart Down", "All control connections from a vSmart controller in the overlay network are in the Down state"),
    CONTROL_TLOC_UP("Control_TLOC_Up", "Control TLOC Up", "A control connection for a TLOC is in the Up state"),
    CONTROL_TLOC_DOWN("Control_TLOC_Down", "Control TLOC Down", "All control connections for a TLOC are in the Down state"),
    CONTROL_SITE_UP("Control_Site_Up", "Control Site Up", "A control connection from the vManage NMS and the vBond orchestrator in the site transitioned to the Up state"),
    CONTROL_SITE_DOWN("Control_Site_Down", "Control Site Down", "All control connections from all Viptela devices in a site are in the Down state.This means that no control or data traffic can be sent to or transmitted from that site"),
    CONTROL_NODE_UP("Control_Node_Up", "Control Node Up", "At least one control connection for a vEdge router transitioned to the Up State"),
    CONTROL_NODE_DOWN("Control_Node_Down", "Control Node Down", "All control connections for a vEdge router are in the Down state"),
    CONTROL_VMANAGE_UP("Control_Vmanage_Up", "Control Vmanage Up", "A control connection from a vManage NMS transitioned to the Up state"),
    CONTROL_VMANAGE_DOWN("Control_Vmanage_Down", "Control Vmanage Down", "All control connections from a vManage NMS are in the Down state"),
    CONTROL_VSMARTS_UP("Control_Vsmarts_Up", "Control Vsmarts Up", "Control connection from all vSmart controllers in the overlay network transition to the Up state"),
    /**
     * There is no CONTROL_ALL_VSMARTS_UP constant; the matching Up type is CONTROL_VSMARTS_UP
     * above.
     */
    CONTROL_ALL_VSMARTS_DOWN("Control_All_Vsmarts_Down", "Control All Vsmarts Down", "All control connections from all vSmart controllers in the overlay network are in the Down state. This means that the overlay network cannot function"),
    /**
     * Three OMP types cover all vSmart controllers: OMP_VSMARTS_UP, OMP_ALL_VSMARTS_UP and
     * OMP_ALL_VSMARTS_DOWN. Their keys differ only in the All_ segment, so a rule name must
     * include or omit it exactly to match.
     */
    OMP_SITE_UP("OMP_Site_Up", "OMP Site Up", "At least one OMP connection to vSmart controllers from all nodes in the site is in the Up state"),
    OMP_SITE_DOWN("OMP_Site_Down", "OMP Site Down", "All OMP connections to vSmart controllers from all nodes in the a are in the Down state. This means that that site cannot participate in the overlay network"),
    OMP_NODE_UP("OMP_Node_Up", "OMP Node Up", "At least one OMP connection for a vEdge router is in the Up state"),
    OMP_NODE_DOWN("OMP_Node_Down", "OMP Node Down", "All OMP connections for a vEdge router are in the Down state"),
    OMP_VSMARTS_UP("OMP_Vsmarts_Up", "OMP Vsmarts Up", "At least one OMP connection from all vSmart controllers in the overlay network is in the Up state"),
    OMP_ALL_VSMARTS_UP("OMP_All_Vsmarts_Up", "OMP All Vsmarts Up", "OMP connection from all vSmart controllers in the overlay network transition to the Up state"),
    OMP_ALL_VSMARTS_DOWN("OMP_All_Vsmarts_Down", "OMP All Vsmarts Down", "All OMP connections from all vSmart controllers in the overlay network are in the Down state. This means that the overlay network cannot function"),
    BGP_ROUTER_UP("BGP_Router_Up", "BGP Router Up", "A BGP session on a router transitioned to the Up state"),
    BGP_ROUTER_DOWN("BGP_Router_Down", "BGP Router Down", "All BGP sessions on a router are in the Down state"),
    OSPF_ROUTER_UP("OSPF_Router_Up", "OSPF Router Up", "An OSPF connection on a router transitioned to the Up state"),
    OSPF_ROUTER_DOWN("OSPF_Router_Down", "OSPF Router Down", "All OSPF connections on a router are in the Down state"),
    /**
     * Each state-change type covers both directions in one constant; the severity named in the
     * description is only text, as the enum has no severity field.
     */
    OMP_STATE_CHANGE("OMP_State_Change", "OMP State Change", "The administration or operational state of an OMP session between a vSmart controller and a vEdge router has changed, from Up to Down (Critical) or Down to Up (Medium)"),
    CONTROL_VBOND_STATE_CHANGE("Control_vBond_State_Change", "Control vBond State Change", "A control connection on a vBond orchestrator transitioned to the Down state (Critical) or the Up state (Major)"),
    SYSTEM_IP_REUSE("System_IP_Reuse", "System IP Reuse", "The same system IP address is being used by more than one device in the overlay network"),
    /**
     * Keys match character for character apart from case, so the hyphen in System-IP_Change is
     * required and "System_IP_Change" resolves to nothing; the same holds for Site-ID_Change and
     * Domain-ID_Change.
     */
    SYSTEM_IP_CHANGE("System-IP_Change", "System IP Change", "The system IP address on a controller or router changed"),
    SITE_ID_CHANGE("Site-ID_Change", "Site-ID Change", "A site identifier in the overlay network changed"),
    PIM_INTERFACE_STATE_CHANGE("Pim_Interface_State_Change", "PIM Interface State Change", "The state of a PIM interface changed"),
    INTERFACE_ADMIN_STATE_CHANGE("Interface_Admin_State_Change", "Interface Admin State Change", "The administrative status of an interface in a controller or router changed from up to down (Critical) or down to up (Medium)"),
    INTERFACE_STATE_CHANGE("Interface_State_Change", "Interface State Change", "The administrative or operational status of an interface changed"),
    /**
     * Lookup uses the key DHCP_Server_State_Change, so the constant's own name,
     * DHCP_SERVER_STATE_CHANGED, gives null from getSdwanAlarmTypeFromString.
     */
    DHCP_SERVER_STATE_CHANGED("DHCP_Server_State_Change", "DHCP Server State Change", "The state of a DHCP server changed"),
    DOMAIN_ID_CHANGE("Domain-ID_Change", "Domain-ID Change", "A domain identifier in the overlay network changed"),
    DISK_USAGE("Disk_Usage", "Disk Usage", "The disk usage load on a controller or device has reached a critical level that could impair or shut down functionality, or a medium level that could impair functionality"),
    MEMORY_USAGE("Memory_Usage", "Memory Usage", "The memory usage on a controller or device has reached a critical level that could impair or shut down functionality, or a medium level that could impair functionality"),
    CPU_LOAD("CPU_Load", "CPU Load", "The CPU load on a controller or device has reached a critical level that could impair or shut down functionality, or a medium level that could impair functionality"),
    VEDGE_SERIAL_FILE_UPLOADED("vEdge_Serial_File_Uploaded", "vEdge Serial File Uploaded", "The WAN Edge serial number file was uploaded to the vManage server"),
    /**
     * The key contains a slash, so the lookup string must be vSmart/vManage_Serial_File_Uploaded,
     * in any letter case.
     */
    VSMART_VMANAGE_SERIAL_FILE_UPLOADED("vSmart/vManage_Serial_File_Uploaded", "vSmart/vManage Serial File Uploaded", "A vManage NMS uploaded the file containing certificate serial numbers for the vManage NMSs and vSmart controllers in the overlay network"),
    CLONED_VEDGE_DETECTED("Cloned_Vedge_Detected", "Cloned Vedge Detected", "A duplicate router that has the same chassis and serial numbers and the same system IP address has been detected"),
    /**
     * This key uses spaces and equals its value, so the manager's key-or-value comparison finds
     * the same text either way; Device Activation Failed, Default App List Update, Cloud On Ramp
     * and ZTP Upgrade Failed are built the same way.
     */
    DEVICE_UPGRADE_FAILED("Device Upgrade Failed", "Device Upgrade Failed", "The software upgrade on a router failed"),
    DEVICE_ACTIVATION_FAILED("Device Activation Failed", "Device Activation Failed", "Activation of a software image on a controller or device failed"),
    NEW_CSR_GENERATED("New_CSR_Generated", "New CSR Generated", "A controller or router generated a certificate signing request (CSR)"),
    ROOT_CERT_CHAIN_INSTALLED("Root_Cert_Chain_Installed", "Root Cert Chain Installed", "The file containing the root certificate key chain was installed on a controller or router"),
    ROOT_CERT_CHAIN_UNINSTALLED("Root_Cert_Chain_Uninstalled", "Root Cert Chain Uninstalled", "The file containing the root certificate key chain was removed from a controller or router"),
    CLEAR_INSTALLED_CERTIFICATE("Clear_Installed_Certificate", "Clear Installed Certificate", "All certificates on a controller or device, including the public and private keys and the root certificate, have been cleared, and the device has returned to the factory-default state"),
    DEFAULT_APP_LIST_UPDATE("Default App List Update", "Default App List Update", "The default application and application family lists, which are used in application-aware routing policy, have changed"),
    /**
     * The key begins with lowercase aaa, but both the stored key and the argument are uppercased,
     * so AAA_ADMIN_PASSWORD_CHANGE resolves here.
     */
    AAA_ADMIN_PASSWORD_CHANGE("aaa_Admin_Password_Change", "aaa Admin Password Change", "The password for the AAA user admin changed on a router or controller"),
    UNSUPPORTED_SFP_DETECTED("Unsupported_SFP_Detected", "Unsupported SFP Detected", "The software detected an unsupported transceiver in a hardware router"),
    SYSTEM_REBOOT_ISSUED("System_Reboot_Issued", "System Reboot Issued", "A device rebooted, either initiated by the device (Critical) or by a user (Medium)"),
    CLOUD_ON_RAMP("Cloud On Ramp", "Cloud On Ramp", "The Cloud onRamp service was started on a router"),
    ORG_NAME_CHANGE("Org_Name_Change", "Org Name Change", "The organization name used in the certificates for all overlay network devices changed"),
    ZTP_UPGRADE_FAILED("ZTP Upgrade Failed", "ZTP Upgrade Failed", "A software upgrade using ZTP failed on a controller or router"),
    PSEUDO_COMMIT_STATUS("Pseudo_Commit_Status", "Pseudo Commit Status", "The vManage NMS has started pushing a device configuration template to a controller or router. The NMS pushes a tentative configuration (called the pseudo commit) to the device and starts the rollback timer. If , with the new configuration, the control connections between the device and the vManage NMS come up, the tentative configuration becomes permanent. If the control connections do not come up, the tentative configuration is removed, and the device's configuration is rolled back to the previous configuration (that is, to the last known working)"),
    TEMPLATE_ROLLBACK("Template_Rollback", "Template Rollback", "The attaching of a device configuration template to a router did not succeed in the configured rollback time, and as a result, the configuration on the device was not updated, but instead was rolled back to the previous configuration"),
    /**
     * A new constant needs a key that differs, ignoring case, from every existing key; otherwise
     * the static block's later put replaces the earlier entry.
     */
    PROCESS_RESTART("Process_Restart", "Process Restart", "A process (daemon) on a controller or router restarted");

    /**
     * Identifier that alarm rule names are matched against, ignoring case, both by the lookup map
     * and by the manager's filter.
     */
    final String key;
    /**
     * Readable name; the manager's filter accepts it as a match, but getSdwanAlarmTypeFromString
     * does not.
     */
    final String value;
    final String description;

    /**
     * Static initialisers run in textual order, so the map must be declared and created before the
     * block that fills it. Enum constructors cannot use this static map, so filling happens in
     * that block, after every constant exists.
     */
    final static Map<String, SdwanAlarmType> SDWAN_ALARM_TYPE_MAP = new HashMap<>();
    static {
        // values() returns the constants in declaration order, so when two keys clash the later
        // constant wins.
        for (SdwanAlarmType type : values()) {
            SDWAN_ALARM_TYPE_MAP.put(type.getKey().toUpperCase(), type);
        }
    }


    /**
     * Runs once per constant during class initialisation, before the map exists, so constants
     * cannot register themselves here.
     */
    SdwanAlarmType(String key, String value, String description) {
        this.key = key;
        this.value = value;
        this.description = description;
    }

    /**
     * Returns the constant whose key equals the argument ignoring case, or null when none does;
     * for example, "cpu_load" gives CPU_LOAD, while the value "CPU Load" gives null because values
     * are not indexed.
     */
    public static SdwanAlarmType getSdwanAlarmTypeFromString(final String sdwanAlarmTypeString) {
        ValidationUtils.checkNull(sdwanAlarmTypeString);

        return SDWAN_ALARM_TYPE_MAP.get(sdwanAlarmTypeString.toUpperCase());
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
