/*
 * Pairs the usage and interface query properties that one combined device query needs. Both are
 * passed to ValidationUtils.checkNull before being stored in final fields, and no setters exist,
 * so the pair is fixed after construction.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.commons.util.ValidationUtils;

public class DeviceCombinedQueryProperties {

    private final DeviceUsageQueryProperties deviceUsageQueryProperties;
    private final DeviceInterfaceQueryProperties deviceInterfaceQueryProperties;


    public DeviceCombinedQueryProperties(DeviceUsageQueryProperties deviceUsageQueryProperties, DeviceInterfaceQueryProperties deviceInterfaceQueryProperties) {
        ValidationUtils.checkNull(deviceUsageQueryProperties);
        ValidationUtils.checkNull(deviceInterfaceQueryProperties);
        this.deviceUsageQueryProperties = deviceUsageQueryProperties;
        this.deviceInterfaceQueryProperties = deviceInterfaceQueryProperties;
    }


    public DeviceUsageQueryProperties getDeviceUsageQueryProperties() {
        return deviceUsageQueryProperties;
    }


    public DeviceInterfaceQueryProperties getDeviceInterfaceQueryProperties() {
        return deviceInterfaceQueryProperties;
    }
}
