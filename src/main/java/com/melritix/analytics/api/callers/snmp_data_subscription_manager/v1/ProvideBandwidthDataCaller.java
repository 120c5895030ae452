/*
 * Wraps the SNMP data subscription manager stub's client-streaming provideBandwidthData call in a
 * caller. The type arguments put the response type before the request type, and all call handling
 * is left to ClientStreamingCaller.
 */
package com.melritix.analytics.api.callers.snmp_data_subscription_manager.v1;

import com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthRequest;
import com.melritix.analytics_api.snmp_data_subscription_manager.v1.BandwidthResponse;
import com.melritix.analytics_api.snmp_data_subscription_manager.v1.SnmpDataSubscriptionManagerGrpc;
import com.melritix.commons.grpc.caller.ClientStreamingCaller;

import net.jcip.annotations.ThreadSafe;

/**
 * Client caller for {@link SnmpDataSubscriptionManagerGrpc.SnmpDataSubscriptionManagerStub#provideBandwidthData}.
 */
@ThreadSafe
public class ProvideBandwidthDataCaller extends ClientStreamingCaller<BandwidthResponse, BandwidthRequest> {

    /**
     * Creates a client caller for {@link SnmpDataSubscriptionManagerGrpc.SnmpDataSubscriptionManagerStub#provideBandwidthData}.
     */
    public ProvideBandwidthDataCaller(SnmpDataSubscriptionManagerGrpc.SnmpDataSubscriptionManagerStub stub) {
        // The subclass keeps only this method reference, so calls go through whichever stub
        // instance is passed in.
        super(stub::provideBandwidthData);
    }
}
