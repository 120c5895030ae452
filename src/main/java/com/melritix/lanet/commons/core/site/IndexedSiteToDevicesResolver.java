package com.melritix.lanet.commons.core.site;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

import java.util.Set;

/**
 * Given a UDEP at construction time, it can resolve the device serial list of a site within constant time complexity.
 */
public final class IndexedSiteToDevicesResolver {

    private final ImmutableMap<EntityTag, Set<DeviceSerial>> siteTagToDeviceSerials;

    /**
     * Every site tag gets an entry, even one with no devices. getDevices therefore returns an
     * empty set for a known but empty site and null only for a site absent from the UDEP.
     */
    public IndexedSiteToDevicesResolver(UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(userDefinedEntityProperties);

        ImmutableMapBuilder<EntityTag, Set<DeviceSerial>> builder = new ImmutableMapBuilder<>();

        Set<EntityTag> allSites = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE);

        for (EntityTag site : allSites) {
            Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(site);

            ImmutableSetBuilder<DeviceSerial> deviceSerialsSetBuilder = new ImmutableSetBuilder<>();

            for (EntityId entityId : entityIdsForTag) {
                // Non-device entities tagged with the site are left out of the set.
                if (entityId instanceof DeviceEntityId) {
                    deviceSerialsSetBuilder.add(((DeviceEntityId) entityId).getDeviceSerial());
                }
            }
            builder.put(site, deviceSerialsSetBuilder.freeze());
        }

        siteTagToDeviceSerials = builder.freeze();
    }

    /**
     * Returns {@code null} if no result is found.
     *
     * @param site site tag
     * @return the device list or {@code null}
     */
    public Set<DeviceSerial> getDevices(EntityTag site) {
        // A null site is rejected rather than looked up.
        ValidationUtils.checkNull(site);

        return siteTagToDeviceSerials.get(site);
    }
}
