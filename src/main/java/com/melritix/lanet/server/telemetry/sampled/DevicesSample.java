/*
 * Builds a single "devicesSampled" event describing managed devices. It combines the device
 * serials and settings from the config manager, the license limit from the license service, and
 * WAN tags from the user-defined entity properties. obtainData calls each helper in turn and fills
 * a new DevicesSampleData. The helpers that need device serials each fetch them again.
 */
package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.telemetry.TelemetryEvent;
import com.melritix.lanet.server.telemetry.pojos.TelemetryDeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class DevicesSample implements Sampled{

    private ReplicateSdfConfigManager sdfConfigManager;
    private ReplicateUserDefinedEntityProperties userDefinedEntityProperties;
    private ServerLicensePropertiesService serverLicensePropertiesService;

    public DevicesSample(ReplicateSdfConfigManager sdfConfigManager, 
                    ReplicateUserDefinedEntityProperties userDefinedEntityProperties,
                    ServerLicensePropertiesService serverLicensePropertiesService) {
        this.sdfConfigManager = sdfConfigManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.serverLicensePropertiesService = serverLicensePropertiesService;
    }

    @Override
    public TelemetryEvent<DevicesSampleData> takeSample() {
        return new TelemetryEvent<DevicesSampleData>("devicesSampled", obtainData());
    }

    private DevicesSampleData obtainData() {
        DevicesSampleData data = new DevicesSampleData();

        // The device list and the managed count are read in separate calls to getDeviceSerials, so
        // they are not taken from one shared snapshot.
        data.setDevices(getActiveDeviceInfos());
        data.setNumManagedDevices(getNumberOfActiveDevices());
        data.setNumLicensedDevices(getNumberOfLicensedDevices());
        data.setNumManagedInterfaces(getNumberOfManagedInterfaces());
        data.setNumWanDevices(getNumberOfWanDevices());

        return data;
    }

    private int getNumberOfActiveDevices() {
        return sdfConfigManager.getDeviceSerials().size();
    }

    private int getNumberOfLicensedDevices() {
        // This is the license's device ceiling, not a count of devices actually in use.
        return serverLicensePropertiesService.getLicenseFeatures().getMaxNumberOfDevices();
    }

    private int getNumberOfManagedInterfaces() {
        int numInterfaces = 0;
        for (DeviceSerial serial : sdfConfigManager.getDeviceSerials()) {
            // Sums the selected interface count of each device. For example, devices with 4 and 6
            // selected interfaces give 10.
            numInterfaces += sdfConfigManager.getDeviceSettings(serial).getSelectedInterfaceCount();
        }
        return numInterfaces;
    }

    private List<TelemetryDeviceInfo> getActiveDeviceInfos() {
        List<TelemetryDeviceInfo> deviceInfos = new ArrayList<>();        
        for (DeviceSerial serial : sdfConfigManager.getDeviceSerials()) {
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);
            // Each entry carries host name, model and the IOS version as a string.
            deviceInfos.add(new TelemetryDeviceInfo(deviceInfo.getHostName(), deviceInfo.getVendorProduct().getModel(), deviceInfo.getIosVersion().toString()));
        }
        return deviceInfos;
    }

    private int getNumberOfWanDevices() {
        Set<DeviceSerial> uniqueWanDevices = new HashSet<DeviceSerial>();
        // Only entities carrying the WAN tag are considered. Among those, non-interface entities
        // are dropped and each interface is reduced to its device serial.
        Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
        uniqueWanDevices.addAll(entityIdsForTag.stream()
                                                .filter((entityId) -> entityId instanceof InterfaceEntityId)
                                                .map((entityId) -> ((InterfaceEntityId)entityId).getDeviceSerial())
                                                .collect(Collectors.toList())
                                );
        // The set removes duplicate serials, so a device with two WAN-tagged interfaces counts
        // once.
        return uniqueWanDevices.size();
    }
}
