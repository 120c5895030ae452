/*
 * Single type for a device reachable through both CLI and SNMP messaging.
 */
package com.melritix.lanet.server.core.messenger;

import com.melritix.lanet.commons.core.messenger.CliMessenger;

public interface DeviceMessenger extends CliMessenger, SnmpMessenger {
}
