/*
 * Marker type shared by the version-specific SNMP credential settings classes.
 */
package com.melritix.lanet.server.rest.responses.snmp;

public interface SnmpCredentialsStoreResponseSettings {
}
