/*
 * Counts stored flow records per device for one node over a time range, plus a node total. call
 * first builds an entry for each device from historical device info. In fast mode each entry holds
 * an approximate structure count; otherwise it holds zero. In full mode call then scans every flow
 * record in the range once, tallies the records by exporter and writes each tally onto the
 * matching device entry. Results stay in fields read through getData and getTotal, since call
 * itself returns null. Cancellation is checked between devices and periodically during the scan.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.lang.MutableLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;
import com.melritix.lanet.server.core.tech.flow.store.DevicesFlowQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFHistoricalDataCountTask implements Cancellable<Object> {
  private static final Logger LOGGER = LogManager.getLogger();

  private final String nodeName;
  /**
   * Used only in the node total, not checked against the number of serials queried.
   */
  private final int nodeDeviceCount;
  private final FlowStore flowStore;
  private final HistoricalDeviceInfoService historicalDeviceInfoService;
  private final DevicesFlowQueryParams queryParams;
  private final boolean isFullCount;
  /**
   * Filled by call and returned as this same map by getData; devices whose info is missing get no
   * entry.
   */
  private final Map<DeviceSerial, NFHistoricalPerformanceDataCount> data = new HashMap<>();
  /**
   * Stays null until call finishes without an exception.
   */
  private NFHistoricalPerformanceDataCount total;
  private final AtomicBoolean isCancelled = new AtomicBoolean(false);

  public NFHistoricalDataCountTask(String nodeName, int nodeDeviceCount, FlowStore flowStore, HistoricalDeviceInfoService historicalDeviceInfoService, DevicesFlowQueryParams queryParams, boolean isFullCount) {
    ValidationUtils.checkNull(nodeName);
    ValidationUtils.checkNull(flowStore);
    ValidationUtils.checkNull(historicalDeviceInfoService);
    ValidationUtils.checkNull(queryParams);

    this.nodeName = nodeName;
    this.nodeDeviceCount = nodeDeviceCount;
    this.flowStore = flowStore;
    this.historicalDeviceInfoService = historicalDeviceInfoService;
    this.queryParams = queryParams;
    this.isFullCount = isFullCount;
  }

  @Override
  public void cancel() {
    // Request the task to be cancelled, the cancellation will be done as soon as possible
    isCancelled.set(true);
  }

  @Override
  public Object call() {
    try {
      long totalCount = 0;
      long startTime =  queryParams.getStartEpochTime();
      long endTime = queryParams.getEndEpochTime();
      // Integer division truncates to whole seconds, so a 90500 ms range gives 90.
      long seconds = (endTime - startTime) / 1000;

      // Resolved once for all devices and used only by the full scan.
      QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(queryParams.getDeviceSerials());

      for (DeviceSerial deviceSerial : queryParams.getDeviceSerials()) {
        // A cancel leaves the remaining devices out of data, but the node total is still built
        // below.
        if (isCancelled.get()) {
          break;
        }

        HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
        if (deviceInfo == null) {
          LOGGER.warn("device info for " + deviceSerial.getSerialString() + " is null! skipping");
          continue;
        }

        String deviceAddress = deviceInfo.getDeviceAddress().format();
        String deviceSystemName = deviceInfo.getDeviceSystemName();
        // The entry is still recorded, with the name "missing (serial)" and an empty address, so
        // the device stays visible in the results.
        if (deviceAddress == null || deviceSystemName == null) {
          LOGGER.warn("system name or address is null for " + deviceSerial.getSerialString());
          deviceSystemName = "missing (" + deviceSerial.getSerialString() + ")";
          deviceAddress = "";
        }

        LOGGER.debug("processing counts for {}, {}, isFullCount: {}", deviceSystemName, deviceSerial, isFullCount);
        long count = 0;

        // Fast mode asks the store for an approximate flow-record structure count in this device's
        // band path, with no record scan.
        if (!isFullCount) {
          // For fast count, we count the number of entries for each deviceSerial
          BandPath<String, ExporterId> deviceSerialBandPath = RawFlowStoreSchemaManager.resolveQueryBandPathForDevice(deviceSerial);
          count =
                  flowStore.queryApproximateStructureCount(new FlowStoreQueryParams()
                          .setBandPaths(deviceSerialBandPath)
                          .setTimeRange(startTime, endTime).setTemplateFilter(queryParams.getTemplateFilter())
                          .setStructureTypes(StructureType.FLOW_RECORD));
          // In fast mode the node total is the sum of the per-device approximate counts.
          totalCount += count;
        }
        // In full mode count is still 0 here; the scan below replaces it for devices with records.
        NFHistoricalPerformanceDataCount collectorData =
                NFHistoricalPerformanceDataCount.newDeviceDataCount(deviceSerial.getSerialString(),  deviceSystemName, deviceAddress, nodeName, count, seconds);
        data.put(deviceSerial, collectorData);

      }
      if (isFullCount) {
        // for full count, we change the structure of the data, so instead of deviceSerial we count the query results by exporterId and then we set the device data with the corresponding count
        Map<ExporterId, MutableLong> exporterCountMap = new HashMap<>();
        try (ResourceIterator<DataRecord> queryFlowRecords = flowStore.queryFlowRecords(new FlowStoreQueryParams()
                .setQueryPath(queryPath).setTimeRange(startTime, endTime))) {
          // The cancel flag is consulted only when totalCount is a multiple of 100000 (0, 100000,
          // 200000...), so a cancel takes effect at the next such boundary; a cancel before the
          // scan stops it at 0 with no records read.
          while (queryFlowRecords.hasNext() && (((totalCount % 100000) != 0) || (!isCancelled.get()))) {
            DataRecord dataRecord = queryFlowRecords.next();
            ExporterId exporterId = dataRecord.getExporterId();
            // One counter per exporter, created on first sight.
            MutableLong mutableCount = exporterCountMap.computeIfAbsent(exporterId, eid -> new MutableLong());
            mutableCount.increment();
            totalCount++;
          }
        }

        for (var entry : exporterCountMap.entrySet()) {
          // Exporters whose serial has no entry in data are dropped here, though their records
          // remain in totalCount.
          DeviceSerial deviceSerial = entry.getKey().toDeviceSerial();
          NFHistoricalPerformanceDataCount dataCount = data.get(deviceSerial);
          if (dataCount != null) {
            data.get(deviceSerial).setCount(entry.getValue().get());
          }
        }

      }
      // Built even after a cancel, from whatever was counted up to that point.
      NFHistoricalPerformanceDataCount totalData = NFHistoricalPerformanceDataCount.newNodeDataCount(nodeName, nodeDeviceCount, totalCount, seconds);
      total = totalData;
      return null;
    } catch (Exception e) {
      // On an exception, total stays null and data keeps whatever entries were already added.
      LOGGER.error("Exception getting the counts", e);
    }
    return null;
  }

  public Map<DeviceSerial, NFHistoricalPerformanceDataCount> getData() {
    return data;
  }

  public NFHistoricalPerformanceDataCount getTotal() {
    return total;
  }
}
