/*
 * Turns the SNMP statistics polled from one router into flow structs grouped by node path (the
 * root, "DeviceInfo" and "InterfaceInfo"), and into CPU, memory and configuration alerts.
 * makeNodeFlowStructs reads the inherited stats and emits each template once per instance, before
 * any record that uses it. It then adds either one poll-error record shared by all three nodes, or
 * CPU, memory and configuration records for the device node. createStartPoll and createStopPoll
 * append start/stop and polling-status records to a map the caller supplies. The static builders
 * produce the same shapes for callers that have no instance.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.PollingStatus;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.mib.CiscoConfigManMib;
import com.melritix.lanet.commons.mib.CiscoMemoryPoolMib;
import com.melritix.lanet.commons.mib.CiscoProcessMib;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RouterDataObject extends DataObject {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Looked up in the polled stats: the memory OIDs are only used as a pair and the three
     * configuration OIDs only as a triple, so if any one of a group is absent that group produces
     * no record.
     */
    private static final Oid cpuOid = CiscoProcessMib.cpmCPUTotal1minRev.getOid();
    private static final Oid memFreeOid = CiscoMemoryPoolMib.ciscoMemoryPoolFree.getOid();
    private static final Oid memUsedOid = CiscoMemoryPoolMib.ciscoMemoryPoolUsed.getOid();

    // config changes
    private static final Oid configChangedOid = CiscoConfigManMib.ccmHistoryRunningLastChanged.getOid();
    private static final Oid configSavedOId = CiscoConfigManMib.ccmHistoryRunningLastSaved.getOid();
    private static final Oid configStartupChangedOid = CiscoConfigManMib.ccmHistoryStartupLastChanged.getOid();

    /**
     * Shared templates, each created with a fixed numeric id; every instance and every static
     * builder hands out these same objects, so the records always match the templates sent before
     * them.
     */
    private static final Template deviceCpuTemplate = SnmpStoreTemplates.DEVICE_CPU_TEMPLATE.createTemplate(303);
    private static final Template deviceMemTemplate = SnmpStoreTemplates.DEVICE_MEM_TEMPLATE_64.createTemplate(300);
    private static final Template deviceConfigTemplate = SnmpStoreTemplates.DEVICE_CONFIG_TEMPLATE.createTemplate(301);
    private static final Template devicePollErrorTemplate = SnmpStoreTemplates.DEVICE_POLL_ERROR_TEMPLATE.createTemplate(302);
    private static final Template devicePollStartStopTemplate = SnmpStoreTemplates.DEVICE_POLL_START_STOP_TEMPLATE.createTemplate(310);
    private static final Template devicePollStatusTemplate = SnmpStoreTemplates.DEVICE_POLLING_STATUS_REPEATED_TEMPLATE.createTemplate(312);

    /**
     * True until makeNodeFlowStructs has emitted the CPU, memory, config and poll-error templates
     * for an enabled device; after that it sends records only.
     */
    private boolean first = true;
    /**
     * Shared by createStartPoll and createStopPoll: whichever runs first emits the start/stop and
     * polling-status templates, and neither emits them again for this instance.
     */
    private boolean firstStartStop = true;

    /**
     * Creates a new router data object for the given device.
     *
     * @param deviceInfo the {@link DeviceInfo} associated with this object
     */
    public RouterDataObject(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }


    /**
     * Puts only the device node's polling-status record in the map. With no instance flag
     * available here, the caller decides through first whether the status template must come
     * before the record. If the record cannot be built, the failure is logged and the map is
     * returned without it.
     */
    public static Map<Path<String>, List<FlowStruct>> makePollingDisabledNodeFlowStructs(boolean first, PollingStatus pollingStatus, String deviceHostName) {
        ValidationUtils.checkNull(pollingStatus);
        // Map of node path to its flow structs
        final Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        List<FlowStruct> deviceStructs = getOrCreate(structMap, Path.of("DeviceInfo"));
        if (first) {
            deviceStructs.add(devicePollStatusTemplate);
        }
        // Create the poll status record and add it to the device node
        try {
            deviceStructs.add(SnmpStoreRecordUtil.createDevicePollStatusRecord(devicePollStatusTemplate, pollingStatus));
        } catch (InvalidDataException e) {
            LOGGER.error("Invalid poll status record " + deviceHostName, e);
        }
        return structMap;
    }


    /**
     * Returns template definitions only, laid out as makeNodeFlowStructs lays them out on its
     * first enabled poll: the poll-error template on all three nodes, and the CPU, memory and
     * config templates on the device node.
     */
    public static Map<Path<String>, List<FlowStruct>> makeTemplateStructs() {
        // Map of node path to its flow structs
        final Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());
        List<FlowStruct> deviceStructs = getOrCreate(structMap, Path.of("DeviceInfo"));
        List<FlowStruct> interfaceStructs = getOrCreate(structMap, Path.of("InterfaceInfo"));
        // Add the templates to the root, device and interface nodes
        rootStructs.add(devicePollErrorTemplate);
        deviceStructs.add(deviceCpuTemplate);
        deviceStructs.add(deviceMemTemplate);
        deviceStructs.add(deviceConfigTemplate);
        deviceStructs.add(devicePollErrorTemplate);
        interfaceStructs.add(devicePollErrorTemplate);
        return structMap;
    }

    /**
     * Builds one poll-error record and puts that same instance in the root, device and interface
     * lists, so a single failure shows on all three nodes. No templates are added, so the consumer
     * must already have them, for example from makeTemplateStructs. On InvalidDataException the
     * failure is logged and the lists are left without the record.
     */
    public static Map<Path<String>, List<FlowStruct>> makePollFailureNodeFlowStructs(DeviceSerial deviceSerial, SnmpPollErrorCode snmpPollErrorCode, String pollFailureMessage) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(snmpPollErrorCode);
        ValidationUtils.checkEmptyString(pollFailureMessage);
        // Map of node path to its flow structs
        final Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());
        List<FlowStruct> deviceStructs = getOrCreate(structMap, Path.of("DeviceInfo"));
        List<FlowStruct> interfaceStructs = getOrCreate(structMap, Path.of("InterfaceInfo"));
        // Create the SNMP error record and add it to the root, device and interface nodes
        try {
            FlowStruct errorRecord = SnmpStoreRecordUtil.createDevicePollErrorRecord(devicePollErrorTemplate, snmpPollErrorCode, pollFailureMessage);
            rootStructs.add(errorRecord);
            deviceStructs.add(errorRecord);
            interfaceStructs.add(errorRecord);
        } catch (InvalidDataException e) {
            LOGGER.warn("Unable to create \"" + pollFailureMessage + "\" poll error record for device " + deviceSerial.getSerialString(), e);
        }
        return structMap;
    }

    /**
     * Clears the inherited alerts, then refills them and builds this poll's structs; all alerts
     * from one call share the timestamp taken at its start. A disabled device gets node lists with
     * no structs in them. CPU, memory and config are each handled only when their OIDs are
     * present, and a bad value in one does not stop the others. DEVICE_STATS_CHANGE is raised only
     * when an error, CPU or memory record was added; the config record does not raise it.
     */
    @Override
    public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
        // Get the time for setting on any derived alerts
        final long timestamp = System.currentTimeMillis();
        // Clear existing alerts before adding new ones
        clearAlerts();
        // Map of node path to its flow structs
        final Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());
        List<FlowStruct> deviceStructs = getOrCreate(structMap, Path.of("DeviceInfo"));
        List<FlowStruct> interfaceStructs = getOrCreate(structMap, Path.of("InterfaceInfo"));
        // Check if device has polling enabled or not
        if (super.isEnabled()) {
            boolean hasDeviceStats = false;
            // First, create the templates
            if (first) {
                rootStructs.add(devicePollErrorTemplate);
                deviceStructs.add(deviceCpuTemplate);
                deviceStructs.add(deviceMemTemplate);
                deviceStructs.add(deviceConfigTemplate);
                deviceStructs.add(devicePollErrorTemplate);
                interfaceStructs.add(devicePollErrorTemplate);
                // Cleared before any record is built, so a failure later in this call does not
                // cause the templates to be sent again.
                first = false;
            }
            // Process poll error if exists, add an error record for each node (ROOT, DEVICE AND INTERFACE)
            if (hasError()) {
                try {
                    SnmpPollErrorCode errorCode = stats.getErrorCode();
                    String pollErrorMessage = stats.getErrorMessage();
                    FlowStruct errorRecord = SnmpStoreRecordUtil.createDevicePollErrorRecord(devicePollErrorTemplate, errorCode, pollErrorMessage);
                    // Add the SNMP error record to the root, device and interface nodes
                    rootStructs.add(errorRecord);
                    deviceStructs.add(errorRecord);
                    interfaceStructs.add(errorRecord);
                    hasDeviceStats = true;
                } catch (InvalidDataException ex) {
                    // Returning here skips the notification flag, but the returned map still holds
                    // any templates added above.
                    LOGGER.error("Invalid interface poll error record " + getDeviceHostName(), ex);
                    // No valid records could be created on this poll, so just return the flow structs.
                    return structMap;
                }
            } else {
                // Process CPU
                if (stats.containsKey(cpuOid)) {
                    // The containsKey check above means the 0 default appears here only on an
                    // error or when the stored value is not an Integer.
                    Integer cpu = StatMapUtil.getInteger(cpuOid, stats);

                    // Create the high CPU alert record
                    DataRecord alertRecord = AlertFlexRecordHelper.generateHighCpuRecord(getDeviceSerial(), cpu, getDeviceHostName(), getDeviceAddress().format());
                    // Added whenever the CPU stat is present, with no threshold check in this
                    // class; cpu is passed as the alert's value.
                    addAlert(Triggers.QOS_HIGH_CPU.getId(), AlertDirection.NONE, timestamp, alertRecord, getDeviceHostName(), getDeviceAddress(), cpu);
                    try {
                        deviceStructs.add(SnmpStoreRecordUtil.createDeviceCpuRecord(deviceCpuTemplate, cpu));
                        hasDeviceStats = true;
                    } catch (InvalidDataException ex) {
                        LOGGER.error("Invalid data record " + getDeviceSystemName() + " " + cpu, ex);
                    }
                }
                // Process Memory
                if (stats.containsKey(memFreeOid) && stats.containsKey(memUsedOid)) {

                    Long memFree = StatMapUtil.getLong(memFreeOid, stats);
                    Long memUsed = StatMapUtil.getLong(memUsedOid, stats);
                    // Usage is used/(free+used) as a rounded percentage: free 300 and used 700
                    // give 700/1000 = 0.7, times 100 = 70. If both are 0, the float division
                    // yields NaN and Math.round returns 0.
                    Integer memUsage = Math.round(((float) memUsed / (memFree + memUsed)) * 100F);

                    DataRecord alertRecord = AlertFlexRecordHelper.generateHighMemoryRecord(getDeviceSerial(), memUsage, getDeviceHostName(), getDeviceAddress().format());
                    // As with CPU, added on every poll that has both memory stats, with memUsage
                    // as the value.
                    addAlert(Triggers.QOS_HIGH_MEMORY.getId(), AlertDirection.NONE, timestamp, alertRecord, getDeviceHostName(), getDeviceAddress(), memUsage);
                    try {
                        deviceStructs.add(SnmpStoreRecordUtil.createDeviceMemRecord(deviceMemTemplate, memFree, memUsed, memUsage));
                        hasDeviceStats = true;
                    } catch (InvalidDataException ex) {
                        LOGGER.error("Invalid data record " + getDeviceSystemName() + " " + memFree + " " + memUsed + " " + memUsage, ex);
                    }
                }

                // Process Config changes
                if (stats.containsKey(configChangedOid) && stats.containsKey(configSavedOId) && stats.containsKey(configStartupChangedOid)) {

                    // The uptime and history values are multiplied by 10, which turns SNMP
                    // TimeTicks (hundredths of a second) into milliseconds. Subtracting the uptime
                    // from the current clock estimates when the device booted. Example: an uptime
                    // of 100000 ticks is 1,000,000 ms, so systemTime is now minus 1,000,000.
                    Long upTime = stats.get(configChangedOid).getUptime() * 10L;
                    Long systemTime = System.currentTimeMillis() - upTime;

                    Long rawConfigChange = StatMapUtil.getLong(configChangedOid, stats);
                    Long rawConfigSave = StatMapUtil.getLong(configSavedOId, stats);
                    Long rawConfigStartupChanged = StatMapUtil.getLong(configStartupChangedOid, stats);

                    // Each history value counts ticks since boot, so adding it as milliseconds to
                    // the boot estimate gives a wall-clock time: a change at tick 50000 maps to
                    // boot plus 500,000 ms.
                    Long configChangedDate = (StatMapUtil.getLong(configChangedOid, stats) * 10L) + systemTime;
                    Long configSavedDate = (StatMapUtil.getLong(configSavedOId, stats) * 10L) + systemTime;
                    Long configStartupChangedDate = (StatMapUtil.getLong(configStartupChangedOid, stats) * 10L) + systemTime;

                    // Both dates carry the same boot offset, so this equals comparing the raw
                    // ticks: the running config changed after the startup config did. The alert
                    // carries the raw tick values, not the derived dates.
                    if (configChangedDate > configStartupChangedDate) {
                        DataRecord alertRecord = AlertFlexRecordHelper.generateRunningConfigChangeRecord(getDeviceSerial(), rawConfigChange, rawConfigSave, rawConfigStartupChanged);
                        addAlert(Triggers.RUNNING_CONFIG_AND_STARTUP_CONFIG_OOS.getId(), AlertDirection.UP, timestamp, alertRecord, getDeviceHostName(), getDeviceAddress());
                    }

                    try {
                        deviceStructs.add(SnmpStoreRecordUtil.createDeviceConfigRecord(deviceConfigTemplate, rawConfigChange.intValue(), rawConfigSave.intValue(), rawConfigStartupChanged.intValue(), configChangedDate.longValue(), configSavedDate.longValue(), configStartupChangedDate.longValue()));
                    } catch (InvalidDataException ide) {
                        LOGGER.error("Invalid data record " + getDeviceSystemName() + " " + rawConfigChange + " " + rawConfigSave + " " + rawConfigStartupChanged + " " + configChangedDate + "  " + configSavedDate + " " + configStartupChangedDate, ide);
                    }
                }
            }
            // Add flag
            if (hasDeviceStats) addNotificationFlag(FlowStoreInsertionEvent.Type.DEVICE_STATS_CHANGE);
        }
        return structMap;
    }

    /**
     * Appends to the caller's map, so the start records join structs built elsewhere for the same
     * poll. The start record (flag true) goes to root and device, and a POLLING_ENABLED status
     * record goes to the device node only. Each record is tried on its own, so if one fails the
     * other is still added.
     */
    @Override
    public void createStartPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
        List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
        List<FlowStruct> deviceStructs = getOrCreate(nodeStructsMap, Path.of("DeviceInfo"));
        if (firstStartStop) {
            rootStructs.add(devicePollStartStopTemplate);
            deviceStructs.add(devicePollStartStopTemplate);
            deviceStructs.add(devicePollStatusTemplate);
            firstStartStop = false;
        }
        try {
            FlowStruct startRecord = SnmpStoreRecordUtil.createDevicePollStartStopRecord(devicePollStartStopTemplate, true);
            rootStructs.add(startRecord);
            deviceStructs.add(startRecord);
        } catch (InvalidDataException ide) {
            LOGGER.error("", ide);
        }
        // Create the poll status record
        try {
            deviceStructs.add(SnmpStoreRecordUtil.createDevicePollStatusRecord(devicePollStatusTemplate, PollingStatus.POLLING_ENABLED));
        } catch (InvalidDataException e) {
            LOGGER.error("Invalid poll status record " + getDeviceHostName(), e);
        }
    }

    /**
     * Mirrors createStartPoll, with flag false and POLLING_DISABLED. Because the template flag is
     * shared, a stop that comes first emits the templates and a later start does not.
     */
    @Override
    public void createStopPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
        List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
        List<FlowStruct> deviceStructs = getOrCreate(nodeStructsMap, Path.of("DeviceInfo"));
        if (firstStartStop) {
            rootStructs.add(devicePollStartStopTemplate);
            deviceStructs.add(devicePollStartStopTemplate);
            deviceStructs.add(devicePollStatusTemplate);
            firstStartStop = false;
        }
        // Create the poll stop record
        try {
            FlowStruct stopRecord = SnmpStoreRecordUtil.createDevicePollStartStopRecord(devicePollStartStopTemplate, false);
            rootStructs.add(stopRecord);
            deviceStructs.add(stopRecord);
        } catch (InvalidDataException ide) {
            LOGGER.error("", ide);
        }
        // Create the poll status record
        try {
            deviceStructs.add(SnmpStoreRecordUtil.createDevicePollStatusRecord(devicePollStatusTemplate, PollingStatus.POLLING_DISABLED));
        } catch (InvalidDataException e) {
            LOGGER.error("Invalid poll status record " + getDeviceHostName(), e);
        }
    }

    /**
     * Equality rests only on the device serial string; hashCode hashes the same string, so the two
     * agree for hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouterDataObject)) {
            return false;
        }
        return Objects.equals(getDeviceSerial().getSerialString(), ((RouterDataObject) obj).getDeviceSerial().getSerialString());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getDeviceSerial().getSerialString());
    }

    @Override
    public String toString() {
        return getDeviceSystemName();
    }

    @Override
    public boolean needsRefreshing() {
        return false;
    }

    @Override
    public Type getType() {
        return Type.ROUTER;
    }
}
