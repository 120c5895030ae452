/*
 * Runs one cancellable interface bit-rate aggregation for a single device and packages the outcome
 * as an NFInterfaceTaskReturn. call() derives a time window from the query timestamp and polling
 * interval. Only when the one-minute filter reports itself valid does it then walk the device's
 * raw flow records in that window just to count them, and afterwards hand the same window and
 * filters to a FlowInterfaceBitRateQuery and collect its top-N list. cancel() may come from
 * another thread: it sets a shared flag that the counting loop and the step before aggregation
 * poll, and it forwards to the aggregator once one exists. Whatever state has been reached,
 * including after an exception, is returned.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSampler;
import com.melritix.lanet.commons.core.tech.netflow.task.FlowSamplerResolver;
import com.melritix.lanet.commons.remote.netflow.dto.inter.InterfaceAggregateData;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.analysis.FlowInterfaceBitRateQuery;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowSwitchTimeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfaceTask implements Cancellable<NFInterfaceTaskReturn> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final PortAssignmentsManager portAssignmentsManager;
    private final FlowStore flowStore;
    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private final InterfaceInfoMap interfaceInfoMap;
    private final Filter oneMinuteFilter;
    private final DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter;
    private final DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter;
    private final long queryTimestamp;
    private final AggregatorBitRateAggregationType aggregationType;
    private final List<String> forceGrabKeys;
    private final int topNCount;
    private final long pollingInterval;
    private final ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap;

    /**
     * The window actually aggregated; both stay 0 until aggregator.call() has returned, so a
     * cancelled or failed run reports a zero window.
     */
    private long startTime;
    private long endTime;

    /**
     * Filled by call(); getAggregatedData hands out a copy, so the returned object does not share
     * this list.
     */
    private final List<InterfaceAggregateData> aggregatedData = new ArrayList<>();
    /**
     * Number of raw records counted in the window; reset at the start of each query and only
     * assigned after a full pass, so a cancel during counting leaves it 0.
     */
    private long totalDataAvailable = 0;

    /**
     * Volatile because cancel() reads it from another thread; it is null until queryExtractedData
     * builds the aggregator.
     */
    private volatile FlowInterfaceBitRateQuery aggregator;
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    public NFInterfaceTask(FlowStore flowStore,
                           PortAssignmentsManager portAssignmentsManager,
                           AggregatorBitRateAggregationType aggregationType,
                           List<String> forcedGrabKeys,
                           int topNCount,
                           long queryTimestamp,
                           long pollingInterval,
                           DeviceSerial deviceSerial,
                           String deviceInfoSystemName,
                           InterfaceInfoMap interfaceInfoMap,
                           Filter oneMinuteGenericFilter,
                           DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter,
                           DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter,
                           ImmutableMap<FlowSampler, FlowSamplerResolver.SamplerRatios> flowSamplerMap) {
        // Only these collaborators and numbers are checked; forcedGrabKeys, the system name, the
        // three filters and the sampler map are stored as given.
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(aggregationType);
        ValidationUtils.checkNegative(topNCount);
        ValidationUtils.checkNegative(queryTimestamp);
        ValidationUtils.checkNegative(pollingInterval);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceInfoMap);

        this.flowStore = flowStore;
        this.portAssignmentsManager = portAssignmentsManager;
        this.aggregationType = aggregationType;
        this.forceGrabKeys = forcedGrabKeys;
        this.topNCount = topNCount;
        this.queryTimestamp = queryTimestamp;
        this.pollingInterval = pollingInterval;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;

        this.oneMinuteFilter = oneMinuteGenericFilter;
        this.lessThanThresholdFilter = lessThanThresholdFilter;
        this.moreThanThresholdFilter = moreThanThresholdFilter;
        this.interfaceInfoMap = interfaceInfoMap;
        this.flowSamplerMap = flowSamplerMap;
    }

    @Override
    public void cancel() {
        // The flag is set before aggregator is read. Together with the check made after the
        // aggregator is assigned in queryExtractedData, a cancel arriving at any point is either
        // seen before aggregator.call() runs or forwarded to the aggregator.
        isCancelled.set(true);
        if (aggregator != null) {
            aggregator.cancel();
        }
    }

    @Override
    public NFInterfaceTaskReturn call() {
        try {
            List<InterfaceAggregateData> entries = retrieveNetFlowEntries();
            aggregatedData.addAll(entries);
            return getNetflowInterfaceTaskReturn();

        } catch (Exception e) {
            LOGGER.error(deviceInfoSystemName + ": Exception", e);
            return getNetflowInterfaceTaskReturn();
        }
    }

    private List<InterfaceAggregateData> retrieveNetFlowEntries() {
        List<InterfaceAggregateData> entries = new ArrayList<>();
        // These locals shadow the startTime and endTime fields; the fields are written only inside
        // queryExtractedData, after aggregation succeeds.
        Pair<Long, Long> startAndEndTime = NFUtils.getStartAndEndTime(queryTimestamp, pollingInterval, NFPollIntervals.DEVICE_INTERVAL);
        long startTime = startAndEndTime.getFirst();
        long endTime = startAndEndTime.getSecond();
        // An invalid one-minute filter skips all querying, so the result carries no entries and a
        // record count of 0.
        if (oneMinuteFilter.isValid()) {
            List<InterfaceAggregateData> topNList = queryExtractedData(oneMinuteFilter, startTime, endTime);
            entries.addAll(topNList);
        }

        return entries;
    }

    private List<InterfaceAggregateData> queryExtractedData(Filter filter, long startTime, long endTime) {
        String deviceSerialString = deviceSerial.getSerialString();
        totalDataAvailable = 0;
        LOGGER.debug(() -> "query: " + deviceSerialString + ", " + deviceInfoSystemName + ", " + new Date(startTime) + ", " + new Date(endTime));

        QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerial);
        // This first pass opens its own iterator over the device's query path only to count
        // records; the records themselves are discarded.
        ResourceIterator<DataRecord> dataRecords = flowStore.queryFlowRecords(new FlowStoreQueryParams()
                .setQueryPath(queryPath)
                .setTimeRange(startTime, endTime));
        try {
            long count = 0;
            while (dataRecords.hasNext()) {
                // Cancellation is polled for each record; returning here skips the count
                // assignment, and the finally block still closes the iterator.
                if (isCancelled.get()) {
                    return new ArrayList<>();
                }
                dataRecords.next();
                count++;
            }
            this.totalDataAvailable = count;
        } finally {
            dataRecords.close();
        }

        aggregator = new FlowInterfaceBitRateQuery(flowStore, portAssignmentsManager, aggregationType, forceGrabKeys, topNCount,
                deviceSerial, startTime, endTime, pollingInterval, interfaceInfoMap, filter, lessThanThresholdFilter, moreThanThresholdFilter, flowSamplerMap);
        // The aggregator is assigned before this check, so a cancel that happened earlier is
        // caught here, while a later one reaches the aggregator through cancel().
        if (isCancelled.get()) {
            return new ArrayList<>();
        }
        List<InterfaceAggregateData> topNList = aggregator.call();
        // Fields are set only on this path, which is what lets the return object distinguish a
        // completed window from a zero one.
        this.startTime = startTime;
        this.endTime = endTime;
        // The null check only guards the debug logging; topNList is returned unchanged.
        if (topNList != null) {
            LOGGER.debug(() -> "top " + aggregationType + ", size: " + topNList.size());
            LOGGER.debug("total data available: {}", totalDataAvailable);
        }
        return topNList;
    }

    private long getQueryTimestamp() {
        return queryTimestamp;
    }

    private List<InterfaceAggregateData> getAggregatedData() {
        return new ArrayList<>(aggregatedData);
    }

    private long getTotalDataAvailable() {
        return totalDataAvailable;
    }

    /**
     * Public so that a caller can take a snapshot at any time; before completion it carries zero
     * times, no entries and a count of 0.
     */
    public NFInterfaceTaskReturn getNetflowInterfaceTaskReturn() {
        return new NFInterfaceTaskReturn(getQueryTimestamp(), startTime, endTime, aggregationType, getAggregatedData(),
                getTotalDataAvailable(), interfaceInfoMap);
    }
}
