/*
 * Takes a snapshot in read() of historical device info, interface info and IP SLA options records
 * from the local stores and holds it in fields. write(long) then stores that snapshot again at a
 * caller-chosen packet time. All reads use the newest packet time found in the stores as their
 * query time. IP SLA rows are regrouped per band path behind a newly created options template and
 * inserted into the SNMP store as IPFIX packets. read() must run before write(), because write
 * uses only the fields that read() fills.
 */
package com.melritix.lanet.server.core.devicestore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangeResult;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.node.services.activator.NodeFlowStoreOptionsCarryOverActivator;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreQueryUtil;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class HistoricalDeviceInfoCarryOverTask implements NodeFlowStoreOptionsCarryOverActivator.CarryOverTask {

    private static final Logger LOGGER = LogManager.getLogger();

    private final FlowStore snmpStore;
    private final FlowStore flowStore;
    private final FlowStore alertStore;

    private final TemplateIdManager templateIdManager;

    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    /**
     * These fields hold the snapshot: they stay null until read() sets them and are then consumed
     * by write(), so calling write() first fails on these nulls.
     */
    private FlowStoreHistoricalDeviceInfoStore historicalDeviceInfoStore2;
    private Map<DeviceSerial, HistoricalDeviceInfo2> deviceInfoMap;
    private Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> interfaceInfoMap;
    private Map<BandPath<String, ExporterId>, List<FlowStruct>> structListMap;

    /**
     * All three stores and the template id manager are required; a null throws
     * IllegalArgumentException naming the argument.
     */
    public HistoricalDeviceInfoCarryOverTask(FlowStore snmpStore, FlowStore flowStore, FlowStore alertStore, TemplateIdManager templateIdManager) {
        if (snmpStore == null)
            throw new IllegalArgumentException("snmpStore is null");
        if (flowStore == null)
            throw new IllegalArgumentException("flowStore is null");
        if (alertStore == null)
            throw new IllegalArgumentException("alertStore is null");
        if (templateIdManager == null)
            throw new IllegalArgumentException("templateIdManager is null");

        this.snmpStore = snmpStore;
        this.flowStore = flowStore;
        this.alertStore = alertStore;

        this.templateIdManager = templateIdManager;
    }

    @Override
    public void read() {
        // A new store wrapper over the local data source is built on each read() and reused by
        // write().
        historicalDeviceInfoStore2 = new FlowStoreHistoricalDeviceInfoStore(templateIdManager, flowStore, snmpStore, alertStore, null, true, DataSource.LOCAL);
        // One query time is used for every read below, so the device, interface and IP SLA
        // snapshots describe the same moment.
        long lastPacketTime = historicalDeviceInfoStore2.getLastPacketTime();

        // The start time is taken only when debug logging is on; otherwise it is 0, and the lazy
        // message is never built, so no bogus elapsed time is printed.
        long startDeviceInfoQuery = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        deviceInfoMap = historicalDeviceInfoStore2.getAllHistoricalDevicesInfoMap(lastPacketTime);
        // The cast selects log4j's Supplier overload, so elapsedSince runs only if the debug
        // message is actually logged.
        LOGGER.debug("Queried Historical Device Info in {}", (Supplier<?>) () -> elapsedSince(startDeviceInfoQuery));

        long startInterfaceQuery = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        interfaceInfoMap = historicalDeviceInfoStore2.getAllHistoricalDeviceInterfacesMap(lastPacketTime);
        LOGGER.debug(() -> interfaceInfoQueriedMessage(startInterfaceQuery));

        long startSerialQuery = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // The serial list is used only to narrow the IP SLA query below.
        List<DeviceSerial> deviceSerials = historicalDeviceInfoStore2.getAllDeviceSerials();
        LOGGER.debug(() -> deviceSerialsQueriedMessage(startSerialQuery));

        long startIpSlaQuery = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // The records are kept as ready-to-write structs, so write() needs no further queries.
        structListMap = queryIpSlaOptionsRecords(deviceSerials, snmpStore, lastPacketTime);
        LOGGER.debug(() -> ipSlaOptionsQueriedMessage(startIpSlaQuery));
    }

    @Override
    public void write(long packetTimeMillis) {
        // The device and interface maps are converted to immutable forms, and the other two parts
        // of the result are left empty.
        HistoricalDeviceInfoStateChangeResult stateChangeResult = new HistoricalDeviceInfoStateChangeResult(CollectionUtils.toImmutableMap(deviceInfoMap),
                HistoricalDeviceInfoUtils.toImmutableDevicesIfIndexInfoMap(interfaceInfoMap), CollectionUtils.emptyImmutableSet(), CollectionUtils.emptyImmutableMap());
        long startStore = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // Data is written with the caller's packet time, not with the time it was read at.
        historicalDeviceInfoStore2.storeHistoricalDeviceInfo2(packetTimeMillis, deviceInfoMap, interfaceInfoMap, stateChangeResult);
        LOGGER.debug(() -> historicalDeviceInfoStoredMessage(startStore));
        long startIpSlaStore = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
        // This runs after the device info store, and its insert errors are logged rather than
        // thrown.
        persistIpSlaQueryResults(snmpStore, packetTimeMillis, structListMap);
        LOGGER.debug(() -> ipSlaOptionsStoredMessage(startIpSlaStore));
        // The lambda defers collecting the values until debug logging is confirmed; the interface
        // map on the next line is formatted only if the message is logged.
        LOGGER.debug("Storing device serials: {}", () -> deviceInfoMap.values());
        LOGGER.debug("Storing interfaces: {}", interfaceInfoMap);
    }

    /**
     * Builds one struct list per band path: the options template first, then one tag options
     * record per matching row. For example, rows r1 and r2 on band path A and r3 on band path B
     * give A -> [template, r1, r2] and B -> [template, r3]. A field read error stops the loop, and
     * whatever was gathered before it is still returned and later written.
     */
    private static Map<BandPath<String, ExporterId>, List<FlowStruct>> queryIpSlaOptionsRecords(List<DeviceSerial> deviceSerials, FlowStore snmpStore, long queryTime) {
        Map<BandPath<String, ExporterId>, List<FlowStruct>> structListMap = new LinkedHashMap<>();
        Map<BandPath<String, ExporterId>, Template> templateMap = new HashMap<>();

        // Read the ipSlaOptions records from the database first
        try (ResourceIterator<DataRecord> ipSlaIterator = SnmpStoreQueryUtil.queryDeviceIpslaOptions(snmpStore, deviceSerials, queryTime)) {
            if (ipSlaIterator.hasNext()) {
                while (ipSlaIterator.hasNext()) {
                    DataRecord dataRecord = ipSlaIterator.next();
                    BandPath<String, ExporterId> bandPath = dataRecord.getBandPath();
                    // The LinkedHashMap keeps band paths in first-seen order, which also sets the
                    // insert order in persistIpSlaQueryResults.
                    List<FlowStruct> structs = structListMap.computeIfAbsent(bandPath, bp -> new ArrayList<>());
                    Template ipSlaOptionsTemplate = templateMap.get(bandPath);
                    // templateMap ensures one template per band path, and that template is added
                    // to the list before any record that uses it.
                    if (ipSlaOptionsTemplate == null) {
                        int templateId = 464; // fixed template id for the IP SLA tag options template
                        ipSlaOptionsTemplate = SnmpStoreTemplates.IPSLA_TAG_OPTIONS_TEMPLATE.createTemplate(templateId);
                        templateMap.put(bandPath, ipSlaOptionsTemplate);
                        structs.add(ipSlaOptionsTemplate);
                    }
                    // only add the record if a template is available
                    if (ipSlaOptionsTemplate != null) {
                        // Index, type and tag are the only fields carried over from each row.
                        int index = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX);
                        int type = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE);
                        String tag = dataRecord.readFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG);
                        structs.add(SnmpStoreRecordUtil.createIpSlaTagOptionsRecord(ipSlaOptionsTemplate, index, type, tag));
                    }

                }
            }
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            // Logged with an empty message; the exception ends processing of all remaining rows
            // rather than skipping just one.
            LOGGER.error("", e);
        }
        return structListMap;
    }

    /**
     * Turns each band path's struct list into IPFIX packets with ports and source id set to zero,
     * stamped with packetTimeMillis. Structs are added to the builder in list order, so the
     * template comes before its records. An insert failure is logged, and the loop moves on to the
     * next band path. An empty map writes nothing.
     */
    private static void persistIpSlaQueryResults(FlowStore snmpStore, long packetTimeMillis, Map<BandPath<String, ExporterId>, List<FlowStruct>> structListMap) {
        if (!structListMap.isEmpty()) {
            // Persist all of the IP SLA Options records
            for (Map.Entry<BandPath<String, ExporterId>, List<FlowStruct>> entry : structListMap.entrySet()) {
                BandPath<String, ExporterId> bandPath = entry.getKey();
                List<FlowStruct> structs = entry.getValue();
                int sourcePort = 0;
                int destPort = 0;
                int sourceId = 0;
                RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, sourcePort, destPort, sourceId, packetTimeMillis, true);
                for (FlowStruct struct : structs) {
                    packetBuilder.add(struct);
                }
                try {
                    snmpStore.insertPackets(packetBuilder.getPackets());
                } catch (FlowStoreException fse) {
                    LOGGER.error("", fse);
                }
            }
        }
    }

    /**
     * Elapsed time is now minus start; for example, a start of 1000 and a current time of 1250
     * gives 250 milliseconds to format. The result is only meaningful when the start was taken
     * with debug logging enabled.
     */
    private Object ipSlaOptionsStoredMessage(long startIpSlaStore) {
        return "Stored all IP SLA options records in " + timeIntervalFormat.format(System.currentTimeMillis() - startIpSlaStore);
    }

    private Object historicalDeviceInfoStoredMessage(long startStore) {
        return "Stored all historical device info in " + timeIntervalFormat.format(System.currentTimeMillis() - startStore);
    }

    private Object ipSlaOptionsQueriedMessage(long startIpSlaQuery) {
        return "Queried IP SLA options records in " + timeIntervalFormat.format(System.currentTimeMillis() - startIpSlaQuery);
    }

    private Object deviceSerialsQueriedMessage(long startSerialQuery) {
        return "Queried all device serials in " + timeIntervalFormat.format(System.currentTimeMillis() - startSerialQuery);
    }

    private Object interfaceInfoQueriedMessage(long startInterfaceQuery) {
        return "Queried Historical Interface Info in " + timeIntervalFormat.format(System.currentTimeMillis() - startInterfaceQuery);
    }

    /**
     * Returns only the formatted duration, because it fills a placeholder in the caller's message.
     */
    private Object elapsedSince(long startDeviceInfoQuery) {
        return timeIntervalFormat.format(System.currentTimeMillis() - startDeviceInfoQuery);
    }
}
