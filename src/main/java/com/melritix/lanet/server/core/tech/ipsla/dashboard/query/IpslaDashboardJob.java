/*
 * Builds the IP SLA dashboard as a Quartz job. It reads its services, request, user access and
 * cache from the job data map. It then either reuses a cached dashboard for the same range,
 * rounded end time, thresholds and restricted user, or sends one complete-health request through
 * the node distribution service and folds the node results into overall, per-type, per-system-test
 * and time-series counts. The dashboard, or an interrupted flag, goes to the notified listener as
 * one overall event. interrupt() shares the volatile flag and the in-flight request map with
 * execute().
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard.query;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpslaDashboardBlock;
import com.melritix.lanet.commons.core.ipsla.IpslaDashboardDto2;
import com.melritix.lanet.commons.core.ipsla.IpslaDashboardSystemBlock;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.dto.ipsla.dashboard.IpslaDashboardEvent;
import com.melritix.lanet.commons.remote.dto.ipsla.dashboard.IpslaDashboardOverallEvent;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaCompleteHealthResult;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaHealthItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaTestHealthItem;
import com.melritix.lanet.commons.remote.ipsla.request.IpslaDashboardRequest;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.server.core.scheduler.NotifyingJobImpl;
import com.melritix.lanet.server.core.tech.ipsla.IpslaServices;
import com.melritix.lanet.server.core.tech.ipsla.dashboard.SSPIpslaDashboardManager;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaJobParams;
import com.melritix.lanet.server.core.tech.ipsla.reporting.query.IpslaReportQueryUtils;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.ipsla.NodeIpslaCompleteHealthRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class IpslaDashboardJob extends NotifyingJobImpl<DataListener<IpslaDashboardEvent>> {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Block width in minutes. It rounds the cache key's end time and the query start, and sets
     * each chart block's length: 5 minutes is 300000 ms.
     */
    private static int MINUTE_WINDOW = 5;
    private IpslaServices services;
    private ServerNodeDistributionService serverNodeDistributionService;
    /**
     * Volatile because interrupt() may set it on a thread other than the one running execute(),
     * which reads it only once, after the query path finishes.
     */
    private volatile boolean isInterrupted = false;
    /**
     * Holds a request only between its registration and the return of process(). It is concurrent
     * because interrupt() iterates it while execute() may be adding or removing entries.
     */
    private Map<UUID, NodeRequest> currentRequests = new ConcurrentHashMap<>();

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        isInterrupted = true;
        for (Map.Entry<UUID, NodeRequest> entry : currentRequests.entrySet()) {
            serverNodeDistributionService.cancelRequest(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Read outside the try so the finally block can still reach the manager, listener and
        // latch when anything below throws.
        JobDataMap jobMap = context.getJobDetail().getJobDataMap();
        try {
            // Must be assigned before getAllSerials() or getAllIpSlaSystemTests() run, since both
            // read this field.
            this.services = (IpslaServices) jobMap.get(IpslaJobParams.SERVICES.getName());
            this.serverNodeDistributionService = services.getServerNodeDistributionService();

            IpslaDashboardRequest dashboardRequest = (IpslaDashboardRequest) jobMap.get(IpslaJobParams.REQUEST.getName());
            UserDeviceAccess userDeviceAccess = (UserDeviceAccess) jobMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());

            // Users with all-view access leave this null, so they all share one cache entry.
            // Restricted users get entries keyed by username because their device lists differ.
            String restrictedViewAccessUsername = null;
            if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                restrictedViewAccessUsername = userDeviceAccess.getUsername();
            }

            ReportRange range = dashboardRequest.getReportRange();
            DataListener<IpslaDashboardEvent> listener = this.getNotifiedListener(context);
            IpslaDashboardDto2 ipslaDashboardDto2 = null;

            IpslaThresholdSettings thresholdSettings = services.getConfigManager().getIpslaThresholdSettings();

            // The cache key uses the rounded end time, while the query uses the unrounded endDate.
            // So two requests whose end times round to the same value reuse one cached result.
            long endDate = System.currentTimeMillis();
            long endBlock = IpslaReportQueryUtils.roundDownToNearestMinute(MINUTE_WINDOW, endDate);
            IpslaDashboardCacheKey ipslaDashboardCacheKey = new IpslaDashboardCacheKey(range, new Date(endBlock), thresholdSettings, restrictedViewAccessUsername);

            IpslaDashboardCache ipslaDashboardCache = (IpslaDashboardCache) jobMap.get(IpslaJobParams.DASHBOARD_CACHE.getName());
            // A cached value is skipped when the request asks to requery, even if an entry for
            // this key exists.
            if (ipslaDashboardCache.hasValue(ipslaDashboardCacheKey) && !dashboardRequest.shouldRequery()) {
                ipslaDashboardDto2 = ipslaDashboardCache.getValue(ipslaDashboardCacheKey);
                LOGGER.debug("using cached data");
            } else {
                LOGGER.debug("performing new query");
                // The start is derived from the range and the unrounded end, then rounded with the
                // same window; the end stays unrounded for the query.
                long startDate = IpslaReportQueryUtils.createStartDate(range, endDate);
                startDate = IpslaReportQueryUtils.roundDownToNearestMinute(MINUTE_WINDOW, startDate);
                List<DeviceSerial> deviceSerials = new ArrayList<>();
                // Restricted users are queried only for their view devices; everyone else for
                // every historical device serial.
                if (!userDeviceAccess.getEffectiveAllViewAccess()) {
                    deviceSerials.addAll(userDeviceAccess.getViewDevices());
                } else {
                    deviceSerials.addAll(getAllSerials());
                }
                ipslaDashboardDto2 = new IpslaDashboardDto2(startDate, endDate);

                // The cache is updated only after the combined query returns without throwing. Any
                // exception becomes a JobExecutionException, and the finally block still runs.
                try {
                    queryDashboardCombined(ipslaDashboardDto2, startDate, endDate, deviceSerials, MINUTE_WINDOW, thresholdSettings);
                    ipslaDashboardCache.update(ipslaDashboardCacheKey, ipslaDashboardDto2);
                } catch (Exception e) {
                    throw new JobExecutionException(e);
                }
            }

            IpslaDashboardOverallEvent event = new IpslaDashboardOverallEvent();
            // The event carries either the interrupted flag or the dashboard, never both.
            if (isInterrupted) {
                event.setInterrupted(true);
            } else {
                event.setDto(ipslaDashboardDto2);
            }

            listener.dataFired(event);
        } finally {
            SSPIpslaDashboardManager manager = (SSPIpslaDashboardManager) jobMap.get(IpslaJobParams.SSP_DASHBOARD.getName());
            Object actualListener = jobMap.get(IpslaJobParams.ACTUAL_LISTENER.getName());
            // Detaches the listener from the manager once the job ends, whether or not its event
            // was fired.
            if (actualListener != null) {
                manager.removeRecipient(actualListener);
            }
            // Lets a caller that waits on the latch resume once the job ends, including after a
            // failure, because it is counted down in finally.
            CountDownLatch doneLatch = (CountDownLatch) jobMap.get(IpslaJobParams.DONE_LATCH.getName());
            if (doneLatch != null) {
                doneLatch.countDown();
            }
        }
    }

    /**
     * Sends one complete-health request covering every device serial and system test, and waits
     * for the node results. It then merges them into running totals and three maps, fills gaps in
     * the time series, and stores everything on the given dto.
     */
    private void queryDashboardCombined(IpslaDashboardDto2 dto, long startDate, long endDate, List<DeviceSerial> deviceSerials, int minuteWindow, IpslaThresholdSettings thresholdSettings) {
        // The start time is taken only when debug logging is on; otherwise it stays 0 and the
        // elapsed-time suppliers are never evaluated.
        long debugStartTime = (LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0);
        LOGGER.debug("*********************************");
        LOGGER.debug("Dashboard job started: ");

        // The request is registered under its id before process() so interrupt() can cancel it
        // while it runs, and removed once process() returns.
        UUID requestId = serverNodeDistributionService.generateRequestId();

        NodeIpslaCompleteHealthRequest request = new NodeIpslaCompleteHealthRequest(new Date(startDate), new Date(endDate), deviceSerials, getAllIpSlaSystemTests(),
                minuteWindow, thresholdSettings);
        currentRequests.put(requestId, request);
        Collection<NodeResult> results = serverNodeDistributionService.process(requestId, request);
        currentRequests.remove(requestId);

        long totalPassCount = 0;
        long totalWarningCount = 0;
        long totalErrorCount = 0;

        // IPSLA types
        Map<IpSla.Type, IpslaDashboardBlock> typeMap = new HashMap<>();
        // chart block data
        Map<Long, IpslaDashboardBlock> timeSeriesMap = new HashMap<>();

        // System test blocks
        Map<String, IpslaDashboardSystemBlock> systemBlockMap = new HashMap<>();

        List<IpSlaSystemTest> systemTests = getAllIpSlaSystemTests();

        // Map for instance back to system test name
        Map<IpslaTestHealthItem, String> healthItemSystemTestNameMap = new HashMap<>();
        // Builds a lookup from (serial, type, test id) to the owning system test's name. If the
        // same test appears under several system tests, the last one put wins.
        for (IpSlaSystemTest systemTest : systemTests) {
            for (Map.Entry<DeviceSerial, IpSlaDeviceConfigurationStatus> deviceTest : systemTest.getConfiguredTests().entrySet()) {
                DeviceSerial serial = deviceTest.getKey();
                IpSlaDeviceConfigurationStatus configStatus = deviceTest.getValue();
                List<IpSla> tests = configStatus.getIpSlaTests();
                for (IpSla test : tests) {
                    IpslaTestHealthItem key = new IpslaTestHealthItem(serial, test.getType(), test.getId());
                    healthItemSystemTestNameMap.put(key, systemTest.getName());
                }
            }
        }

        // The elapsed time is passed as a Supplier so it is computed only if the debug message is
        // actually logged.
        LOGGER.debug("Dashboard job result returned: {}", new Supplier[]{() -> System.currentTimeMillis() - debugStartTime});
        for (NodeResult result : results) {
            // Results of any other type are ignored. Results from several nodes feed the same
            // totals and maps, so their counts add up.
            if (result instanceof IpslaCompleteHealthResult) {
                IpslaCompleteHealthResult completeHealthResult = (IpslaCompleteHealthResult) result;

                // ********************************************************************
                // *********************** Overall totals *****************************
                // ********************************************************************
                Map<IpslaTestHealthItem, IpslaAggregateItem> testDataMap = completeHealthResult.getTestDataMap();
                // Each item's counts go into the overall totals and into its type's block. For
                // example, two items of one type with pass counts 3 and 5 leave that type's block
                // with a pass count of 8.
                for (IpslaAggregateItem item : testDataMap.values()) {
                    long passCount = item.getPassCount();
                    long warningCount = item.getWarningCount();
                    long errorCount = item.getErrorCount();
                    totalPassCount += passCount;
                    totalWarningCount += warningCount;
                    totalErrorCount += errorCount;

                    IpSla.Type type = item.getType();
                    IpslaDashboardBlock typeBlock = typeMap.get(type);
                    if (typeBlock != null) {
                        typeBlock.setPassCount(typeBlock.getPassCount() + passCount);
                        typeBlock.setWarningCount(typeBlock.getWarningCount() + warningCount);
                        typeBlock.setErrorCount(typeBlock.getFailCount() + errorCount);
                    } else {
                        typeBlock = new IpslaDashboardBlock();
                        typeBlock.setPassCount(passCount);
                        typeBlock.setWarningCount(warningCount);
                        typeBlock.setErrorCount(errorCount);
                    }
                    typeMap.put(item.getType(), typeBlock);

                    // look up the system test name for this item and add its counts
                    // to that system test's block; the match may not exist
                    if (healthItemSystemTestNameMap.get(item) != null) {
                        String systemName = healthItemSystemTestNameMap.get(item);
                        item.setSystemTestName(systemName);
                        IpslaDashboardSystemBlock systemBlock = systemBlockMap.get(systemName);
                        if (systemBlock != null) {
                            systemBlock.setPassCount(systemBlock.getPassCount() + item.getPassCount());
                            systemBlock.setWarningCount(systemBlock.getWarningCount() + item.getWarningCount());
                            systemBlock.setErrorCount(systemBlock.getFailCount() + item.getErrorCount());
                        } else {
                            systemBlock = new IpslaDashboardSystemBlock(systemName);
                            systemBlock.setPassCount(item.getPassCount());
                            systemBlock.setWarningCount(item.getWarningCount());
                            systemBlock.setErrorCount(item.getErrorCount());
                        }
                        systemBlockMap.put(systemName, systemBlock);
                    }
                }

                // ********************************************************************
                // ********************* Time-series chart data ***********************
                // ********************************************************************
                // 1. build data structure mapped by start date of block that has pass,
                // warning and error totals
                Map<Long, IpslaHealthItem> timeSeriesDataMap = completeHealthResult.getTimeSeriesDataMap();
                // Keys are block start times in milliseconds, and each block ends one window
                // later. With a window of 5, a block starting at 0 ends at 300000. Blocks with the
                // same start from different nodes are summed into one.
                for (Map.Entry<Long, IpslaHealthItem> entry : timeSeriesDataMap.entrySet()) {
                    Long date = entry.getKey();
                    Long end = date + (minuteWindow * 60L * 1000L);
                    IpslaDashboardBlock block = timeSeriesMap.get(date);
                    if (block == null) {
                        block = new IpslaDashboardBlock();
                        block.setPeriod(date, end);
                    }

                    IpslaHealthItem item = entry.getValue();
                    block.setPassCount(block.getPassCount() + item.getPassCount());
                    block.setWarningCount(block.getWarningCount() + item.getWarningCount());
                    block.setErrorCount(block.getFailCount() + item.getErrorCount());

                    timeSeriesMap.put(date, block);
                }
            }
        }

        // 2. iterate data structure filling in the missing minuteWindow entries
        fillDataBlockMap(timeSeriesMap, minuteWindow);

        // set all totals on the dashboardDto
        dto.setPassCount(totalPassCount);
        dto.setWarningCount(totalWarningCount);
        dto.setErrorCount(totalErrorCount);

        // set type block counts on dto
        dto.setTypeBlockMap(typeMap);

        // set time series data on dto
        dto.setTimeSeriesBlockMap(timeSeriesMap);

        // Add in empty block for system tests that have zero data instances for a particular node
        // or multiple nodes
        for (IpSlaSystemTest systemTest : services.getConfigManager().getIpSlaSystemTests()) {
            String name = systemTest.getName();
            if (!systemBlockMap.containsKey(name)) {
                IpslaDashboardSystemBlock block = new IpslaDashboardSystemBlock(name);
                systemBlockMap.put(name, block);
            }
        }

        // set system test data on dto
        dto.setSystemTestBlockMap(systemBlockMap);

        LOGGER.debug("Dashboard job completed: {}", new Supplier[]{() -> System.currentTimeMillis() - debugStartTime});
        LOGGER.debug("=======================================");

    }

    /**
     * Returns a new list, so callers may add to or reorder it without touching the service's
     * collection.
     */
    public List<DeviceSerial> getAllSerials() {
        Collection<DeviceSerial> serials = services.getHistoricalDeviceInfoService().getAllHistoricalDeviceSerials();
        return new ArrayList<>(serials);
    }

    /**
     * Copies the configured system tests into a new list on each call.
     */
    private List<IpSlaSystemTest> getAllIpSlaSystemTests() {
        Collection<IpSlaSystemTest> systemTests = services.getConfigManager().getIpSlaSystemTests();
        return new ArrayList<>(systemTests);
    }

    /**
     * Adds empty blocks for missing window steps strictly between the earliest and latest existing
     * keys; nothing is added before the first or after the last. For example, with keys 0, 300000
     * and 1200000 and a 5-minute window, the loop checks 300000 (present), adds 600000 and 900000,
     * and stops at 1200000 because it is not less than the last key.
     */
    private void fillDataBlockMap(Map<Long, IpslaDashboardBlock> dataMap, int minuteWindow) {
        long increment = minuteWindow * 60L * 1000L;
        List<Long> dates = new ArrayList<Long>();
        dates.addAll(dataMap.keySet());
        // With one block or none there is nothing to fill.
        if (dates.size() > 1) {
            // Sorting makes the first element the earliest start and the last element the latest,
            // which bound the loop.
            Collections.sort(dates);
            Long current = dates.get(0);
            Long next = current + increment;
            while (next < dates.get(dates.size() - 1)) {
                // The membership test uses the original key list; added keys fall between its
                // values, so they never affect the check.
                if (!dates.contains(next)) {
                    IpslaDashboardBlock item = new IpslaDashboardBlock();
                    item.setPeriod(next, next + increment);
                    dataMap.put(next, item);
                }
                next += increment;
            }
        }
    }
}
