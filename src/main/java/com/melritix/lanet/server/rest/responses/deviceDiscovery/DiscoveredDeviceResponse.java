/*
 * Builds the full JSON view of one discovered device from its extended discovery model. Device
 * info and settings are wrapped for serialization, each interface model is wrapped in turn, and
 * tags, site, group and serial are copied across. The same info and settings objects, together
 * with the license properties service, also feed DevicePollingSupportResponse to report whether
 * polling is supported. ALWAYS inclusion keeps every property in the output, including null ones.
 */
package com.melritix.lanet.server.rest.responses.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.rest.resources.DeviceInfoJsonWrapper;
import com.melritix.lanet.server.rest.resources.DeviceSettingsJsonWrapper;
import com.melritix.lanet.server.rest.resources.ExtendedInterfaceDiscoveryModelJsonWrapper;
import com.melritix.lanet.server.rest.responses.DevicePollingSupportResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class DiscoveredDeviceResponse {

    private final String resultId;
    private final String nodeId;
    private final DeviceInfoJsonWrapper deviceInfoJsonWrapper;
    private final DeviceSettingsJsonWrapper deviceSettingsJsonWrapper;
    private final List<ExtendedInterfaceDiscoveryModelJsonWrapper> interfaces;
    private final String stringTags;
    private final String site;
    private final String group;
    private final DevicePollingSupportResponse pollingSupported;

    public DiscoveredDeviceResponse(ExtendedDeviceDiscoveryModel deviceDiscoveryModels, List<ExtendedInterfaceDiscoveryModel> interfaceDiscoveryModels,
                                    List<ExtendedVlanDiscoveryModel> vlanDiscoveryModels,
                                    LicensePropertiesService licensePropertesService) {
        // A device with no node gets a null nodeId and does not fail; otherwise the node's UUID is
        // written as text.
        NodeInfo node = deviceDiscoveryModels.getNode();
        this.nodeId = node == null ? null : node.getNodeId().getUuid().toString();

        // The device model, its info model and its settings model are read without null checks, so
        // every model passed in must contain them.
        DeviceInfo deviceInfo = deviceDiscoveryModels.getDeviceModel().getDeviceInfoModel().getDeviceInfo();
        this.deviceInfoJsonWrapper = new DeviceInfoJsonWrapper(deviceInfo);

        DeviceSettings deviceSettings = deviceDiscoveryModels.getDeviceModel().getDeviceSettingsModel().getDeviceSettings();
        this.deviceSettingsJsonWrapper = new DeviceSettingsJsonWrapper(deviceSettings);
        // A null interface list becomes an empty list, so the interfaces property serializes as []
        // and not null.
        this.interfaces = interfaceDiscoveryModels == null ? new ArrayList<>() :
                interfaceDiscoveryModels.stream()
                        .map(ExtendedInterfaceDiscoveryModelJsonWrapper::new)
                        .collect(Collectors.toList());
        this.stringTags = deviceDiscoveryModels.getStringTags();
        this.site = deviceDiscoveryModels.getSite();
        this.group = deviceDiscoveryModels.getGroup();
        // resultId is the string form of the device serial, derived the same way as in
        // InProgressDiscoveredDeviceResponse.
        this.resultId = deviceDiscoveryModels.getSerial().getSerialString();
        this.pollingSupported = new DevicePollingSupportResponse(deviceInfo, deviceSettings, licensePropertesService);
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Getter names differ from the field names, and Jackson takes property names from the public
     * getters. The JSON therefore shows deviceInfo and deviceSettings.
     */
    public DeviceInfoJsonWrapper getDeviceInfo() {
        return deviceInfoJsonWrapper;
    }

    public DeviceSettingsJsonWrapper getDeviceSettings() {
        return deviceSettingsJsonWrapper;
    }

    public List<ExtendedInterfaceDiscoveryModelJsonWrapper> getInterfaces() {
        return interfaces;
    }

    public String getStringTags() {
        return stringTags;
    }

    public String getSite() {
        return site;
    }

    public String getGroup() {
        return group;
    }

    public String getResultId() {
        return resultId;
    }

    public DevicePollingSupportResponse getPollingSupported() {
        return pollingSupported;
    }
}
