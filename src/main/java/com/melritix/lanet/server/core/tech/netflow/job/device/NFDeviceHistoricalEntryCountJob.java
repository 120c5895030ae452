/*
 * Counts stored flow entries for one device over a date and time range, by sending a
 * NodeFlowEntryCountRequest through the node distribution service. It sums the count reported by
 * each node and records the earliest start and latest end of actual data among nodes that reported
 * entries. When no node reports entries, both times are -1. Any failure is rethrown as a
 * JobExecutionException.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceHistoricalEntryCountResult;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceHistoricalEntryCountRequest;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowEntryCountRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class NFDeviceHistoricalEntryCountJob extends NFJob<NFDeviceHistoricalEntryCountRequest, NFDeviceHistoricalEntryCountResult> {
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    super.execute(context);

    final NFDeviceHistoricalEntryCountRequest request = this.getRequest();
    try {
      // The serials of the request's system-query devices are passed to the node request alongside
      // the main device serial and its system name.
      List<DeviceSerial> deviceSerialsForSystemQuery = new ArrayList<>();
      for (HistoricalDeviceInfo2 deviceInfo : request.getDevicesForSystemQuery()) {
        deviceSerialsForSystemQuery.add(deviceInfo.getDeviceSerial());
      }
      LOGGER.debug("deviceSerial: {}", () -> request.getDeviceSerial().getSerialString());

      UUID requestId = getServices().getServerNodeDistributionService().generateRequestId();
      NodeRequest nodeRequest = new NodeFlowEntryCountRequest(request.getDate(), request.getStartTime(), request.getEndTime(), request.getDeviceSerial(),
          request.getDeviceInfoRequestParameters().getDeviceSystemName(), deviceSerialsForSystemQuery);

      Collection<NodeResult> nodeResults = getServices().getServerNodeDistributionService().process(requestId, nodeRequest);

      long entryCount = 0;
      Long defaultStartTime = null;
      Long defaultEndTime = null;
      // Results of any other type are skipped.
      for (NodeResult nodeResult : nodeResults) {
        if (nodeResult instanceof NFDeviceHistoricalEntryCountResult) {
          entryCount += ((NFDeviceHistoricalEntryCountResult) nodeResult).getEntryCount();

          // Nodes reporting zero entries add nothing to the count and do not move the data bounds.
          // For example, nodes (5 entries, 100–200), (0 entries) and (3 entries, 50–150) give 8
          // entries, a start of 50 and an end of 200.
          if (((NFDeviceHistoricalEntryCountResult) nodeResult).getEntryCount() > 0) {
            long actualStartTime = ((NFDeviceHistoricalEntryCountResult) nodeResult).getActualStartTimeOfData();
            if ((defaultStartTime == null) || (defaultStartTime != null & defaultStartTime > actualStartTime)) {
              defaultStartTime = actualStartTime;
            }

            long actualEndTime = ((NFDeviceHistoricalEntryCountResult) nodeResult).getActualEndTimeOfData();
            if ((defaultEndTime == null) || (defaultEndTime != null & defaultEndTime < actualEndTime)) {
              defaultEndTime = actualEndTime;
            }
          }
        }
      }
      // -1 marks that no node had data, so no bounds were found.
      if (defaultEndTime == null) {
        defaultEndTime = -1L;
      }
      if (defaultStartTime == null) {
        defaultStartTime = -1L;
      }

      this.setResult(new NFDeviceHistoricalEntryCountResult(request.getDate(), request.getStartTime(), request.getEndTime(), defaultStartTime, defaultEndTime, entryCount));
    } catch (Exception e) {
      // Any failure while building the request, querying nodes or reading results is logged and
      // rethrown.
      LOGGER.error("Could not determine entry counts", e);
      throw new JobExecutionException("Could not determine entry counts", e);
    }
  }
}
