/*
 * Converts spanning-tree data for one VLAN of a device into flow records, and rebuilds it from
 * records read back. convertStpVlanDataObjectToStructs emits one VLAN record, one port-mapping
 * record per base port and one port record per port row, each built on the template given for its
 * type. On the read side, getDataRecordsByDeviceAndPollTime groups records by device and poll time
 * and drops polls outside enabled polling periods. reassembleStpVlanDataObjectsFromDataRecords
 * then groups one poll's records by VLAN and template type and rebuilds a DTO per complete VLAN.
 * validateStructList runs a round trip through IPFIX packets and the per-device template caches
 * kept in this object, throwing when the rebuilt data differs from the input; main drives it on
 * sample data.
 */
package com.melritix.lanet.server.poller.data;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.INTERFACE_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_BRIDGE_ADDRESS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_CURRENT_PORTS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_DESIGNATED_BRIDGE_ADDRESS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_DESIGNATED_PORT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_POLLING_STATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_PORT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_PORT_PRIORITY;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_PORT_STATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_PRIORITY;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_ROOT_BRIDGE_ADDRESS;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_ROOT_PORT;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_TIME_STAMP;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.STP_VLAN_INDEX;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.STP_PORT_MAPPING_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.STP_PORT_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.STP_VLAN_TEMPLATE;
import static com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil.createStpGeneralVlanRecord;
import static com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil.createStpPortMappingRecord;
import static com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil.createStpPortRecord;

