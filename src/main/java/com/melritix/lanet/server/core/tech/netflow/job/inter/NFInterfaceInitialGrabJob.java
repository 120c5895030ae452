/*
 * Quartz job for the first load of an interface view: it runs two grab tasks and then checks
 * whether older data exists. The first grab covers the poll one interval before the query time,
 * using the request's top-N keys. The keys of its beans become the top-N keys of a second grab at
 * the query time itself. The job then walks back through earlier polls, querying the nodes
 * directly, to set the flag in NFInterfaceInitialGrabResult. interrupt() cancels both the current
 * grab task and any direct node query, using fields that the execute thread keeps updated.
 */
package com.melritix.lanet.server.core.tech.netflow.job.inter;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.filter.display.RelationalMatchType;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.inter.InterfaceAggregateData;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;
import com.melritix.lanet.remote.netflow.result.inter.NFInterfaceInitialGrabResult;
import com.melritix.lanet.server.core.nfstore.query.filter.AcceptNoneFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowSwitchTimeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.netflow.filter.ResolvedNFSwitchedTimeDurationFilter;
import com.melritix.lanet.server.core.tech.netflow.util.NFFilterUtils;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowInterfaceQueryRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowInterfaceQueryResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * The job is a wrapper for the actual grab task.
 */
public class NFInterfaceInitialGrabJob extends NFInterfaceJob<NFInterfaceGrabRequest, NFInterfaceInitialGrabResult> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Replaced by each of the two grabs, so interrupt() cancels the one currently running.
     */
    private NFInterfaceGrabTask interfaceGrabTask;
    /**
     * requestId and nodeRequest are non-null only while hasDataInTimeRange waits on a node query.
     * They are volatile so the interrupting thread sees the latest values.
     */
    private volatile UUID requestId;
    private volatile NodeRequest nodeRequest;

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        super.setInterrupted(true);
        if (interfaceGrabTask != null) {
            LOGGER.debug("NFJob.interrupt cancelling interface task");
            interfaceGrabTask.cancel();
        }
        // Both fields are copied once, so the null check and the cancel use the same pair even if
        // execute clears them in the meantime.
        final UUID currentRequestId = requestId;
        final NodeRequest currentNodeRequest = nodeRequest;
        if (currentRequestId != null && currentNodeRequest != null) {
            LOGGER.debug("NFJob.interrupt cancelling interface query");
            getServices().getServerNodeDistributionService().cancelRequest(currentRequestId, currentNodeRequest);
        }
    }

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        super.execute(context);
        final NFInterfaceGrabRequest request = getRequest();
        final long pollInterval = getPollInterval(request.getDeviceSerial());

        // For example, a query time of 1,000,000 and an interval of 60,000 give a first poll time
        // of 940,000.
        final long firstPollTime = request.getQueryTime() - pollInterval;

        final InterfaceInfoMap interfaceInfoMap = getAllInterfaceInfoMap(getHistoricalDeviceInfoService(), request.getDeviceSerial());

        // Passing the request's keys through a HashSet drops duplicates. getGrabTask writes the
        // set back into the request, so the key order may change.
        interfaceGrabTask = getGrabTask(firstPollTime, new HashSet<>(request.getTopNKeys()), interfaceInfoMap);
        // Same early-interrupt handling as in NFInterfaceGrabJob: a task cancelled before call()
        // returns an empty task return.
        if (isInterrupted()) {
            interfaceGrabTask.cancel();
        }
        final NFInterfaceTaskReturn firstTaskReturn = interfaceGrabTask.call();
        final List<NFInterfaceBean> firstBeans = NFInterfaceBeanUtils.constructInterfaceBeans(firstTaskReturn, getServices().getIpAddressNameResolver());


        // Keys of the first poll's beans, without duplicates. If the first poll found nothing,
        // this set is empty and the second grab gets no top-N keys.
        final Set<String> firstPollTopNKeys = new HashSet<>();
        for (final NFInterfaceBean firstBean : firstBeans) {
            firstPollTopNKeys.add(firstBean.getKey());
        }

        interfaceGrabTask = getGrabTask(request.getQueryTime(), firstPollTopNKeys, interfaceInfoMap);
        if (isInterrupted()) {
            interfaceGrabTask.cancel();
        }
        final NFInterfaceTaskReturn secondTaskReturn = interfaceGrabTask.call();

        // Continuing the example, the search range ends at 880,000, one interval before the first
        // poll. It starts at the query time minus the expiration time for the interval, so neither
        // grabbed poll is searched again.
        final long startTimeRange = request.getQueryTime() - NFUtils.getExpirationTime(pollInterval);
        final long endTimeRange = firstPollTime - pollInterval;

        boolean isMissingData = false;

        // The flag is true exactly when some earlier poll in the range has node data. An interrupt
        // or an exception during the search leaves it false.
        if (hasDataInTimeRange(startTimeRange, endTimeRange, interfaceInfoMap)) {
            isMissingData = true;
        }

        final List<NFInterfaceBean> secondBeans = NFInterfaceBeanUtils.constructInterfaceBeans(secondTaskReturn, getServices().getIpAddressNameResolver());
        setResult(new NFInterfaceInitialGrabResult(request.getDeviceSerial(), getInterfaceName(), getDirection(), getAggregateType(), firstTaskReturn, firstBeans, secondTaskReturn, secondBeans, isMissingData));
    }

    /**
     * Steps back from endTime one poll interval at a time and sends one node query per step. It
     * returns true at the first step with data, and false once the counter drops below startTime.
     * With endTime 880,000, interval 60,000 and startTime 700,000, it queries 880,000, 820,000,
     * 760,000 and 700,000, then stops at 640,000. Any exception is logged and treated as no data.
     */
    private boolean hasDataInTimeRange(final long startTime, final long endTime, final InterfaceInfoMap interfaceInfoMap) {
        final NFInterfaceGrabRequest request = getRequest();
        final DeviceSerial deviceSerial = request.getDeviceSerial();
        final long pollInterval = getPollInterval(deviceSerial);
        try {
            final ResolvedNFDisplayFilter displayFilter = NFFilterUtils.getNetflowInterfaceFilter(getServices().getTimeService(), getServices().getSdfConfigManager(),
                    getServices().getHierarchyMonitorModel(), getHistoricalDeviceInfoService(), deviceSerial, getInterfaceName(), request.getFilterDirection());
            final Filter oneMinuteFilter = displayFilter == null ? new AcceptNoneFilter() : new DisplayNetFlowFilter(displayFilter);

            final DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter = new DisplayNetFlowSwitchTimeFilter(displayFilter,
                    ResolvedNFSwitchedTimeDurationFilter.newInstance(50000L, RelationalMatchType.LESS_THAN));
            final DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter = new DisplayNetFlowSwitchTimeFilter(displayFilter,
                    ResolvedNFSwitchedTimeDurationFilter.newInstance(50000L, RelationalMatchType.GREATER_THAN_OR_EQUALS));

            // If endTime is already below startTime, the loop returns false before sending any
            // query.
            long timeCounter = endTime;
            do {
                if (timeCounter < startTime) {
                    return false;
                }
                List<InterfaceAggregateData> data = null;
                // Checked before each step, so an interrupt ends the search without sending
                // another query.
                if (isInterrupted()) {
                    return false;
                }
                this.requestId = getServices().getServerNodeDistributionService().generateRequestId();
                // Each query passes the stepped counter together with the fixed endTime, an empty
                // key list and a count of 50.
                nodeRequest = new NodeFlowInterfaceQueryRequest(getAggregateType(), new ArrayList<>(), 50, deviceSerial, timeCounter,
                        endTime, pollInterval, interfaceInfoMap, oneMinuteFilter, lessThanThresholdFilter, moreThanThresholdFilter);
                final List<NodeResult> nodeResults = new ArrayList<>(getServices().getServerNodeDistributionService().process(requestId, nodeRequest));
                // Cleared right after process returns, so interrupt() no longer cancels a finished
                // query.
                requestId = null;
                nodeRequest = null;
                // Same choice as in NFInterfaceGrabTask: the last non-empty result wins, or else
                // the first result if it has the right type.
                for (final NodeResult nodeResult : nodeResults) {
                    if (nodeResult instanceof NodeFlowInterfaceQueryResult && ((NodeFlowInterfaceQueryResult) nodeResult).getData().size() > 0) {
                        data = ((NodeFlowInterfaceQueryResult) nodeResult).getData();
                    }
                }
                if (data == null & nodeResults.size() >= 1 && nodeResults.get(0) instanceof NodeFlowInterfaceQueryResult) {
                    data = ((NodeFlowInterfaceQueryResult) nodeResults.get(0)).getData();
                }
                timeCounter = timeCounter - pollInterval;
                if (data != null && data.size() > 0) {
                    return true;
                }
            } while (true);
        } catch (final Exception e) {
            LOGGER.error("", e);
            return false;
        }
    }

    /**
     * Builds a grab task for the given time and keys, with a freshly resolved display filter. It
     * replaces the request's top-N keys with a list copy of the set before reading them back for
     * the task.
     */
    private NFInterfaceGrabTask getGrabTask(final long startTime, final Set<String> topNKeys, final InterfaceInfoMap interfaceInfoMap) {
        final NFInterfaceGrabRequest request = getRequest();
        request.setTopNKeys(new ArrayList<>(topNKeys));
        final long interval = getPollInterval(request.getDeviceSerial());
        final ResolvedNFDisplayFilter displayFilter = NFFilterUtils.getNetflowInterfaceFilter(getServices().getTimeService(), getServices().getSdfConfigManager(),
                getServices().getHierarchyMonitorModel(), getHistoricalDeviceInfoService(), request.getDeviceSerial(), getInterfaceName(), request.getFilterDirection());
        return new NFInterfaceGrabTask(getServices(), request.getDeviceSerial(), request.getDeviceInfoRequestParameters().getDeviceSystemName(), startTime, request.getTopNCount(),
                interfaceInfoMap, displayFilter, getAggregateType(), request.getTopNKeys(), interval);
    }
}
