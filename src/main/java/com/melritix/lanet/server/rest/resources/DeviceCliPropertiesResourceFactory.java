/*
 * Builds a DeviceCliPropertiesResource from the single device held by a DiscoveryModel. It
 * validates the model and that device, then builds the interface entries through
 * InterfaceCliPropertiesResourceFactory. Finally it reads the mediatrace setting, probe address,
 * capabilities and polling support from the device model's config, settings and info sections.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DiscoveryModel;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.rest.responses.DevicePollingSupportResponse;

import java.util.List;

public class DeviceCliPropertiesResourceFactory {

    /**
     * The private constructor leaves only the static method to use.
     */
    private DeviceCliPropertiesResourceFactory() {
    }

    public static DeviceCliPropertiesResource buildDeviceCliPropertiesResource(LicensePropertiesService licensePropertiesService,
                                                                               DiscoveryModel discoveryModel) {
        // The model is checked before getSingleDevice is called, and the device is checked before
        // the long getter chains below dereference it.
        ValidationUtils.checkNull(discoveryModel);
        DeviceModel deviceModel = discoveryModel.getSingleDevice();
        ValidationUtils.checkNull(deviceModel);

        // The same licensePropertiesService goes to both the interface factory and
        // DevicePollingSupportResponse. It is not null-checked here.
        List<InterfaceCliPropertiesResource> interfaceResources = InterfaceCliPropertiesResourceFactory.buildInterfaceCliPropResourcesFromDeviceModel(licensePropertiesService, discoveryModel, true);
        // The DeviceInfo is fetched twice, once for the capability flags and once with the device
        // settings for polling support.
        DeviceCliPropertiesResource deviceCliPropertiesResource = new DeviceCliPropertiesResource(
                deviceModel.getConfigProperties().getNetflowProperties().isMediatraceEnabled(),
                deviceModel.getDeviceSettingsModel().getProbeAddress(),
                interfaceResources,
                new DeviceCapabilityResource(deviceModel.getDeviceInfoModel().getDeviceInfo()),
                new DevicePollingSupportResponse(deviceModel.getDeviceInfoModel().getDeviceInfo(),
                        deviceModel.getDeviceSettingsModel().getDeviceSettings(),
                        licensePropertiesService));

        return deviceCliPropertiesResource;
    }
}
