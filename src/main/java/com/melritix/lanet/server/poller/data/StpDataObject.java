/*
 * Keeps a device's two most recent spanning-tree poll snapshots and turns changed VLAN data into
 * flow structs under the root path. setLastPollResults shifts the latest snapshot to previous and
 * raises a flag when any VLAN's polled data is new or different. makeNodeFlowStructs consumes that
 * flag, emits the three STP templates once per instance before any records, then converts each
 * VLAN that has polled data. createStartPoll and createStopPoll add a timestamped polling-state
 * record, sending the options template on whichever of them runs first. Disabling clears both
 * snapshots and the flag; identity is the device serial.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.ex.SnmpException;
import com.melritix.epic.Path;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.snmp.queries.DeviceStpSnmpQueries;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StpDataObject extends DataObject {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final StpDataObjectConverter converter = new StpDataObjectConverter();
    private static final Map<DeviceSerial, Map<Short, Set<Long>>> deviceToVlansPortCountMap = null;

    /**
     * Each template is built once per class and shared by every instance, so all devices use the
     * same template ids.
     */
    private static final Template stpVlanTemplate = SnmpStoreTemplates.STP_VLAN_TEMPLATE.createTemplate(450);
    private static final Template stpPortMappingTemplate = SnmpStoreTemplates.STP_PORT_MAPPING_TEMPLATE.createTemplate(451);
    private static final Template stpPortTemplate = SnmpStoreTemplates.STP_PORT_TEMPLATE.createTemplate(452);

    /**
     * Read-only view keyed by template type, passed to the converter so it can pick the template
     * for each record it builds.
     */
    private final Map<StpDataObjectConverter.StpTemplateType, Template> stpTemplatesMap;

    /**
     * Both snapshots start as the shared empty instance, so the change check never sees null maps.
     */
    private volatile StpPollResults previousPollResults = StpPollResults.getEmptyInstance();
    private volatile StpPollResults latestPollResults = StpPollResults.getEmptyInstance();

    /**
     * Set by setLastPollResults when a change is found and cleared by makeNodeFlowStructs once it
     * starts emitting, so each change is written at most once.
     */
    private volatile boolean makeByteBuffer = false;
    /**
     * Templates must precede their records in the output; this flag makes makeNodeFlowStructs add
     * them only on its first emitting call.
     */
    private boolean first = true;
    /**
     * Shared by start and stop, so the options template is sent once whichever call comes first.
     */
    private boolean firstStartStop = true;
    private final Template stpPollingStateOptionsTemplate = SnmpStoreTemplates.STP_POLLING_STATE_OPTIONS_TEMPLATE.createTemplate(290);

    public StpDataObject(DeviceInfo deviceInfo) {
        super(deviceInfo);
        Map<StpDataObjectConverter.StpTemplateType, Template> stpTemplatesMap = new EnumMap<>(StpDataObjectConverter.StpTemplateType.class);
        stpTemplatesMap.put(StpDataObjectConverter.StpTemplateType.VLAN, stpVlanTemplate);
        stpTemplatesMap.put(StpDataObjectConverter.StpTemplateType.PORT_MAPPING, stpPortMappingTemplate);
        stpTemplatesMap.put(StpDataObjectConverter.StpTemplateType.PORT, stpPortTemplate);
        this.stpTemplatesMap = Collections.unmodifiableMap(stpTemplatesMap);
    }

    public StpPollResults getLatestPollResults() {
        return latestPollResults;
    }

    /**
     * Must be called once per poll, after makeNodeFlowStructs has consumed the previous change;
     * otherwise the pending flag is recomputed and the earlier change may be lost.
     */
    public void setLastPollResults(StpPollResults stpPollResults) {
        if (makeByteBuffer) {
            LOGGER.debug("Polling data was updated before byte buffers were made--this should not happen");
        }
        previousPollResults = latestPollResults;
        latestPollResults = stpPollResults;
        // The flag is recomputed, not ORed, so a poll with no change clears a pending change that
        // was never written.
        makeByteBuffer = hasStpDataChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Resets only on the enabled-to-disabled transition; re-enabling then compares against
        // empty results, so the first poll with data counts as a change.
        if (isEnabled() && !enabled) {
            previousPollResults = StpPollResults.getEmptyInstance();
            latestPollResults = StpPollResults.getEmptyInstance();
            makeByteBuffer = false;
        }
        super.setEnabled(enabled);
    }

    /**
     * Walks the union of VLAN indexes from both snapshots, previous order first. Only the latest
     * side can signal a change: a VLAN with data and no previous entry, or with data differing
     * from the previous data. A VLAN that disappears, has only an error now, or had no previous
     * data does not count. Example: previous {1: A}, latest {1: A, 2: B} gives true because VLAN 2
     * is new; previous {1: A}, latest {1: A} gives false.
     */
    private boolean hasStpDataChanged() {
        latestPollResults.getPollTime();
        Map<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>> previousVlanResultsMap = previousPollResults.getVlanPollResultsMap();
        Map<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>> latestVlanResultsMap = latestPollResults.getVlanPollResultsMap();
        boolean changeDetected = false;
        boolean pastFirstVlan = false;
        Set<Short> vlanIndexes = new LinkedHashSet<>();
        vlanIndexes.addAll(previousVlanResultsMap.keySet());
        vlanIndexes.addAll(latestVlanResultsMap.keySet());
        for (Short vlanIndex : vlanIndexes) {
            LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> previousVlanResults = previousVlanResultsMap.get(vlanIndex);
            LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> latestVlanResults = latestVlanResultsMap.get(vlanIndex);
            // A VLAN has changed when the latest result has data and there was either no previous
            // result or a previous result with different data
            if (latestVlanResults != null && latestVlanResults.hasPolledData()
                    && (previousVlanResults == null
                    || (previousVlanResults != null && previousVlanResults.hasPolledData()
                    && !latestVlanResults.getPolledData().equals(previousVlanResults.getPolledData())))) {
                changeDetected = true;
            } else if (previousVlanResults != null && latestVlanResults != null
                    && Objects.equals(previousVlanResults.getPolledData(), latestVlanResults.getPolledData())) {
            }
            pastFirstVlan = true;
        }
        return changeDetected;
    }

    @Override
    public void createStartPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
        // Records are added to caller-supplied lists, so start and stop records join the same
        // batch as other data objects' structs.
        List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
        if (firstStartStop) {
            rootStructs.add(stpPollingStateOptionsTemplate);
            firstStartStop = false;
        }
        try {
            // The boolean marks polling started; createStopPoll sends the same record with false.
            rootStructs.add(SnmpStoreRecordUtil.createStpPollingStateOptionsRecord(stpPollingStateOptionsTemplate,
                    System.currentTimeMillis(), true));
        } catch (InvalidDataException ide) {
            LOGGER.error("", ide);
        }
    }

    @Override
    public void createStopPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
        List<FlowStruct> rootStructs = getOrCreate(nodeStructsMap, Path.root());
        if (firstStartStop) {
            rootStructs.add(stpPollingStateOptionsTemplate);
            firstStartStop = false;
        }
        try {
            rootStructs.add(SnmpStoreRecordUtil.createStpPollingStateOptionsRecord(stpPollingStateOptionsTemplate,
                    System.currentTimeMillis(), false));
        } catch (InvalidDataException ide) {
            LOGGER.error("", ide);
        }
    }

    @Override
    public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
        Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());
        if (super.isEnabled() && makeByteBuffer) {
            // Cleared before conversion, so a conversion failure drops this change rather than
            // retrying it on the next call.
            makeByteBuffer = false;
            try {
                if (first) {
                    rootStructs.add(stpTemplatesMap.get(StpDataObjectConverter.StpTemplateType.VLAN));
                    rootStructs.add(stpTemplatesMap.get(StpDataObjectConverter.StpTemplateType.PORT_MAPPING));
                    rootStructs.add(stpTemplatesMap.get(StpDataObjectConverter.StpTemplateType.PORT));
                    first = false;
                }
                // An empty snapshot has no poll time or VLANs to write, so only the templates can
                // go out in that case.
                if (!latestPollResults.isEmptyInstance()) {
                    long timestamp = latestPollResults.getPollTime();
                    Map<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>> lastVlanPollResultsMap = latestPollResults.getVlanPollResultsMap();
                    for (Map.Entry<Short, LastChangePollResult<DeviceStpSnmpQueries.StpVlanData>> entry : lastVlanPollResultsMap.entrySet()) {
                        Short vlanIndex = entry.getKey();
                        LastChangePollResult<DeviceStpSnmpQueries.StpVlanData> vlanDataResult = entry.getValue();
                        // VLANs with neither data nor an error are skipped silently.
                        if (vlanDataResult.hasPolledData()) {
                            DeviceStpSnmpQueries.StpVlanData stpVlanData = vlanDataResult.getPolledData();
                            List<FlowStruct> vlanDataStructs = converter.convertStpVlanDataObjectToStructs(getDeviceSerial(), timestamp, stpVlanData, stpTemplatesMap);
                            rootStructs.addAll(vlanDataStructs);
                        } else if (vlanDataResult.hasError()) {
                            Throwable error = vlanDataResult.getError();

                            // SNMP failures are not logged here; other errors are logged at debug
                            // level with the VLAN, device and time.
                            if (!(error instanceof SnmpException)) {
                                LOGGER.debug(() -> "Unable to create STP byte buffer for VLAN " + vlanIndex + " on " + getDeviceSystemName()
                                        + " with timestamp " + NFResources.getFormattedDateTime(timestamp), vlanDataResult.getError());
                            }
                        }
                    }
                }
            } catch (InvalidDataException ide) {
                // Chooses the message by whether the templates had already been emitted.
                if (first) {
                    LOGGER.error("Invalid template record " + getDeviceSystemName(), ide);
                } else {
                    LOGGER.error("Invalid spanning tree data for " + getDeviceSystemName(), ide);
                }
            }
        }
        // The notification is raised only when this call produced templates or VLAN structs.
        if (!rootStructs.isEmpty()) {
            addNotificationFlag(FlowStoreInsertionEvent.Type.SPANNING_TREE_CHANGE);
        }
        return structMap;
    }

    @Override
    public boolean needsRefreshing() {
        // Always false: this object is refreshed through setLastPollResults rather than on
        // request.
        return false;
    }

    @Override
    public DataObject.Type getType() {
        return DataObject.Type.STP;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StpDataObject)) {
            return false;
        }
        StpDataObject stpObject = (StpDataObject) obj;
        return Objects.equals(getDeviceSerial(), stpObject.getDeviceSerial());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getDeviceSerial());
    }

    /**
     * Builds the same device, VLAN and formatted-time text used by the error log in
     * makeNodeFlowStructs.
     */
    private Object describeVlanByteBuffer(Short vlanIndex, long timestamp) {
        return "Creating STP byte buffer for VLAN " + vlanIndex + " on " + getDeviceSystemName()
                + " with timestamp " + NFResources.getFormattedDateTime(timestamp);
    }

    private static Object debugStringValue(StringBuilder debugString) {
        return debugString.toString();
    }

}
