/*
 * Builds the historical flow performance summary for the devices a user may view, as a Quartz job
 * run on the distributed node service. execute first asks the nodes which of the chosen devices
 * have flow data in the requested window. It then sends a data-count request for those devices and
 * merges the per-device counts across all node results. Nodes that sent no count result get zero
 * entries. It records timing in the performance log and sets the result. The volatile request
 * fields are set before each distributed call and cleared after it returns, so interrupt can
 * cancel whichever request is in flight.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceResult;
import com.melritix.lanet.remote.netflow.request.NFHistoricalPerformanceDataCountRequest;
import com.melritix.lanet.remote.service.LiveActionPerformanceInfoServiceImpl;
import com.melritix.lanet.server.core.tech.flow.store.DevicesFlowQueryParams;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowDevicesRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowDevicesResult;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowHistoricalDataCountRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowHistoricalDataCountResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class NFHistoricalPerformanceJob extends NFJob<NFHistoricalPerformanceDataCountRequest,
        NFHistoricalPerformanceResult> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Id of the distributed request currently being processed, or null between requests; volatile
     * so interrupt, which may run on a different thread from execute, sees the latest value.
     */
    private volatile UUID processId;
    private volatile NodeFlowDevicesRequest nodeFlowDevicesRequest;
    private volatile NodeFlowHistoricalDataCountRequest nodeFlowHistoricalDataCountRequest;

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // The flag is set first, then each field is read once into a local so the null check and
        // the cancel call use the same value even if execute clears the field meanwhile.
        super.setInterrupted(true);
        final UUID currentProcessId = processId;
        final NodeFlowDevicesRequest devicesRequest = nodeFlowDevicesRequest;
        final NodeFlowHistoricalDataCountRequest dataCountRequest = nodeFlowHistoricalDataCountRequest;
        // A request is cancelled only when both its process id and its request object are known;
        // execute runs the two requests one after the other, so at most one normally matches.
        if (currentProcessId != null && devicesRequest != null) {
            LOGGER.debug("NFJob.interrupt cancelling performance job count");
            getServices().getServerNodeDistributionService().cancelRequest(currentProcessId, devicesRequest);
        }
        if (currentProcessId != null && dataCountRequest != null) {
            LOGGER.debug("NFJob.interrupt cancelling performance job count");
            getServices().getServerNodeDistributionService().cancelRequest(currentProcessId, dataCountRequest);
        }
    }

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {

        super.execute(context);

        UserDeviceAccess userDeviceAccess = getUserDeviceAccess();
        // Without user access no node requests are sent and the result is empty, with a system
        // count of zero records and zero seconds.
        if (userDeviceAccess == null) {
            setResult(new NFHistoricalPerformanceResult(
                    new ArrayList<>(),
                    new ArrayList<>(),
                    NFHistoricalPerformanceDataCount.newSystemDataCount(0, 0)
            ));
            return;
        }

        final NFHistoricalPerformanceDataCountRequest request = getRequest();

        try {
            LOGGER.info("userDeviceAccess user: " + userDeviceAccess.getUsername() + ", hasAllViewAccess: " + userDeviceAccess.getEffectiveAllViewAccess() + ", viewDevices: " + userDeviceAccess.getViewDevices().size());
            Set<DeviceSerial> deviceSerialsForQuery = new HashSet<>();
            // Without all-view access only devices that are both viewable and configured are
            // queried, e.g. viewable {A,B,X} and configured {A,B,C} give {A,B}.
            if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                Set<DeviceSerial> viewDevices = CollectionUtils.setIntersection(userDeviceAccess.getViewDevices(), getServices().getSdfConfigManager()
                        .getDeviceSerials());
                deviceSerialsForQuery.addAll(viewDevices);
            } else {
                deviceSerialsForQuery.addAll(getServices().getSdfConfigManager().getDeviceSerials());
            }
            // Phase one asks the nodes which devices have flow data between start and end; the
            // field is stored before process is called so interrupt can cancel it.
            nodeFlowDevicesRequest = new NodeFlowDevicesRequest(request.getStartTime(), request.getEndTime(), new ArrayList<>(deviceSerialsForQuery));
            processId = getServices().getServerNodeDistributionService().generateRequestId();
            Collection<NodeResult> exporterIdsNodeResults = getServices().getServerNodeDistributionService().process(processId, nodeFlowDevicesRequest);
            // Cleared once process returns, so a later interrupt does not target a finished
            // request.
            processId = null;
            nodeFlowDevicesRequest = null;
            // Union of the serials reported by every devices result; other result types are
            // skipped and a serial reported by two nodes appears once.
            Set<DeviceSerial> deviceSerialsForRequestedTime = exporterIdsNodeResults
                    .stream()
                    .filter(NodeFlowDevicesResult.class::isInstance)
                    .map(NodeFlowDevicesResult.class::cast)
                    .map(NodeFlowDevicesResult::getDeviceSerials)
                    .flatMap(Collection::stream)
                    .collect(ImmutableCollectors.toImmutableSet());

            LOGGER.debug("startTime: {}", () -> request.getStartTime());
            LOGGER.debug("endTime: {}", () -> request.getEndTime());
            DevicesFlowQueryParams queryParams = new DevicesFlowQueryParams(request.getStartTime(), request.getEndTime(), deviceSerialsForRequestedTime, request.getFilter());

            // Timing starts after device discovery, so executionTime and the read rate cover only
            // the count request and merging.
            long executionStartTime = System.currentTimeMillis();
            nodeFlowHistoricalDataCountRequest = new NodeFlowHistoricalDataCountRequest(queryParams, request.isFullCount());

            long totalCount = 0;
            // Holds the first node's total; only its seconds value is used in the final system
            // count.
            NFHistoricalPerformanceDataCount totalData = null;

            Map<DeviceSerial, NFHistoricalPerformanceDataCount> deviceData = new HashMap<>();

            processId = getServices().getServerNodeDistributionService().generateRequestId();
            Collection<NodeResult> historicalDataCountNodeResults = getServices().getServerNodeDistributionService().process(processId, nodeFlowHistoricalDataCountRequest);
            processId = null;
            nodeFlowHistoricalDataCountRequest = null;

            // Counts every configured device per owning node, not only the queried ones, e.g. A
            // and B on node 1 and C on node 2 give {1:2, 2:1}; it is read only for nodes with no
            // count result.
            Map<NodeId, Integer> nodeDeviceCountsMap = new HashMap<>();
            for (DeviceSerial deviceSerial : getServices().getSdfConfigManager().getDeviceSerials()) {
                NodeId nodeId = getServices().getSdfConfigManager().getNodeIdForDevice(deviceSerial);
                Integer deviceCounts = nodeDeviceCountsMap.get(nodeId);
                if (deviceCounts == null) {
                    deviceCounts = 1;
                    nodeDeviceCountsMap.put(nodeId, deviceCounts);
                } else {
                    deviceCounts ++;
                    nodeDeviceCountsMap.put(nodeId, deviceCounts);
                }
            }

            // Insertion order keeps node results in the order returned, with the zero entries for
            // missing nodes appended after them.
            Map<NodeId, NFHistoricalPerformanceDataCount> nodeDataCountsMap = new LinkedHashMap<>();
            for (NodeResult nodeResult : historicalDataCountNodeResults) {
                if (nodeResult instanceof  NodeFlowHistoricalDataCountResult) {
                    NodeFlowHistoricalDataCountResult nodeDataCountResult = (NodeFlowHistoricalDataCountResult)nodeResult;
                    nodeDataCountsMap.put(nodeDataCountResult.getNodeId(), nodeDataCountResult.getTotal());

                    // Only the first result's total is kept here; the count itself is summed over
                    // all nodes on the next step.
                    if (totalData == null ) {
                        totalData = nodeDataCountResult.getTotal();
                    }

                    totalCount += nodeDataCountResult.getTotal().getCount();

                    Map<DeviceSerial, NFHistoricalPerformanceDataCount> currentCountData = ((NodeFlowHistoricalDataCountResult)nodeResult).getDeviceData();
                    for (Map.Entry<DeviceSerial, NFHistoricalPerformanceDataCount> countPair : currentCountData.entrySet()) {
                        DeviceSerial deviceSerial = countPair.getKey();
                        NFHistoricalPerformanceDataCount currentCount = countPair.getValue();
                        // A device reported by several nodes is merged: counts are added and the
                        // larger seconds value kept, while name, address and node come from the
                        // first entry seen, e.g. 100 records at 3 s plus 50 at 5 s gives 150 at 5
                        // s.
                        if (deviceData.containsKey(deviceSerial)) {
                            NFHistoricalPerformanceDataCount runningCount = deviceData.get(deviceSerial);
                            deviceData.put(countPair.getKey(), NFHistoricalPerformanceDataCount.newDeviceDataCount(
                                    runningCount.getDeviceSerial(),
                                    runningCount.getDeviceSystemName(),
                                    runningCount.getDeviceAddress(),
                                    runningCount.getNodeName(),
                                    runningCount.getCount() + currentCount.getCount(),
                                    Math.max(runningCount.getSeconds(), currentCount.getSeconds())

                            ));
                        } else {
                            deviceData.put(deviceSerial, currentCount);
                        }
                    }
                }
            }

            Set<NodeId> allNodeIds = new HashSet<>(getServices().getNodeManager().getNodeIds());
            // Nodes known to the node manager but absent from the count results get a zero-count
            // entry carrying their configured device count, or "Unknown Node" when no node info
            // exists.
            Set<NodeId> missingNodeIds = CollectionUtils.setDifference(allNodeIds, nodeDataCountsMap.keySet());
            for (NodeId missingNodeId : missingNodeIds) {
                NodeInfo nodeInfo = getServices().getNodeManager().getNodeInfo(missingNodeId);
                String nodeName = nodeInfo != null ? nodeInfo.getName() : "Unknown Node";
                Integer nodeDeviceCount = nodeDeviceCountsMap.get(missingNodeId);
                NFHistoricalPerformanceDataCount missingNodeResult = NFHistoricalPerformanceDataCount.newNodeDataCount(
                        nodeName,
                        nodeDeviceCount != null ? nodeDeviceCount : 0,
                        0,
                        0
                );
                nodeDataCountsMap.put(missingNodeId, missingNodeResult);
            }

            long executionTime = System.currentTimeMillis() - executionStartTime;
            // The rate is derived from the summed record count and the elapsed milliseconds.
            double readRate = LiveActionPerformanceInfoServiceImpl.getRate(totalCount, executionTime);
            LOGGER.debug("rate: {}, totalCount: {}, executionTime: {}", readRate, totalCount, executionTime);
            // The log entry is labelled with the number of devices that returned data and the
            // full-count flag, and records the total count as both count and value.
            getServices().getPerformanceInfo().addPerformanceInfo("FlowDataStatus", "devices:" + deviceData.size() + ", isFullCount:" + request.isFullCount(), request.getStartTime(), request.getEndTime(), executionTime, totalCount, Long.valueOf(totalCount), executionStartTime);

            // When no node returned a count result, seconds fall back to 0.
            if (totalData == null) {
                totalData = NFHistoricalPerformanceDataCount.newSystemDataCount(totalCount, 0);
            }

            // The system total combines the count summed over all nodes with the seconds of the
            // first node's total.
            setResult(new NFHistoricalPerformanceResult(
                    new ArrayList<>(deviceData.values()),
                    new ArrayList<>(nodeDataCountsMap.values()),
                    NFHistoricalPerformanceDataCount.newSystemDataCount(totalCount, totalData.getSeconds())
            ));

        } catch (Exception e) {
            // Any failure, including one from the distribution service, reaches Quartz as a
            // JobExecutionException wrapping the cause.
            throw new JobExecutionException(e);
        }
    }

}
