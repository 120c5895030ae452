/*
 * Carries a site bandwidth chart request together with a map of device containers keyed by serial.
 * Both are null-checked, stored as given, and handed back through the getters.
 */
package com.melritix.lanet.server.core.tech.nodedistro.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.request.QosSiteBwChartRequest;
import com.melritix.lanet.server.core.qos.QosQueryDeviceContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NodeQosSiteBwChartRequest implements NodeQosDistributionRequest {

    // Request
    private final QosSiteBwChartRequest request;

    // Device containers by serial
    private final Map<DeviceSerial, QosQueryDeviceContainer> deviceContainerMap;

    public NodeQosSiteBwChartRequest(final QosSiteBwChartRequest request, final Map<DeviceSerial, QosQueryDeviceContainer> deviceContainerMap) {

        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(deviceContainerMap);

        this.request = request;
        this.deviceContainerMap = deviceContainerMap;

    }

    public QosSiteBwChartRequest getRequest() {
        return this.request;
    }

    public Map<DeviceSerial, QosQueryDeviceContainer> getDeviceContainerMap() {
        return this.deviceContainerMap;
    }

    /**
     * Always returns a new empty list. The serials this request covers are the keys of the device
     * container map.
     */
    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return new ArrayList<>();
    }

}
