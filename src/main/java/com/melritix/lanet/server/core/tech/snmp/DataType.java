/*
 * Labels each point written out: real data, or a zero marking an event.
 */
package com.melritix.lanet.server.core.tech.snmp;

public enum DataType {
    DATA, POLL_START, POLL_STOP, DEVICE_POLL_ERROR, INTERFACE_POLL_ERROR, POLICY_REMOVED;
}
