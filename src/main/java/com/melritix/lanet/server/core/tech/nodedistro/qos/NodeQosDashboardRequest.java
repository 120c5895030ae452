/*
 * Pairs a QoS query request with a list of device serials for a dashboard query. The base
 * constructor records the interval and a rounded end time, and getDeviceSerials returns the copied
 * list.
 */
package com.melritix.lanet.server.core.tech.nodedistro.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.request.QosQueryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NodeQosDashboardRequest extends NodeQosQueryRequest {

    // Request
    private final QosQueryRequest qosQueryRequest;

    private final List<DeviceSerial> deviceSerials;

    public NodeQosDashboardRequest(final QosQueryRequest qosQueryRequest, final Set<DeviceSerial> serials) {

        super(qosQueryRequest);

        this.qosQueryRequest = qosQueryRequest;

        // Null stays null, as in the base class. A set is copied, so later changes to it are not
        // seen.
        if (serials != null) {
            this.deviceSerials = new ArrayList<>(serials);
        } else {
            this.deviceSerials = null;
        }

    }

    public QosQueryRequest getQosQueryRequest() {
        return qosQueryRequest;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

}
