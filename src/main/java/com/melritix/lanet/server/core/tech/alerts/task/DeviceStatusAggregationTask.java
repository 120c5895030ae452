/*
 * Builds per-device status recordsets for the device status page. query narrows the requested
 * devices to those the config manager knows, reads each device's last configuration change time
 * from the SNMP store for the time range, and turns the CPU and memory usage results held since
 * construction into per-device maps. It then writes one record per device, with site, tags and
 * description from the DeviceSemanticGenerator. createAllDevicesRecordset fills the same schema
 * with inventory fields instead of usage, and mergeRecordsets combines such recordsets through an
 * aggregating appender. Every recordset here comes from createRecordset, so all share one field
 * layout.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.impl.RecordsetProviderImpl;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.report.RecordsetUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreSchemaVersionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This component is responsible to get raw %CPU & memory usage data for devices, and turn this into a summary report
 * where records are aggregates per device to be later queryable and searchable on the device status page.
 */
public class DeviceStatusAggregationTask {
    /**
     * Each name constant is used both as a column name in createRecordset and as the key passed to
     * setFieldValue and aggField, so renaming one changes the report schema.
     */
    public static final String DEVICE_SERIAL = "DeviceSerial";

    public static final String IP_ADDRESS = "IPAddress";

    public static final String SITE = "Site";

    public static final String CPU_AVERAGE = "CpuAverage";

    public static final String MEMORY_AVERAGE = "MemoryAverage";

    public static final String DATE_CHANGED = "DateChanged";

    public static final String TAGS = "Tags";

    public static final String VENDOR = "Vendor";

    public static final String TYPE = "Type";

    public static final String VERSION = "Version";

    public static final String DESCRIPTION = "Description";

    public static final String SERVICE_PROVIDER = "ServiceProvider";

    private static final Logger LOGGER = LogManager.getLogger();

    private final FlowStore snmpStore;
    private final SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager;
    /**
     * Usage results are supplied at construction; query does not pass its time range to them, so
     * it reads whatever they already hold.
     */
    private final QosUsageEvent cpuUsageResults;
    private final QosUsageEvent memoryUsageResults;
    private final SdfConfigManager configManager;
    /**
     * Built once in the constructor from the sites, config and tag sources, and used for the site,
     * tags and description of every record.
     */
    private final DeviceSemanticGenerator deviceSemanticGenerator;

    /**
     * @param snmpStore the SNMP Store
     * @param userDefinedEntityProperties user defined entity properties, used for sites and tags
     * @param configManager the device sdf config manager
     * @param cpuUsageResults average cpu usage
     * @param memoryUsageResults average memory usage
     * @param snmpStoreSchemaVersionManager used to obtain record schema versions when querying the SNMP store
     * @param sitesManager used to map devices to region / site info
     */
    public DeviceStatusAggregationTask(FlowStore snmpStore,
                                       UserDefinedEntityProperties userDefinedEntityProperties,
                                       SdfConfigManager configManager,
                                       SnmpStoreSchemaVersionManager snmpStoreSchemaVersionManager,
                                       QosUsageEvent cpuUsageResults,
                                       QosUsageEvent memoryUsageResults,
                                       SitesManager sitesManager) {

        // Only this argument is checked here; the others go straight into fields or into the
        // DeviceSemanticGenerator.
        if (snmpStoreSchemaVersionManager == null) {
            throw new IllegalArgumentException("snmpStoreSchemaVersionManager is null");
        }
        this.configManager = configManager;
        this.snmpStore = snmpStore;
        this.snmpStoreSchemaVersionManager = snmpStoreSchemaVersionManager;
        this.cpuUsageResults = cpuUsageResults;
        this.memoryUsageResults = memoryUsageResults;
        this.deviceSemanticGenerator = new DeviceSemanticGenerator(sitesManager, configManager, userDefinedEntityProperties);
    }

    /**
     * Runs the device status page queries for cpu / mem averages.
     *
     * @param deviceSerials device ids to query
     * @param timeRange the time range
     * @return the reocordset
     */
    public Recordset query(Set<DeviceSerial> deviceSerials, TimeRange timeRange) {
        // only query against the devices managed by this node
        final Set<DeviceSerial> nodeDeviceSerials = getDeviceSerialsToQueryForOnNode(deviceSerials);
        // The time range's start and end millis bound the SNMP store query; devices with no
        // matching record are absent from the map.
        final Map<DeviceSerial, Long> dateChanged = getDateChanged(nodeDeviceSerials, timeRange.getStartMillis(), timeRange.getEndMillis());

        // Only QosCpuUsageData entries are counted, and other QosQueryData types are skipped; if a
        // device appears twice, put keeps the later value.
        final Map<DeviceSerial, Integer> cpuUsageMap = new HashMap<>();
        for (final QosQueryData qosQueryData : cpuUsageResults.getUsage()) {
            if (qosQueryData instanceof QosCpuUsageData) {
                final QosCpuUsageData cpuUsageData = (QosCpuUsageData) qosQueryData;
                final DeviceSerial deviceSerial = cpuUsageData.getDeviceSerial();
                final int cpuUsage = cpuUsageData.getCpuUsage();
                cpuUsageMap.put(deviceSerial, cpuUsage);
            }
        }
        // Same pattern as the CPU map, keeping only QosMemoryUsageData and letting a later entry
        // for a device replace an earlier one.
        final Map<DeviceSerial, Integer> memoryUsageMap = new HashMap<>();
        for (final QosQueryData qosQueryData : memoryUsageResults.getUsage()) {
            if (qosQueryData instanceof QosMemoryUsageData) {
                final QosMemoryUsageData memoryUsageData = (QosMemoryUsageData) qosQueryData;
                final DeviceSerial deviceSerial = memoryUsageData.getDeviceSerial();
                final int memoryUsage = memoryUsageData.getMemoryUsage();
                memoryUsageMap.put(deviceSerial, memoryUsage);
            }
        }

        // Every node device gets a row even if it has no usage or change date; those columns then
        // receive null from the map lookups.
        return combineDataIntoRecords(nodeDeviceSerials, dateChanged, cpuUsageMap, memoryUsageMap);
    }