import com.melritix.commons.collection.LruCacheMap;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.StpPortState;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.remote.dto.lan.StpPortDataDto;
import com.melritix.lanet.commons.remote.dto.lan.StpVlanDataDto;
import com.melritix.lanet.server.core.snmp.queries.DeviceStpSnmpQueries.Dot1dStpPortTableRow;
import com.melritix.lanet.server.core.snmp.queries.DeviceStpSnmpQueries.StpVlanData;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.data.flexible.ExporterTemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.flexible.TemplateCache;
import com.melritix.lanet.server.core.tech.flow.data.ipfix.IpfixPacket;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StpDataObjectConverter {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Per-device exporter template caches, filled on first use by getExporterTemplateCache and kept
   * for the life of this object.
   */
  private final Map<DeviceSerial, ExporterTemplateCache> exporterTemplateCacheMap = new HashMap<>();
  private final TemplateCache templateCache = new TemplateCache();

  /**
   * Returns the device's cache, creating it on the first call. The cache comes from templateCache
   * with source and destination port 0, and the VLAN, port-mapping and port templates are
   * registered for IPFIX in that order. stpTemplatesMap is read only on this first call, so later
   * calls for the same device keep the templates registered then, even if a different map is
   * passed.
   */
  private ExporterTemplateCache getExporterTemplateCache(final BandPath<String, ExporterId> bandPath, final DeviceSerial deviceSerial,
      final Map<StpTemplateType, Template> stpTemplatesMap) {

    ExporterTemplateCache cache = this.exporterTemplateCacheMap.get(deviceSerial);

    if (cache == null) {
      // Going to use defaults for these fields
      final int sourcePort = 0;
      final int destPort = 0;
      cache = this.templateCache.getExporterTemplateCache(bandPath, sourcePort, destPort);

      // Not going to use a filter
      final TemplateFilter templateFilter = null;

      // Each source captures its template when created and hands back that same instance, so the
      // id it reports and the template it creates come from one object.
      TemplateSource templateSource = new TemplateSource() {

        private final Template template = stpTemplatesMap.get(StpTemplateType.VLAN);

        @Override
        public int getTemplateId() {
          return this.template.getTemplateId();
        }

        @Override
        public Template createTemplate() throws InvalidDataException {
          return this.template;
        }
      };
      cache.updateTemplate(FlowVersion.IPFIX, sourcePort, templateSource, templateFilter);

      templateSource = new TemplateSource() {

        private final Template template = stpTemplatesMap.get(StpTemplateType.PORT_MAPPING);

        @Override
        public int getTemplateId() {
          return this.template.getTemplateId();
        }

        @Override
        public Template createTemplate() throws InvalidDataException {
          return this.template;
        }
      };
      cache.updateTemplate(FlowVersion.IPFIX, sourcePort, templateSource, templateFilter);

      templateSource = new TemplateSource() {

        private final Template template = stpTemplatesMap.get(StpTemplateType.PORT);

        @Override
        public int getTemplateId() {
          return this.template.getTemplateId();
        }

        @Override
        public Template createTemplate() throws InvalidDataException {
          return this.template;
        }
      };
      cache.updateTemplate(FlowVersion.IPFIX, sourcePort, templateSource, templateFilter);

      // Storing the cache after registration means later calls for this device skip the whole
      // registration block.
      this.exporterTemplateCacheMap.put(deviceSerial, cache);
    }

    return cache;
  }

  /**
   * Copies each port DTO into a port table row and the VLAN fields into an StpVlanData. The DTO's
   * poll time is not passed to the StpVlanData constructor, so a comparison of the result ignores
   * when the data was polled.
   */
  private StpVlanData convertStpVlanDataDtoToStpVlanData(final StpVlanDataDto stpVlanDataDto) {
    final List<StpPortDataDto> stpPortDtoList = stpVlanDataDto.getStpPorts();
    final List<Dot1dStpPortTableRow> stpPortList = new ArrayList<>();
    for (final StpPortDataDto stpPortDto : stpPortDtoList) {
      stpPortList.add(new Dot1dStpPortTableRow(
          stpPortDto.getBasePortNumber(),
          stpPortDto.getStpPortPriority(),
          stpPortDto.getStpPortState(),
          stpPortDto.getRootBridgeId(),
          stpPortDto.getDesignatedBridgeId(),
          stpPortDto.getDesignatedBridgePortNumber()));
    }
    return new StpVlanData(
        stpVlanDataDto.getVlanIndex(),
        stpVlanDataDto.getBridgeId(),
        stpVlanDataDto.getRootBridgeId(),
        stpVlanDataDto.getStpRootPortNumber(),
        stpVlanDataDto.getBasePortToIfMap(),
        stpPortList);
  }

  /**
   * Round-trip check: packs the structs into IPFIX packets, reads them back as options records
   * through the device's template cache, regroups them by device, poll time and VLAN, rebuilds
   * each VLAN and requires it to equal stpVlanData. An inequality raises IllegalStateException,
   * including a rebuild that yields null because no port survived. Field-read errors are logged
   * per packet and do not stop the check.
   */
  private void validateStructList(final DeviceSerial deviceSerial, final LongRange originalQueryTime, final StpVlanData stpVlanData, final List<FlowStruct> structs,
      final Map<StpTemplateType, Template> stpTemplatesMap) {

    // No structs means nothing to pack, so nothing is checked.
    if (structs.isEmpty()) {
      return;
    }

    // This contains the header and all records
    final RawPacketBuilder packetBuilder = RawPacketBuilder.create(
        FlowVersion.IPFIX,
        new BandPath<String, ExporterId>(Path.root(), ExporterId.fromDeviceSerial(deviceSerial)),
        0,
        0,
        0,
        0L,
        true
        );

    for (final FlowStruct struct : structs) {
      packetBuilder.add(struct);
    }

    // Same band path as the packet builder's, so records parsed from the packets resolve against
    // this device's cache.
    final BandPath<String, ExporterId> bandPath = new BandPath<>(Path.root(), ExporterId.fromDeviceSerial(deviceSerial));

    final ExporterTemplateCache exporterTemplateCache = this.getExporterTemplateCache(bandPath, deviceSerial, stpTemplatesMap);

    final Iterator<RawFlowPacket> iterator = packetBuilder.getPackets().iterator();
    while (iterator.hasNext()) {
      final RawFlowPacket packet = iterator.next();
      final ImmutableByteBuffer byteBuffer = packet.getPacketData();
      try {
        final IpfixPacket ipfixPacket = IpfixPacket.interpret(byteBuffer, PacketErrorHandler.getDefault());
        final Collection<DataRecord> dataRecords = ipfixPacket.getOptionsRecords(exporterTemplateCache, null, null, bandPath, 0L, PacketErrorHandler.getDefault());
        if (!dataRecords.isEmpty()) {
          final Iterator<DataRecord> itr = dataRecords.iterator();
          // The structs carry no polling-state records, so no enabled ranges exist and the
          // poll-period filter keeps every poll time here.
          final Map<DeviceSerial, Map<Long, List<DataRecord>>> classifiedDataRecords = this.getDataRecordsByDeviceAndPollTime(originalQueryTime, itr);
          for (final Map<Long, List<DataRecord>> pollTimeDataRecordsMap : classifiedDataRecords.values()) {
            for (final Entry<Long, List<DataRecord>> entry1 : pollTimeDataRecordsMap.entrySet()) {
              final Long pollTime = entry1.getKey();
              final List<DataRecord> pollTimeDataRecords = entry1.getValue();
              final Map<Short, Map<StpTemplateType, List<DataRecord>>> dataRecordsByVlanAndTemplateIdMap = this.getDataRecordsByVlanAndTemplateId(pollTimeDataRecords);
              for (final Entry<Short, Map<StpTemplateType, List<DataRecord>>> entry2 : dataRecordsByVlanAndTemplateIdMap.entrySet()) {
                final Short vlanIndex = entry2.getKey();
                final Map<StpTemplateType, List<DataRecord>> templateIdRecordsMap = entry2.getValue();
                if (!templateIdRecordsMap.isEmpty()) {
                  // ifIndexes is null, so no interface indexes are collected during the check.
                  final StpVlanDataDto vlanDataDto = this.reassembleStpVlanDataObjectFromDataRecords(pollTime, vlanIndex, null, templateIdRecordsMap);
                  StpVlanData vlanData = null;
                  if (vlanDataDto != null) {
                    vlanData = this.convertStpVlanDataDtoToStpVlanData(vlanDataDto);
                  }
                  // Objects.equals treats two nulls as equal, so the check fails only when the
                  // rebuilt VLAN differs from the input or is null against a non-null input.
                  if (!Objects.equals(stpVlanData, vlanData)) {
                    final String message = stpVlanData + " != " + vlanData;
                    LOGGER.debug(message);
                    throw new IllegalStateException(message);
                  }
                }
              }
            }
          }
        }
      } catch (InvalidDataException | NoSuchFieldException e) {
        LOGGER.error("", e);
      }
    }
  }

  /**
   * Joins the base port numbers of the port-to-interface map in ascending numeric order with
   * commas; for keys {1285, 1} the result is "1,1285", and an empty map gives an empty string. On
   * the read side this string becomes the set of ports whose mapping and port records are kept.
   */
  private String createValidStpPortsString(final StpVlanData stpVlanData) {
    final StringBuilder stpPortsString = new StringBuilder();
    final Map<Long, Long> stpPortToIfIndexMap = stpVlanData.getBasePortToIfMap();
    final List<Long> stpPortNumbers = new ArrayList<>(stpPortToIfIndexMap.keySet());
    // Sorting the Long keys numerically makes the string independent of the map's iteration order.
    Collections.sort(stpPortNumbers);
    final Iterator<Long> iterator = stpPortNumbers.listIterator();
    while (iterator.hasNext()) {
      final Long stpPortNumber = iterator.next();
      stpPortsString.append(stpPortNumber);
      if (iterator.hasNext()) {
        stpPortsString.append(",");
      }
    }
    return stpPortsString.toString();
  }

  /**
   * Builds the records in a fixed order: one VLAN record, then one port-mapping record per map
   * entry, then one port record per port row, all stamped with timestamp and the VLAN index. The
   * map must hold a template for VLAN, PORT_MAPPING and PORT; POLLING_STATE is not used here. Long
   * port numbers are narrowed with an int cast.
   */
  public List<FlowStruct> convertStpVlanDataObjectToStructs(final DeviceSerial deviceSerial, final long timestamp, final StpVlanData stpVlanData,
      final Map<StpTemplateType, Template> stpTemplatesMap) throws InvalidDataException {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(stpVlanData);

    final List<FlowStruct> structs = new ArrayList<>();

    // VLAN spanning tree data
    short vlanIndex = stpVlanData.getVlanIndex();
    final BridgeId bridgeId = stpVlanData.getBridgeId();
    // The bridge id supplies both the MAC and the priority; on reassembly the two are combined
    // again into a BridgeId.
    final MacAddress bridgeMacAddress = bridgeId.getMacAddress();
    final int stpPriority = bridgeId.getPriority();
    final BridgeId rootBridgeId = stpVlanData.getRootBridgeId();
    final long rootPort = stpVlanData.getStpRootPortNumber();
    // The current port list travels in the VLAN record and later filters the port and mapping
    // records, so a port row whose port is absent from the map is dropped on reassembly.
    final String stpPortsString = this.createValidStpPortsString(stpVlanData);

    Template template = stpTemplatesMap.get(StpTemplateType.VLAN);
    structs.add(createStpGeneralVlanRecord(
        template,
        timestamp,
        vlanIndex,
        bridgeMacAddress,
        stpPriority,
        rootBridgeId,
        (int) rootPort,
        stpPortsString));

    // STP port to physical interface index map
    final Map<Long, Long> basePortToIfMap = stpVlanData.getBasePortToIfMap();
    template = stpTemplatesMap.get(StpTemplateType.PORT_MAPPING);
    for (final Entry<Long, Long> basePortMapEntry : basePortToIfMap.entrySet()) {
      final int stpPort = basePortMapEntry.getKey().intValue();
      final int ifIndex = basePortMapEntry.getValue().intValue();
      structs.add(createStpPortMappingRecord(
          template,
          timestamp,
          vlanIndex,
          stpPort,
          ifIndex));
    }

    // Individual STP ports
    final List<Dot1dStpPortTableRow> stpPorts = stpVlanData.getStpPorts();
    template = stpTemplatesMap.get(StpTemplateType.PORT);
    for (final Dot1dStpPortTableRow stpPort : stpPorts) {
      final long stpPortNumber = stpPort.getBasePortNumber();
      final int portPriority = stpPort.getStpPortPriority();
      // Port state is stored as its MIB byte and turned back into the enum with
      // StpPortState.getEnumFromMibValue on reassembly.
      final byte portState = stpPort.getStpPortState().getMibValue();
      final BridgeId designatedBridgeId = stpPort.getDesignatedBridgeId();
      final long designatedPort = stpPort.getDesignatedBridgePortNumber();

      structs.add(createStpPortRecord(
          template,
          timestamp,
          vlanIndex,
          (int) stpPortNumber,
          portPriority,
          portState,
          designatedBridgeId,
          (int) designatedPort));
    }

    return structs;
  }


  /**
   * Classifies a record by the information elements its template holds, testing in this order and
   * returning the first match: polling state, bridge address (VLAN), port plus interface index
   * (port mapping), designated bridge address (port). A template with polling state is
   * POLLING_STATE whatever else it holds, and one with both STP_PORT and INTERFACE_INDEX is
   * PORT_MAPPING even if it also has the designated bridge address. Returns null when none match;
   * the callers in this class turn null into IllegalArgumentException.
   */
  public StpTemplateType getStpTemplateType(final DataRecord dataRecord) {
    ValidationUtils.checkNull(dataRecord);
    final Template template = dataRecord.getTemplate();
    if (template.hasInfoElementId(STP_POLLING_STATE.getId())) {
      return StpTemplateType.POLLING_STATE;
    }
    if (template.hasInfoElementId(STP_BRIDGE_ADDRESS.getId())) {
      return StpTemplateType.VLAN;
    }
    if (template.hasInfoElementId(STP_PORT.getId()) && template.hasInfoElementId(INTERFACE_INDEX.getId())) {
      return StpTemplateType.PORT_MAPPING;
    }
    if (template.hasInfoElementId(STP_DESIGNATED_BRIDGE_ADDRESS.getId())) {
      return StpTemplateType.PORT;
    }
    return null;
  }

  /**
   * Turns time-ordered polling-state changes into enabled ranges. An enable opens a range unless
   * one is already open, a disable closes the open range at its own timestamp, and a disable with
   * nothing open yields a range from 0. For {100:on, 150:on, 200:off, 300:off, 400:on} this gives
   * [100,200], [0,300] and, if it overlaps the query, [400,now]. Null or empty input yields an
   * empty list, which the caller reads as no restriction.
   */
  private List<LongRange> getPollingEnabledRanges(final LongRange originalQueryTime, final Map<Long, Boolean> pollStateChangeMap) {
    if (pollStateChangeMap == null || pollStateChangeMap.isEmpty()) {
      return Collections.EMPTY_LIST;
    }
    final List<LongRange> pollingEnabledRanges = new ArrayList<>();
    Long startTime = null;
    // Entries must arrive sorted by time; the caller stores them in a TreeMap for this.
    for (final Entry<Long, Boolean> entry : pollStateChangeMap.entrySet()) {
      final Long timestamp = entry.getKey();
      final Boolean isPollingEnabled = entry.getValue();
      if (isPollingEnabled) {
        if (startTime == null) {
          startTime = timestamp;
        }
      } else {
        if (startTime != null) {
          final LongRange timeRange = new LongRange(startTime, timestamp);
          pollingEnabledRanges.add(timeRange);
          startTime = null;
        } else {
          final LongRange timeRange = new LongRange(0L, timestamp);
          pollingEnabledRanges.add(timeRange);
        }
      }
    }
    // A range still open at the end runs to the current time and is kept only if it overlaps the
    // query; closed ranges are kept without that check.
    if (startTime != null) {
      final LongRange timeRange = new LongRange(startTime, System.currentTimeMillis());
      if (timeRange.overlaps(originalQueryTime)) {
        pollingEnabledRanges.add(timeRange);
      }
    }
    return pollingEnabledRanges;
  }

  /**
   * Gives each poll time the range up to the next poll: timestamps are sorted, each range runs
   * from one timestamp to one less than the next, and the last runs to the current time. For 100,
   * 200, 300 the ranges are [100,199], [200,299] and [300,now]; only those overlapping the query
   * are returned. The range start equals the poll time, which the caller uses as the map key to
   * remove.
   */
  private List<LongRange> getChangedPolledDataRanges(final LongRange originalQueryTime, final Collection<Long> polledDataTimestamps) {
    if (polledDataTimestamps == null || polledDataTimestamps.isEmpty()) {
      return Collections.EMPTY_LIST;
    }
    final List<Long> sortedPolledDataTimestamps = new ArrayList<>(polledDataTimestamps);
    Collections.sort(sortedPolledDataTimestamps);
    final List<LongRange> polledDataRanges = new ArrayList<>();
    final Iterator<Long> iterator = sortedPolledDataTimestamps.listIterator();
    Long startTime = null;
    while (iterator.hasNext()) {
      if (startTime == null) {
        startTime = iterator.next();
      } else {
        final Long endTime = iterator.next();
        final LongRange polledDataRange = new LongRange(startTime, endTime - 1);
        if (polledDataRange.overlaps(originalQueryTime)) {
          polledDataRanges.add(polledDataRange);
        }
        startTime = endTime;
      }
    }
    if (startTime != null) {
      final LongRange polledDataRange = new LongRange(startTime, System.currentTimeMillis());
      if (polledDataRange.overlaps(originalQueryTime)) {
        polledDataRanges.add(polledDataRange);
      }
    }
    return polledDataRanges;
  }

  /**
   * Drops poll times whose data range fails the checks below, one device at a time. A poll time is
   * kept only if its range overlaps an enabled range that also overlaps the query, starts at or
   * after that enabled range, and starts at or before the query end. Poll times whose range does
   * not overlap the query are never listed, so they are never removed here.
   */
  private void removeDataOutsideOfPollingPeriods(final LongRange originalQueryTime, final Map<DeviceSerial, Map<Long, Boolean>> devicesPollStateChangeMap,
      final Map<DeviceSerial, Map<Long, List<DataRecord>>> classifiedDataRecords) {
    // Filter out data that was polled outside of enabled polling time ranges

    for (final Entry<DeviceSerial, Map<Long, List<DataRecord>>> entry1 : classifiedDataRecords.entrySet()) {
      final DeviceSerial deviceSerial = entry1.getKey();
      final Map<Long, List<DataRecord>> devicePollTimeDataMap = entry1.getValue();

      // A device with no polling-state records gets null here, which yields no enabled ranges and
      // keeps all its poll times.
      final Map<Long, Boolean> pollStateChangeMap = devicesPollStateChangeMap.get(deviceSerial);

      final List<LongRange> pollingEnabledRanges = this.getPollingEnabledRanges(originalQueryTime, pollStateChangeMap);

      final List<LongRange> changedPolledDataRanges = this.getChangedPolledDataRanges(originalQueryTime, devicePollTimeDataMap.keySet());

      for (final LongRange changedPolledDataRange : changedPolledDataRanges) {
        // Without any polling enabled ranges, all polled data is kept
        boolean isPollTimeValid = pollingEnabledRanges.isEmpty();
        for (final LongRange pollingEnabledRange : pollingEnabledRanges) {
          if (originalQueryTime.overlaps(pollingEnabledRange) && changedPolledDataRange.overlaps(pollingEnabledRange)) {
            // Example: with enabled range [100,200] and query [0,500], data range [150,249]
            // passes, while [50,149] fails because it starts before 100.
            if (changedPolledDataRange.getStart() >= pollingEnabledRange.getStart() && originalQueryTime.getEnd() >= changedPolledDataRange.getStart()) {
              isPollTimeValid = true;
              break;
            }
          }
        }
        if (!isPollTimeValid) {
          final Long polledDataTimestamp = changedPolledDataRange.getStart();
          // The range start is the poll-time key, so this removes that poll and all its records.
          devicePollTimeDataMap.remove(polledDataTimestamp);
        }
      }
    }
  }

  /**
   * Reads all records, sorting data records into per-device, per-poll-time lists in arrival order
   * and polling-state records into per-device, time-sorted change maps, then filters the data with
   * those changes. A record whose field read fails is logged and skipped, while a record of no
   * known STP type raises IllegalArgumentException and ends the call. Polling-state records
   * themselves are not part of the result.
   */
  public Map<DeviceSerial, Map<Long, List<DataRecord>>> getDataRecordsByDeviceAndPollTime(final LongRange originalQueryTime, final Iterator<DataRecord> dataRecordIterator) {
    ValidationUtils.checkNull(originalQueryTime);
    ValidationUtils.checkNull(dataRecordIterator);
    final Map<DeviceSerial, Map<Long, List<DataRecord>>> classifiedDataRecords = new LinkedHashMap<>();
    final Map<DeviceSerial, Map<Long, Boolean>> devicesPollStateChangeMap = new HashMap<>();
    while (dataRecordIterator.hasNext()) {
      final DataRecord dataRecord = dataRecordIterator.next();
      final ExporterId exporterId = dataRecord.getExporterId();
      try {
        final DeviceSerial deviceSerial = exporterId.toDeviceSerial();
        final StpTemplateType stpTemplateType = this.getStpTemplateType(dataRecord);
        if (stpTemplateType != null) {
          // STP_TIME_STAMP is read from every recognised record type; it is the poll time used as
          // the grouping key and as the time of a polling-state change.
          final long timestamp = dataRecord.readFieldValue(STP_TIME_STAMP).getTime();
          // Organize the data by poll time
          if (stpTemplateType != StpTemplateType.POLLING_STATE) {
            Map<Long, List<DataRecord>> devicePollTimeDataMap = classifiedDataRecords.get(deviceSerial);
            if (devicePollTimeDataMap == null) {
              // For a query that is not a range, the device map is an LruCacheMap built with size
              // 1; for a range, a LinkedHashMap keeps every poll time in arrival order.
              if (!originalQueryTime.isRange()) {
                devicePollTimeDataMap = new LruCacheMap<>(1);
              } else {
                devicePollTimeDataMap = new LinkedHashMap<>();
              }
              classifiedDataRecords.put(deviceSerial, devicePollTimeDataMap);
            }
            List<DataRecord> dataRecords = devicePollTimeDataMap.get(timestamp);
            if (dataRecords == null) {
              dataRecords = new ArrayList<>();
              devicePollTimeDataMap.put(timestamp, dataRecords);
            }
            dataRecords.add(dataRecord);
          } else {
            Map<Long, Boolean> pollStateChangeMap = devicesPollStateChangeMap.get(deviceSerial);
            if (pollStateChangeMap == null) {
              pollStateChangeMap = new TreeMap<>(); // Sorted by Long keys
              devicesPollStateChangeMap.put(deviceSerial, pollStateChangeMap);
            }
            // The state read here holds from this timestamp on; a later record with the same
            // timestamp replaces it in the map.
            final boolean isPollingEnabled = dataRecord.readFieldValue(STP_POLLING_STATE);
            pollStateChangeMap.put(timestamp, isPollingEnabled);
          }
        } else {
          throw new IllegalArgumentException("Unexpected record type encountered in STP query results: " + dataRecord);
        }
      } catch (InvalidDataException | NoSuchFieldException e) {
        LOGGER.error("", e);
      }
    }
    // Filtering runs after all records are read, so every polling change of a device is known
    // before any of its data is judged.
    this.removeDataOutsideOfPollingPeriods(originalQueryTime, devicesPollStateChangeMap, classifiedDataRecords);
    return classifiedDataRecords;
  }

  /**
   * Groups one poll's records first by VLAN index, then by template type, both in first-seen
   * order. The VLAN index is narrowed to short. An unclassifiable record raises
   * IllegalArgumentException, and field-read errors propagate to the caller.
   */
  private Map<Short, Map<StpTemplateType, List<DataRecord>>> getDataRecordsByVlanAndTemplateId(final List<DataRecord> dataRecords)
      throws InvalidDataException, NoSuchFieldException {
    final Map<Short, Map<StpTemplateType, List<DataRecord>>> vlanTemplateTypeRecordMap = new LinkedHashMap<>();
    for (final DataRecord dataRecord : dataRecords) {
      final StpTemplateType stpTemplateType = this.getStpTemplateType(dataRecord);
      if (stpTemplateType != null) {
        final short vlanIndex = dataRecord.readFieldValue(STP_VLAN_INDEX).shortValue();
        Map<StpTemplateType, List<DataRecord>> templateIdRecordMap = vlanTemplateTypeRecordMap.get(vlanIndex);
        if (templateIdRecordMap == null) {
          templateIdRecordMap = new LinkedHashMap<>();
          vlanTemplateTypeRecordMap.put(vlanIndex, templateIdRecordMap);
        }

        List<DataRecord> templateIdDataRecords = templateIdRecordMap.get(stpTemplateType);
        if (templateIdDataRecords == null) {
          templateIdDataRecords = new ArrayList<>();
          templateIdRecordMap.put(stpTemplateType, templateIdDataRecords);
        }

        templateIdDataRecords.add(dataRecord);
      } else {
        throw new IllegalArgumentException("Unexpected record type encountered in STP query results: " + dataRecord);
      }
    }
    return vlanTemplateTypeRecordMap;
  }

  /**
   * Builds the base-port-to-interface map from mapping records, skipping ports not in
   * validStpPorts; a repeated port keeps the last record's interface index. Null or empty input
   * gives an empty map.
   */
  private Map<Long, Long> reassembleBasePortToIfMap(final List<DataRecord> stpPortMappingDataRecords, final Set<Long> validStpPorts)
      throws InvalidDataException, NoSuchFieldException {
    if (stpPortMappingDataRecords == null || stpPortMappingDataRecords.isEmpty()) {
      return Collections.EMPTY_MAP;
    }

    final Map<Long, Long> basePortToIfMap = new HashMap<>(stpPortMappingDataRecords.size());
    for (final DataRecord stpPortMappingDataRecord : stpPortMappingDataRecords) {
      final long stpBasePort = stpPortMappingDataRecord.readFieldValue(STP_PORT).longValue();
      if (!validStpPorts.contains(stpBasePort)) {
        continue;
      }
      final long ifIndex = stpPortMappingDataRecord.readFieldValue(INTERFACE_INDEX).longValue();
      basePortToIfMap.put(stpBasePort, ifIndex);
    }
    return basePortToIfMap;
  }

  /**
   * Rebuilds port DTOs from the port records whose port is in validStpPorts. Every port gets the
   * VLAN's rootBridgeId passed in, not a value from its own record. The designated port is read as
   * a short from offset 0 of the field buffer and widened to long.
   */
  private List<StpPortDataDto> reassembleStpPortList(final List<DataRecord> stpPortDataRecords, final BridgeId rootBridgeId,
      final Set<Long> validStpPorts)
        throws InvalidDataException, NoSuchFieldException {
    if (stpPortDataRecords == null || stpPortDataRecords.isEmpty()) {
      return Collections.EMPTY_LIST;
    }

    final List<StpPortDataDto> stpPortList = new ArrayList<>();
    for (final DataRecord stpPortDataRecord : stpPortDataRecords) {
      final long basePortNumber = stpPortDataRecord.readFieldValue(STP_PORT).longValue();
      if (!validStpPorts.contains(basePortNumber)) {
        continue;
      }
      final short stpPortPriority = stpPortDataRecord.readFieldValue(STP_PORT_PRIORITY).shortValue();
      final byte portStateByteValue = stpPortDataRecord.readFieldValue(STP_PORT_STATE).byteValue();
      final StpPortState stpPortState = StpPortState.getEnumFromMibValue(portStateByteValue);
      ByteBuffer byteBuffer = stpPortDataRecord.readFieldValue(STP_DESIGNATED_BRIDGE_ADDRESS);
      final byte[] bridgeIdByteArray = byteBuffer.toByteArray();
      final BridgeId designatedBridgeId = new BridgeId(bridgeIdByteArray);
      byteBuffer = stpPortDataRecord.readFieldValue(STP_DESIGNATED_PORT);
      final long designatedBridgePortNumber = byteBuffer.getShort(0);
      stpPortList.add(new StpPortDataDto(
          basePortNumber,
          stpPortPriority,
          stpPortState,
          rootBridgeId,
          designatedBridgeId,
          designatedBridgePortNumber
          ));
    }

    return stpPortList;
  }

  /**
   * Parses the comma-separated port list into a set that keeps first-seen order and drops
   * duplicates; "1,1285" gives {1, 1285}. Only the whole string is trimmed, so a token with spaces
   * such as " 2" fails Long.valueOf and is logged and skipped, as is any other non-numeric token.
   * Null or empty input gives an empty set.
   */
  private Set<Long> parseValidStpPortsStringToSet(final String validStpPortsString) {
    if (validStpPortsString == null || validStpPortsString.isEmpty()) {
      return Collections.EMPTY_SET;
    }
    final String[] stpPortStrings = validStpPortsString.trim().split(",");
    final Set<Long> stpPortNumbers = new LinkedHashSet<>(stpPortStrings.length);
    for (final String stpPortString : stpPortStrings) {
      try {
        final Long stpPortNumber = Long.valueOf(stpPortString);
        stpPortNumbers.add(stpPortNumber);
      } catch (final NumberFormatException nfe) {
        LOGGER.warn("Unable to parse " + stpPortString + " as a spanning tree port number", nfe);
      }
    }
    return stpPortNumbers;
  }

  /**
   * Rebuilds one VLAN from its records grouped by type. There must be exactly one VLAN record: a
   * missing list raises the "Missing" exception, and a list of any other size raises the "Excess"
   * one. The VLAN record's current-port list filters the mapping and port records, and null is
   * returned when no port record survives the filter.
   */
  private StpVlanDataDto reassembleStpVlanDataObjectFromDataRecords(final long pollTime, final short vlanIndex, final Set<Long> ifIndexes,
      final Map<StpTemplateType, List<DataRecord>> dataRecordsByTypeMap)
          throws InvalidDataException, NoSuchFieldException {
    final List<DataRecord> stpVlanRecords = dataRecordsByTypeMap.get(StpTemplateType.VLAN);
    Set<Long> validStpPorts = Collections.EMPTY_SET;
    if (stpVlanRecords != null && stpVlanRecords.size() == 1) {
      final DataRecord dataRecord = stpVlanRecords.get(0);

      ByteBuffer byteBuffer = dataRecord.readFieldValue(STP_BRIDGE_ADDRESS);
      final byte[] macAddressByteArray = byteBuffer.toByteArray();
      final MacAddress bridgeAddress = new MacAddress(macAddressByteArray);

      final int stpPriority = dataRecord.readFieldValue(STP_PRIORITY).intValue();

      // The bridge id is rebuilt from the separately stored priority and MAC, mirroring how
      // convertStpVlanDataObjectToStructs split it.
      final BridgeId bridgeId = new BridgeId(stpPriority, bridgeAddress.getValue());

      byteBuffer = dataRecord.readFieldValue(STP_ROOT_BRIDGE_ADDRESS);
      final byte[] rootBridgeIdByteArray = byteBuffer.toByteArray();
      byteBuffer = STP_ROOT_BRIDGE_ADDRESS.readFieldValue(byteBuffer);
      byteBuffer.get(0, rootBridgeIdByteArray);
      final BridgeId rootBridgeId = new BridgeId(rootBridgeIdByteArray);

      final Long rootPortNumber = dataRecord.readFieldValue(STP_ROOT_PORT).longValue();

      final String validStpPortsString = dataRecord.readFieldValue(STP_CURRENT_PORTS);
      validStpPorts = this.parseValidStpPortsStringToSet(validStpPortsString);

      final List<DataRecord> stpPortMappingDataRecords = dataRecordsByTypeMap.get(StpTemplateType.PORT_MAPPING);
      final Map<Long, Long> basePortToIfMap = this.reassembleBasePortToIfMap(stpPortMappingDataRecords, validStpPorts);
      // ifIndexes is filled before the empty-port check below, so the interfaces of a VLAN that
      // ends up with no ports are still added.
      if (ifIndexes != null) {
        ifIndexes.addAll(basePortToIfMap.values());
      }

      final List<DataRecord> stpPortDataRecords = dataRecordsByTypeMap.get(StpTemplateType.PORT);
      final List<StpPortDataDto> stpPorts = this.reassembleStpPortList(stpPortDataRecords, rootBridgeId, validStpPorts);
      if (!stpPorts.isEmpty()) {
        return new StpVlanDataDto(
            pollTime,
            vlanIndex,
            bridgeId,
            rootBridgeId,
            rootPortNumber,
            basePortToIfMap,
            stpPorts);
      }
      return null;
    } else if (stpVlanRecords == null) {
      throw new IllegalStateException("Missing spanning tree VLAN data: No records");
    } else {
      throw new IllegalStateException("Excess spanning tree VLAN data: Too many of the same kind of record");
    }
  }

  /**
   * Rebuilds every VLAN of one poll for one device. Only VLANs whose records span exactly three
   * distinct template types are rebuilt; others are logged at debug and skipped, and VLANs that
   * rebuild to null are left out. A field-read error stops the loop and returns the VLANs built so
   * far, while IllegalStateException and IllegalArgumentException from the helpers reach the
   * caller.
   */
  public List<StpVlanDataDto> reassembleStpVlanDataObjectsFromDataRecords(final DeviceSerial deviceSerial, final long pollTime, final Set<Long> ifIndexes,
      final List<DataRecord> dataRecords) {
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(dataRecords);

    final List<StpVlanDataDto> stpVlanDataDtoList = new ArrayList<>();

    try {
      final Map<Short, Map<StpTemplateType, List<DataRecord>>> organizedDataRecordsMap = this.getDataRecordsByVlanAndTemplateId(dataRecords);

      for (final Entry<Short, Map<StpTemplateType, List<DataRecord>>> entry : organizedDataRecordsMap.entrySet()) {
        final Short vlanIndex = entry.getKey();
        final Map<StpTemplateType, List<DataRecord>> dataRecordsTypeMap = entry.getValue();
        if (dataRecordsTypeMap.size() == 3) {
          final StpVlanDataDto stpVlanData = this.reassembleStpVlanDataObjectFromDataRecords(pollTime, vlanIndex, ifIndexes, dataRecordsTypeMap);
          if (stpVlanData != null) {
            stpVlanDataDtoList.add(stpVlanData);
          }
        } else {
          LOGGER.debug("[{}] Missing data record types for VLAN {}: {}", deviceSerial, vlanIndex, dataRecordsTypeMap);
        }
      }
    } catch (InvalidDataException | NoSuchFieldException e) {
      LOGGER.error("", e);
    }

    return stpVlanDataDtoList;
  }

  /**
   * Record kinds recognised by getStpTemplateType; POLLING_STATE records feed the polling-period
   * filter and are never rebuilt into VLAN data.
   */
  public static enum StpTemplateType {

    VLAN,
    PORT_MAPPING,
    PORT,
    POLLING_STATE;
  }

  /**
   * Sample round trip: two ports, a two-entry port map and three templates are converted at
   * timestamp 0 and then checked with validateStructList, which throws if the rebuilt VLAN
   * differs.
   */
  public static void main(final String[] args) throws ParseException, InvalidDataException {

    Log4jUtils.configureConsoleAppender(Level.DEBUG);

    final List<Dot1dStpPortTableRow> stpPortRows = new ArrayList<>();
    final BridgeId rootBridgeId = BridgeId.parse("FF-00-11-22-33-44-55-66");
    stpPortRows.add(new Dot1dStpPortTableRow(
        1L,
        (short) 128,
        StpPortState.FORWARDING,
        rootBridgeId,
        BridgeId.parse("00-11-22-33-44-55-66-77"),
        1025L));
    stpPortRows.add(new Dot1dStpPortTableRow(
        1285L,
        (short) 128,
        StpPortState.BLOCKING,
        rootBridgeId,
        BridgeId.parse("00-11-22-33-44-55-66-77"),
        5L));

    final Map<Long, Long> basePortToIfMap = new HashMap<>();
    basePortToIfMap.put(1L, 1L);
    // Port 1285 maps to interface 512, so the port string written is "1,1285" and both port rows
    // pass the filter on reassembly.
    basePortToIfMap.put(1285L, 512L);

    final StpVlanData stpVlanData = new StpVlanData(
        (short) 2049,
        BridgeId.parse("FF-FF-FF-FF-FF-FF-FF-FF"),
        rootBridgeId,
        5L,
        basePortToIfMap,
        stpPortRows);

    final StpDataObjectConverter helper = new StpDataObjectConverter();

    final DeviceSerial deviceSerial = new DeviceSerial("Device");
    final Map<StpTemplateType, Template> stpTemplatesMap = new EnumMap<>(StpTemplateType.class);
    Template template = STP_VLAN_TEMPLATE.createTemplate(450);
    stpTemplatesMap.put(StpTemplateType.VLAN, template);
    template = STP_PORT_MAPPING_TEMPLATE.createTemplate(451);
    stpTemplatesMap.put(StpTemplateType.PORT_MAPPING, template);
    template = STP_PORT_TEMPLATE.createTemplate(452);
    stpTemplatesMap.put(StpTemplateType.PORT, template);

    final List<FlowStruct> structs = helper.convertStpVlanDataObjectToStructs(
        deviceSerial,
        0L,
        stpVlanData,
        stpTemplatesMap);

    // The query is a LongRange built from 0, the timestamp the structs were written with.
    helper.validateStructList(
        deviceSerial,
        new LongRange(0L),
        stpVlanData,
        structs,
        stpTemplatesMap);
  }
}
