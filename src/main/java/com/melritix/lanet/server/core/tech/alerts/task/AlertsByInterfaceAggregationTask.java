/*
 * Builds per-interface alert data for the devices this node manages: total packet errors, peak
 * inbound and outbound utilization, and a WAN marker. `query` runs an
 * `InterfaceErrorsCountQueryTask`, keeps only requested devices that the config manager knows, and
 * writes one row per selected interface of each device. The static
 * `createAllSelectedInterfacesRecordset` builds rows carrying only the WAN marker from device
 * settings and WAN tags. Both kinds of recordset share one schema keyed by device serial and
 * interface name. `mergeRecordsets` combines them with an aggregating appender that keeps the
 * first WAN value, sums errors and takes the maximum of each peak.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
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
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.server.core.tech.basic.InterfaceErrorsCountQueryTask;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlertsByInterfaceAggregationTask {

    /**
     * Column names of the shared schema; the merge and both row builders refer to columns only
     * through these constants.
     */
    public static final String DEVICE_SERIAL = "DeviceSerial";
    public static final String INTERFACE_NAME = "InterfaceName";
    public static final String WAN = "WAN";
    public static final String TOTAL_ERRORS = "ErrorsCount";
    public static final String PEAK_UTILIZATION_IN = "PeakUtilizationIn";
    public static final String PEAK_UTILIZATION_OUT = "PeakUtilizationOut";

    private final HistoricalDeviceInfoService historicalService;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    /**
     * Keyed by device serial, then interface name; the pair holds inbound peak first and outbound
     * peak second, as read by getPeakUtilization.
     */
    private final Map<DeviceSerial, Map<String, Pair<Float, Float>>> peakUtilizationValues;
    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    private final SdfConfigManager configManager;

    /**
     * Every argument must be non-null; the peak utilization map is stored as given, not copied, so
     * later changes by the caller show up in later queries.
     */
    public AlertsByInterfaceAggregationTask(FlowStore snmpStore, SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager, HistoricalDeviceInfoService historicalService, HierarchyMonitorModel hierarchyMonitorModel, SdfConfigManager configManager, Map<DeviceSerial, Map<String, Pair<Float, Float>>> peakUtilizationValues) {

        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(snmpStoreSchemaVersionManager);
        ValidationUtils.checkNull(historicalService);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(peakUtilizationValues);

        this.snmpStore = snmpStore;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.configManager = configManager;
        this.historicalService = historicalService;
        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.peakUtilizationValues = peakUtilizationValues;
    }

    /**
     * Fills only the error and peak columns; WAN stays unset here, and rows come only from devices
     * in the config manager that also have selected interface names.
     */
    public Recordset query(Set<DeviceSerial> deviceSerials, TimeRange timeRange) {

        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(timeRange);

        // The error query receives every requested serial; narrowing to this node's devices
        // happens afterwards in createCombinedRecordset.
        InterfaceErrorsCountQueryTask interfaceErrorsCountQueryTask = new InterfaceErrorsCountQueryTask(deviceSerials, snmpStore, snmpStoreSchemaVersionManager, timeRange, hierarchyMonitorModel);
        Recordset interfaceErrorsRecordset = interfaceErrorsCountQueryTask.call();

        Recordset combinedRecordset = createCombinedRecordset(interfaceErrorsRecordset, deviceSerials);

        return combinedRecordset;
    }

    /**
     * Walks the node's devices, sums error counts per interface from interfaceErrorsRecordset,
     * then emits exactly one row per selected interface with its error total and both peaks.
     */
    private Recordset createCombinedRecordset(Recordset interfaceErrorsRecordset, Collection<DeviceSerial> deviceSerials){
        // retain only the device serials we have on this node
        Set<DeviceSerial> nodeDeviceSerials = getDeviceSerialsToQueryForOnNode(deviceSerials);
        // A device absent from this map gets no rows at all, even if the error query returned data
        // for it.
        ImmutableMap<DeviceSerial, ImmutableSet<String>> allDeviceSelectedInterfaceNamesMap = historicalService.getAllDeviceSelectedInterfaceNamesMap();

        // Store all required info in a consolidated table
        Recordset recordset = createRecordset();
        // A plain appender is enough because each device's interface names come from a set, so no
        // (device, interface) key is written twice.
        RecordWriter appender = recordset.createAppender();
        for(DeviceSerial deviceSerial: nodeDeviceSerials) {
            Set<String> interfaceNames = allDeviceSelectedInterfaceNamesMap.get(deviceSerial);

            if (interfaceNames != null) {
                // Several error rows may name the same interface; they are added together, so
                // counts 3, null and 5 for one interface give 8.
                Map<String, Long> totalErrorsCountMap = new HashMap<>();
                RecordsetCursor interfaceErrorsCursor = interfaceErrorsRecordset
                        .selectAll()
                        .where(InterfaceErrorsCountQueryTask.DEVICE_SERIAL_FIELD.getFieldName() + " = ?", deviceSerial)
                        .toCursor();

                while (interfaceErrorsCursor.hasNext()) {
                    interfaceErrorsCursor.next();
                    String interfaceName = interfaceErrorsCursor.getFieldValue(InterfaceErrorsCountQueryTask.INTERFACE_NAME_FIELD.getFieldName());
                    Long totalErrorsCount = interfaceErrorsCursor.getFieldValue(InterfaceErrorsCountQueryTask.TOTAL_PACKET_ERROR_COUNT_FIELD.getFieldName());
                    // A missing count is treated as zero so the sum never meets a null.
                    if (totalErrorsCount == null) {
                        totalErrorsCount = 0L;
                    }

                    Long currentCount = totalErrorsCountMap.getOrDefault(interfaceName, 0L);
                    totalErrorsCountMap.put(interfaceName, currentCount + totalErrorsCount);
                }

                // Interfaces with no error rows still get a row with 0 errors; interfaces that
                // only appear in the error data are dropped.
                for (String interfaceName : interfaceNames) {
                    appender.setFieldValue(AlertsByInterfaceAggregationTask.DEVICE_SERIAL, deviceSerial);
                    appender.setFieldValue(AlertsByInterfaceAggregationTask.INTERFACE_NAME, interfaceName);
                    appender.setFieldValue(AlertsByInterfaceAggregationTask.TOTAL_ERRORS, totalErrorsCountMap.getOrDefault(interfaceName, 0L));
                    appender.setFieldValue(AlertsByInterfaceAggregationTask.PEAK_UTILIZATION_IN, getPeakUtilization(deviceSerial, interfaceName, true));
                    appender.setFieldValue(AlertsByInterfaceAggregationTask.PEAK_UTILIZATION_OUT, getPeakUtilization(deviceSerial, interfaceName, false));
                    appender.commit();
                }
            }
        }
        return recordset;
    }

    /**
     * Single schema used by the query result, the WAN-only recordset and the merge target, so
     * merged recordsets line up column by column.
     */
    private static Recordset createRecordset() {
        RecordsetProviderImpl instance = RecordsetProviderImpl.getInstance();

        Recordset interfacesRecordset = instance.createRecordset();
        interfacesRecordset.addField(new FieldDef(DEVICE_SERIAL, "DeviceSerial"));
        interfacesRecordset.addField(new FieldDef(INTERFACE_NAME, "string"));
        interfacesRecordset.addField(new FieldDef(WAN, "string", true));
        interfacesRecordset.addField(new FieldDef(TOTAL_ERRORS, "long", true));
        interfacesRecordset.addField(new FieldDef(PEAK_UTILIZATION_IN, "float", true));
        interfacesRecordset.addField(new FieldDef(PEAK_UTILIZATION_OUT, "float", true));

        // The primary index is on the device serial and interface name pair, the key under which
        // rows are merged.
        interfacesRecordset.setPrimaryIndex(IndexDef.createAscendingIndex("deviceInterfaceNameIndex", Arrays.asList(DEVICE_SERIAL, INTERFACE_NAME), true));

        return interfacesRecordset;
    }

    /**
     * Rows that share a key are combined: WAN keeps the first value, errors are summed and each
     * peak takes the larger value, so 4 and 6 errors give 10, and peaks 0.3 and 0.7 give 0.7.
     */
    private static RecordWriter createAggregatingAppender(Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        RecordWriter appender = recordset.createAggregatingAppender()
                                        .aggField("first", WAN)
                                        .aggField("sum", TOTAL_ERRORS)
                                        .aggField("max", PEAK_UTILIZATION_IN)
                                        .aggField("max", PEAK_UTILIZATION_OUT)
                                        .build();
        return appender;
    }

    /**
     * Produces rows holding only device, interface and WAN marker for every interface selected in
     * each device's settings; error and peak columns are left unset for the merge to fill.
     */
    public static Recordset createAllSelectedInterfacesRecordset(Set<DeviceSerial> deviceSerials, SdfConfigManager configManager, UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);

        Recordset recordset = createRecordset();

        RecordWriter recordWriter = createAggregatingAppender(recordset);

        // The WAN pairs are collected once, before the loop, rather than per interface.
        Set<Pair<DeviceSerial, String>> allWanInterfaces = getAllWanInterfaces(userDefinedEntityProperties);

        for (DeviceSerial deviceSerial : deviceSerials) {

            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            // Going through the aggregating appender means a repeated interface name for one
            // device ends up as a single row.
            for (String selectedInterfaceName : deviceSettings.getSelectedInterfaceNames()) {

                recordWriter.setFieldValue(DEVICE_SERIAL, deviceSerial);
                recordWriter.setFieldValue(INTERFACE_NAME, selectedInterfaceName);
                recordWriter.setFieldValue(WAN, getWanTag(deviceSerial, selectedInterfaceName, allWanInterfaces));
                recordWriter.commit();
            }
        }

        return recordset;
    }

    public static Recordset mergeRecordsets(Recordset... recordsets) {
        return mergeRecordsets(Arrays.asList(recordsets));
    }

    /**
     * The merge gets a fresh recordset and aggregating appender from the two factories here, so
     * the sum, max and first rules of createAggregatingAppender decide how rows from different
     * recordsets combine.
     */
    public static Recordset mergeRecordsets(Collection<Recordset> recordsets) {
        return RecordsetUtils.mergeRecordsets(AlertsByInterfaceAggregationTask::createRecordset, AlertsByInterfaceAggregationTask::createAggregatingAppender, recordsets);
    }

    /**
     * Collects (device serial, interface name) pairs for every entity tagged WAN; tagged entities
     * that are not interfaces are skipped, and a null tag lookup yields an empty set.
     */
    private static Set<Pair<DeviceSerial, String>> getAllWanInterfaces(UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(userDefinedEntityProperties);

        Set<Pair<DeviceSerial, String>> wanInterfaces = new HashSet<>();
        Set<EntityId> interfaceEntityIds = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
        if (interfaceEntityIds != null) {
            for (EntityId entityId : interfaceEntityIds) {
                if (entityId instanceof InterfaceEntityId) {
                    InterfaceEntityId interfaceEntityId = (InterfaceEntityId)entityId;
                    DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
                    String interfaceName = interfaceEntityId.getInterfaceName();
                    wanInterfaces.add(new ImmutablePair<>(deviceSerial, interfaceName));
                }
            }
        }

        return wanInterfaces;
    }

    /**
     * Returns the WAN constant when the pair is tagged, else null, so the WAN column is either
     * "WAN" or empty.
     */
    private static String getWanTag(DeviceSerial deviceSerial, String interfaceName, Set<Pair<DeviceSerial, String>> wanInterfaces) {
        ValidationUtils.checkNull(wanInterfaces);
        Pair<DeviceSerial, String> deviceSerialInterfaceNamePair = new ImmutablePair<>(deviceSerial, interfaceName);

        return wanInterfaces.contains(deviceSerialInterfaceNamePair) ? AlertsByInterfaceAggregationTask.WAN : null;
    }

    /**
     * Returns null when the device or the interface has no entry, so the peak column stays empty
     * instead of showing a zero.
     */
    private Float getPeakUtilization(DeviceSerial deviceSerial, String interfaceName, boolean in) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);

        Float value = null;
        Map<String, Pair<Float, Float>> interfaceToValues = peakUtilizationValues.get(deviceSerial);
        if ( interfaceToValues != null ) {
            Pair<Float, Float> inAndOutValues = interfaceToValues.get(interfaceName);
            if ( inAndOutValues != null ) {
                value = in ? inAndOutValues.getFirst() : inAndOutValues.getSecond();
            }
        }

        return value;
    }

    /**
     * Intersects the config manager's serials with the requested ones; copying into a new HashSet
     * first keeps retainAll from changing the config manager's collection.
     */
    private Set<DeviceSerial> getDeviceSerialsToQueryForOnNode(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);

        Set<DeviceSerial> nodeDeviceSerials = new HashSet<>(configManager.getDeviceSerials());
        nodeDeviceSerials.retainAll(deviceSerials);
        return nodeDeviceSerials;
    }
}
