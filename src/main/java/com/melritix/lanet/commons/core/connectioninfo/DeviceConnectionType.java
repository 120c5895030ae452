/*
 * Names the three connection kinds that key a device's SNMP and CLI connection data.
 */
package com.melritix.lanet.commons.core.connectioninfo;

public enum DeviceConnectionType {

    SNMP,

    CLI_MONITOR,

    CLI_CONFIG

}
