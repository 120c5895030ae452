/*
 * Pairs the import summary for devices with the one for their interfaces into a single immutable
 * response. Both parts are passed through ValidationUtils.checkNull before being stored and never
 * change afterwards.
 */
package com.melritix.lanet.server.rest.responses.device;

import com.melritix.commons.util.ValidationUtils;

public class ImportDevicesSummary {

    private final ImportEntitiesSummary devices;
    private final ImportEntitiesSummary interfaces;

    public ImportDevicesSummary(ImportEntitiesSummary devices, ImportEntitiesSummary interfaces) {
        ValidationUtils.checkNull(devices);
        ValidationUtils.checkNull(interfaces);
        this.devices = devices;
        this.interfaces = interfaces;
    }

    public ImportEntitiesSummary getDevices() {
        return devices;
    }

    public ImportEntitiesSummary getInterfaces() {
        return interfaces;
    }

}
