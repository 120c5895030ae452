package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.alerts2.formatters.SourceFieldUtils;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generates semantic information for devices, such as site name, tags, etc.
 */
public class DeviceSemanticGenerator {
    /**
     * Each call reads the site, tag and config sources directly, with nothing cached here, so
     * results follow their current state.
     */
    private final SitesManager sitesManager;
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    public DeviceSemanticGenerator(SitesManager sitesManager, SdfConfigManager configManager, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkAllNull(sitesManager, configManager, userDefinedEntityProperties);
        this.sitesManager = sitesManager;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    /**
     * Returns the description for the device or null.
     *
     * @param deviceSerial a device serial
     */
    public String getDescription(DeviceSerial deviceSerial) {
        // This is null when the config manager has no info for the serial, so unknown devices get
        // no description.
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        if (deviceInfo != null) {
            return deviceInfo.getSystemDescription();
        }
        return null;
    }

    /**
     * Returns the site name for the device or null.
     */
    public String getSiteName(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return SiteHelperUtils.getSiteForDeviceOrNull(deviceSerial, userDefinedEntityProperties);
    }

    /**
     * Returns tags for this device or null. The result is a comma separated list of tags.
     *
     * @param deviceSerial a device serial
     */
    public String getTags(DeviceSerial deviceSerial) {
        DeviceEntityId deviceEntityId = new DeviceEntityId(deviceSerial);
        // Only STR-typed tags are read. Names are joined in set iteration order, so tags core and
        // lab give "core, lab". An empty set gives an empty string, not null.
        Set<EntityTag> tagsForEntityId = userDefinedEntityProperties.getTagsForEntityId(deviceEntityId,
                EntityTag.EntityTagType.STR);
        if (tagsForEntityId != null) {
            return tagsForEntityId.stream().map(EntityTag::getName).collect(Collectors.joining(", "));
        }
        return null;
    }

    /**
     * Returns the region for the device's site or null.
     */
    public String getRegionNameOrNull(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        // The site name may be null and is passed on unchanged, so the region lookup decides the
        // result for devices without a site.
        final String siteName = getSiteName(deviceSerial);
        return SourceFieldUtils.getRegionNameFromSiteName(siteName, sitesManager);
    }
}