    /**
     * The filter is applied again here, so any collection passed in is reduced to the devices this
     * node manages.
     */
    private Recordset combineDataIntoRecords(Collection<DeviceSerial> deviceSerials,
                                             Map<DeviceSerial, Long> dateChangedMap,
                                             Map<DeviceSerial, Integer> cpuUsageMap,
                                             Map<DeviceSerial, Integer> memoryUsageMap) {
        // filter to devices managed by this node
        final Set<DeviceSerial> nodeDeviceSerials = getDeviceSerialsToQueryForOnNode(deviceSerials);
        // Each call starts from a new empty recordset with the shared schema.
        final Recordset recordset = createRecordset();

        final RecordWriter appender = recordset.createAppender();
        for (final DeviceSerial deviceSerial : nodeDeviceSerials) {
            appender.setFieldValue(DEVICE_SERIAL, deviceSerial);
            appender.setFieldValue(SITE, deviceSemanticGenerator.getSiteName(deviceSerial));

            // A device missing from a map gets null for that column. For example, a device with
            // CPU 40 but no memory entry gets CpuAverage 40 and a null MemoryAverage.
            appender.setFieldValue(CPU_AVERAGE, cpuUsageMap.get(deviceSerial));
            appender.setFieldValue(MEMORY_AVERAGE, memoryUsageMap.get(deviceSerial));
            appender.setFieldValue(DATE_CHANGED, dateChangedMap.get(deviceSerial));
            appender.setFieldValue(TAGS, deviceSemanticGenerator.getTags(deviceSerial));
            appender.setFieldValue(DESCRIPTION, deviceSemanticGenerator.getDescription(deviceSerial));

            // One committed row per node device; IP address, vendor, type and version are never
            // set on this path.
            appender.commit();
        }

        return recordset;
    }

    /**
     * Creates an empty recordset that is used to create a cached report.
     *
     * @return the recordset instance
     */
    private static Recordset createRecordset() {
        final RecordsetProviderImpl instance = RecordsetProviderImpl.getInstance();
        final Recordset interfacesRecordset = instance.createRecordset();
        interfacesRecordset.addField(new FieldDef(DEVICE_SERIAL, DEVICE_SERIAL));
        interfacesRecordset.addField(new FieldDef(IP_ADDRESS, "string", true));
        interfacesRecordset.addField(new FieldDef(SITE, "string", true));

        interfacesRecordset.addField(new FieldDef(CPU_AVERAGE, "int", true));
        interfacesRecordset.addField(new FieldDef(MEMORY_AVERAGE, "int", true));
        interfacesRecordset.addField(new FieldDef(DATE_CHANGED, "long", true));
        interfacesRecordset.addField(new FieldDef(TAGS, "string", true));

        interfacesRecordset.addField(new FieldDef(VENDOR, "string", true));
        interfacesRecordset.addField(new FieldDef(TYPE, "string", true));
        interfacesRecordset.addField(new FieldDef(VERSION, "string", true));

        interfacesRecordset.addField(new FieldDef(DESCRIPTION, "string", true));

        // The primary index named deviceIndex orders rows by DeviceSerial ascending.
        interfacesRecordset.setPrimaryIndex(IndexDef.createAscendingIndex("deviceIndex", Collections.singletonList(DEVICE_SERIAL), true));
        return interfacesRecordset;
    }

    /**
     * Used only by mergeRecordsets. It requests "max" for CPU, memory and date changed and "first"
     * for the descriptive fields, and gives DEVICE_SERIAL no aggregation entry.
     */
    private static RecordWriter createAggregatingAppender(Recordset recordset) {
        ValidationUtils.checkNull(recordset);
        return recordset.
                createAggregatingAppender().
                aggField("first", SITE).
                aggField("first", IP_ADDRESS).
                aggField("max", CPU_AVERAGE).
                aggField("max", MEMORY_AVERAGE).
                aggField("max", DATE_CHANGED).
                aggField("first", TAGS).
                aggField("first", VENDOR).
                aggField("first", TYPE).
                aggField("first", VERSION).
                aggField("first", DESCRIPTION).
                build();
    }

