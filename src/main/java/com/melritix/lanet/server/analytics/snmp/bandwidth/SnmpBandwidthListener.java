/*
 * Declares the callback through which batches of bandwidth records are delivered to a consumer.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth;

public interface SnmpBandwidthListener {

    void snmpBandwidthEvent(SnmpBandwidthEvent event);

}
