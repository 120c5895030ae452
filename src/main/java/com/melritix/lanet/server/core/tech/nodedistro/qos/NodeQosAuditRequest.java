/*
 * Wraps a QoS audit request as a node request and reads its device serials straight from the
 * wrapped request on every call.
 */
package com.melritix.lanet.server.core.tech.nodedistro.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosAuditRequest;

import java.util.List;

public class NodeQosAuditRequest implements NodeQosDistributionRequest {

    // Request
    private final QosAuditRequest request;

    /**
     * The request is stored without a check, so getDeviceSerials needs it to be non-null.
     */
    public NodeQosAuditRequest(final QosAuditRequest request) {
        this.request = request;
    }

    public QosAuditRequest getRequest() {
        return this.request;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return this.request.getDeviceSerials();
    }

}
