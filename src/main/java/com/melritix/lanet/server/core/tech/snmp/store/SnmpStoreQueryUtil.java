/*
 * Builds and runs read queries against a FlowStore of SNMP-polled data, with one public static
 * method per kind of chart, report or lookup. Each method null-checks its inputs and assembles a
 * template filter from SnmpInfoElements ids. It turns the device serials into band paths through
 * getBandPaths and passes a FlowStoreQueryParams with a time range to queryFlowRecords or
 * queryOptionsRecords. Device and interface methods ask an SnmpStoreSchemaVersionManager for
 * version ranges, query each overlapping piece under that version's node path and concatenate the
 * resulting iterators. The class holds no state, so calls are independent and need no order.
 */
package com.melritix.lanet.server.core.tech.snmp.store;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.EmptyResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.OrTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.RequiredFieldsTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredInfoElementSetsFilter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosClassQueryProperties;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.QosNbarQueryProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds only static query helpers and no fields; nothing here iterates or closes the
 * ResourceIterator it returns, which is whatever the store or CollectionUtils produces.
 */
public final class SnmpStoreQueryUtil {

  /**
   * Private constructor, so the class is used only through its static methods.
   */
  private SnmpStoreQueryUtil() {
  }

  /**
   * Forwards with a null TimeFilter. queryDeviceStatError, queryDevicePollingStatus,
   * queryDeviceConfig and the interface start/stop, start/stop/error and packet-error queries
   * reach the store through this overload.
   */
  private static ResourceIterator<DataRecord> queryFlowRecords(FlowStore store,
                                                               Path<String> nodePath,
                                                               List<DeviceSerial> deviceSerials,
                                                               long startMillis,
                                                               long endMillis,
                                                               TemplateFilter templateFilter) {
    return queryFlowRecords(store, nodePath, deviceSerials, startMillis, endMillis, templateFilter, null);
  }

  /**
   * Shared by every schema-versioned query. The node path chosen for a version is paired by
   * getBandPaths with one exporter id per serial, so the store receives one BandPath per device,
   * all under the same node.
   */
  private static ResourceIterator<DataRecord> queryFlowRecords(FlowStore store,
                                                               Path<String> nodePath,
                                                               List<DeviceSerial> deviceSerials,
                                                               long startMillis,
                                                               long endMillis,
                                                               TemplateFilter templateFilter,
                                                               TimeFilter timeFilter) {
    // Store, node path, serials and template filter must be non-null. timeFilter is the one
    // argument left unchecked, since the shorter overload and several callers pass null for it.
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(nodePath);
    ValidationUtils.checkNull(deviceSerials);
    ValidationUtils.checkNull(templateFilter);

    // startMillis and endMillis go through unchecked. Every versioned caller passes bounds from a
    // version range already clipped by intersect, so each store query covers only that version's
    // share of the caller's window.
    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(nodePath, deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
        .setTimeFilter(timeFilter)
    );
  }

  /**
   * Device CPU and memory statistics with no time filter; the six-argument form shows how the
   * window is split across schema versions.
   */
  public static ResourceIterator<DataRecord> queryDeviceStat(FlowStore store,
                                                              SnmpStoreSchemaVersionManager schemaVersionManager,
                                                              List<DeviceSerial> deviceSerials,
                                                              long startMillis,
                                                              long endMillis) {
    return queryDeviceStat(store, schemaVersionManager, deviceSerials, startMillis, endMillis, null);
  }

  /**
   * Returns device CPU and memory records over startMillis to endMillis, optionally narrowed by
   * timeFilter. The window is split by schema version because INITIAL_VERSION ranges are queried
   * at the root node while LIVENX_5_3_0 ranges are queried under DeviceInfo. A window that spans a
   * version change therefore needs one store query per version.
   */
  public static ResourceIterator<DataRecord> queryDeviceStat(FlowStore store,
                                                              SnmpStoreSchemaVersionManager schemaVersionManager,
                                                              List<DeviceSerial> deviceSerials,
                                                              long startMillis,
                                                              long endMillis,
                                                              TimeFilter timeFilter) {
    // timeFilter is not checked and may be null; it is forwarded unchanged into every per-version
    // query.
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(schemaVersionManager);
    ValidationUtils.checkNull(deviceSerials);

    // The CPU and memory filters are joined in one OrTemplateFilter, and that same instance is
    // reused by every per-version query below.
    TemplateFilter templateFilter = new OrTemplateFilter(
        SnmpStoreTemplateFilters.DEVICE_CPU_FILTER,
        SnmpStoreTemplateFilters.DEVICE_MEM_FILTER
    );
    // Only the two listed versions are requested. Worked example: if INITIAL_VERSION covers 0 to
    // 1000 and LIVENX_5_3_0 covers 1000 onward, a call for 500 to 1500 keeps both ranges.
    // intersect clips them to 500 to 1000 and 1000 to 1500, and two store queries run, one at the
    // root path and one under DeviceInfo. A range that does not overlap the window is dropped
    // before intersect, so no store query is made for it.
    List<ResourceIterator<DataRecord>> iters = schemaVersionManager.getVersionTimeRanges(
        EnumSet.of(SnmpStoreSchemaVersion.INITIAL_VERSION,
                   SnmpStoreSchemaVersion.LIVENX_5_3_0))
        .stream()
        .filter(vtr -> vtr.overlaps(startMillis, endMillis))
        .map(vtr -> vtr.intersect(startMillis, endMillis))
        .map(vtr -> {
          // nodePath is assigned in every branch that does not throw, which the compiler requires
          // before the return below.
          Path<String> nodePath;
          switch (vtr.getVersion()) {
            case INITIAL_VERSION: {
              nodePath = Path.root();
              break;
            }
            case LIVENX_5_3_0: {
              nodePath = Path.of("DeviceInfo");
              break;
            }
            // Any version reaching this switch without a case above throws. Adding a version to
            // the EnumSet therefore also needs a case here, or the query fails whenever that
            // version's range overlaps the window.
            default: {
              throw new RuntimeException("unhandled schema version: " +
                  vtr.getVersion());
            }
          }
          // Each per-version query call is made as collect runs, before the caller reads any
          // record. The per-range bounds replace the caller's startMillis and endMillis.
          return queryFlowRecords(store, nodePath, deviceSerials, vtr.getStartMillis(), vtr.getEndMillis(), templateFilter, timeFilter);
        }).collect(Collectors.toList());

    // Records come out grouped by version range, in the order getVersionTimeRanges listed them,
    // because the stream keeps that order. When no range overlaps the window, the list passed here
    // is empty.
    return CollectionUtils.concatenateResourceIterators(iters);
  }

