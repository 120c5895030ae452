/*
 * Holds the fixed names, separators and messages shared by the device discovery engine as static
 * constants that are never instantiated. File-name groups cover configuration files, vendor
 * artifacts and log files, while string separators define how IP lists, ranges, serial numbers and
 * SNMP credentials are joined or split.
 */
package com.melritix.lanet.commons.core.discoverymanager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

/**
 * A container for literal constants that are used inside the device discovery engine.
 *
 */
public class DeviceDiscoveryEngineConstants {

    /**
     * Throwing rather than just being private makes even reflective instantiation fail.
     */
    private DeviceDiscoveryEngineConstants() {
        // Prevent instanciation - this is a static constants container
        throw new AssertionError();
    }

    /**
     * The device discovery configuration files
     */
    public static final String DEFAULT_CONFIG_FILE_NAME = "defaults.cfg";
    public static final String USER_CONFIG_FILE_NAME = "userConfig.cfg";
    public static final String DEFAULT_INTERFACE_LOOKUP_FILE_NAME = "ianaiftypes";

    /**
     * File names related to netferret vendor artifacts
     */
    public static final String SNMPROOT_VSP_FILE_NAME = "SNMPRoot.vsp";
    /**
     * "SNMPRoot.vspx" does not end with NETFERRET_VSP_FILE_EXTENSION_WITH_DOT, so a suffix check
     * on ".vsp" matches only SNMPROOT_VSP_FILE_NAME.
     */
    public static final String SNMPROOT_VSPX_FILE_NAME = "SNMPRoot.vspx";
    public static final String BAYROUTER_CARD = "bayRouter_card.enum";
    public static final String BAYROUTER_CHASSIS = "bayRouter_chassis.enum";
    public static final String CISCO_CARD = "cisco_card.enum";
    public static final String CISCO_CHASSIS = "cisco_chassis.enum";
    public static final String VIPTELA_SYSTEM_CARD = "viptela_systemCard.enum";
    public static final String VIPTELA_SYSTEM_MODEL = "viptela_systemModel.enum";
    public static final String SAWS = "saws.scc";
    public static final String MANIFEST = "manifest.txt";
    /**
     * Lists the eight static vendor files in a fixed order: the six enum files, saws and the
     * manifest; the two SNMPRoot files are not in it.
     */
    public static final ImmutableList<String> VENDOR_STATIC_FILES =
            CollectionUtils.toImmutableList(BAYROUTER_CARD, BAYROUTER_CHASSIS, CISCO_CARD, CISCO_CHASSIS, VIPTELA_SYSTEM_CARD, VIPTELA_SYSTEM_MODEL, SAWS, MANIFEST);

    /**
     * Generic definitions across all DD engine
     */
    public static final String GENERIC_UNKNOWN_OS = "Unknown OS";
    /**
     * The trailing dot lets a numeric suffix be appended directly, producing a dotted OID without
     * adding another separator.
     */
    public static final String OID_ENTERPRISES_PREFIX = "1.3.6.1.4.1.";
    public static final int DEFAULT_RANGE_DISCOVERY_HOP_NUMBER = 0;
    public static final String GENERIC_EMPTY_STRING_VALUE = "";
    public static final String OID_PREFIX = ".";
    public static final String IP_CONCATENATOR = ",";
    public static final String IP_RANGE_SEPARATOR = "-";
    public static final String SERIAL_NUMBER_CONCATENATOR = ":";
    /**
     * Credential fields are tab-separated, so a field value containing a tab would split
     * incorrectly.
     */
    public static final String SNMP_CREDENTIAL_DELIMITER = "\t";
    public static final String SNMP_V2_STRING_REPRESENTATION = "2";
    public static final String SNMP_V3_STRING_REPRESENTATION = "3";
    /**
     * This is a single space character, not the same value as GENERIC_EMPTY_STRING_VALUE.
     */
    public static final String SNMP_V3_EMPTY_CONTEXTNAME = " ";
    /**
     * Valid ports fall in 0 to 65535, so -1 cannot collide with a real port number.
     */
    public static final int INVALID_SNMP_PORT_NUMBER = -1;

    /**
     * Logging definitions for the device discovery engine modules
     */
    public static final String LOG_FILE_NAME = "LiveActionServerDeviceDiscovery";
    public static final String STACK_EXCEPTION_LOG_FILE_NAME = "LiveActionServerDeviceDiscoveryStack";
    public static final String ERROR_LOG_FILE_NAME = "LiveActionServerDeviceDiscoveryError";
    /**
     * The extension includes its dot, so it can be appended straight to the three log base names
     * above, for example giving "LiveActionServerDeviceDiscoveryError.log".
     */
    public static final String LOG_FILE_EXTENSION = ".log";

    /**
     * Messaging definitions for device discovery
     */
    public static final String DEVICE_DISCOVERY_INITIALIZATION_ERROR_TITLE = "Device Discovery Server Initialization Error";
    public static final String DEVICE_DISCOVERY_INITIALIZATION_ERROR_MESSAGE = "Device discovery might not work properly since there were device discovery file operation errors during server start up. Please check the server log to identify the specific problems that occurred.";
    public static final String DEVICE_DISCOVERY_SETTINGS_PROPAGATION_ERROR_TITLE = "Device Discovery Configuration Propagation Error";
    public static final String DEVICE_DISCOVERY_CONFIGURATION_READ_ERROR_TITLE = "Device Discovery Configuration File Read Error";

    /**
     * Netferret vsp related constants specifically defined for the server deviced discovery module
     */
    public static final String NETFERRET_VSP_FILE_EXTENSION = "vsp";
    /**
     * Built from the extension at class initialization, so "vsp" becomes ".vsp", and changing the
     * extension changes both constants together.
     */
    public static final String NETFERRET_VSP_FILE_EXTENSION_WITH_DOT = "." + NETFERRET_VSP_FILE_EXTENSION;

} //End of the DeviceDiscoveryEngineConstants class.
