/*
 * Runs one top-N interface query for a device by sending a NodeFlowInterfaceTaskRequest to the
 * server nodes and choosing a single NFInterfaceTaskReturn from their answers. call() does the
 * work on the caller's thread, while cancel() may be invoked from another thread. The two share
 * requestId, nodeRequest and the cancel flag under the object's monitor, so a cancel either stops
 * the request from being sent or cancels the request in flight. When no node returns a usable
 * result, the task builds an empty return covering the computed poll window, so callers never
 * receive null.
 */
package com.melritix.lanet.server.core.tech.netflow.job.inter;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.filter.display.RelationalMatchType;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptNoneFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowSwitchTimeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.node.services.NFServerServices;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFSwitchedTimeDurationFilter;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowInterfaceTaskRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfaceGrabTask implements Cancellable<NFInterfaceTaskReturn> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final NFServerServices services;
    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    /**
     * Query time of the task; both the node request and the fallback return use it.
     */
    private final long startTime;
    private final int topNCount;
    private final ResolvedNFDisplayFilter resolvedNFDisplayFilter;
    private final Filter filter;
    private final Filter oneMinuteFilter;
    private final DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter;
    private final DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter;
    private final List<String> topNKeys;
    /**
     * Upper bound on topNCount, enforced by the constructor.
     */
    public static final int MAXIMUM_TOP_N_ENTRIES = 50;
    private final AggregatorBitRateAggregationType aggregateType;
    private final long pollInterval;
    private final InterfaceInfoMap interfaceInfoMap;
    /**
     * Set by cancel() and never reset, so a cancelled task stays cancelled for any later call().
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * requestId and nodeRequest are non-null only while a request is prepared or in flight. Both
     * are read and written under synchronized (this).
     */
    private UUID requestId;
    private NodeRequest nodeRequest;

    public NFInterfaceGrabTask(final NFServerServices services, final DeviceSerial deviceSerial, final String deviceInfoSystemName, final long startTime, final int topNCount,
                               final InterfaceInfoMap interfaceInfoMap, final ResolvedNFDisplayFilter resolvedNFDisplayFilter,
                               final AggregatorBitRateAggregationType aggregateType, final List<String> topNKeys, final long pollInterval) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(aggregateType);
        ValidationUtils.checkNull(topNKeys);

        // For example, a topNCount of 51 throws, while 50, 0 or a negative value is accepted.
        if (topNCount > MAXIMUM_TOP_N_ENTRIES) {
            throw new IllegalArgumentException("The maximum number of top-N entries is: " + MAXIMUM_TOP_N_ENTRIES +
                    ", but was " + topNCount);
        }

        this.services = services;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.startTime = startTime;
        this.topNCount = topNCount;
        this.interfaceInfoMap = interfaceInfoMap;

        this.resolvedNFDisplayFilter = resolvedNFDisplayFilter;

        // Without a display filter, both flow filters become AcceptNoneFilter instances.
        if (resolvedNFDisplayFilter != null) {
            this.filter = new DisplayNetFlowFilter(resolvedNFDisplayFilter);
            this.oneMinuteFilter = new DisplayNetFlowFilter(resolvedNFDisplayFilter);
        } else {
            filter = new AcceptNoneFilter();
            this.oneMinuteFilter = new AcceptNoneFilter();
        }

        // The two switch-time filters split on the same 50000L threshold, one LESS_THAN and one
        // GREATER_THAN_OR_EQUALS, so together they cover every switched-time value. Both receive
        // the display filter even when it is null.
        this.lessThanThresholdFilter = new DisplayNetFlowSwitchTimeFilter(resolvedNFDisplayFilter,
                ResolvedNFSwitchedTimeDurationFilter.newInstance(50000L, RelationalMatchType.LESS_THAN));
        this.moreThanThresholdFilter = new DisplayNetFlowSwitchTimeFilter(resolvedNFDisplayFilter,
                ResolvedNFSwitchedTimeDurationFilter.newInstance(50000L, RelationalMatchType.GREATER_THAN_OR_EQUALS));
        this.aggregateType = aggregateType;
        this.topNKeys = topNKeys;
        this.pollInterval = pollInterval;
    }

    @Override
    public void cancel() {
        // Holding the monitor means a cancel cannot slip between the check in executeNetflowQuery
        // and the creation of the request, nor race the clearing of the fields.
        synchronized (this) {
            isCancelled.set(true);
            // Only a request that has been created and not yet cleared is cancelled on the
            // distribution service; otherwise setting the flag is enough.
            if (requestId != null && nodeRequest != null) {
                services.getServerNodeDistributionService().cancelRequest(requestId, nodeRequest);
            }
        }
    }

    @Override
    public NFInterfaceTaskReturn call() {
        return executeNetflowQuery();
    }

    /**
     * This method distributes the query to the nodes and picks the result to return from the node results.
     *
     * @return the result of the query, or an empty result when no node returned one
     */
    private NFInterfaceTaskReturn executeNetflowQuery() {
            // If cancel() already ran, no request id is generated and requestId stays null, so no
            // query is sent.
            synchronized (this) {
                if (!isCancelled.get()) {
                    this.requestId = services.getServerNodeDistributionService().generateRequestId();
                    nodeRequest = new NodeFlowInterfaceTaskRequest(aggregateType, topNKeys, topNCount, startTime, pollInterval,
                            deviceSerial, deviceInfoSystemName, interfaceInfoMap, oneMinuteFilter, lessThanThresholdFilter, moreThanThresholdFilter);
                }
            }
            final List<NodeResult> nodeResults = new ArrayList<>();
            // process blocks until the nodes answer. It runs outside the monitor so that cancel()
            // can take the lock and cancel the request in the meantime.
            if (requestId != null) {
                nodeResults.addAll(services.getServerNodeDistributionService().process(requestId, nodeRequest));
            }
            // Clearing the fields stops a later cancel() from targeting a request that has already
            // finished.
            synchronized (this) {
                requestId = null;
                nodeRequest = null;
            }

            // copy data into taskReturn, and skip anything what doesn't have data.
            // taskReturn will be null if we have a dead node, because it may not have returned any results, but we still need the task return, so create one.
            NFInterfaceTaskReturn nfInterfaceTaskReturn = null;
            // The last result whose total data is above zero wins, and results of other types are
            // ignored.
            for (final NodeResult nodeResult : nodeResults) {
                if (nodeResult instanceof NFInterfaceTaskReturn && ((NFInterfaceTaskReturn) nodeResult).getTotalDataAvailable() > 0) {
                    nfInterfaceTaskReturn = (NFInterfaceTaskReturn) nodeResult;
                }
            }
            // If no node had data, the first result is used when it is an NFInterfaceTaskReturn,
            // so an empty node answer is preferred over a synthesized one.
            if (nfInterfaceTaskReturn == null & nodeResults.size() >= 1 && nodeResults.get(0) instanceof NFInterfaceTaskReturn) {
                nfInterfaceTaskReturn = (NFInterfaceTaskReturn) nodeResults.get(0);
            }
            // Reached after a cancel, when there are no results, or when the first result has
            // another type. The return has an empty data list, a total of 0 and the window
            // computed from startTime and pollInterval.
            if (nfInterfaceTaskReturn == null) {
                final Pair<Long, Long> startAndEndTime = NFUtils.getStartAndEndTime(startTime, pollInterval, NFPollIntervals.DEVICE_INTERVAL);
                nfInterfaceTaskReturn = new NFInterfaceTaskReturn(startTime, startAndEndTime.getFirst(), startAndEndTime.getSecond(),
                        aggregateType, new ArrayList<>(), 0L, interfaceInfoMap);
            }
            return nfInterfaceTaskReturn;
    }
}
