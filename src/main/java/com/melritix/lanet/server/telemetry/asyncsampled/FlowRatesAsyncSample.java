/*
 * Samples per-node and per-device flow rates for the past day and publishes them as one telemetry
 * event. At construction it builds a filter for each of four flow technology types from that
 * type's required and must-not-have fields. Each takeSampleAsync call sends one asynchronous
 * historical performance count query per filter. It creates fresh maps that all of that round's
 * callbacks share. Every callback outcome increments the shared queryCounter. The callback that
 * brings it to the number of filters resets it, assembles the buckets into node entries with their
 * devices and sends the event to every listener.
 */
package com.melritix.lanet.server.telemetry.asyncsampled;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceResult;
import com.melritix.lanet.remote.netflow.request.NFHistoricalPerformanceDataCountRequest;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionResultCallback;
import com.melritix.lanet.server.core.reporting.ReportExecutionValidationException;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowSpec;
import com.melritix.lanet.server.core.tech.flow.filter.RequiredAndMustNotHaveFieldsFilter;
import com.melritix.lanet.server.core.user.UserAccountManagerUtil;
import com.melritix.lanet.server.telemetry.TelemetryErrorData;
import com.melritix.lanet.server.telemetry.TelemetryEvent;
import com.melritix.lanet.server.telemetry.TelemetryStreamer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowRatesAsyncSample implements AsyncSampled {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ReportExecutionManager reportExecutionManager;
    private final UserAccountManager userAccountManager;
    /**
     * Filled once in the constructor and only read afterwards; its size is the number of query
     * outcomes that completes a round.
     */
    private final Map<FlowTechnologyType, TemplateFilter> flowTypeTemplateFilters;
    /**
     * Counts finished, cancelled, timed-out and failed queries of the current round; it is a
     * field, so the same counter serves every round.
     */
    private final AtomicInteger queryCounter;

    public FlowRatesAsyncSample(ReportExecutionManager reportExecutionManager, UserAccountManager userAccountManager) {
        ValidationUtils.checkNull(reportExecutionManager);
        ValidationUtils.checkNull(userAccountManager);
        this.reportExecutionManager = reportExecutionManager;
        this.userAccountManager = userAccountManager;
        flowTypeTemplateFilters = new HashMap<>();
        queryCounter = new AtomicInteger();
        // Four distinct enum constants, so the map holds four filters and a round needs four
        // outcomes.
        final List<FlowTechnologyType> flowTypesToBeQueried = Arrays.asList(FlowTechnologyType.NETFLOW, FlowTechnologyType.MEDIANET, FlowTechnologyType.AVC, FlowTechnologyType.PFR);
        storeFlowFilters(flowTypesToBeQueried);
    }

    private void storeFlowFilters(List<FlowTechnologyType> flowTypes) {
        ValidationUtils.checkNull(flowTypes);
        for (FlowTechnologyType flowType : flowTypes) {
            FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = flowType.getDefinition();
            RequiredAndMustNotHaveFieldsFilter flowFilter = new RequiredAndMustNotHaveFieldsFilter(flowTechnologyTypeDefinition.getRequiredFields(), flowTechnologyTypeDefinition.getMustNotHaveFields());

            flowTypeTemplateFilters.put(flowType, flowFilter);
        }
    }

    @Override
    public synchronized void takeSampleAsync(List<TelemetryStreamer.StreamListener> streamListeners) {
        // Each Instant.now() is read separately, so the window can be a few milliseconds longer
        // than one day.
        long startQueryTimeMillis = Instant.now().minus(1, ChronoUnit.DAYS).toEpochMilli(); // 1 Day ago
        long endQueryTimeMillis = Instant.now().toEpochMilli(); // time now

        // New maps for each round; all callbacks of this round write into the same three, so
        // results of different flow types for the same node or device are merged.
        Map<String, List<FlowRateData>> flowRateDataByNode = new ConcurrentHashMap<>();
        Map<String, List<FlowRateData>> flowRateDataByDevice = new ConcurrentHashMap<>();
        Map<String, Set<String>> nodeToDeviceLookupMap = new ConcurrentHashMap<>();

        // Starts the round from zero even if an earlier round never reached the total.
        queryCounter.set(0);

        for (Map.Entry<FlowTechnologyType, TemplateFilter> filter : flowTypeTemplateFilters.entrySet()) {
            // Every query runs as the admin account's user, looked up again on each iteration.
            LiveActionUser liveActionUser = new LiveActionUser(UserAccountManagerUtil.getAdminAccount(userAccountManager).getUsername());
            ReportExecutionId reportExecutionId = ReportExecutionId.newId();
            NFHistoricalPerformanceDataCountRequest dataCountRequest =  new NFHistoricalPerformanceDataCountRequest(getClass().toString(), NFCommands.HISTORICAL_PERFORMANCE_DATA_COUNTS,
                    startQueryTimeMillis, endQueryTimeMillis, false, filter.getValue());
            ReportExecutionFlowSpec reportExecutionFlowSpec = new ReportExecutionFlowSpec(dataCountRequest, null);
            // One callback per flow type, so the rates it buckets are tagged with that type; all
            // of them share the round's maps and listeners.
            FlowResultProcessingCallback callback = new FlowResultProcessingCallback(filter.getKey(), flowRateDataByNode,
                    flowRateDataByDevice, nodeToDeviceLookupMap, streamListeners);
            try {
                reportExecutionManager.performAsync(ReportExecutionClassification.TELEMETRY, liveActionUser,
                        reportExecutionId, reportExecutionFlowSpec, callback);
            } catch (ReportExecutionValidationException e) {
                // A rejected query still tells listeners through an error event, then counts as an
                // outcome through callback.error, so the round can reach its total and publish
                // what the other types returned.
                LOGGER.error("", e);
                TelemetryEvent errorEvent = new TelemetryEvent<TelemetryErrorData>("flowRateSamplingError",
                        new TelemetryErrorData("There was a problem when querying the flow store"));
                streamListeners.forEach(streamListener -> streamListener.addEvent(errorEvent));
                callback.error(reportExecutionId, reportExecutionFlowSpec, e);
            }
        }
    }

    private class FlowResultProcessingCallback implements ReportExecutionResultCallback<ReportExecutionFlowSpec, CommandResult> {
        private FlowTechnologyType flowType;
        private final List<TelemetryStreamer.StreamListener> streamListener;
        private final Map<String, List<FlowRateData>> flowRateDataByNode;
        private final Map<String, List<FlowRateData>> flowRateDataByDevice;
        private final Map<String, Set<String>> nodeToDeviceLookupMap;

        public FlowResultProcessingCallback(FlowTechnologyType flowType,
                                            Map<String, List<FlowRateData>> flowRateDataByNode,
                                            Map<String, List<FlowRateData>> flowRateDataByDevice,
                                            Map<String, Set<String>> nodeToDeviceLookupMap,
                                            List<TelemetryStreamer.StreamListener> streamListener) {
            this.flowType = flowType;
            this.flowRateDataByDevice = flowRateDataByDevice;
            this.flowRateDataByNode = flowRateDataByNode;
            this.nodeToDeviceLookupMap = nodeToDeviceLookupMap;
            this.streamListener = streamListener;
        }

        public void setFlowType(FlowTechnologyType flowType) {
            this.flowType = flowType;
        }

        @Override
        public void finished(ReportExecutionId reportExecutionId, ReportExecutionFlowSpec reportExecutionSpec, CommandResult result) {
            // A result of any other CommandResult type adds no data but is still counted below.
            if (result instanceof NFHistoricalPerformanceResult) {
                final NFHistoricalPerformanceResult historicalPerformanceResult = (NFHistoricalPerformanceResult) result;
                List<NFHistoricalPerformanceDataCount> nodeFlowRateResults = historicalPerformanceResult.getNodeCounts();
                List<NFHistoricalPerformanceDataCount> deviceFlowRateResults = historicalPerformanceResult.getDeviceCounts();

                bucketNodeFlowRate(nodeFlowRateResults);
                bucketDevicesFlowRates(deviceFlowRateResults);
            }

            // Counts the outcome only after bucketing, so this query's data is already in the maps
            // if this call triggers the publish.
            queryCounter.getAndIncrement();

            if (isDoneQueryingFlowTypes()) {
                publishFlowRates();
            }
        }

        @Override
        public void cancelled(ReportExecutionId reportExecutionId, ReportExecutionFlowSpec reportExecutionSpec, CommandResult result) {
            queryCounter.getAndIncrement();

            // Reaching the total here also publishes the round and resets queryCounter.
            if (isDoneQueryingFlowTypes()) {
                publishFlowRates();
            }
        }

        @Override
        public void timedOut(ReportExecutionId reportExecutionId, ReportExecutionFlowSpec reportExecutionSpec, CommandResult result) {
            // Like cancelled, a timed-out query adds no data but counts toward the round's total.
            queryCounter.getAndIncrement();

            if (isDoneQueryingFlowTypes()) {
                publishFlowRates();
            }
        }

        @Override
        public void error(ReportExecutionId reportExecutionId, ReportExecutionFlowSpec reportExecutionSpec, Exception exception) {
            queryCounter.getAndIncrement();

            if (isDoneQueryingFlowTypes()) {
                publishFlowRates();
            }
        }

        private void publishFlowRates() {
            // Reads the round's maps as they stand when the last outcome arrives.
            List<NodeFlowRateSampleData> nodeFlowRateSampleDatas = bundleNodeAndDeviceFlowRates();
            MultipleFlowRateSampleData multipleFlowRateSampleData = new MultipleFlowRateSampleData(nodeFlowRateSampleDatas);

            TelemetryEvent<MultipleFlowRateSampleData> telemetryEvent =
                    new TelemetryEvent<>("flowRateSampled", multipleFlowRateSampleData);
            streamListener.forEach(listener -> listener.addEvent(telemetryEvent));
        }

        /**
         * The compare and the reset happen under one lock on queryCounter, so the caller that sees
         * the total clears it before another can see it. Example: with four filters, the fourth
         * outcome sees 4, sets 0 and returns true; earlier ones see 1 to 3 and return false.
         */
        private synchronized boolean isDoneQueryingFlowTypes() {
            synchronized (queryCounter) {
                boolean isDone = queryCounter.intValue() == flowTypeTemplateFilters.size();
                if (isDone) {
                    queryCounter.set(0);
                }

                return isDone;
            }
        }

        private List<NodeFlowRateSampleData> bundleNodeAndDeviceFlowRates() {
            List<NodeFlowRateSampleData> nodeFlowRateSampleDatas = new ArrayList<>();
            // A node is listed only if it has node-level data; its devices come from
            // nodeToDeviceLookupMap. Every serial in that map got an entry in flowRateDataByDevice
            // in the same bucketing step, so the lookup below finds a list.
            for (Map.Entry<String, List<FlowRateData>> nodeFlows : flowRateDataByNode.entrySet()) {
                List<DeviceFlowRateSampleData> devicesFlowRates = new ArrayList<>();
                String nodeName = nodeFlows.getKey();
                if (nodeToDeviceLookupMap.get(nodeName) != null) { // Some cases there wouldn't be deviceFlowData
                    for (String deviceSerial : nodeToDeviceLookupMap.get(nodeName)) {
                        devicesFlowRates.add(new DeviceFlowRateSampleData(deviceSerial, flowRateDataByDevice.get(deviceSerial)));
                    }
                }
                nodeFlowRateSampleDatas.add(new NodeFlowRateSampleData(nodeName, nodeFlows.getValue(), devicesFlowRates));
            }

            return nodeFlowRateSampleDatas;
        }

        private void bucketNodeFlowRate(List<NFHistoricalPerformanceDataCount> nodeFlowRateResults) {
            // Each result appends one FlowRateData tagged with this callback's flow type. Example:
            // node n reported by NETFLOW at 10.0 and AVC at 5.0 ends with two entries.
            for (NFHistoricalPerformanceDataCount nodeCountResult : nodeFlowRateResults) {
                String nodeName = nodeCountResult.getNodeName();
                // computeIfAbsent is atomic on the ConcurrentHashMap, but the following add to a
                // plain ArrayList is not, so the block serializes it against other callbacks'
                // adds.
                synchronized (flowRateDataByNode) {
                    flowRateDataByNode.computeIfAbsent(nodeName, flowRate -> new ArrayList<>())
                            .add(new FlowRateData(flowType, nodeCountResult.getFlowsPerSecond()));
                }
            }
        }

        private void bucketDevicesFlowRates(List<NFHistoricalPerformanceDataCount> deviceFlowRateResults) {
            for (NFHistoricalPerformanceDataCount deviceCountResult : deviceFlowRateResults) {
                String nodeName = deviceCountResult.getNodeName();
                String deviceSerial = deviceCountResult.getDeviceSerial();
                // Records which device serials belong to a node so bundleNodeAndDeviceFlowRates
                // can group them; the HashSet keeps a serial once even when several flow types
                // report it.
                synchronized (nodeToDeviceLookupMap) {
                    nodeToDeviceLookupMap.computeIfAbsent(nodeName, (devices) -> new HashSet<>())
                            .add(deviceSerial);
                }

                synchronized (flowRateDataByDevice) {
                    flowRateDataByDevice.computeIfAbsent(deviceSerial, flowRate -> new ArrayList<>())
                            .add(new FlowRateData(flowType, deviceCountResult.getFlowsPerSecond()));
                }
            }
        }
    }
}
