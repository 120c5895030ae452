/*
 * Builds the grouping key for one alert sample from three numbers: the site the sample's device is
 * tagged with, the alert's trigger group and the alert's name. Site names and alert names are
 * turned into numbers through the index maps handed in at construction, and trigger groups through
 * their info element ids. The numbers are packed into an IPFIX data record that carries the
 * device's alert-store insertion path. Callers use the returned entry as a map key, so alerts that
 * share all three values are counted together.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Sample;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteDetailsAlertAggregationKeyImpl implements AlertAggregationFlexKey {

    private final static Logger LOGGER = LogManager.getLogger();

    /* Key template */
    private final Template keyTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
            .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId()), Integer.valueOf(4))
            .addField(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ALERTS_TYPE.getId()), Integer.valueOf(8))
            .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.IPFIX, SnmpInfoElements.LIVEACTION_ALERT))
            .build();

    /**
     * Maps each alert name to the info element id whose numeric value is written into the key for
     * that name.
     */
    private final Map<String, InfoElementId> triggerNameMapping = new HashMap<>();
    /**
     * Maps each site name to its index; the task builds it from the sorted site names plus the
     * unspecified site.
     */
    private final Map<String, Integer> siteNameMapping = new HashMap<>();
    private final Map<TriggerGroup, InfoElementId> triggerGroupToFieldType = new HashMap<>();
    /**
     * Holds each field type id's numeric value as an int, filled once in the constructor and read
     * by getKey.
     */
    private final Map<InfoElementId, Integer> infoElementIdInteger = new HashMap<>();
    private final HistoricalDeviceInfoService historicalService;
    private final AlertsManager alertsManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    public SiteDetailsAlertAggregationKeyImpl(HistoricalDeviceInfoService historicalService,
                                              AlertsManager alertsManager,
                                              UserDefinedEntityProperties userDefinedEntityProperties,
                                              Map<TriggerGroup, InfoElementId> triggerGroupToFieldType,
                                              Map<String, InfoElementId> triggerNameMapping,
                                              Map<String, Integer> siteNameMapping) {

        // Entries are copied into this instance's own maps, so later changes to the caller's maps
        // do not change how keys are built.
        this.triggerGroupToFieldType.putAll(triggerGroupToFieldType);
        this.historicalService = historicalService;
        this.alertsManager = alertsManager;
        this.siteNameMapping.putAll(siteNameMapping);
        this.triggerNameMapping.putAll(triggerNameMapping);
        this.userDefinedEntityProperties = userDefinedEntityProperties;

        // Only ids that are values of the trigger group map are cached. getKey unboxes the cached
        // int, so every trigger group an alert can carry must appear in that map.
        for (InfoElementId infoElementId : triggerGroupToFieldType.values()) {
            infoElementIdInteger.put(infoElementId, (int)infoElementId.getValue());
        }
    }
    /**
     * Accepts every alert, so this key excludes nothing from aggregation.
     */
    @Override
    public boolean filter(Alert alert) {
        return true;
    }

    /**
     * Turns the site name, alert name and trigger group into numbers and packs them into a key
     * record. Example: with sites Berlin and Paris indexed 0 and 1, an alert from a Paris-tagged
     * device is written as int 1, then its group's id as a long, then its name's id as a long. The
     * site, alert name and trigger group must all be mapped. Returns null when the buffer cannot
     * be read as the key template.
     */
    @Override
    public FlexDataEntry getKey(Sample<String, DeviceSerial, DataRecord> sample, Alert alert) {

        ValidationUtils.checkNull(sample);

        String siteTag = getStringKey(sample);

        DeviceSerial serial = sample.getBand();

        Integer siteTagIndex = siteNameMapping.get(siteTag);
        InfoElementId alertNameIndex = triggerNameMapping.get(alert.getName());
        InfoElementId aggregatedFieldType = triggerGroupToFieldType.get(alert.getTriggerDescriptor().getGroup());
        int aggregatedId = infoElementIdInteger.get(aggregatedFieldType);
        ImmutableByteBufferBuilder keyByteBuffer = new ImmutableByteBufferBuilder(17);

        keyByteBuffer.putInt(siteTagIndex);
        keyByteBuffer.putLong(aggregatedId);
        keyByteBuffer.putLong(alertNameIndex.getValue());
        try {
            // The key record is interpreted with the band path resolved for the sample's device,
            // so keys keep that device's insertion path.
            BandPath<String, ExporterId> bandPath = AlertStoreSchemaManager.resolveInsertionPath(serial);
            final DataRecord keyDataRecord = DataRecord.interpret(keyTemplate, keyByteBuffer.freeze(),bandPath,  0L);
            return new FlexDataEntryImpl(keyDataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }
        return null;
    }

    /**
     * Returns the display name of the first SITE tag that the device's tag set yields, or the
     * unspecified site name when the device has no SITE tag. If a device carries several SITE
     * tags, which one is used depends on the set's iteration order.
     */
    private String getStringKey(Sample<String, DeviceSerial, DataRecord> sample) {
        DeviceSerial deviceSerial = sample.getBand();
        Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(new DeviceEntityId(deviceSerial), true);

        for (Iterator<EntityTag> iterator = tags.iterator(); iterator.hasNext(); ) {
            EntityTag tag = iterator.next();
            if (tag.getType() == EntityTag.EntityTagType.SITE) {
                return tag.getDisplayName();
            }
        }
        return SiteDetailsAlertAggregationTask.UNSPECIFIED;
    }
}
