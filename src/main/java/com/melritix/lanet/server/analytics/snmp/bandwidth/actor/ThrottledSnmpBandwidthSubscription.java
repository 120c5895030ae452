package com.melritix.lanet.server.analytics.snmp.bandwidth.actor;

import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSubscription;

/**
 * Adds a per-event consumption signal to an SNMP bandwidth subscription.
 */
interface ThrottledSnmpBandwidthSubscription extends SnmpBandwidthSubscription {

    /**
     * Indicates to the subscription that an event from it has been consumed.
     */
    void snmpBandwidthEventConsumed();

}
