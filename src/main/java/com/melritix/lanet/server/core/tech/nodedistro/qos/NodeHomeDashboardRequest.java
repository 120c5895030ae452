/*
 * Pairs a QoS query request with a list of device serials. The base constructor records the
 * interval and a rounded end time, and getDeviceSerials returns the copied serials.
 */
package com.melritix.lanet.server.core.tech.nodedistro.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.request.QosQueryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NodeHomeDashboardRequest extends NodeQosQueryRequest {

    // Request
    private final QosQueryRequest qosQueryRequest;

    // Mirrored data
    private final List<DeviceSerial> deviceSerials;

    public NodeHomeDashboardRequest(final QosQueryRequest qosQueryRequest, final Set<DeviceSerial> deviceSerialsToQueryFor) {

        super(qosQueryRequest);

        this.qosQueryRequest = qosQueryRequest;

        // A null set leaves the list null, which is also what the base class returns. Otherwise
        // the set is copied into a list in its iteration order, so later changes to the caller's
        // set are not seen.
        if (deviceSerialsToQueryFor != null) {
            this.deviceSerials = new ArrayList<>(deviceSerialsToQueryFor);
        } else {
            this.deviceSerials = null;
        }

    }

    public QosQueryRequest getQosQueryRequest() {
        return this.qosQueryRequest;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return this.deviceSerials;
    }

}
