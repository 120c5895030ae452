/*
 * Aggregates alert data per site: interface error totals, peak inbound and outbound utilization,
 * plus importance and device count. `call` runs `query` over the viewable serials and the time
 * range fixed at construction. `query` groups this node's devices by site and merges their rows
 * through an aggregating appender. The static `createAllSitesRecordset` writes one row per
 * configured site plus the unspecified site, with importance and device count. `mergeRecordsets`
 * combines both kinds of recordset under the same schema and aggregation rules.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.report.RecordsetUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.TierCategorizationDisplayMapper;
import com.melritix.lanet.commons.core.site.TiersManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.tech.basic.InterfaceErrorsCountQueryTask;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertsUtilizationBySiteAggregationTask implements Cancellable<Recordset> {

    public static final String SITE_NAME = "SiteName";
    public static final String IMPORTANCE = "Importance";
    public static final String PEAK_UTILIZATION_IN = "PeakUtilizationIn";
    public static final String PEAK_UTILIZATION_OUT = "PeakUtilizationOut";
    public static final String TOTAL_DEVICE_COUNT = "TotalDeviceCount";
    public static final String INTERFACE_ERRORS = "InterfaceErrors";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Peak utilization keyed by site name, inbound and outbound separately; read directly in
     * query, so a site without an entry gets a null peak.
     */
    private final Map<String, Float> truePeakCapacityIn;
    private final Map<String, Float> truePeakCapacityOut;

    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyModel;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final Set<DeviceSerial> viewableDeviceSerials;
    private final TimeRange timeRange;

    /**
     * All object arguments must be non-null; the two peak maps are kept as given, while the serial
     * set is copied.
     */
    public AlertsUtilizationBySiteAggregationTask(FlowStore snmpStore, SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                                  UserDefinedEntityProperties userDefinedEntityProperties,
                                                  SdfConfigManager configManager, HierarchyMonitorModel hierarchyModel, Set<DeviceSerial> viewableDeviceSerials,
                                                  long startTimeMillis, long endTimeMillis,
                                                  Map<String, Float> truePeakCapacityIn, Map<String, Float> truePeakCapacityOut) {

        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(viewableDeviceSerials);
        ValidationUtils.checkNull(truePeakCapacityIn);
        ValidationUtils.checkNull(truePeakCapacityOut);

        this.snmpStore = snmpStore;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.configManager = configManager;
        this.hierarchyModel = hierarchyModel;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.truePeakCapacityIn = truePeakCapacityIn;
        this.truePeakCapacityOut = truePeakCapacityOut;

        // Copying the caller's set keeps later changes to it from affecting what call queries.
        this.viewableDeviceSerials = new HashSet<>();
        this.viewableDeviceSerials.addAll(viewableDeviceSerials);

        // call always queries this range; the range argument of query is what the error lookup
        // actually uses.
        this.timeRange = new TimeRange(startTimeMillis, endTimeMillis);
    }

    /**
     * Writes one row per device through an aggregating appender keyed by site, so all of a site's
     * devices collapse into one row with their errors summed.
     */
    public Recordset query(Collection<DeviceSerial> deviceSerials, TimeRange timeRange) {

        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(timeRange);

        // Only devices that this node's config manager knows and that were requested are queried
        // for errors.
        Set<DeviceSerial> nodeDeviceSerials = getDeviceSerialsToQueryForOnNode(deviceSerials);
        // get interface errors count per device
        InterfaceErrorsCountQueryTask interfaceErrorsCountQueryTask = new InterfaceErrorsCountQueryTask(nodeDeviceSerials, snmpStore, snmpStoreSchemaVersionManager, timeRange, hierarchyModel);
        // Errors are rolled up to the device level first; the loop below reads at most the first
        // row it finds for each device.
        Recordset interfaceErrorsCountRecordset = InterfaceErrorsCountQueryTask.aggregateToDeviceLevel(interfaceErrorsCountQueryTask.call());

        Recordset siteRecordset = createRecordset();
        RecordWriter recordWriter = createAggregatingAppender(siteRecordset);

        for (DeviceSerial nodeDeviceSerial : nodeDeviceSerials) {
            // Several devices can resolve to the same site; with errors 4 and 6 on two devices of
            // one site, the merged row holds 10.
            String siteName = SiteHelperUtils.getSiteForDevice(nodeDeviceSerial, userDefinedEntityProperties);

            RecordsetCursor errorsCountForDevice = interfaceErrorsCountRecordset
                    .selectAll()
                    .where(InterfaceErrorsCountQueryTask.DEVICE_SERIAL_FIELD.getFieldName() + " = ?", nodeDeviceSerial)
                    .toCursor();

            recordWriter.setFieldValue(SITE_NAME, siteName);
            // The peaks depend only on the site, so every device of a site writes the same value,
            // and the max aggregation keeps it.
            recordWriter.setFieldValue(PEAK_UTILIZATION_IN, getPeakUtilization(truePeakCapacityIn, siteName));
            recordWriter.setFieldValue(PEAK_UTILIZATION_OUT, getPeakUtilization(truePeakCapacityOut, siteName));
            // A device with no error row leaves the errors column unset for that write.
            if (errorsCountForDevice.hasNext()) {
                errorsCountForDevice.next();
                recordWriter.setFieldValue(INTERFACE_ERRORS, errorsCountForDevice.getFieldValue(InterfaceErrorsCountQueryTask.TOTAL_PACKET_ERROR_COUNT_FIELD.getFieldName()));
            }

            recordWriter.commit();
        }

        return siteRecordset;
    }

    @Override
    public void cancel() {
    }

    /**
     * Uses the fields captured at construction, so a task instance always answers the same device
     * set and time range.
     */
    @Override
    public Recordset call() {
        Recordset call = query(viewableDeviceSerials, timeRange);
        return call;
    }

    /**
     * Shared schema for query results, the all-sites recordset and merge targets; the primary
     * index is on site name alone, which makes the site the merge key.
     */
    private static Recordset createRecordset() {
        RecordsetProviderImpl instance = RecordsetProviderImpl.getInstance();
        Recordset recordset = instance.createRecordset();
        recordset.addField(new FieldDef(SITE_NAME, "string"));
        recordset.addField(new FieldDef(IMPORTANCE, "string", true));
        recordset.addField(new FieldDef(PEAK_UTILIZATION_IN, "float", true));
        recordset.addField(new FieldDef(PEAK_UTILIZATION_OUT, "float", true));
        recordset.addField(new FieldDef(INTERFACE_ERRORS, "long", true, 0L));
        recordset.addField(new FieldDef(TOTAL_DEVICE_COUNT, "long", true));

        recordset.setPrimaryIndex(IndexDef.createAscendingIndex("siteNameIndex", Collections.singletonList(SITE_NAME), true));

        return recordset;
    }

    /**
     * Rows with the same site combine: importance keeps the first value, errors are summed, and
     * peaks and device count take the maximum, so device counts 3 and 3 give 3 rather than 6.
     */
    private static RecordWriter createAggregatingAppender(Recordset recordset) {
        RecordWriter appender = recordset.createAggregatingAppender()
                .aggField("first", IMPORTANCE)
                .aggField("max", PEAK_UTILIZATION_IN)
                .aggField("max", PEAK_UTILIZATION_OUT)
                .aggField("max", TOTAL_DEVICE_COUNT)
                .aggField("sum", INTERFACE_ERRORS)
                .build();

        return appender;
    }

    /**
     * Emits one row per site with the number of given serials that belong to it, and its
     * importance display value when the site has a tier category.
     */
    public static Recordset createAllSitesRecordset(Set<DeviceSerial> deviceSerials, SitesManager sitesManager,
                                                    UserDefinedEntityProperties userDefinedEntityProperties, SdfConfigManager configManager) {
        ValidationUtils.checkNull(sitesManager);

        Recordset recordset = createRecordset();
        RecordWriter appender = recordset.createAppender();

        Map<String, Set<DeviceSerial>> allSiteToDevicesMapping = SiteHelperUtils.getAllSiteToDevicesMapping(userDefinedEntityProperties, configManager);
        List<Site> sites = new ArrayList<>(sitesManager.getSites());
        // The unspecified site is appended so that devices mapped under its name are counted as
        // well.
        sites.add(SiteConstants.UNSPECIFIED_SITE);

        TiersManager tiersManager = sitesManager.getTiersManager();
        TierCategorizationDisplayMapper selectedCategorizationDisplayMapper = tiersManager.getSelectedCategorization();

        for (Site site : sites) {
            // A site missing from the mapping counts as having no devices, giving a count of 0.
            Set<DeviceSerial> serialsForSite = allSiteToDevicesMapping.getOrDefault(site.getSiteName(), Collections.emptySet());
            Set<DeviceSerial> filteredSerials = CollectionUtils.setIntersection(deviceSerials, serialsForSite);

            String tierCategoryId = site.getTierCategoryId();

            // Importance is set only for sites that carry a tier category id.
            if (tierCategoryId != null) {
                String displayValue = selectedCategorizationDisplayMapper.getDisplayValue(tierCategoryId);
                appender.setFieldValue(IMPORTANCE, displayValue);
            }

            appender.setFieldValue(SITE_NAME, site.getSiteName());
            // The cast matches the "long" type declared for the device count column.
            appender.setFieldValue(TOTAL_DEVICE_COUNT, (long)filteredSerials.size());
            appender.commit();
        }

        return recordset;
    }

    public static Recordset mergeRecordsets(Recordset... recordsets) {
        return mergeRecordsets(Arrays.asList(recordsets));
    }

    /**
     * The merge target and appender come from the factories here, so the rules in
     * createAggregatingAppender decide how rows from different recordsets combine.
     */
    public static Recordset mergeRecordsets(Collection<Recordset> recordsets) {
        return RecordsetUtils.mergeRecordsets(AlertsUtilizationBySiteAggregationTask::createRecordset, AlertsUtilizationBySiteAggregationTask::createAggregatingAppender, recordsets);
    }

    /**
     * Returns null when the site has no entry in the map.
     */
    private Float getPeakUtilization(Map<String, Float> siteUtilizationMap, String siteName) {
        return siteUtilizationMap.get(siteName);
    }

    /**
     * Intersects the config manager's serials with the requested ones; the copy keeps retainAll
     * from changing the config manager's collection.
     */
    private Set<DeviceSerial> getDeviceSerialsToQueryForOnNode(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);

        Set<DeviceSerial> nodeDeviceSerials = new HashSet<>(configManager.getDeviceSerials());
        nodeDeviceSerials.retainAll(deviceSerials);
        return nodeDeviceSerials;
    }
}
