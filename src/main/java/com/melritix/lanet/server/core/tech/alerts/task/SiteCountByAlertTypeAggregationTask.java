package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.epic.Sample;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsMapper;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task responsible for aggregating alert counts and status for each site.
 */
public class SiteCountByAlertTypeAggregationTask extends NxDashboardAggregationTask<Integer> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Rows are per site, not per device, so every entry shares this one empty serial.
     */
    private static final DeviceSerial EMPTY_DEVICE_SERIAL = new DeviceSerial("");

    /**
     * Filled once in the constructor from the site key to its integer index; this index is the
     * grouping key and the value written in the site column.
     */
    private final Map<String, Integer> siteIndexMap = new HashMap<>();
    private final Map<String, InfoElementId> triggerNameMapping = new HashMap<>();
    private final SiteAlertAggregationKeyImpl alertSiteAggregationKey;
    private final Map<TriggerGroup, InfoElementId> triggerGroupToFieldType = new HashMap<>();
    private final List<InfoElement<UnsignedLong>> aggregatedFieldTypes = new ArrayList<>();
    private final FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();

    private final SdfConfigManager configManager;

    public SiteCountByAlertTypeAggregationTask(
            AlertStoreManager alertStore,
            HistoricalDeviceInfoService historicalService,
            AlertsManager alertsManager,
            UserDefinedEntityProperties userDefinedEntityProperties,
            SitesManager sitesManager,
            SdfConfigManager configManager,
            HierarchyMonitorModel hierarchyModel,
            Map<String, InfoElementId> triggerNameMapping,
            Set<DeviceSerial> viewableDeviceSerials,
            long startTime,
            long endTime
    ) {

        // using an empty map for the entity prop to field info element map, this class groups data by site instead
        super(alertStore, historicalService, alertsManager, configManager, hierarchyModel, viewableDeviceSerials, startTime, endTime, Collections.emptyMap());
        this.configManager = configManager;

        Pair<Map<String, Integer>, Map<Integer, String>> siteMaps =
                SiteHelperUtils.createSitesWithDevicesIndexMaps(userDefinedEntityProperties, sitesManager, viewableDeviceSerials);

        // the site index is what this information is grouped by
        siteIndexMap.putAll(siteMaps.getFirst());
        // siteIndexMap is filled before this key is built, so site lookups see every site from the
        // start.
        alertSiteAggregationKey = new SiteAlertAggregationKeyImpl(userDefinedEntityProperties, siteIndexMap);

        // Reverses the index map to index-as-string to site key; for example, an entry "A" to 3
        // becomes "3" to "A". The keys must be decimal strings because the aggregator matches them
        // against site.toString() of the site column.
        HashMap<String, String> siteMappingMap = new HashMap<>();
        for (Map.Entry<String, Integer> mappingIdEntry : siteIndexMap.entrySet()) {
            siteMappingMap.put(String.valueOf(mappingIdEntry.getValue()), mappingIdEntry.getKey());
        }
        FlexFlowOptionsMapper<?> siteMapper = new FlexFlowOptionsMapper<>(SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId(),
                siteMappingMap);
        // Registered under the ALL technology and the site element id; the aggregator reads the
        // mapping back with exactly this pair to find sites with no rows.
        flexFlowOptionsManager.add(FlowTechnologyType.ALL.getDisplayName(), SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED.getId(),
                siteMapper);

        this.triggerNameMapping.putAll(triggerNameMapping);
        triggerGroupToFieldType.putAll(AlertsDashboardNameMappings.getTriggerGroupInfoElementIdMap());

        // The order here sets the order of the trailing template columns and of the values
        // appended in parseAggregatedData, so both must stay in step.
        aggregatedFieldTypes.addAll(Arrays.asList(
                SnmpInfoElements.LIVEACTION_DEVICE_CPUMEM_ALERTS
        ));
    }

    /**
     * Create the output template. Keys are the site and status and the aggregated values are the alert count and
     * trigger type counts.
     *
     * @return output template for this task
     */
    @Override
    protected Template createOutputTemplate() {
        // Column order is site, status, total count, then aggregatedFieldTypes.
        // parseAggregatedData adds values in this same order, and the aggregator's input template
        // expects it too.
        Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
        templateBuilder.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DEVICE_SITE_MAPPED);
        templateBuilder.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_STATUS_MAPPED);
        templateBuilder.addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP);
        for (InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
            templateBuilder.addFieldWithMaxLength(infoElement);
        }
        return templateBuilder.build();
    }

    @Override
    protected void aggregateData(FlexIntervalDataImpl runningAggregate, TriggerDescriptor triggerDescriptor) {
        // An alert whose group has no mapped field, or whose field is not in the template, still
        // counts toward the total below but adds to no per-type column.
        InfoElementId aggregatedInfoElementId = triggerGroupToFieldType.get(triggerDescriptor.getGroup());
        if (aggregatedInfoElementId != null && getOutputTemplate().hasInfoElementId(aggregatedInfoElementId)) {
            runningAggregate.aggregate(aggregatedInfoElementId, 1L);
        }

        // Increment total entry count
        runningAggregate.addEntryCount();
    }

    @Override
    protected List<FlexDataEntry> parseAggregatedData(Map<Integer,FlexIntervalDataImpl> aggregateData) {
        List<FlexDataEntry> entries = new ArrayList<>();
        Set<Integer> sitesWithAlerts = new HashSet<>();

        // parse sites that have alerts first so we can detect which sites have no alerts later
        for (Map.Entry<Integer,FlexIntervalDataImpl> aggregateDataEntry : aggregateData.entrySet()) {
            Integer siteIndex = aggregateDataEntry.getKey();
            sitesWithAlerts.add(siteIndex);

            // The entry count is the number of alerts for the site and fills the total column.
            long entryCount = aggregateDataEntry.getValue().getEntryCount();

            List<Object> entryValues = new ArrayList<>();
            entryValues.add(new UnsignedInteger(siteIndex));
            // Sites with alerts always carry INVALID's priority here; only sites without alerts
            // get a status derived from their devices.
            entryValues.add(new UnsignedInteger(StatusIndicator.INVALID.getPriority()));
            entryValues.add(new UnsignedLong(entryCount));

            for (InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
                Long aggregatedValue = aggregateDataEntry.getValue().getAggregatedValue(infoElement.getId());
                // A site can have alerts but none in this field's group, so a missing value is
                // written as 0.
                if (aggregatedValue == null) {
                    aggregatedValue = 0L;
                }
                entryValues.add(new UnsignedLong(aggregatedValue));
            }

            // we are aggregating all sites so there is no one device serial to be set in this aggregation it is set to empty
            FlexDataEntry entry = createEntry(EMPTY_DEVICE_SERIAL, entryValues);
            // A null entry is dropped, so that site gets no row.
            if (entry != null) {
                entries.add(entry);
            }
        }

        Map<Integer,StatusIndicator> nodeStatusForNoAlertSite = new HashMap<>();
        List<DeviceSerial> nodeDeviceSerials = configManager.getDeviceSerials();
        // Devices that already have alerts start out as processed, so the loop below only looks at
        // devices without alerts.
        Set<DeviceSerial> processedDeviceSerials = new HashSet<>(getDeviceSerialsWithAlerts());

        // now parse sites with no alerts but that have devices in the system so we can include them with the
        // status of their devices
        for (DeviceSerial deviceSerial : nodeDeviceSerials) {
            if (!processedDeviceSerials.contains(deviceSerial)) {
                Integer siteIndexKey = alertSiteAggregationKey.getSiteIndexKey(deviceSerial);
                if (siteIndexKey == null) {
                    LOGGER.info(String.format("Skipping over %s because no site was found for it", deviceSerial.getSerialString()));
                    // Marking the device processed also skips any repeat of the same serial later
                    // in the list.
                    processedDeviceSerials.add(deviceSerial);
                    continue;
                }

                // A site that already has an alert row keeps that row; device status is only
                // gathered for sites missing from aggregateData.
                if (!sitesWithAlerts.contains(siteIndexKey)) {
                    StatusIndicator deviceStatus = getDeviceStatus(deviceSerial);

                    if (!nodeStatusForNoAlertSite.containsKey(siteIndexKey)) {
                        // there is no status yet for this site so put this status as the status
                        nodeStatusForNoAlertSite.put(siteIndexKey, deviceStatus);
                    } else {

                        // the site already has a status so only put in the new status if it has a higher priority
                        // than the one already set
                        StatusIndicator runningNodeStatus = nodeStatusForNoAlertSite.get(siteIndexKey);

                        // The site keeps its highest device priority; for example, devices with
                        // priorities 2, 5 and 3 leave 5.
                        nodeStatusForNoAlertSite.put(siteIndexKey, getHigherPriorityStatus(runningNodeStatus, deviceStatus));
                    }
                }

                processedDeviceSerials.add(deviceSerial);
            }
        }

        // now parse the summary for the sites with no alerts and include those values
        for (Map.Entry<Integer,StatusIndicator> siteAndStatusEntry : nodeStatusForNoAlertSite.entrySet()) {
            Integer siteIndex = siteAndStatusEntry.getKey();
            StatusIndicator status = siteAndStatusEntry.getValue();

            List<Object> entryValues = new ArrayList<>();
            entryValues.add(new UnsignedInteger(siteIndex));
            entryValues.add(new UnsignedInteger(status.getPriority()));
            // The total and every per-type column are written as zero, so the row has as many
            // values as the template has columns.
            entryValues.add(new UnsignedLong(0L));
            for (int i = 0; i < aggregatedFieldTypes.size(); i++) {
                entryValues.add(new UnsignedLong(0L));
            }

            FlexDataEntry entry = createEntry(EMPTY_DEVICE_SERIAL, entryValues);
            if (entry != null) {
                entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * On equal priorities status2 is returned.
     */
    private StatusIndicator getHigherPriorityStatus(StatusIndicator status1, StatusIndicator status2) {
        if (status1.getPriority() > status2.getPriority()) {
            return status1;
        }
        return status2;
    }

    /**
     * Get the site that the relevant entity is in. This gives us what key should be incremented when calling
     * aggregateData()
     *
     * @param sample          sample that we need to key for to increment aggregated data for
     * @return site index key, or null if no site was found
     */
    @Override
    protected Integer createKey(Sample<String,DeviceSerial,DataRecord> sample) {
        // Returns null when the sample's device has no site.
        return alertSiteAggregationKey.getSiteIndexKey(sample.getBand());
    }

    @Override
    protected FlexAggregationAlgorithmDefinition createAggregationDefinition() {
        FlexAggregationAlgorithmDefinition.Builder builder = FlexAggregationAlgorithmDefinition.builder();
        for (InfoElement<UnsignedLong> infoElement : aggregatedFieldTypes) {
            // Each alert adds 1 to its field, so SUM gives the alert count per field.
            builder.addOrUpdateAggregationMethod(infoElement.getId(), FlexAggregationAlgorithms.SUM);
        }
        return builder.build();
    }

    @Override
    public FlexFlowOptionsManager getFlexFlowOptionsManager() {
        // The parent's mappings are merged into this task's manager on every call, and this task's
        // own manager is returned so that the site mapping from the constructor is always
        // included.
        FlexFlowOptionsManager flexFlowOptionsManager = super.getFlexFlowOptionsManager();
        this.flexFlowOptionsManager.merge(flexFlowOptionsManager);
        return this.flexFlowOptionsManager;
    }
}
