/*
 * Identifies the flow, alert and SNMP stores used for historical data.
 */
package com.melritix.lanet.server.core.devicestore;

public enum DbStoreId {

    FLOW_STORE,

    ALERT_STORE,

    SNMP_STORE;
}