  /**
   * Uses the same version split and node paths as queryDeviceStat. DEVICE_POLL_ERROR_FILTER is
   * added to the CPU and memory filters, and no time filter is applied.
   */
  public static ResourceIterator<DataRecord> queryDeviceStatError(FlowStore store,
                                                                   SnmpStoreSchemaVersionManager schemaVersionManager,
                                                                   List<DeviceSerial> deviceSerials,
                                                                   long startMillis,
                                                                   long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(schemaVersionManager);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        SnmpStoreTemplateFilters.DEVICE_CPU_FILTER,
        SnmpStoreTemplateFilters.DEVICE_MEM_FILTER,
        SnmpStoreTemplateFilters.DEVICE_POLL_ERROR_FILTER
    );
    List<ResourceIterator<DataRecord>> iters = schemaVersionManager.getVersionTimeRanges(
        EnumSet.of(SnmpStoreSchemaVersion.INITIAL_VERSION,
                   SnmpStoreSchemaVersion.LIVENX_5_3_0))
        .stream()
        .filter(vtr -> vtr.overlaps(startMillis, endMillis))
        .map(vtr -> vtr.intersect(startMillis, endMillis))
        .map(vtr -> {
          Path<String> nodePath;
          switch (vtr.getVersion()) {
            case INITIAL_VERSION: {
              nodePath = Path.root();
              break;
            }
            case LIVENX_5_3_0: {
              nodePath = Path.of("DeviceInfo");
              break;
            }
            default: {
              throw new RuntimeException("unhandled schema version: " +
                  vtr.getVersion());
            }
          }
          // The six-argument overload is used here, so no time filter reaches the store for this
          // query.
          return queryFlowRecords(store, nodePath, deviceSerials, vtr.getStartMillis(), vtr.getEndMillis(), templateFilter);
        }).collect(Collectors.toList());

