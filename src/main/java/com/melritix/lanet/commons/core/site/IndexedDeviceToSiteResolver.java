/*
 * Builds, once at construction, a frozen map from each device serial to the site tag it carries in
 * the given user-defined entity properties, then answers lookups from that map. getSite yields
 * null for an unknown serial, while getSiteOrUnspecified substitutes a shared tag for the
 * unspecified site.
 */
package com.melritix.lanet.commons.core.site;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;

import java.util.Set;

/**
 * Given a UDEP at construction time, it can resolve the site of a device within constant time complexity.
 */
public final class IndexedDeviceToSiteResolver {

    /**
     * Built once per class load, so every fallback from getSiteOrUnspecified returns this same tag
     * instance.
     */
    private static final EntityTag UNSPECIFIED_SITE_TAG = EntityTag.newSiteInstance(SiteConstants.UNSPECIFIED_SITE.getSiteName());

    private final ImmutableMap<DeviceSerial, EntityTag> serialToSiteTag;

    public IndexedDeviceToSiteResolver(UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(userDefinedEntityProperties);

        ImmutableMapBuilder<DeviceSerial, EntityTag> builder = new ImmutableMapBuilder<>();

        Set<EntityTag> allSites = userDefinedEntityProperties.getAllTags(EntityTag.EntityTagType.SITE);

        // A serial tagged with more than one site is handed to the builder once per such site, in
        // the iteration order of the tag sets.
        for (EntityTag site : allSites) {
            Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(site);
            for (EntityId entityId : entityIdsForTag) {
                // Entity ids that are not DeviceEntityId are skipped, since only those carry a
                // serial to index.
                if (entityId instanceof DeviceEntityId) {
                    builder.put(((DeviceEntityId) entityId).getDeviceSerial(), site);
                }
            }
        }

        serialToSiteTag = builder.freeze();
    }

    /**
     * Returns {@code null} if no result is found.
     *
     * @param deviceSerial device serial
     * @return the site tag or {@code null}
     */
    public EntityTag getSite(DeviceSerial deviceSerial) {
        return serialToSiteTag.get(deviceSerial);
    }

    public EntityTag getSiteOrUnspecified(DeviceSerial deviceSerial) {
        EntityTag siteTag = getSite(deviceSerial);
        if (siteTag != null) {
            return siteTag;
        }
        return UNSPECIFIED_SITE_TAG;
    }
}
