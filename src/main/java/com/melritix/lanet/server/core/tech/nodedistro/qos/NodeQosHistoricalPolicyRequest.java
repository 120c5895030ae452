/*
 * Wraps a QoS historical policy request for a single device and exposes that device's serial as a
 * one-element list.
 */
package com.melritix.lanet.server.core.tech.nodedistro.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.request.QosHistoricalPolicyRequest;

import java.util.ArrayList;
import java.util.List;

public class NodeQosHistoricalPolicyRequest implements NodeQosDistributionRequest {

    // Serial of the requested device
    private final List<DeviceSerial> serials = new ArrayList<>();

    // Request
    private final QosHistoricalPolicyRequest request;

    /**
     * The request is dereferenced here, so it must not be null. The list is filled once and holds
     * exactly the value getSerial returns, null included.
     */
    public NodeQosHistoricalPolicyRequest(final QosHistoricalPolicyRequest request) {

        this.request = request;

        // Grab serial
        this.serials.add(this.request.getSerial());

    }

    public QosHistoricalPolicyRequest getRequest() {
        return this.request;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return this.serials;
    }

}