    /**
     * Creates a report from all devices.
     *
     * @return the recordset instance
     */
    public static Recordset createAllDevicesRecordset(Set<DeviceSerial> deviceSerials,
                                                      DeviceSemanticGenerator deviceSemanticGenerator,
                                                      SdfConfigManager configManager) {
        // Unlike query, no node filtering happens here: every serial passed in gets a row, even
        // one the config manager has no info for.
        ValidationUtils.checkAllNull(deviceSerials, deviceSemanticGenerator, configManager);
        final Recordset recordset = createRecordset();
        final RecordWriter appender = recordset.createAppender();
        for (DeviceSerial deviceSerial : deviceSerials) {
            appender.setFieldValue(DEVICE_SERIAL, deviceSerial);
            appender.setFieldValue(SITE, deviceSemanticGenerator.getSiteName(deviceSerial));
            appender.setFieldValue(TAGS, deviceSemanticGenerator.getTags(deviceSerial));
            appender.setFieldValue(DESCRIPTION, deviceSemanticGenerator.getDescription(deviceSerial));
            // With no DeviceInfo, the IP address, vendor, type and version columns are left unset;
            // the usage and DATE_CHANGED columns are never set in this method.
            final DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            if (deviceInfo != null) {
                // The device address is stored in its formatted string form, matching the "string"
                // type of IP_ADDRESS.
                appender.setFieldValue(IP_ADDRESS, deviceInfo.getAddress().format());
                appender.setFieldValue(VENDOR, deviceInfo.getVendorProduct().getVendor().getVendorName());
                appender.setFieldValue(TYPE, deviceInfo.getVendorProduct().getDeviceType().getDisplayName());
                appender.setFieldValue(VERSION, deviceInfo.getIosVersion().getVersionString());
            }

            appender.commit();
        }
        return recordset;
    }

    /**
     * Merges multiple recordsets together. Invokes {@link RecordsetUtils#mergeRecordsets(Supplier, Function, Collection)}
     *
     * @param recordsets a varargs of recordsets
     * @return a new merged recordset
     */
    public static Recordset mergeRecordsets(Recordset... recordsets) {
        // Arrays.asList wraps the varargs array and hands it to the collection overload.
        return mergeRecordsets(Arrays.asList(recordsets));
    }

    /**
     * Merges multiple recordsets together. Invokes {@link RecordsetUtils#mergeRecordsets(Supplier, Function, Collection)}
     *
     * @param recordsets a collection of recordsets
     * @return a new merged recordset
     */
    public static Recordset mergeRecordsets(Collection<Recordset> recordsets) {
        // The supplier gives each merge target the same schema as the inputs, and the function
        // wraps that target in the aggregating appender.
        return RecordsetUtils.mergeRecordsets(
                () -> createRecordset(),
                (recordset) -> createAggregatingAppender(recordset),
                recordsets);
    }

    /**
     * Maps each device serial to the long value of its derived running-config last-changed field
     * within the range.
     */
    private Map<DeviceSerial, Long> getDateChanged(Collection<DeviceSerial> deviceSerials, long start, long end) {
        final Map<DeviceSerial, Long> lastDateChangedByDevice = new HashMap<>();
        // The device serials are copied into an ArrayList for the query, and try-with-resources
        // closes the iterator even when reading throws.
        try (ResourceIterator<DataRecord> iter =
                SnmpStoreQueryUtil.queryDeviceConfig(snmpStore, snmpStoreSchemaVersionManager, new ArrayList<>(deviceSerials), start, end)) {
            while (iter.hasNext()) {
                try {
                    final DataRecord record = iter.next();
                    // getTime() turns the field value into the long stored in DATE_CHANGED.
                    final Long lastChanged = record.readFieldValue(SnmpInfoElements.DERIVED_RUNNING_LAST_CHANGED_DATE).getTime();
                    // The record's exporter id is mapped back to a device serial; when a device
                    // has several records, the last one read overwrites the others.
                    lastDateChangedByDevice.put(ExporterId.toDeviceSerial(record.getExporterId()), lastChanged);
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    LOGGER.error("", e);
                }
            }
        }
        return lastDateChangedByDevice;
    }

    /**
     * Filters the incoming device serials, only returning ones known to the SdfConfigManager.
     *
     * @param deviceSerials device serials to filter
     * @return devices that are being managed by this node
     */
    private Set<DeviceSerial> getDeviceSerialsToQueryForOnNode(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        // The config manager's serials are copied before retainAll so its own collection is not
        // modified. Example: the node knows {A, B, C} and {B, D} is requested, so the result is
        // {B}; an empty request gives an empty set.
        final Set<DeviceSerial> nodeDeviceSerials = new HashSet<>(configManager.getDeviceSerials());
        nodeDeviceSerials.retainAll(deviceSerials);
        return nodeDeviceSerials;
    }
}
