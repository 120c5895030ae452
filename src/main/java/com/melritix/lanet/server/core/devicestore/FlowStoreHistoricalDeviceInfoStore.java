/*
 * Stores per-device SNMP history (device identity and interface details) as IPFIX options records
 * in flow stores, and reads back the values in effect at a chosen time. On write, the input maps
 * become per-device lists of FlowStructs. A device's first write through this instance also
 * carries its options template. Each list is packed into raw IPFIX packets under that device's
 * root band path, the packets are written to every configured store, and listeners get one event
 * per store. Reads query options records over a one-millisecond window at the query time, using
 * template filters that require the decoded fields, and turn each record back into
 * HistoricalDeviceInfo2 or HistoricalInterfaceInfo. The two template maps hold state across calls,
 * so templates are created and sent once per exporter for each instance.
 */
package com.melritix.lanet.server.core.devicestore;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangeResult;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangedEvent;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementSetsFilter;
import com.melritix.lanet.server.core.tech.flow.processor.FlowProcessingPipeline;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Template state lives in the instance, so a second instance writing the same exporter creates and
 * sends its own templates with fresh ids from the TemplateIdManager.
 */
public class FlowStoreHistoricalDeviceInfoStore implements HistoricalDeviceInfoStore2 {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * SNMP store data is stored in the 'Options' record data section.
     * Historical device info must have {@link SnmpInfoElements#DEVICE_SERIAL}, {@link SnmpInfoElements#DATE_TIME_MILLIS}, {@link SnmpInfoElements#DEVICE_SYSTEM_NAME}, and {@link SnmpInfoElements#DEVICE_ADDRESS_IPV4}
     * {@link #getHistoricalDeviceInfoFromDataRecord(DataRecord)} Relies On These Requirements/Rules For Accessing The Device Info From Record Data.
     * This Filter Will Be Needed When Querying For Historical Device Info From The 'Options' Record Data.
     */
    public static final TemplateFilter DEVICE_INFO_TEMPLATE_FILTER = new RequiredInfoElementSetsFilter(Collections.singletonList(
            Arrays.asList(
                    SnmpInfoElements.DEVICE_SERIAL.getId(),
                    SnmpInfoElements.DATE_TIME_MILLIS.getId(),
                    SnmpInfoElements.DEVICE_SYSTEM_NAME.getId(),
                    SnmpInfoElements.DEVICE_ADDRESS_IPV4.getId()
            )
    ));

    /**
     * SNMP store interface data is stored in the 'Options' record data section.
     * Historical interface info must have {@link SnmpInfoElements#INTERFACE_INDEX}, {@link SnmpInfoElements#DATE_TIME_MILLIS}, {@link SnmpInfoElements#INTERFACE_DESCRIPTION},
     * {@link SnmpInfoElements#INTERFACE_SELECTED}, {@link SnmpInfoElements#INTERFACE_SPEED}, {@link SnmpInfoElements#INTERFACE_TYPE}, and {@link SnmpInfoElements#INTERFACE_LAN_PORT_TYPE}.
     * {@link #getHistoricalInterfaceInfoFromDataRecord(DataRecord)} Relies On These Requirements/Rules For Accessing The Interface Info From Record Data.
     * This Filter Will Be Needed When Querying For Historical Interface Info From The 'Options' Record Data.
     */
    public static final TemplateFilter IF_INFO_TEMPLATE_FILTER = new RequiredInfoElementSetsFilter(Collections.singletonList(
            Arrays.asList(
                    SnmpInfoElements.INTERFACE_INDEX.getId(),
                    SnmpInfoElements.DATE_TIME_MILLIS.getId(),
                    SnmpInfoElements.INTERFACE_DESCRIPTION.getId(),
                    SnmpInfoElements.INTERFACE_SELECTED.getId(),
                    SnmpInfoElements.INTERFACE_SPEED.getId(),
                    SnmpInfoElements.INTERFACE_TYPE.getId(),
                    SnmpInfoElements.INTERFACE_LAN_PORT_TYPE.getId()
            )
    ));

    /**
     * Shared by the interface queries when only selected interfaces are wanted. It accepts a
     * record only when it carries INTERFACE_SELECTED and that field reads as true. Records without
     * the field, or whose field fails to read, are rejected, and a read failure is logged.
     */
    private static final RecordFilter selectedInterfaceRecordFilter = new RecordFilter() {
        @Override
        public boolean accept(final DataRecord record) {
            boolean selectedInterface;
            try {
                // Records from templates without the selected flag are rejected here instead of
                // reaching readFieldValue and raising NoSuchFieldException.
                if (!record.hasInfoElementId(SnmpInfoElements.INTERFACE_SELECTED.getId())) {
                    return false;
                }
                selectedInterface = record.readFieldValue(SnmpInfoElements.INTERFACE_SELECTED);
            } catch (final InvalidDataException | NoSuchFieldException e) {
                LOGGER.error("", e);
                return false;
            }
            return selectedInterface;
        }
    };

    /**
     * Used by the three log-message helpers at the end of the class to format elapsed
     * milliseconds.
     */
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    /**
     * Listeners registered here receive historicalDataStored through the dispatching proxy after
     * each successful store write in insertPackets.
     */
    private final EventDispatcher<HistoricalDeviceInfoStoreListener> listeners = EventDispatcher.makeDispatcher(HistoricalDeviceInfoStoreListener.class);

    /**
     * Holds one device-info options template per exporter. It is filled lazily on the first write
     * for that exporter and reused afterwards, so later batches for that exporter carry data
     * records only. The synchronized wrapper makes each get and put on the map atomic.
     */
    private final Map<ExporterId, Template> historicalDeviceInfoTemplateMap = Collections.synchronizedMap(new HashMap<ExporterId, Template>());

    /**
     * Holds the interface-info templates, one per exporter. Each gets its own id, drawn from the
     * same TemplateIdManager and root band path as the device template.
     */
    private final Map<ExporterId, Template> historicalInterfaceInfoTemplateMap = Collections.synchronizedMap(new HashMap<ExporterId, Template>());
    /**
     * Hands out template ids per band path. A new id is requested only when an exporter has no
     * cached template of that kind.
     */
    private final TemplateIdManager templateIdManager;

    /**
     * When Querying For The Latest Historical SNMP Data, Query From All These Flow Stores.
     */
    private final Map<DbStoreId, FlowStore> flowStoresMap = new EnumMap<DbStoreId, FlowStore>(DbStoreId.class);
    /**
     * May be null. When present, packets for FLOW_STORE are handed to this pipeline's
     * processNoDrop instead of being inserted directly into that store.
     */
    private final FlowProcessingPipeline flowStoreReceivedPacketProcessor;
    /**
     * When true, the store call that takes no time uses getLastPacketTime instead of the plain
     * clock for the packet time.
     */
    private final boolean ensurePacketInsertionTimeIsLatest;
    /**
     * Passed into every FlowStoreQueryParams built by the read methods.
     */
    private final DataSource dataSource;

    /**
     * Requires templateIdManager, flowStore, snmpStore and dataSource. alertStore and the pipeline
     * are optional.
     */
    public FlowStoreHistoricalDeviceInfoStore(final TemplateIdManager templateIdManager,
                                              final FlowStore flowStore,
                                              final FlowStore snmpStore,
                                              final FlowStore alertStore,
                                              final FlowProcessingPipeline flowStoreReceivedPacketProcessor,
                                              final boolean ensurePacketInsertionTimeIsLatest,
                                              final DataSource dataSource) {
        super();
        ValidationUtils.checkNull(templateIdManager);
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(snmpStore);
        ValidationUtils.checkNull(dataSource);

        this.templateIdManager = templateIdManager;
        // EnumMap iterates in DbStoreId declaration order, which fixes the order in which stores
        // are written, queried for band paths and checked for their last packet time.
        this.flowStoresMap.put(DbStoreId.FLOW_STORE, flowStore);
        this.flowStoresMap.put(DbStoreId.SNMP_STORE, snmpStore);
        // alertStore may be null; it is stored only when given.
        if (alertStore != null) {
            this.flowStoresMap.put(DbStoreId.ALERT_STORE, alertStore);
        }
        this.flowStoreReceivedPacketProcessor = flowStoreReceivedPacketProcessor;

        this.ensurePacketInsertionTimeIsLatest = ensurePacketInsertionTimeIsLatest;
        this.dataSource = dataSource;
    }

    @Override
    public void addListener(final HistoricalDeviceInfoStoreListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(final HistoricalDeviceInfoStoreListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Turns each device entry into structs appended to that serial's list in structListMap,
     * creating the list when absent. When the exporter has no cached template yet, the new
     * template is appended first. For example, serial A's first call yields [template, record] and
     * the next call yields [record]. A null map adds nothing. If the record fails to build, the
     * failure is logged and skipped, but the list and any new template stay in place.
     */
    private void addHistoricalDeviceInfoMapToStructListMap(final Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfoMap, final Map<DeviceSerial, List<FlowStruct>> structListMap) {
        if (historicalDeviceInfoMap != null) {
            for (final Entry<DeviceSerial, HistoricalDeviceInfo2> entry : historicalDeviceInfoMap.entrySet()) {
                final DeviceSerial deviceSerial = entry.getKey();
                // The exporter id derived from the serial keys the template cache. It is also the
                // band used for this device's packets later.
                ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);

                // The lists are keyed by serial and shared with the interface helper, so device
                // and interface structs for one device end up in one list and one packet batch.
                List<FlowStruct> structList = structListMap.get(deviceSerial);
                if (structList == null) {
                    structList = new ArrayList<FlowStruct>();
                    structListMap.put(deviceSerial, structList);
                }

                Template historicalDeviceInfoTemplate = historicalDeviceInfoTemplateMap.get(exporterId);
                // The template id is requested for the root band path of this exporter, the same
                // path the packets are later sent under.
                if (historicalDeviceInfoTemplate == null) {
                    int templateId = templateIdManager.getNextTemplateId(new BandPath<String, ExporterId>(Path.root(), exporterId));
                    historicalDeviceInfoTemplate = SnmpStoreTemplates.HISTORICAL_DEVICE_IPV4_INFO_OPTIONS_TEMPLATE.createTemplate(templateId);
                    historicalDeviceInfoTemplateMap.put(exporterId, historicalDeviceInfoTemplate);
                    // The template goes into the list only when it was just created. It is placed
                    // ahead of the record that uses it, so the packets define it before referring
                    // to it.
                    structList.add(historicalDeviceInfoTemplate);
                }

                if (historicalDeviceInfoTemplate != null) {
                    final HistoricalDeviceInfo2 deviceInfo = entry.getValue();
                    final long timestamp = deviceInfo.getTimestamp();
                    final String deviceSystemName = deviceInfo.getDeviceSystemName();
                    final IpAddress deviceAddress = deviceInfo.getDeviceAddress();
                    try {
                        // Only the IPv4 form of the device address is written, matching the IPv4
                        // options template used here.
                        final FlowStruct historicalDeviceStruct = SnmpStoreRecordUtil.createHistoricalDeviceIpv4InfoOptionsRecord(historicalDeviceInfoTemplate,
                                timestamp, deviceSerial, deviceSystemName, deviceAddress.getIpv4Address());
                        structList.add(historicalDeviceStruct);
                    } catch (final InvalidDataException ide) {
                        LOGGER.error("Unable to create historical device options record", ide);
                    }
                }
            }
        }
    }

    /**
     * Works like the device helper but writes one options record per interface in each device's
     * list. Null interface entries are skipped. If one interface fails to build, the failure is
     * logged and only that interface is skipped. The interface template is cached and sent
     * separately from the device template, with its own id.
     */
    private void addHistoricalInterfaceInfoMapToStructListMap(final Map<DeviceSerial, List<HistoricalInterfaceInfo>> historicalInterfaceInfoMap,
                                                              final Map<DeviceSerial, List<FlowStruct>> structListMap) {
        if (historicalInterfaceInfoMap != null) {
            for (final Entry<DeviceSerial, List<HistoricalInterfaceInfo>> entry : historicalInterfaceInfoMap.entrySet()) {
                final DeviceSerial deviceSerial = entry.getKey();
                ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);

                List<FlowStruct> structList = structListMap.get(deviceSerial);
                if (structList == null) {
                    structList = new ArrayList<FlowStruct>();
                    structListMap.put(deviceSerial, structList);
                }

                Template historicalInterfaceInfoTemplate = historicalInterfaceInfoTemplateMap.get(exporterId);
                if (historicalInterfaceInfoTemplate == null) {
                    // This id is distinct from the device template id for the same exporter,
                    // because both come from separate calls to getNextTemplateId.
                    int templateId = templateIdManager.getNextTemplateId(new BandPath<String, ExporterId>(Path.root(), exporterId));
                    historicalInterfaceInfoTemplate = SnmpStoreTemplates.HISTORICAL_INTERFACE_INFO_OPTIONS_TEMPLATE.createTemplate(templateId);
                    historicalInterfaceInfoTemplateMap.put(exporterId, historicalInterfaceInfoTemplate);
                    structList.add(historicalInterfaceInfoTemplate);
                }

                if (historicalInterfaceInfoTemplate != null) {
                    final List<HistoricalInterfaceInfo> historicalInterfaces = entry.getValue();
                    for (final HistoricalInterfaceInfo historicalInterface : historicalInterfaces) {
                        // A null interface entry contributes nothing. It also does not create a
                        // second copy of the template, which was already added above if needed.
                        if (historicalInterface == null) {
                            continue;
                        }

                        try {
                            final long timestamp = historicalInterface.getTimestamp();
                            final long ifIndex = historicalInterface.getInterfaceIndex();
                            final String interfaceName = historicalInterface.getInterfaceName();
                            final boolean isSelectedInterface = historicalInterface.isSelectedInterface();
                            final long bandwidth = historicalInterface.getBandwidth();
                            final InterfaceType ifType = historicalInterface.getType();
                            final HistoricalInterfaceInfo.LanPortType lanPortType = historicalInterface.getLanPortType();

                            // Bandwidth is boxed to match the record builder's parameter.
                            final FlowStruct historicalInterfaceStruct = SnmpStoreRecordUtil.createHistoricalInterfaceInfoOptionsRecord(historicalInterfaceInfoTemplate,
                                    timestamp, ifIndex, interfaceName, isSelectedInterface, Long.valueOf(bandwidth), ifType, lanPortType);
                            structList.add(historicalInterfaceStruct);
                        } catch (final InvalidDataException ide) {
                            LOGGER.error("Unable to create historical interface options record", ide);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a time that is no earlier than the current clock and no earlier than any store's
     * packet range end. When a store's end is ahead of the current value, the result becomes that
     * end plus one. For example, with the clock at 1000 and stores reporting 1500 then 1200, the
     * result is 1501 after the first store and stays 1501. A store whose query fails is logged and
     * ignored.
     */
    public long getLastPacketTime() {
        long insertTime = System.currentTimeMillis();
        for (final Entry<DbStoreId, FlowStore> entry : flowStoresMap.entrySet()) {
            final DbStoreId storeId = entry.getKey();
            final FlowStore store = entry.getValue();
            try {
                // Stores are checked in EnumMap order, and each bump raises the bar that later
                // stores are compared against.
                Long lastPacketTime = store.queryPacketRangeEnd();
                if (lastPacketTime == null) {
                    // A null end counts as the current value, so the comparison below leaves it
                    // unchanged.
                    lastPacketTime = insertTime;
                }
                // The comparison is strict, so an end equal to the current value does not bump it.
                // With a clock of 1000 and an end of 1000, the result stays 1000.
                if (insertTime < lastPacketTime) {
                    insertTime = lastPacketTime + 1L;
                }
            } catch (final FlowStoreException fse) {
                LOGGER.error("Unable to query for last packet insertion time for " + storeId, fse);
            }
        }
        return insertTime;
    }

    /**
     * Packs one device's structs into IPFIX packets for the given band path, with both ports and
     * the source id set to zero and the packet time taken from the caller. Structs are added in
     * list order, so a newly created template is added before the records that use it.
     */
    private List<RawFlowPacket> convertStructListToPackets(final long packetTimeMillis, final BandPath<String, ExporterId> bandPath, final List<FlowStruct> structs) {

        final int sourcePort = 0;
        final int destPort = 0;
        final int sourceId = 0;
        final long adjustedPacketTimeMillis = packetTimeMillis;
        final RawPacketBuilder packetBuilder = RawPacketBuilder.create(FlowVersion.IPFIX, bandPath, sourcePort, destPort, sourceId, adjustedPacketTimeMillis, true);
        for (final FlowStruct struct : structs) {
            packetBuilder.add(struct);
        }

        // The builder can return several packets for one struct list, so callers handle a list.
        final List<RawFlowPacket> packets = packetBuilder.getPackets();
        return packets;
    }

    /**
     * Writes the same packet list to every configured store in EnumMap order. FLOW_STORE goes
     * through the pipeline when one is set. After each store write that completes, one
     * historicalDataStored event tagged with that store's id is dispatched. A FlowStoreException
     * from one store is logged, skips that store's event, and the loop moves on to the remaining
     * stores.
     */
    private void insertPackets(final BandPath<String, ExporterId> bandPath, final List<RawFlowPacket> packets, final Map<DeviceSerial, HistoricalDeviceInfo2> deviceSerialToInfoMap,
                               final Map<DeviceSerial, List<HistoricalInterfaceInfo>> deviceSerialToIfInfoMap, final HistoricalDeviceInfoStateChangeResult stateChangeResult) {

        long insertTime = System.currentTimeMillis();
        if (!packets.isEmpty()) {
            // The event time is the later of the first packet's time and now. For example, a
            // packet time of 1501 with a clock at 1000 gives 1501. An empty packet list falls back
            // to the clock.
            insertTime = Math.max(packets.get(0).getTimeMillis(), insertTime);
        }

        for (final Entry<DbStoreId, FlowStore> entry : flowStoresMap.entrySet()) {
            final DbStoreId dbStoreId = entry.getKey();
            final FlowStore flowStore = entry.getValue();
            try {
                if ((dbStoreId == DbStoreId.FLOW_STORE) && (flowStoreReceivedPacketProcessor != null)) {
                    flowStoreReceivedPacketProcessor.processNoDrop(packets);
                } else {
                    flowStore.insertPackets(packets);
                }
                // Events are built only when at least one listener is registered. With three
                // configured stores, one device batch can produce up to three events.
                if (listeners.getListenerCount() > 0) {
                    final HistoricalDataStoredEvent event = new HistoricalDataStoredEvent(dbStoreId, insertTime, deviceSerialToInfoMap, deviceSerialToIfInfoMap);
                    final HistoricalDeviceInfoStateChangedEvent deviceStateChangeEvent = new HistoricalDeviceInfoStateChangedEvent(stateChangeResult);
                    listeners.getDispatchingProxy().historicalDataStored(event, deviceStateChangeEvent);
                }
            } catch (final FlowStoreException fse) {
                LOGGER.error("An error occurred while inserting packets into store " + dbStoreId + " for " + bandPath, fse);
            }
        }
    }

    /**
     * Main write path, taking an explicit packet time. stateChangeResult is required. Structs are
     * collected per device, and then each device is written separately. For each device it builds
     * that device's band path, a single-device slice of the inputs and of the state change, and
     * the packets, then inserts them. As a result, every listener event describes one device only.
     */
    public void storeHistoricalDeviceInfo(final long packetTime, final Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfoMap,
                                          final Map<DeviceSerial, List<HistoricalInterfaceInfo>> historicalInterfaceInfoMap, final HistoricalDeviceInfoStateChangeResult stateChangeResult) {

        ValidationUtils.checkNull(stateChangeResult);

        // Insertion order is kept, so devices are written in the order first seen: serials from
        // the device map first, then serials that appear only in the interface map.
        final Map<DeviceSerial, List<FlowStruct>> structListMap = new LinkedHashMap<DeviceSerial, List<FlowStruct>>();
        addHistoricalDeviceInfoMapToStructListMap(historicalDeviceInfoMap, structListMap);
        // Device structs are added before interface structs. A device's list therefore reads:
        // device template if new, device record, interface template if new, interface records.
        addHistoricalInterfaceInfoMapToStructListMap(historicalInterfaceInfoMap, structListMap);

        for (final Entry<DeviceSerial, List<FlowStruct>> entry : structListMap.entrySet()) {
            final DeviceSerial deviceSerial = entry.getKey();
            final BandPath<String, ExporterId> bandPath = new BandPath<String, ExporterId>(Path.root(), ExporterId.fromDeviceSerial(deviceSerial));

            final Map<DeviceSerial, HistoricalDeviceInfo2> singleDeviceSerialToInfoMap;
            // A device that has only interface data gets an empty device map in its event.
            final HistoricalDeviceInfo2 newDeviceInfo = historicalDeviceInfoMap.get(deviceSerial);
            if (newDeviceInfo != null) {
                singleDeviceSerialToInfoMap = Collections.singletonMap(deviceSerial, newDeviceInfo);
            } else {
                singleDeviceSerialToInfoMap = Collections.emptyMap();
            }

            final Map<DeviceSerial, List<HistoricalInterfaceInfo>> singleDeviceSerialToIfInfoMap;
            final List<HistoricalInterfaceInfo> newInterfaceList = historicalInterfaceInfoMap.get(deviceSerial);
            // An empty interface list is treated like a missing one and gives an empty map.
            if ((newInterfaceList != null) && !newInterfaceList.isEmpty()) {
                singleDeviceSerialToIfInfoMap = Collections.singletonMap(deviceSerial, newInterfaceList);
            } else {
                singleDeviceSerialToIfInfoMap = Collections.emptyMap();
            }

            // The batch-wide state change is narrowed to this one serial, so each event carries
            // only the changes for the device whose packets were just stored.
            final HistoricalDeviceInfo2 addedOrUpdatedDeviceInfo = stateChangeResult.getAddedOrUpdatedHistoricalDevicesMap().get(deviceSerial);
            final ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2> addedOrUpdatedHistoricalDevicesMap = new ImmutableMapBuilder<DeviceSerial, HistoricalDeviceInfo2>();
            if (addedOrUpdatedDeviceInfo != null) {
                addedOrUpdatedHistoricalDevicesMap.put(deviceSerial, addedOrUpdatedDeviceInfo);
            }

            // The removed set holds this serial only when the batch-wide result lists it as
            // removed.
            final ImmutableSetBuilder<DeviceSerial> removedDevices = new ImmutableSetBuilder<DeviceSerial>();
            if (stateChangeResult.getRemovedDevices().contains(deviceSerial)) {
                removedDevices.add(deviceSerial);
            }

            final Map<Long, HistoricalInterfaceInfo> addedOrUpdatedInterfaces = stateChangeResult.getAddedOrUpdatedHistoricalInterfacesMap().get(deviceSerial);
            final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> addedOrUpdatedHistoricalInterfacesMap =
                    new ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>>();
            // An empty added-or-updated interface map is left out entirely, so the serial has no
            // entry.
            if ((addedOrUpdatedInterfaces != null) && !addedOrUpdatedInterfaces.isEmpty()) {
                addedOrUpdatedHistoricalInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableMap(addedOrUpdatedInterfaces));
            }

            final Map<Long, HistoricalInterfaceInfo> removedInterfaces = stateChangeResult.getRemovedInterfacesMap().get(deviceSerial);
            final ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>> removedInterfacesMap =
                    new ImmutableMapBuilder<DeviceSerial, ImmutableMap<Long, HistoricalInterfaceInfo>>();
            // Unlike the added-or-updated case, a removal map is kept as an entry even when it is
            // empty, as long as it is non-null.
            if (removedInterfaces != null) {
                removedInterfacesMap.put(deviceSerial, CollectionUtils.toImmutableMap(removedInterfaces));
            }

            // The per-device result is built from the four frozen builders, one for each kind of
            // change.
            final HistoricalDeviceInfoStateChangeResult deviceStateChangeResult = new HistoricalDeviceInfoStateChangeResult(addedOrUpdatedHistoricalDevicesMap.freeze(),
                    addedOrUpdatedHistoricalInterfacesMap.freeze(), removedDevices.freeze(), removedInterfacesMap.freeze());

            final List<FlowStruct> structList = entry.getValue();
            // Every device in the batch is packed with the same packetTime.
            final List<RawFlowPacket> packets = convertStructListToPackets(packetTime, bandPath, structList);
            insertPackets(bandPath, packets, singleDeviceSerialToInfoMap, singleDeviceSerialToIfInfoMap, deviceStateChangeResult);
        }
    }

    /**
     * Picks the packet time, then delegates. With ensurePacketInsertionTimeIsLatest set,
     * getLastPacketTime is used, so the time is later than the end of any store whose range runs
     * ahead of the clock.
     */
    @Override
    public void storeHistoricalDeviceInfo(final Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfoMap,
                                          final Map<DeviceSerial, List<HistoricalInterfaceInfo>> historicalInterfaceInfoMap, final HistoricalDeviceInfoStateChangeResult stateChangeResult) {

        long dataTimestamp = System.currentTimeMillis();
        if (this.ensurePacketInsertionTimeIsLatest) {
            dataTimestamp = getLastPacketTime();
        }
        storeHistoricalDeviceInfo(dataTimestamp, historicalDeviceInfoMap, historicalInterfaceInfoMap, stateChangeResult);
    }

    /**
     * Adapts interface maps keyed by interface index into lists of their values, in each map's
     * iteration order, and then delegates to the list-based write. A null or empty outer map
     * becomes an empty map, so only device records are written.
     */
    public void storeHistoricalDeviceInfo2(final long packetTime, final Map<DeviceSerial, HistoricalDeviceInfo2> historicalDevices,
                                           final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> historicalInterfaces, HistoricalDeviceInfoStateChangeResult stateChangeResult) {
        final Map<DeviceSerial, List<HistoricalInterfaceInfo>> historicalInterfacesListMap;
        if ((historicalInterfaces != null) && !historicalInterfaces.isEmpty()) {
            historicalInterfacesListMap = new LinkedHashMap<DeviceSerial, List<HistoricalInterfaceInfo>>(historicalInterfaces.size());
            for (final Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> entry : historicalInterfaces.entrySet()) {
                final DeviceSerial deviceSerial = entry.getKey();
                final Map<Long, HistoricalInterfaceInfo> interfacesMap = entry.getValue();
                // The values are copied into a new ArrayList, so later changes to the caller's
                // inner map do not reach the structs built from this list.
                historicalInterfacesListMap.put(deviceSerial, new ArrayList<HistoricalInterfaceInfo>(interfacesMap.values()));
            }
        } else {
            historicalInterfacesListMap = Collections.emptyMap();
        }
        storeHistoricalDeviceInfo(packetTime, historicalDevices, historicalInterfacesListMap, stateChangeResult);
    }

    /**
     * Uses the current clock directly, without consulting getLastPacketTime, whatever
     * ensurePacketInsertionTimeIsLatest is set to.
     */
    @Override
    public void storeHistoricalDeviceInfo2(final Map<DeviceSerial, HistoricalDeviceInfo2> historicalDevices, final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> historicalInterfaces,
                                           HistoricalDeviceInfoStateChangeResult stateChangeResult) {
        storeHistoricalDeviceInfo2(System.currentTimeMillis(), historicalDevices, historicalInterfaces, stateChangeResult);
    }

    /**
     * Maps each band path's band to a device serial. Bands that fail to convert are logged and
     * dropped, so the result can be shorter than the input. A null or empty input returns an empty
     * list.
     */
    private List<DeviceSerial> convertBandPathsToDeviceSerials(final Collection<BandPath<String, ExporterId>> bandPaths) {
        if ((bandPaths == null) || bandPaths.isEmpty()) {
            return Collections.emptyList();
        }
        final List<DeviceSerial> deviceSerials = new ArrayList<DeviceSerial>();
        for (final BandPath<String, ExporterId> bandPath : bandPaths) {
            try {
                deviceSerials.add(bandPath.getBand().toDeviceSerial());
            } catch (final InvalidDataException ide) {
                LOGGER.error("", ide);
            }
        }
        return deviceSerials;
    }

    /**
     * Converts serials to exporter ids one for one, keeping the input order. The collection must
     * be non-null, because its size is read first.
     */
    public static List<ExporterId> convertDeviceSerialsToExporterIds(final Collection<DeviceSerial> deviceSerials) {
        final List<ExporterId> exporterIds = new ArrayList<ExporterId>(deviceSerials.size());
        for (final DeviceSerial deviceSerial : deviceSerials) {
            exporterIds.add(ExporterId.fromDeviceSerial(deviceSerial));
        }
        return exporterIds;
    }

    /**
     * Lists the serials of every root band path found across all configured stores. Each band path
     * appears once.
     */
    @Override
    public List<DeviceSerial> getAllDeviceSerials() {
        final Set<BandPath<String, ExporterId>> exporterIds = getAllRootBandPaths();
        return convertBandPathsToDeviceSerials(exporterIds);
    }

    /**
     * Unions the band paths of every configured store in EnumMap order. The LinkedHashSet drops
     * duplicates while keeping first-seen order. A store whose query fails is logged and
     * contributes nothing.
     */
    private Set<BandPath<String, ExporterId>> getAllRootBandPaths() {
        final long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;
        final Set<BandPath<String, ExporterId>> bandPaths = new LinkedHashSet<BandPath<String, ExporterId>>();

        for (FlowStore flowStore : flowStoresMap.values()) {
            try {
                bandPaths.addAll(flowStore.queryBandPaths());
            } catch (final FlowStoreException fse) {
                LOGGER.error("failed to query for band paths", fse);
            }
        }
        return bandPaths;
    }

    /**
     * Single-store reads go to SNMP_STORE, which the constructor requires, so this lookup finds a
     * store.
     */
    private FlowStore getDefaultStore() {
        return flowStoresMap.get(DbStoreId.SNMP_STORE);
    }

    /**
     * Decodes a record that passed DEVICE_INFO_TEMPLATE_FILTER, reading the serial, timestamp,
     * system name and IPv4 address fields. A missing or unreadable field is logged and gives null,
     * so callers skip the record instead of failing the query.
     */
    public static HistoricalDeviceInfo2 getHistoricalDeviceInfoFromDataRecord(final DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);

        HistoricalDeviceInfo2 deviceInfo = null;
        try {
            final String deviceSerialString = dataRecord.readFieldValue(SnmpInfoElements.DEVICE_SERIAL);
            final DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);
            final DateTime dateTime = dataRecord.readFieldValue(SnmpInfoElements.DATE_TIME_MILLIS);
            // The timestamp is taken in milliseconds from the record's DATE_TIME_MILLIS field, not
            // from the packet time.
            final long timestamp = dateTime.getTime();
            final String deviceSystemName = dataRecord.readFieldValue(SnmpInfoElements.DEVICE_SYSTEM_NAME);
            final Ipv4Address deviceAddress = dataRecord.readFieldValue(SnmpInfoElements.DEVICE_ADDRESS_IPV4);

            deviceInfo = new HistoricalDeviceInfo2(timestamp, deviceSerial, deviceSystemName, deviceAddress);
        } catch (final InvalidDataException | NoSuchFieldException e) {
            LOGGER.error("", e);
        }
        return deviceInfo;
    }

    @Override
    public HistoricalDeviceInfo2 getHistoricalDeviceInfo(final DeviceSerial deviceSerial) {
        final long queryTime = System.currentTimeMillis();
        return getHistoricalDeviceInfo(deviceSerial, queryTime);
    }

    /**
     * Queries the SNMP store for this device's band path over a one-millisecond window starting at
     * queryTime, with cached options records included. It returns the last record from the
     * iterator that decodes, or null when none does. A record whose serial differs from the
     * requested one raises IllegalStateException.
     */
    public HistoricalDeviceInfo2 getHistoricalDeviceInfo(final DeviceSerial deviceSerial, final long queryTime) {
        ValidationUtils.checkNull(deviceSerial);

        final FlowStore snmpStore = getDefaultStore();
        final BandPath<String, ExporterId> bandPath = new BandPath<String, ExporterId>(Path.root(), ExporterId.fromDeviceSerial(deviceSerial));
        final TemplateFilter templateFilter = DEVICE_INFO_TEMPLATE_FILTER;
        final RecordFilter recordFilter = null;
        final long startQueryTime = queryTime;
        // The window is one millisecond wide. For example, a queryTime of 5000 queries from 5000
        // to 5001.
        final long endQueryTime = startQueryTime + 1L;
        final ResourceIterator<DataRecord> dataRecordIterator = snmpStore.queryOptionsRecords(new FlowStoreQueryParams()
                .setDataSource(dataSource)
                .setBandPaths(bandPath).setTimeRange(startQueryTime, endQueryTime)
                .setTemplateFilter(templateFilter).setRecordFilter(recordFilter).setIncludeCachedOptionsRecords(true));
        HistoricalDeviceInfo2 deviceInfo = null;
        try {
            while (dataRecordIterator.hasNext()) {
                final DataRecord dataRecord = dataRecordIterator.next();
                final HistoricalDeviceInfo2 recordDeviceInfo = getHistoricalDeviceInfoFromDataRecord(dataRecord);
                if (recordDeviceInfo == null) {
                    continue;
                }
                // Each decodable record replaces the previous one, so the result depends on the
                // store's iteration order.
                deviceInfo = recordDeviceInfo;
                if (!(deviceSerial.equals(deviceInfo.getDeviceSerial()))) {
                    throw new IllegalStateException("Mismatched device serial returned: " +
                            "Expected=" + deviceSerial.getSerialString() +
                            ", Actual=" + deviceInfo.getDeviceSerial().getSerialString());
                }
            }
        } finally {
            // The iterator is closed on every exit path, including the IllegalStateException.
            IoUtils.tryClose(dataRecordIterator);
        }
        return deviceInfo;
    }

    /**
     * Fills devicesInfoMap with every device-info record found in one store, across all of that
     * store's band paths, at queryTime. Entries are keyed by serial, and a later record for the
     * same serial replaces an earlier one without comparing timestamps. If listing band paths
     * fails, the failure is logged and the query goes ahead with an empty band-path list.
     */
    private void getAllHistoricalDevicesInfoMap(final FlowStore store, final long queryTime,
                                                final Map<DeviceSerial, HistoricalDeviceInfo2> devicesInfoMap) {
        List<BandPath<String, ExporterId>> bandPaths;

        try {
            bandPaths = store.queryBandPaths();
        } catch (final FlowStoreException fse) {
            LOGGER.error("failed to query all band paths", fse);
            bandPaths = new ArrayList<BandPath<String, ExporterId>>();
        }

        final TemplateFilter templateFilter = DEVICE_INFO_TEMPLATE_FILTER;
        final RecordFilter recordFilter = null;
        final long startQueryTime = queryTime;
        final long endQueryTime = startQueryTime + 1L;
        final ResourceIterator<DataRecord> dataRecordIterator = store.queryOptionsRecords(new FlowStoreQueryParams()
                .setDataSource(dataSource)
                .setBandPaths(bandPaths).setTimeRange(startQueryTime, endQueryTime)
                .setTemplateFilter(templateFilter).setRecordFilter(recordFilter).setIncludeCachedOptionsRecords(true));
        try {
            if (dataRecordIterator.hasNext()) {
                while (dataRecordIterator.hasNext()) {
                    final DataRecord dataRecord = dataRecordIterator.next();
                    final HistoricalDeviceInfo2 deviceInfo = getHistoricalDeviceInfoFromDataRecord(dataRecord);
                    if (deviceInfo != null) {
                        final DeviceSerial deviceSerial = deviceInfo.getDeviceSerial();
                        // The map is shared when several stores are queried in turn, so a device
                        // found in a later store overrides what an earlier store put here.
                        devicesInfoMap.put(deviceSerial, deviceInfo);
                    }
                }
            }
        } finally {
            IoUtils.tryClose(dataRecordIterator);
        }
    }

    @Override
    public Map<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap() {
        final long queryTime = System.currentTimeMillis();
        return getAllHistoricalDevicesInfoMap(queryTime);
    }

    /**
     * Reads the SNMP store only. It returns the filled LinkedHashMap, or Collections.emptyMap()
     * when nothing decoded.
     */
    public Map<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap(final long queryTime) {
        final FlowStore store = getDefaultStore();
        final Map<DeviceSerial, HistoricalDeviceInfo2> devicesInfoMap = new LinkedHashMap<DeviceSerial, HistoricalDeviceInfo2>();
        getAllHistoricalDevicesInfoMap(store, queryTime, devicesInfoMap);
        if (!devicesInfoMap.isEmpty()) {
            return devicesInfoMap;
        }
        return Collections.emptyMap();
    }

    @Override
    public Map<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap(final Set<DbStoreId> storeIds) {
        final long queryTime = System.currentTimeMillis();
        return getAllHistoricalDevicesInfoMap(storeIds, queryTime);
    }

    /**
     * Merges device info from the chosen stores, in the set's iteration order. A null or empty set
     * means FLOW_STORE, SNMP_STORE and ALERT_STORE. Ids with no configured store, such as
     * ALERT_STORE when none was given, are skipped. For a serial found in several stores, the last
     * store queried wins.
     */
    public Map<DeviceSerial, HistoricalDeviceInfo2> getAllHistoricalDevicesInfoMap(final Set<DbStoreId> storeIds, final long queryTime) {
        ValidationUtils.checkNull(storeIds);

        final Map<DeviceSerial, HistoricalDeviceInfo2> devicesInfoMap = new LinkedHashMap<DeviceSerial, HistoricalDeviceInfo2>();

        Set<DbStoreId> allStoreIds = storeIds;
        if ((storeIds == null) || storeIds.isEmpty()) {
            // EnumSet iterates in declaration order, which fixes which store overrides the others
            // by default.
            allStoreIds = EnumSet.of(DbStoreId.FLOW_STORE, DbStoreId.SNMP_STORE, DbStoreId.ALERT_STORE);
        }
        for (final DbStoreId storeId : allStoreIds) {
            final FlowStore store = flowStoresMap.get(storeId);
            if (store != null) {
                getAllHistoricalDevicesInfoMap(store, queryTime, devicesInfoMap);
            }
        }

        if (!devicesInfoMap.isEmpty()) {
            return devicesInfoMap;
        }
        return Collections.emptyMap();
    }

    /**
     * Decodes a record that passed IF_INFO_TEMPLATE_FILTER. Any exception, including runtime ones,
     * is logged and gives null, so callers skip the record.
     */
    public static HistoricalInterfaceInfo getHistoricalInterfaceInfoFromDataRecord(final DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);

        HistoricalInterfaceInfo interfaceInfo = null;
        try {
            // Get The DeviceSerial From The ExporterId
            final ExporterId exporterId = dataRecord.getExporterId();
            // The serial comes from the record's exporter id, because the interface template has
            // no serial field.
            final DeviceSerial deviceSerial = exporterId.toDeviceSerial();

            final DateTime dateTime = dataRecord.readFieldValue(SnmpInfoElements.DATE_TIME_MILLIS);
            final long timestamp = dateTime.getTime();
            final UnsignedInteger ifIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_INDEX);
            final String interfaceName = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_DESCRIPTION);
            // An interface with an empty description is treated as absent, and null is returned
            // before the remaining fields are read.
            if (interfaceName.isEmpty()) {
                return null;
            }
            final boolean selectedInterface = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_SELECTED);

            UnsignedInteger bandwidth = null;
            // If the speed field reads as null, null is passed on as the bandwidth instead of a
            // number.
            bandwidth = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_SPEED);

            final int interfaceTypeIndex = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_TYPE);
            final InterfaceType type = InterfaceType.getEnumForIndex(interfaceTypeIndex);

            final int lanPortTypeOrdinal = dataRecord.readFieldValue(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE);
            // The stored number is used as an index into LanPortType's declaration order; for
            // example, 0 selects the first constant. An out-of-range value throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into null.
            final HistoricalInterfaceInfo.LanPortType lanPortType = HistoricalInterfaceInfo.LanPortType.values()[lanPortTypeOrdinal];

            interfaceInfo = new HistoricalInterfaceInfo(timestamp, deviceSerial, interfaceName, selectedInterface, ifIndex.longValue(),
                    bandwidth != null ? bandwidth.longValue() : null, type, lanPortType);
        } catch (final Exception e) {
            LOGGER.error("", e);
        }
        return interfaceInfo;
    }

    /**
     * Lists one device's interfaces from the SNMP store at queryTime, optionally only the selected
     * ones. Every decoded record is kept in iterator order; records for the same interface index
     * are not merged here. A record for another serial raises IllegalStateException. When the
     * iterator is empty, the result is Collections.emptyList().
     */
    private List<HistoricalInterfaceInfo> getHistoricalDeviceInterfaces(final DeviceSerial deviceSerial, final long queryTime, final boolean selectedInterfacesOnly) {
        final FlowStore snmpStore = getDefaultStore();
        final BandPath<String, ExporterId> bandPath = new BandPath<String, ExporterId>(Path.root(), ExporterId.fromDeviceSerial(deviceSerial));
        final TemplateFilter templateFilter = IF_INFO_TEMPLATE_FILTER;
        // A null record filter leaves records unfiltered beyond the template filter.
        final RecordFilter recordFilter = selectedInterfacesOnly ? selectedInterfaceRecordFilter : null;
        final long startQueryTime = queryTime;
        final long endQueryTime = startQueryTime + 1L;
        final ResourceIterator<DataRecord> dataRecordIterator = snmpStore.queryOptionsRecords(new FlowStoreQueryParams()
                .setDataSource(dataSource)
                .setBandPaths(bandPath).setTimeRange(startQueryTime, endQueryTime)
                .setTemplateFilter(templateFilter).setRecordFilter(recordFilter).setIncludeCachedOptionsRecords(true));
        try {
            // If the iterator has records but none decode, an empty new list is returned instead
            // of the shared empty list.
            if (dataRecordIterator.hasNext()) {
                final List<HistoricalInterfaceInfo> historicalInterfaces = new ArrayList<HistoricalInterfaceInfo>();

                while (dataRecordIterator.hasNext()) {
                    final DataRecord dataRecord = dataRecordIterator.next();
                    final HistoricalInterfaceInfo historicalInterface = getHistoricalInterfaceInfoFromDataRecord(dataRecord);
                    if (historicalInterface != null) {
                        if (!(deviceSerial.equals(historicalInterface.getInterfaceId().getDeviceSerial()))) {
                            throw new IllegalStateException("Mismatched device serial returned: " +
                                    "Expected=" + deviceSerial.getSerialString() +
                                    ", Actual=" + historicalInterface.getInterfaceId().getDeviceSerial().getSerialString());
                        }

                        historicalInterfaces.add(historicalInterface);
                    }
                }
                // Returning from inside the try still runs the finally block, so the iterator is
                // closed.
                return historicalInterfaces;
            }
        } finally {
            IoUtils.tryClose(dataRecordIterator);
        }
        return Collections.emptyList();
    }

    /**
     * Merges one store's interface records into a map keyed by serial and then by interface index,
     * keeping the newest record for each index. For example, index 3 seen at time 100 and then at
     * 90 keeps 100. Seen at 90 and then at 100, it also keeps 100. On equal timestamps, the later
     * record wins. If listing band paths fails, the failure is logged and the query uses an empty
     * list.
     */
    private void getAllHistoricalDeviceInterfacesMap(final FlowStore store, final long queryTime, final boolean selectedInterfacesOnly,
                                                     final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> historicalDevicesInterfacesMap) {
        List<BandPath<String, ExporterId>> bandPaths;

        try {
            bandPaths = store.queryBandPaths();
        } catch (final FlowStoreException fse) {
            LOGGER.error("failed to query for exporter ids", fse);
            bandPaths = new ArrayList<BandPath<String, ExporterId>>();
        }

        final TemplateFilter templateFilter = IF_INFO_TEMPLATE_FILTER;
        final RecordFilter recordFilter = selectedInterfacesOnly ? selectedInterfaceRecordFilter : null;
        final long startQueryTime = queryTime;
        final long endQueryTime = startQueryTime + 1L;
        final ResourceIterator<DataRecord> dataRecordIterator = store.queryOptionsRecords(new FlowStoreQueryParams()
                .setDataSource(dataSource)
                .setBandPaths(bandPaths).setTimeRange(startQueryTime, endQueryTime)
                .setTemplateFilter(templateFilter).setRecordFilter(recordFilter).setIncludeCachedOptionsRecords(true));
        try {
            if (dataRecordIterator.hasNext()) {
                while (dataRecordIterator.hasNext()) {
                    final DataRecord dataRecord = dataRecordIterator.next();
                    final HistoricalInterfaceInfo historicalInterface = getHistoricalInterfaceInfoFromDataRecord(dataRecord);
                    if (historicalInterface != null) {
                        final DeviceSerial deviceSerial = historicalInterface.getInterfaceId().getDeviceSerial();
                        Map<Long, HistoricalInterfaceInfo> historicalInterfacesMap = historicalDevicesInterfacesMap.get(deviceSerial);
                        if (historicalInterfacesMap == null) {
                            historicalInterfacesMap = new LinkedHashMap<Long, HistoricalInterfaceInfo>();
                            historicalDevicesInterfacesMap.put(deviceSerial, historicalInterfacesMap);
                        }
                        final long ifIndex = historicalInterface.getInterfaceIndex();
                        // The put stores the new record and returns the old one. The old record is
                        // restored below only when it is strictly newer.
                        final HistoricalInterfaceInfo previousHistoricalInterface = historicalInterfacesMap.put(Long.valueOf(ifIndex), historicalInterface);
                        if ((previousHistoricalInterface != null) && (previousHistoricalInterface.getTimestamp() > historicalInterface.getTimestamp())) {
                            // Use The Most Recent HistoricalInterface
                            historicalInterfacesMap.put(Long.valueOf(ifIndex), previousHistoricalInterface);
                        }
                    }
                }
            }
        } finally {
            IoUtils.tryClose(dataRecordIterator);
        }
    }

    /**
     * Reads the SNMP store only, returning the filled map or Collections.emptyMap() when nothing
     * decoded.
     */
    private Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllHistoricalDeviceInterfacesMap(final long queryTime, final boolean selectedInterfacesOnly) {
        final FlowStore store = getDefaultStore();
        final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> historicalDevicesInterfacesMap = new LinkedHashMap<DeviceSerial, Map<Long, HistoricalInterfaceInfo>>();
        getAllHistoricalDeviceInterfacesMap(store, queryTime, selectedInterfacesOnly, historicalDevicesInterfacesMap);
        if (!historicalDevicesInterfacesMap.isEmpty()) {
            return historicalDevicesInterfacesMap;
        }
        return Collections.emptyMap();
    }

    @Override
    public List<HistoricalInterfaceInfo> getHistoricalDeviceInterfaces(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        final long queryTime = System.currentTimeMillis();
        return getHistoricalDeviceInterfaces(deviceSerial, queryTime, false);
    }

    public List<HistoricalInterfaceInfo> getHistoricalDeviceInterfaces(final DeviceSerial deviceSerial, final long queryTime) {
        ValidationUtils.checkNull(deviceSerial);
        return getHistoricalDeviceInterfaces(deviceSerial, queryTime, false);
    }

    @Override
    public Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllHistoricalDeviceInterfacesMap() {
        final long queryTime = System.currentTimeMillis();
        return getAllHistoricalDeviceInterfacesMap(queryTime, false);
    }

    public Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllHistoricalDeviceInterfacesMap(final long queryTime) {
        return getAllHistoricalDeviceInterfacesMap(queryTime, false);
    }

    /**
     * Merges interface data from the chosen stores. A null or empty set means every DbStoreId
     * constant, and ids without a configured store are skipped. The shared map and the
     * newest-timestamp rule mean that, across stores, each interface index keeps its most recent
     * record. Selected-only filtering is never applied here.
     */
    public Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllHistoricalDeviceInterfacesMap(final Set<DbStoreId> storeIds, final long queryTime) {
        Set<DbStoreId> allStoreIds = storeIds;
        if ((allStoreIds == null) || allStoreIds.isEmpty()) {
            allStoreIds = EnumSet.allOf(DbStoreId.class);
        }
        final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> historicalDevicesInterfacesMap = new LinkedHashMap<DeviceSerial, Map<Long, HistoricalInterfaceInfo>>();
        for (final DbStoreId storeId : allStoreIds) {
            final FlowStore store = flowStoresMap.get(storeId);
            if (store != null) {
                final long debugStartTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0L;
                getAllHistoricalDeviceInterfacesMap(store, queryTime, false, historicalDevicesInterfacesMap);
            }
        }

        if (!historicalDevicesInterfacesMap.isEmpty()) {
            return historicalDevicesInterfacesMap;
        }
        return Collections.emptyMap();
    }

    @Override
    public Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllHistoricalDeviceInterfacesMap(final Set<DbStoreId> storeIds) {
        final long queryTime = System.currentTimeMillis();
        return getAllHistoricalDeviceInterfacesMap(storeIds, queryTime);
    }

    /**
     * Same as getHistoricalDeviceInterfaces, but records are passed through
     * selectedInterfaceRecordFilter, so only interfaces flagged as selected are returned.
     */
    @Override
    public List<HistoricalInterfaceInfo> getSelectedInterfaces(final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        final long queryTime = System.currentTimeMillis();
        return getHistoricalDeviceInterfaces(deviceSerial, queryTime, true);
    }

    public List<HistoricalInterfaceInfo> getSelectedInterfaces(final DeviceSerial deviceSerial, final long queryTime) {
        ValidationUtils.checkNull(deviceSerial);
        return getHistoricalDeviceInterfaces(deviceSerial, queryTime, true);
    }

    /**
     * All devices from the SNMP store at the current time, keeping only interfaces flagged as
     * selected.
     */
    @Override
    public Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceInfoMap() {
        final long queryTime = System.currentTimeMillis();
        return getAllHistoricalDeviceInterfacesMap(queryTime, true);
    }

    public Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> getAllSelectedDeviceInterfaceInfoMap(final long queryTime) {
        return getAllHistoricalDeviceInterfacesMap(queryTime, true);
    }

    /**
     * Builds a debug message naming the store and the elapsed time since debugStartTime. It
     * returns Object so the text can be handed to the logger as is.
     */
    private Object historicalInterfaceQueryLogMessage(final DbStoreId storeId, final long debugStartTime) {
        return "***Historical Device Info*** Queried for the latest historical interface data from " + storeId + " in " + timeIntervalFormat.format(System.currentTimeMillis() - debugStartTime);
    }

    /**
     * Formats the elapsed time since debugStartTime as text.
     */
    private Object getAllRootBandPathsLogMessage(final long debugStartTime) {
        return timeIntervalFormat.format(System.currentTimeMillis() - debugStartTime);
    }

    /**
     * Formats the difference between now and the given time as text.
     */
    private Object lastPacketTimeLogMessage(final long insertTimeFinal) {
        return timeIntervalFormat.format(System.currentTimeMillis() - insertTimeFinal);
    }
}
