/*
 * Holds one device's info, settings, configuration model, device tags and tags per interface key
 * in final fields for export, with null tag collections replaced by empty ones.
 */
package com.melritix.lanet.commons.ui.exportdeviceinfo;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExportDeviceInfoDto implements Serializable {
    private final DeviceInfo deviceInfo;
    private final DeviceSettings deviceSettings;
    private final ConfigModel configModel;
    private final Set<EntityTag> deviceTags;
    /**
     * Each string key maps to its own tag set; the map itself is never null after construction.
     */
    private final Map<String, Set<EntityTag>> interfaceToTags;

    public ExportDeviceInfoDto(DeviceInfo deviceInfo, DeviceSettings deviceSettings, ConfigModel configModel, Set<EntityTag> deviceTags, Map<String, Set<EntityTag>> interfaceToTags) {
        this.deviceInfo = deviceInfo;
        this.deviceSettings = deviceSettings;
        this.configModel = configModel;
        // The given set and map are stored as they are, not copied, so later changes by the caller
        // show through the getters. Only the two tag collections get defaults; deviceInfo,
        // deviceSettings and configModel may stay null.
        this.deviceTags = deviceTags != null ? deviceTags : new HashSet<EntityTag>();
        this.interfaceToTags = interfaceToTags != null ? interfaceToTags : new HashMap<String, Set<EntityTag>>();
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    public Set<EntityTag> getDeviceTags() {
        return deviceTags;
    }

    public Map<String, Set<EntityTag>> getInterfaceToTags() {
        return interfaceToTags;
    }

    @Override
    public String toString() {
        // configModel is left out of this text.
        return "ExportDeviceInfoDto[" + deviceInfo + ", " + deviceSettings + ", " + deviceTags + ", " + interfaceToTags + "]";
    }
}