    return CollectionUtils.concatenateResourceIterators(iters);
  }

  /**
   * Polling status is queried from the store only for LIVENX_5_3_0 ranges. Portions of the window
   * under INITIAL_VERSION yield an empty iterator instead, so a window lying entirely in an
   * INITIAL_VERSION range returns no records.
   */
  public static ResourceIterator<DataRecord> queryDevicePollingStatus(FlowStore store,
                                                                       SnmpStoreSchemaVersionManager schemaVersionManager,
                                                                       List<DeviceSerial> deviceSerials,
                                                                       long startMillis,
                                                                       long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(schemaVersionManager);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = SnmpStoreTemplateFilters.DEVICE_POLLING_STATUS_FILTER;
    // The explicit type argument on the map below fixes the stream element type to
    // ResourceIterator<DataRecord>. Without it, the EmptyResourceIterator from one branch and the
    // store's iterator from the other could not be collected into one list.
    List<ResourceIterator<DataRecord>> iters = schemaVersionManager.getVersionTimeRanges(
        EnumSet.of(SnmpStoreSchemaVersion.INITIAL_VERSION,
                   SnmpStoreSchemaVersion.LIVENX_5_3_0))
        .stream()
        .filter(vtr -> vtr.overlaps(startMillis, endMillis))
        .map(vtr -> vtr.intersect(startMillis, endMillis))
        .<ResourceIterator<DataRecord>>map(vtr -> {
          switch (vtr.getVersion()) {
            case INITIAL_VERSION: {
              // nothing to query for the initial schema version
              return new EmptyResourceIterator<>();
            }
            // Only this branch calls the store; it uses the DeviceInfo node, like the device
            // statistics queries.
            case LIVENX_5_3_0: {
              Path<String> nodePath = Path.of("DeviceInfo");
              return queryFlowRecords(store, nodePath, deviceSerials, vtr.getStartMillis(), vtr.getEndMillis(), templateFilter);
            }
            default: {
              throw new RuntimeException("unhandled schema version: " +
                  vtr.getVersion());
            }
          }
        })
        .collect(Collectors.toList());

    return CollectionUtils.concatenateResourceIterators(iters);
  }

  /**
   * Device configuration records, split across schema versions like queryDeviceStat: the root node
   * for INITIAL_VERSION, DeviceInfo for LIVENX_5_3_0, and no time filter.
   */
  public static ResourceIterator<DataRecord> queryDeviceConfig(FlowStore store,
                                                                SnmpStoreSchemaVersionManager schemaVersionManager,
                                                                List<DeviceSerial> deviceSerials,
                                                                long startMillis,
                                                                long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(schemaVersionManager);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = SnmpStoreTemplateFilters.DEVICE_CONFIG_FILTER;
    List<ResourceIterator<DataRecord>> iters = schemaVersionManager.getVersionTimeRanges(
        EnumSet.of(SnmpStoreSchemaVersion.INITIAL_VERSION,
                   SnmpStoreSchemaVersion.LIVENX_5_3_0))
        .stream()
        .filter(vtr -> vtr.overlaps(startMillis, endMillis))
        .map(vtr -> vtr.intersect(startMillis, endMillis))
        .map(vtr -> {
          Path<String> nodePath;
          switch (vtr.getVersion()) {
            case INITIAL_VERSION: {
              nodePath = Path.root();
              break;
            }
            case LIVENX_5_3_0: {
              nodePath = Path.of("DeviceInfo");
              break;
            }
            default: {
              throw new RuntimeException("unhandled schema version: " +
                  vtr.getVersion());
            }
          }
          return queryFlowRecords(store, nodePath, deviceSerials, vtr.getStartMillis(), vtr.getEndMillis(), templateFilter);
        }).collect(Collectors.toList());

    return CollectionUtils.concatenateResourceIterators(iters);
  }

  /**
   * Interface statistics without a time filter; forwards null to the six-argument form.
   */
  public static ResourceIterator<DataRecord> queryInterfaceStat(FlowStore store,
                                                                 SnmpStoreSchemaVersionManager schemaVersionManager,
                                                                 List<DeviceSerial> deviceSerials,
                                                                 long startMillis,
                                                                 long endMillis) {
    return queryInterfaceStat(store, schemaVersionManager, deviceSerials, startMillis, endMillis, null);
  }

  /**
   * Interface counterpart of queryDeviceStat, with the same version split except that LIVENX_5_3_0
   * ranges are queried under InterfaceInfo instead of DeviceInfo. The INTERFACE32 and INTERFACE64
   * statistics filters go into one OrTemplateFilter shared by all per-version queries.
   */
  public static ResourceIterator<DataRecord> queryInterfaceStat(FlowStore store,
                                                                 SnmpStoreSchemaVersionManager schemaVersionManager,
                                                                 List<DeviceSerial> deviceSerials,
                                                                 long startMillis,
                                                                 long endMillis,
                                                                 TimeFilter timeFilter) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(schemaVersionManager);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        SnmpStoreTemplateFilters.INTERFACE32_STAT_FILTER,
        SnmpStoreTemplateFilters.INTERFACE64_STAT_FILTER
    );
    List<ResourceIterator<DataRecord>> iters = schemaVersionManager.getVersionTimeRanges(
        EnumSet.of(SnmpStoreSchemaVersion.INITIAL_VERSION,
                   SnmpStoreSchemaVersion.LIVENX_5_3_0))
        .stream()
        .filter(vtr -> vtr.overlaps(startMillis, endMillis))
        .map(vtr -> vtr.intersect(startMillis, endMillis))
        .map(vtr -> {
          Path<String> nodePath;
          switch (vtr.getVersion()) {
            case INITIAL_VERSION: {
              nodePath = Path.root();
              break;
            }
            case LIVENX_5_3_0: {
              // Interface queries use InterfaceInfo here, while device queries use DeviceInfo;
              // swapping the two sends the query to a different node.
              nodePath = Path.of("InterfaceInfo");
              break;
            }
            default: {
              throw new RuntimeException("unhandled schema version: " +
                  vtr.getVersion());
            }
          }
          // Passing timeFilter, which may be null, is the only difference from the store calls in
          // the start/stop and error variants.
          return queryFlowRecords(store, nodePath, deviceSerials, vtr.getStartMillis(), vtr.getEndMillis(), templateFilter, timeFilter);
        }).collect(Collectors.toList());

    return CollectionUtils.concatenateResourceIterators(iters);
  }

  /**
   * Interface statistics plus records matching INTERFACE_POLL_START_STOP_FILTER. Uses the same
   * interface version split and no time filter.
   */
  public static ResourceIterator<DataRecord> queryInterfaceStatStartStop(FlowStore store,
                                                                          SnmpStoreSchemaVersionManager schemaVersionManager,
                                                                          List<DeviceSerial> deviceSerials,
                                                                          long startMillis,
                                                                          long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(schemaVersionManager);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        SnmpStoreTemplateFilters.INTERFACE32_STAT_FILTER,
        SnmpStoreTemplateFilters.INTERFACE64_STAT_FILTER,
        SnmpStoreTemplateFilters.INTERFACE_POLL_START_STOP_FILTER
    );
    List<ResourceIterator<DataRecord>> iters = schemaVersionManager.getVersionTimeRanges(
        EnumSet.of(SnmpStoreSchemaVersion.INITIAL_VERSION,
                   SnmpStoreSchemaVersion.LIVENX_5_3_0))
        .stream()
        .filter(vtr -> vtr.overlaps(startMillis, endMillis))
        .map(vtr -> vtr.intersect(startMillis, endMillis))
        .map(vtr -> {
          Path<String> nodePath;
          switch (vtr.getVersion()) {
            case INITIAL_VERSION: {
              nodePath = Path.root();
              break;
            }
            case LIVENX_5_3_0: {
              nodePath = Path.of("InterfaceInfo");
              break;
            }
            default: {
              throw new RuntimeException("unhandled schema version: " +
                  vtr.getVersion());
            }
          }
          return queryFlowRecords(store, nodePath, deviceSerials, vtr.getStartMillis(), vtr.getEndMillis(), templateFilter);
        }).collect(Collectors.toList());

    return CollectionUtils.concatenateResourceIterators(iters);
  }

  /**
   * The widest interface query combines statistics, poll start/stop, interface poll errors and
   * device poll errors. Device poll-error templates are matched under the same band paths as the
   * interface data, which for LIVENX_5_3_0 ranges are built from InterfaceInfo.
   */
  public static ResourceIterator<DataRecord> queryInterfaceStatStartStopError(FlowStore store,
                                                                               SnmpStoreSchemaVersionManager schemaVersionManager,
                                                                               List<DeviceSerial> deviceSerials,
                                                                               long startMillis,
                                                                               long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(schemaVersionManager);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        SnmpStoreTemplateFilters.INTERFACE32_STAT_FILTER,
        SnmpStoreTemplateFilters.INTERFACE64_STAT_FILTER,
        SnmpStoreTemplateFilters.INTERFACE_POLL_START_STOP_FILTER,
        SnmpStoreTemplateFilters.INTERFACE_POLL_ERROR_FILTER,
        SnmpStoreTemplateFilters.DEVICE_POLL_ERROR_FILTER
    );
    List<ResourceIterator<DataRecord>> iters = schemaVersionManager.getVersionTimeRanges(
        EnumSet.of(SnmpStoreSchemaVersion.INITIAL_VERSION,
                   SnmpStoreSchemaVersion.LIVENX_5_3_0))
        .stream()
        .filter(vtr -> vtr.overlaps(startMillis, endMillis))
        .map(vtr -> vtr.intersect(startMillis, endMillis))
        .map(vtr -> {
          Path<String> nodePath;
          switch (vtr.getVersion()) {
            case INITIAL_VERSION: {
              nodePath = Path.root();
              break;
            }
            case LIVENX_5_3_0: {
              nodePath = Path.of("InterfaceInfo");
              break;
            }
            default: {
              throw new RuntimeException("unhandled schema version: " +
                  vtr.getVersion());
            }
          }
          return queryFlowRecords(store, nodePath, deviceSerials, vtr.getStartMillis(), vtr.getEndMillis(), templateFilter);
        }).collect(Collectors.toList());

    return CollectionUtils.concatenateResourceIterators(iters);
  }

  /**
   * Interface packet-error records through INTERFACE_ERRORS_TEMPLATE_FILTER, using the interface
   * version split and no time filter.
   */
  public static ResourceIterator<DataRecord> queryInterfacePacketErrors(FlowStore store,
                                                                         SnmpStoreSchemaVersionManager schemaVersionManager,
                                                                         List<DeviceSerial> deviceSerials,
                                                                         long startMillis,
                                                                         long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(schemaVersionManager);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = SnmpStoreTemplateFilters.INTERFACE_ERRORS_TEMPLATE_FILTER;
    List<ResourceIterator<DataRecord>> iters = schemaVersionManager.getVersionTimeRanges(
        EnumSet.of(SnmpStoreSchemaVersion.INITIAL_VERSION,
                   SnmpStoreSchemaVersion.LIVENX_5_3_0))
        .stream()
        .filter(vtr -> vtr.overlaps(startMillis, endMillis))
        .map(vtr -> vtr.intersect(startMillis, endMillis))
        .map(vtr -> {
          Path<String> nodePath;
          switch (vtr.getVersion()) {
            case INITIAL_VERSION: {
              nodePath = Path.root();
              break;
            }
            case LIVENX_5_3_0: {
              nodePath = Path.of("InterfaceInfo");
              break;
            }
            default: {
              throw new RuntimeException("unhandled schema version: " +
                  vtr.getVersion());
            }
          }
          return queryFlowRecords(store, nodePath, deviceSerials, vtr.getStartMillis(), vtr.getEndMillis(), templateFilter);
        }).collect(Collectors.toList());

    return CollectionUtils.concatenateResourceIterators(iters);
  }

  /**
   * NBAR historical chart data, queried at the root node only, with no schema-version split.
   * templateSet gets five groups: two stat groups that differ only in CNPD_OUT_ALL_STATS_BYTES
   * versus CNPD_HC_OUT_ALL_STATS_BYTES, and three single-id groups for QoS poll start, NBAR poll
   * error and device poll error.
   */
  public static ResourceIterator<DataRecord> queryNbarHistoricalChartData(FlowStore store,
                                                                           List<DeviceSerial> deviceSerials,
                                                                           long startMillis,
                                                                           long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    List<Collection<InfoElementId>> templateSet = new ArrayList<>();
    List<InfoElementId> nbarStatInfoElements32 = Arrays.asList(
        SnmpInfoElements.INTERFACE_INDEX.getId(),
        SnmpInfoElements.APPLICATION_ID.getId(),
        SnmpInfoElements.CNPD_OUT_ALL_STATS_BYTES.getId()
    );
    templateSet.add(nbarStatInfoElements32);
    List<InfoElementId> nbarStatInfoElements64 = Arrays.asList(
        SnmpInfoElements.INTERFACE_INDEX.getId(),
        SnmpInfoElements.APPLICATION_ID.getId(),
        SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId()
    );
    templateSet.add(nbarStatInfoElements64);

    templateSet.add(Arrays.asList(SnmpInfoElements.QOS_POLL_STAT_START.getId()));
    templateSet.add(Arrays.asList(SnmpInfoElements.NBAR_POLL_ERROR.getId()));
    templateSet.add(Arrays.asList(SnmpInfoElements.DEVICE_POLL_ERROR.getId()));
    // Unlike the device and interface queries, this query and every QoS, NBAR, IP SLA, neighbor
    // and misc OID query below read from Path.root() whatever the time window.
    TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);
    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Builds the QoS report filter from the two property objects; either may be null, which skips
   * its part. Worked example: pre-policy PACKET_RATE, post-policy on and drops BIT_RATE give a
   * 32-bit set of the seven index ids plus POST_POLICY_BYTE and DROP_BYTE. They also give a 64-bit
   * set of the seven ids plus PRE_POLICY_PACKETS64, POST_POLICY_BYTE64 and DROP_BYTE64.
   */
  public static ResourceIterator<DataRecord> queryQosReportData(FlowStore store,
                                                                 List<DeviceSerial> deviceSerials,
                                                                 long startMillis,
                                                                 long endMillis,
                                                                 QosClassQueryProperties classQueryProperties,
                                                                 QosNbarQueryProperties nbarQueryProperties) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    List<Collection<InfoElementId>> templateSet = new ArrayList<>();
    // A null classQueryProperties and a false shouldProcessQosClassData are treated alike: no
    // class data sets are added.
    if (classQueryProperties != null && classQueryProperties.shouldProcessQosClassData()) {
      // Both widths share these seven index ids; only the counter ids appended after them depend
      // on the properties.
      List<InfoElementId> classDataElements32 = new ArrayList<>();
      classDataElements32.addAll(Arrays.asList(
          SnmpInfoElements.INTERFACE_INDEX.getId(),
          SnmpInfoElements.POLICY_DIRECTION.getId(),
          SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
          SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
          SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
          SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
          SnmpInfoElements.QOS_CONFIG_INDEX.getId()
      ));
      // The 32-bit set has no packet counter. A PACKET_RATE pre-policy or drops type adds nothing
      // here, and only the 64-bit set below gets the packet id.
      if (classQueryProperties.getProcessPrePolicyType() == QosClassDataType.BIT_RATE) {
        classDataElements32.add(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE.getId());
      }
      if (classQueryProperties.shouldProcessPostPolicy()) {
        classDataElements32.add(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE.getId());
      }
      if (classQueryProperties.getProcessClassDropsType() == QosClassDataType.BIT_RATE) {
        classDataElements32.add(SnmpInfoElements.CB_QOS_CM_DROP_BYTE.getId());
      }
      templateSet.add(classDataElements32);

      List<InfoElementId> classDataElements64 = new ArrayList<>();
      classDataElements64.addAll(Arrays.asList(
          SnmpInfoElements.INTERFACE_INDEX.getId(),
          SnmpInfoElements.POLICY_DIRECTION.getId(),
          SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
          SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
          SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
          SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
          SnmpInfoElements.QOS_CONFIG_INDEX.getId()
      ));
      // In the 64-bit set both BIT_RATE and PACKET_RATE add a counter id; any other type value
      // adds neither.
      if (classQueryProperties.getProcessPrePolicyType() == QosClassDataType.BIT_RATE) {
        classDataElements64.add(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId());
      } else if (classQueryProperties.getProcessPrePolicyType() == QosClassDataType.PACKET_RATE) {
        classDataElements64.add(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_PACKETS64.getId());
      }
      // Post-policy is only on or off, with a byte id in each width and no packet variant.
      if (classQueryProperties.shouldProcessPostPolicy()) {
        classDataElements64.add(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64.getId());
      }
      if (classQueryProperties.getProcessClassDropsType() == QosClassDataType.BIT_RATE) {
        classDataElements64.add(SnmpInfoElements.CB_QOS_CM_DROP_BYTE64.getId());
      } else if (classQueryProperties.getProcessClassDropsType() == QosClassDataType.PACKET_RATE) {
        classDataElements64.add(SnmpInfoElements.CB_QOS_CM_DROP_PACKETS64.getId());
      }
      templateSet.add(classDataElements64);
    }
    // Each NBAR set here lists both the IN and OUT ALL_STATS_BYTES ids, unlike the OUT-only sets
    // used by the NBAR chart queries.
    if (nbarQueryProperties != null && nbarQueryProperties.shouldProcessQosNbarData()) {
      List<InfoElementId> nbarStatInfoElements32 = Arrays.asList(
          SnmpInfoElements.INTERFACE_INDEX.getId(),
          SnmpInfoElements.APPLICATION_ID.getId(),
          SnmpInfoElements.CNPD_IN_ALL_STATS_BYTES.getId(),
          SnmpInfoElements.CNPD_OUT_ALL_STATS_BYTES.getId()
      );
      templateSet.add(nbarStatInfoElements32);

      List<InfoElementId> nbarStatInfoElements64 = Arrays.asList(
          SnmpInfoElements.INTERFACE_INDEX.getId(),
          SnmpInfoElements.APPLICATION_ID.getId(),
          SnmpInfoElements.CNPD_HC_IN_ALL_STATS_BYTES.getId(),
          SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId()
      );
      templateSet.add(nbarStatInfoElements64);
    }
    // When neither branch adds a set, templateSet is empty and the filter is built from an empty
    // list; what that matches is up to RequiredInfoElementSetsFilter. No poll-start or poll-error
    // groups are added here, unlike the dashboard and chart queries.
    TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);

    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * The two booleans choose which families of groups go into templateSet, and each family brings
   * its data group plus its own single-id marker groups. With both true, the QOS_POLL_STAT_START
   * group is added twice, once per family. With both false, the list stays empty.
   */
  public static ResourceIterator<DataRecord> queryQosDashboardStatData(FlowStore store,
                                                                        List<DeviceSerial> deviceSerials,
                                                                        long startMillis,
                                                                        long endMillis,
                                                                        boolean queryClassData,
                                                                        boolean queryNbarData) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    List<Collection<InfoElementId>> templateSet = new ArrayList<>();
    if (queryNbarData) {
      // Only CNPD_HC_OUT_ALL_STATS_BYTES is listed. The group with the 32-bit
      // CNPD_OUT_ALL_STATS_BYTES used by the historical NBAR query is not added here.
      List<InfoElementId> nbarStatInfoElements = Arrays.asList(
          SnmpInfoElements.INTERFACE_INDEX.getId(),
          SnmpInfoElements.APPLICATION_ID.getId(),
          SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId()
      );
      templateSet.add(nbarStatInfoElements);

      templateSet.add(Arrays.asList(SnmpInfoElements.QOS_POLL_STAT_START.getId()));
      templateSet.add(Arrays.asList(SnmpInfoElements.NBAR_POLL_ERROR.getId()));
    }
    if (queryClassData) {
      // Class data lists only the 64-bit pre-policy, post-policy and drop byte ids, with no 32-bit
      // alternative group.
      List<InfoElementId> classDataElements = Arrays.asList(
          SnmpInfoElements.INTERFACE_INDEX.getId(),
          SnmpInfoElements.POLICY_DIRECTION.getId(),
          SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
          SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
          SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
          SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
          SnmpInfoElements.QOS_CONFIG_INDEX.getId(),
          SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId(),
          SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64.getId(),
          SnmpInfoElements.CB_QOS_CM_DROP_BYTE64.getId()
      );
      templateSet.add(classDataElements);

      templateSet.add(Arrays.asList(SnmpInfoElements.QOS_POLL_STAT_START.getId()));
      templateSet.add(Arrays.asList(SnmpInfoElements.POLICY_REMOVED.getId()));
      templateSet.add(Arrays.asList(SnmpInfoElements.QOS_POLL_ERROR.getId()));
    }
    TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);

    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Live chart filter built as an OrTemplateFilter of RequiredFieldsTemplateFilter instances
   * rather than a RequiredInfoElementSetsFilter. In one query it covers the 64-bit NBAR stats, the
   * 64-bit class stats and five single-field marker filters, including device poll errors.
   */
  public static ResourceIterator<DataRecord> queryQosLiveChartData(FlowStore store,
                                                                   List<DeviceSerial> deviceSerials,
                                                                   long startMillis,
                                                                   long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        new RequiredFieldsTemplateFilter(
            SnmpInfoElements.INTERFACE_INDEX.getId(),
            SnmpInfoElements.APPLICATION_ID.getId(),
            SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId()
        ),
        new RequiredFieldsTemplateFilter(
            SnmpInfoElements.INTERFACE_INDEX.getId(),
            SnmpInfoElements.POLICY_DIRECTION.getId(),
            SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
            SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
            SnmpInfoElements.QOS_CONFIG_INDEX.getId(),
            SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId(),
            SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64.getId(),
            SnmpInfoElements.CB_QOS_CM_DROP_BYTE64.getId()
        ),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.NBAR_POLL_ERROR.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.QOS_POLL_STAT_START.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.POLICY_REMOVED.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.QOS_POLL_ERROR.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.DEVICE_POLL_ERROR.getId())
    );
    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Fetches options records carrying the application id and name. Worked example: if the range-end
   * lookup returns 5000, the options query covers 4999 to 5000, whatever window the caller passed.
   * If it returns null or throws FlowStoreException, the caller's startMillis and endMillis are
   * used unchanged.
   */
  public static ResourceIterator<DataRecord> queryNbarOptionsRecord(FlowStore store,
                                                                    List<DeviceSerial> deviceSerials,
                                                                    long startMillis,
                                                                    long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new RequiredFieldsTemplateFilter(
        SnmpInfoElements.APPLICATION_ID.getId(),
        SnmpInfoElements.APPLICATION_NAME.getId()
    );
    // if the store knows where the latest options record ends, only query the last millisecond
    // up to that point; otherwise query the given time range.
    try {
      // The lookup carries band paths, the template filter and the cached-records flag but no time
      // range, so the narrowed window can lie outside the window the caller passed.
      final Long queryPacketRangeEnd = store.queryPacketRangeEnd(new FlowStoreQueryParams()
          .setBandPaths(getBandPaths(Path.root(), deviceSerials))
          .setTemplateFilter(templateFilter)
          .setIncludeCachedOptionsRecords(true)
      );
      if (queryPacketRangeEnd != null) {
        endMillis = queryPacketRangeEnd;
        // startMillis and endMillis are parameters reassigned here and read by the query below,
        // giving a one-millisecond window that ends at the lookup result.
        startMillis = endMillis - 1L;
      }
    } catch (FlowStoreException e) {
      // fall back to the given time range
    }
    // Cached options records are included both here and in the lookup above, so the narrowed
    // window comes from the same kind of record set this query reads.
    return store.queryOptionsRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
        .setIncludeCachedOptionsRecords(true)
    );
  }

  /**
   * Same two-step lookup as queryNbarOptionsRecord, for options records carrying the QoS config
   * index, name and object type. A failed or null lookup leaves the caller's window in place.
   */
  public static ResourceIterator<DataRecord> queryQosConfigIndexOptionsRecord(FlowStore store,
                                                                               List<DeviceSerial> deviceSerials,
                                                                               long startMillis,
                                                                               long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new RequiredFieldsTemplateFilter(
        SnmpInfoElements.QOS_CONFIG_INDEX.getId(),
        SnmpInfoElements.QOS_NAME.getId(),
        SnmpInfoElements.QOS_OBJECTS_TYPE.getId()
    );
    // if the store knows where the latest options record ends, only query the last millisecond
    // up to that point; otherwise query the given time range.
    try {
      final Long queryPacketRangeEnd = store.queryPacketRangeEnd(new FlowStoreQueryParams()
          .setBandPaths(getBandPaths(Path.root(), deviceSerials))
          .setTemplateFilter(templateFilter)
          .setIncludeCachedOptionsRecords(true)
      );
      if (queryPacketRangeEnd != null) {
        endMillis = queryPacketRangeEnd;
        startMillis = endMillis - 1L;
      }
    } catch (FlowStoreException e) {
      // fall back to the given time range
    }
    return store.queryOptionsRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
        .setIncludeCachedOptionsRecords(true)
    );
  }

  /**
   * Live policy-class chart data. One required group holds the index ids, the 64-bit class
   * counters, the drop bit rate and the pre- and post-policy byte poll times. Four single-id
   * groups add QoS poll start, policy removed, QoS poll error and device poll error.
   */
  public static ResourceIterator<DataRecord> queryPolicyClassLiveChartData(FlowStore snmpStore,
                                                                           List<DeviceSerial> deviceSerials,
                                                                           long startMillis,
                                                                           long endMillis) {
    ValidationUtils.checkNull(snmpStore);
    ValidationUtils.checkNull(deviceSerials);

    List<Collection<InfoElementId>> templateSet = new ArrayList<>();
    List<InfoElementId> classDataElements = Arrays.asList(
        SnmpInfoElements.INTERFACE_INDEX.getId(),
        SnmpInfoElements.POLICY_DIRECTION.getId(),
        SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
        SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
        SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
        SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
        SnmpInfoElements.QOS_CONFIG_INDEX.getId(),
        SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId(),
        SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64.getId(),
        SnmpInfoElements.CB_QOS_CM_DROP_BYTE64.getId(),
        SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(),
        SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME.getId(),
        SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME.getId()
    );
    templateSet.add(classDataElements);
    templateSet.add(Arrays.asList(SnmpInfoElements.QOS_POLL_STAT_START.getId()));
    templateSet.add(Arrays.asList(SnmpInfoElements.POLICY_REMOVED.getId()));
    templateSet.add(Arrays.asList(SnmpInfoElements.QOS_POLL_ERROR.getId()));
    templateSet.add(Arrays.asList(SnmpInfoElements.DEVICE_POLL_ERROR.getId()));
    TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);

    return snmpStore.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Class-match live chart data: one field set of index ids, QOS_PARENT_PARENT_OBJECTS_INDEX, the
   * 64-bit pre-policy match bytes and their poll time. It also takes the QoS poll start, policy
   * removed and QoS poll error markers. Unlike the policy-class live query, device poll errors are
   * not included.
   */
  public static ResourceIterator<DataRecord> queryClassMatchLiveChartDataRecords(FlowStore snmpStore,
                                                                                 List<DeviceSerial> deviceSerials,
                                                                                 long startMillis,
                                                                                 long endMillis) {
    ValidationUtils.checkNull(snmpStore);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        new RequiredFieldsTemplateFilter(
            SnmpInfoElements.INTERFACE_INDEX.getId(),
            SnmpInfoElements.POLICY_DIRECTION.getId(),
            SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
            SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
            SnmpInfoElements.QOS_CONFIG_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(),
            SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE64.getId(),
            SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME.getId()
        ),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.QOS_POLL_STAT_START.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.POLICY_REMOVED.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.QOS_POLL_ERROR.getId())
    );

    return snmpStore.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Historical policy-class data with a 32-bit and a 64-bit class counter group. Both include
   * CB_QOS_CM_DROP_BIT_RATE, but neither lists the poll-time ids used by the live policy-class
   * query.
   */
  public static ResourceIterator<DataRecord> queryPolicyClassHistoricalChartData(FlowStore snmpStore,
                                                                                 List<DeviceSerial> deviceSerials,
                                                                                 long startMillis,
                                                                                 long endMillis) {
    ValidationUtils.checkNull(snmpStore);
    ValidationUtils.checkNull(deviceSerials);

    List<Collection<InfoElementId>> templateSet = new ArrayList<>();

    List<InfoElementId> classDataElements32 = Arrays.asList(
        SnmpInfoElements.INTERFACE_INDEX.getId(),
        SnmpInfoElements.POLICY_DIRECTION.getId(),
        SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
        SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
        SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
        SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
        SnmpInfoElements.QOS_CONFIG_INDEX.getId(),
        SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE.getId(),
        SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE.getId(),
        SnmpInfoElements.CB_QOS_CM_DROP_BYTE.getId(),
        SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId()
    );
    templateSet.add(classDataElements32);

    List<InfoElementId> classDataElements64 = Arrays.asList(
        SnmpInfoElements.INTERFACE_INDEX.getId(),
        SnmpInfoElements.POLICY_DIRECTION.getId(),
        SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
        SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
        SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
        SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
        SnmpInfoElements.QOS_CONFIG_INDEX.getId(),
        SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId(),
        SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64.getId(),
        SnmpInfoElements.CB_QOS_CM_DROP_BYTE64.getId(),
        SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId()
    );
    templateSet.add(classDataElements64);
    templateSet.add(Arrays.asList(SnmpInfoElements.QOS_POLL_STAT_START.getId()));
    templateSet.add(Arrays.asList(SnmpInfoElements.POLICY_REMOVED.getId()));
    templateSet.add(Arrays.asList(SnmpInfoElements.QOS_POLL_ERROR.getId()));
    templateSet.add(Arrays.asList(SnmpInfoElements.DEVICE_POLL_ERROR.getId()));
    TemplateFilter templateFilter = new RequiredInfoElementSetsFilter(templateSet);
    return snmpStore.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Historical class-match data uses two field sets that differ only in
   * CB_QOS_MATCH_PRE_POLICY_BYTE versus CB_QOS_MATCH_PRE_POLICY_BYTE64. Both share the poll-time
   * id, and the same three marker filters as the live class-match query are added.
   */
  public static ResourceIterator<DataRecord> queryClassMatchHistoricalChartData(FlowStore snmpStore,
                                                                                List<DeviceSerial> deviceSerials,
                                                                                long startMillis,
                                                                                long endMillis) {
    ValidationUtils.checkNull(snmpStore);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        new RequiredFieldsTemplateFilter(
            SnmpInfoElements.INTERFACE_INDEX.getId(),
            SnmpInfoElements.POLICY_DIRECTION.getId(),
            SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
            SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
            SnmpInfoElements.QOS_CONFIG_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(),
            SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE.getId(),
            SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME.getId()
        ),
        new RequiredFieldsTemplateFilter(
            SnmpInfoElements.INTERFACE_INDEX.getId(),
            SnmpInfoElements.POLICY_DIRECTION.getId(),
            SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(),
            SnmpInfoElements.QOS_OBJECTS_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(),
            SnmpInfoElements.QOS_CONFIG_INDEX.getId(),
            SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(),
            SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE64.getId(),
            SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME.getId()
        ),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.QOS_POLL_STAT_START.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.POLICY_REMOVED.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.QOS_POLL_ERROR.getId())
    );

    return snmpStore.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * IP SLA data: control admin index and type records, poll start markers, IP SLA poll errors and
   * device poll errors, combined in one OrTemplateFilter at the root node.
   */
  public static ResourceIterator<DataRecord> queryDeviceIpslaData(FlowStore store,
                                                                   List<DeviceSerial> deviceSerials,
                                                                   long startMillis,
                                                                   long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        new RequiredFieldsTemplateFilter(
            SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(),
            SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId()
        ),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.POLL_IPSLA_STAT_START.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.IPSLA_POLL_ERROR.getId()),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.DEVICE_POLL_ERROR.getId())
    );
    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Latest IP SLA results through a single filter requiring admin index, admin type and
   * RTT_MON_LATEST_RTT_OPER_SENSE, with no poll markers or error records.
   */
  public static ResourceIterator<DataRecord> queryDeviceLatestIpslaData(FlowStore store,
                                                                         List<DeviceSerial> deviceSerials,
                                                                         long startMillis,
                                                                         long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new RequiredFieldsTemplateFilter(
        SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(),
        SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(),
        SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId()
    );
    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Same latest-result fields as queryDeviceLatestIpslaData, with POLL_IPSLA_STAT_START records
   * added through a second filter in the OrTemplateFilter.
   */
  public static ResourceIterator<DataRecord> queryDeviceLatestIpslaDataReportTimeSeries(FlowStore store,
                                                                                         List<DeviceSerial> deviceSerials,
                                                                                         long startMillis,
                                                                                         long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        new RequiredFieldsTemplateFilter(
            SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(),
            SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(),
            SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId()
        ),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.POLL_IPSLA_STAT_START.getId())
    );
    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Takes no start time: the window is always the millisecond before endMillis, so endMillis 10000
   * queries 9999 to 10000, with cached options records included. Unlike the other options queries,
   * there is no range-end lookup first.
   */
  public static ResourceIterator<DataRecord> queryDeviceIpslaOptions(FlowStore store,
                                                                      List<DeviceSerial> deviceSerials,
                                                                      long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new RequiredFieldsTemplateFilter(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG.getId());
    return store.queryOptionsRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(endMillis - 1, endMillis)
        .setTemplateFilter(templateFilter)
        .setIncludeCachedOptionsRecords(true)
    );
  }

  /**
   * All routing neighbors in one query: the full IS-IS adjacency set, the OSPF neighbor set and
   * the single EIGRP peer interface index, joined in one OrTemplateFilter. The three per-protocol
   * queries below use the same field lists one protocol at a time.
   */
  public static ResourceIterator<DataRecord> queryAllNeighbors(FlowStore store,
                                                                List<DeviceSerial> deviceSerials,
                                                                long startMillis,
                                                                long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new OrTemplateFilter(
        new RequiredFieldsTemplateFilter(
            SnmpInfoElements.ISIS_ADJ_NEIGHBOR_SYSTEM_TYPE.getId(),
            SnmpInfoElements.ISIS_ADJ_STATE.getId(),
            SnmpInfoElements.ISIS_ADJ_HOLD_TIMER.getId(),
            SnmpInfoElements.ISIS_IS_ADJ_LAST_UP_TIME.getId(),
            SnmpInfoElements.ISIS_IS_NEIGHBOR_SYSTEM_ID.getId(),
            SnmpInfoElements.ISIS_IS_ADJ_USAGE.getId(),
            SnmpInfoElements.ISIS_IS_ADJ_NEIGHBOR_SNPA_ADDRESS.getId(),
            SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS.getId(),
            SnmpInfoElements.ISIS_IP_ADDRESS_TYPE.getId()
        ),
        new RequiredFieldsTemplateFilter(
            SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS.getId(),
            SnmpInfoElements.OSPF_NEIGHBOR_ROUTER_ID.getId(),
            SnmpInfoElements.OSPF_NEIGHBOR_STATE.getId()
        ),
        new RequiredFieldsTemplateFilter(SnmpInfoElements.EIGRP_PEER_INTERFACE_INDEX.getId())
    );
    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Uses the same nine IS-IS fields as the first filter in queryAllNeighbors; a field change needs
   * to be made in both lists to keep the two queries matching the same templates.
   */
  public static ResourceIterator<DataRecord> queryIsisData(FlowStore store,
                                                           List<DeviceSerial> deviceSerials,
                                                           long startMillis,
                                                           long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new RequiredFieldsTemplateFilter(
        SnmpInfoElements.ISIS_ADJ_NEIGHBOR_SYSTEM_TYPE.getId(),
        SnmpInfoElements.ISIS_ADJ_STATE.getId(),
        SnmpInfoElements.ISIS_ADJ_HOLD_TIMER.getId(),
        SnmpInfoElements.ISIS_IS_ADJ_LAST_UP_TIME.getId(),
        SnmpInfoElements.ISIS_IS_NEIGHBOR_SYSTEM_ID.getId(),
        SnmpInfoElements.ISIS_IS_ADJ_USAGE.getId(),
        SnmpInfoElements.ISIS_IS_ADJ_NEIGHBOR_SNPA_ADDRESS.getId(),
        SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS.getId(),
        SnmpInfoElements.ISIS_IP_ADDRESS_TYPE.getId()
    );
    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * OSPF neighbor records, using the same three fields as queryAllNeighbors.
   */
  public static ResourceIterator<DataRecord> queryOspfData(FlowStore store,
                                                           List<DeviceSerial> deviceSerials,
                                                           long startMillis,
                                                           long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new RequiredFieldsTemplateFilter(
        SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS.getId(),
        SnmpInfoElements.OSPF_NEIGHBOR_ROUTER_ID.getId(),
        SnmpInfoElements.OSPF_NEIGHBOR_STATE.getId()
    );
    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * EIGRP peer records, matched on the single EIGRP_PEER_INTERFACE_INDEX field, as in
   * queryAllNeighbors.
   */
  public static ResourceIterator<DataRecord> queryEigrpData(FlowStore store,
                                                            List<DeviceSerial> deviceSerials,
                                                            long startMillis,
                                                            long endMillis) {
    ValidationUtils.checkNull(store);
    ValidationUtils.checkNull(deviceSerials);

    TemplateFilter templateFilter = new RequiredFieldsTemplateFilter(SnmpInfoElements.EIGRP_PEER_INTERFACE_INDEX.getId());

    return store.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), deviceSerials))
        .setTimeRange(startMillis, endMillis)
        .setTemplateFilter(templateFilter)
    );
  }

  /**
   * Narrows results in two steps: the template filter picks templates with misc OID, value and
   * poll time, then a RecordFilter keeps only records whose MISC_OID value appears in oids.
   */
  public static ResourceIterator<DataRecord> queryMiscOidData(FlowStore snmpStore,
                                                              List<DeviceSerial> serials,
                                                              List<String> oids,
                                                              long start,
                                                              long end) {
    ValidationUtils.checkNull(snmpStore);
    ValidationUtils.checkNull(serials);

    // An empty or inverted window is rejected before any store call: start 100 with end 100
    // throws, while 100 to 101 passes. None of the other queries check their bounds.
    if (start >= end) {
      throw new IllegalArgumentException("start must be less than end.");
    }

    TemplateFilter templateFilter = new RequiredFieldsTemplateFilter(
        SnmpInfoElements.MISC_OID.getId(),
        SnmpInfoElements.MISC_VALUE.getId(),
        SnmpInfoElements.MISC_POLL_TIME.getId()
    );

    // Tests one record at a time; oids is captured from the argument, so the list the caller
    // passed is read on every test.
    RecordFilter oidRecordFilter = new RecordFilter() {
      @Override
      public boolean accept(DataRecord record) {
        try {
          // Matching uses List.contains, which compares the read field value with each entry of
          // oids by equals.
          return oids.contains(record.readFieldValue(SnmpInfoElements.MISC_OID));
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
          return false;
        }
      }
    };
    return snmpStore.queryFlowRecords(new FlowStoreQueryParams()
        .setBandPaths(getBandPaths(Path.root(), serials))
        .setTimeRange(start, end)
        .setTemplateFilter(templateFilter)
        .setRecordFilter(oidRecordFilter)
    );
  }

  /**
   * Returns one BandPath per serial, in list order, each pairing the same nodePath with that
   * serial's exporter id. An empty list yields an empty list, and a serial listed twice yields two
   * band paths for the same exporter. For example, two serials with Path.of("DeviceInfo") give two
   * band paths under DeviceInfo.
   */
  public static List<BandPath<String, ExporterId>> getBandPaths(Path<String> nodePath, List<DeviceSerial> deviceSerials) {
    // A null argument fails here with IllegalArgumentException, separately from the
    // ValidationUtils checks in the callers.
    if (nodePath == null) {
      throw new IllegalArgumentException("nodePath is null");
    }
    if (deviceSerials == null) {
      throw new IllegalArgumentException("deviceSerials is null");
    }
    return deviceSerials.stream()
        .map(serial -> new BandPath<>(nodePath, ExporterId.fromDeviceSerial(serial)))
        .collect(Collectors.toList());
  }
}
