package com.melritix.lanet.server.monitor.snmpstore;

/**
 * This interface defines a monitor for the SNMP data store.
 * <p/>
 * <p/>
 * If the size of the SNMP data store exceeds a configured threshold, or the amount
 * of free space on the disk falls below one, an SnmpStoreMonitor is responsible for
 * alerting an administrator by firing advisories.
 */
public interface SnmpStoreMonitor {
}
