/*
 * Wraps one layer 2 QoS stats request so the node QoS distribution code can route it, which reads
 * the target devices through getDeviceSerials.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosDistributionRequest;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeLayer2QosStatsDistributionRequest implements NodeQosDistributionRequest {
    private final Layer2QosStatsRequest request;

    public NodeLayer2QosStatsDistributionRequest(Layer2QosStatsRequest request) {
        ValidationUtils.checkNull(request);
        this.request = request;
    }

    // From NodeQosDistributionRequest:

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // This is always a one-element list holding the wrapped request's serial. Arrays.asList
        // returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(request.getDeviceSerial());
    }

    // Public methods:

    public Layer2QosStatsRequest getRequest() {
        return request;
    }
}
