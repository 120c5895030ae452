/*
 * Declares how a caller subscribes to bandwidth events and gets back a subscription handle.
 */
package com.melritix.lanet.server.analytics.snmp.bandwidth;

public interface SnmpBandwidthSource {

    SnmpBandwidthSubscription subscribe(SnmpBandwidthSubscriptionRequest subscriptionRequest);

}
