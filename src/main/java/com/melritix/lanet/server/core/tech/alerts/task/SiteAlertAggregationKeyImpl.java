/*
 * Builds aggregation keys that group alert samples by the site of the sending device. getKey
 * resolves the sample's device serial to a site index through getSiteIndexKey, packs that index as
 * a 4-byte int, and interprets it through a single-field template into a FlexDataEntry. Site
 * indices come from two sources: the name-to-index map given at construction, and the device's
 * SITE tags. Each device's index is kept in a per-instance cache, so once it is cached it stays
 * fixed for the life of the instance.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Sample;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteAlertAggregationKeyImpl implements AlertAggregationFlexKey {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One 4-byte NetFlow v9 field holding the site index. Its length must match the single int
     * written in getKey.
     */
    private final Template keyTemplate =
        new Template.Builder(FlowVersion.NETFLOW_V9, 1)
            .addField(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9,
                SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId()),
                Integer.valueOf(4))
        .build();

    /**
     * The caller's map is copied into this one, so later changes to the caller's map do not affect
     * lookups.
     */
    private final Map<String, Integer> siteNameMapping = new HashMap<>();

    private final UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * Memo of the resolved site index per device serial. Entries are added here but not removed.
     */
    private final Map<DeviceSerial, Integer> deviceSerialToSiteIndexCache = new HashMap<>();

    public SiteAlertAggregationKeyImpl(UserDefinedEntityProperties userDefinedEntityProperties, Map<String, Integer> siteNameMapping) {
        this.siteNameMapping.putAll(siteNameMapping);
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    @Override
    public boolean filter(Alert alert) {
        // Every alert is accepted, so grouping is decided by site alone.
        return true;
    }

    @Override
    public FlexDataEntry getKey(Sample<String, DeviceSerial, DataRecord> sample, Alert alert) {

        ValidationUtils.checkNull(sample);

        DeviceSerial serial = sample.getBand();

        Integer siteTagIndex = getSiteIndexKey(sample.getBand());

        // The buffer is sized for exactly one int, matching the template's single 4-byte field.
        ImmutableByteBufferBuilder keyByteBuffer = new ImmutableByteBufferBuilder(4);
        keyByteBuffer.putInt(siteTagIndex.intValue());

        try {
            // The key record is bound to the band path for this serial, with a zero time argument.
            // If the buffer does not fit the template, the error is logged and null is returned.
            BandPath<String, ExporterId> bandPath = AlertStoreSchemaManager.resolveInsertionPath(serial);
            DataRecord keyDataRecord = DataRecord.interpret(keyTemplate, keyByteBuffer.freeze(), bandPath, 0L);
            return new FlexDataEntryImpl(keyDataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
            return null;
        }
    }

    /**
     * @return the index of the tag associated to this device serial. If no site tag is assigned to the the device, the
     * index of the "UNSPECIFIED_SITE" site is returned.
     */
    public Integer getSiteIndexKey(DeviceSerial deviceSerial) {
        // A cache miss triggers a tag lookup. A cached null also counts as a miss, because get
        // cannot tell it apart from an absent entry.
        Integer siteTagIndex = deviceSerialToSiteIndexCache.get(deviceSerial);

        if (siteTagIndex == null) {
            Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(new DeviceEntityId(deviceSerial),
                    EntityTag.EntityTagType.SITE);

            // Each SITE-typed tag overwrites the previous lookup, so with several site tags the
            // one iterated last decides. If that tag's display name is not in the mapping, the
            // result becomes null even when an earlier tag matched.
            for (Iterator<EntityTag> iterator = tags.iterator(); iterator.hasNext(); ) {
                EntityTag tag = iterator.next();
                if (tag.getType() == EntityTag.EntityTagType.SITE) {
                    String siteTag = tag.getDisplayName();
                    siteTagIndex = siteNameMapping.get(siteTag);
                }
            }

            // A device with no usable site tag falls back to the index mapped to the
            // unspecified-site name.
            if (siteTagIndex == null) {
                siteTagIndex = siteNameMapping.get(SiteDetailsAlertAggregationTask.UNSPECIFIED);
            }
            deviceSerialToSiteIndexCache.put(deviceSerial, siteTagIndex);
        }
        return siteTagIndex;
    }
}
