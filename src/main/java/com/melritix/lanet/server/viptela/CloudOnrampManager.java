/*
 * Polls Cloud onRamp statistics from Viptela vManage in five-minute windows and answers
 * time-series, aggregation and halo queries over the stored data. The constructor builds a
 * CloudOnrampInfluxPersistence and registers a job with ServerApiPollManager whose producer is
 * bulkPollCloudOnrampStats and whose consumer is persistence.accept, so polled lists flow from the
 * API connector into persistence. Each query acquires the shared ShutdownSynchronizer and releases
 * it in finally, and shutdown goes through the same synchronizer before closing persistence and
 * cancelling the job. lastPolledEndTimeMillis advances one window per poll, so successive polls
 * cover adjacent windows.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.site.IndexedDeviceToSiteResolver;
import com.melritix.lanet.commons.core.tagging.IndexedInterfaceToServiceProviderResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.viptela.apiModel.CloudOnrampStatisticsApiModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudOnrampManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Duration POLL_DURATION = Duration.ofMinutes(5);
    private static final String MANAGER_CLOSED_MSG = "Cloud onRamp manager is closed";

    private final ServerApiPollManager serverApiPollManager;
    private final ViptelaConfigManager configManager;
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final CloudOnrampInfluxPersistence persistence;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final InternetProxyManager internetProxyManager;
    /**
     * Zero means no poll has run yet; after each poll it holds the end of the next window to
     * fetch.
     */
    private AtomicLong lastPolledEndTimeMillis = new AtomicLong();
    /**
     * Set during construction by addPollTask and used by shutdown to cancel the job.
     */
    private int jobId;

    public CloudOnrampManager(ServerApiPollManager serverApiPollManager, ViptelaConfigManager configManager,
                               Influx influx, InfluxManager influxManager,
                               UserDefinedEntityProperties userDefinedEntityProperties,
                               SdwanDevicesManager sdwanDevicesManager, InternetProxyManager internetProxyManager) throws InfluxException {
        ValidationUtils.checkNull(serverApiPollManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(influx);
        ValidationUtils.checkNull(influxManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(sdwanDevicesManager);
        ValidationUtils.checkNull(internetProxyManager);
        this.serverApiPollManager = serverApiPollManager;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.internetProxyManager = internetProxyManager;
        this.persistence = new CloudOnrampInfluxPersistence(influx, influxManager, sdwanDevicesManager);
        // Scheduling comes last, after every field it uses is assigned, because the job callbacks
        // read configManager, internetProxyManager and persistence.
        addPollTask();
    }

    public Pair<Recordset, Recordset> getCloudOnrampTSStatistics(long startTimeMillis, long endTimeMillis,
                                                                 CloudOnrampDataFilter filter, TotalDataSortBy totalDataSortBy) throws InfluxException {
        ValidationUtils.checkNull(filter);
        ValidationUtils.checkNull(totalDataSortBy);
        // A false acquire is treated as the manager being closed; a successful acquire is paired
        // with a release in finally so shutdown is not left waiting.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED_MSG);
        }

        try {
            // New resolvers are built from userDefinedEntityProperties on each call rather than
            // kept in fields; the sort order is used only by this time-series query.
            return persistence.getPerformanceTSStatistics(startTimeMillis, endTimeMillis, filter.getDeviceEntityIds(), filter.getInterfaces(),
                    filter.getApplicationNames(), filter.getVpnIds(), totalDataSortBy, new IndexedDeviceToSiteResolver(userDefinedEntityProperties),
                    new IndexedInterfaceToServiceProviderResolver(userDefinedEntityProperties));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public Recordset getCloudOnrampAggregationStatistics(long startTimeMillis, long endTimeMillis, CloudOnrampDataFilter filter) throws InfluxException {
        ValidationUtils.checkNull(filter);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED_MSG);
        }

        try {
            return persistence.getPerformanceAggregationStatistics(startTimeMillis, endTimeMillis, filter.getDeviceEntityIds(), filter.getInterfaces(),
                    filter.getApplicationNames(), filter.getVpnIds(), new IndexedDeviceToSiteResolver(userDefinedEntityProperties),
                    new IndexedInterfaceToServiceProviderResolver(userDefinedEntityProperties));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public Recordset getCloudOnrampHaloStats(long startTimeMillis, long endTimeMillis, CloudOnrampDataFilter filter) throws InfluxException {
        ValidationUtils.checkNull(filter);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED_MSG);
        }

        try {
            // Halo stats take only the device-to-site resolver, while the other three queries also
            // pass an interface-to-service-provider resolver.
            return persistence.getHaloStats(startTimeMillis, endTimeMillis, filter.getDeviceEntityIds(), filter.getInterfaces(),
                    filter.getApplicationNames(), filter.getVpnIds(), new IndexedDeviceToSiteResolver(userDefinedEntityProperties));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public Recordset getCloudOnrampHaloPopupStats(long startTimeMillis, long endTimeMillis, CloudOnrampDataFilter filter) throws InfluxException {
        ValidationUtils.checkNull(filter);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED_MSG);
        }

        try {
            return persistence.getHaloPopupStats(startTimeMillis, endTimeMillis, filter.getDeviceEntityIds(), filter.getInterfaces(),
                    filter.getApplicationNames(), filter.getVpnIds(), new IndexedDeviceToSiteResolver(userDefinedEntityProperties),
                    new IndexedInterfaceToServiceProviderResolver(userDefinedEntityProperties));
        } finally {
            shutdownSynchronizer.release();
        }
    }

    private void addPollTask() {
        long currentTimeMillis = System.currentTimeMillis();
        long normalizedTimeMillis = DateTimeUtils.normalizeTimeBackwardMillis(currentTimeMillis, POLL_DURATION);
        // The delay is the time elapsed since the window boundary: if 10:06:00 normalizes to
        // 10:05:00, the delay is 60000 ms.
        long delayMillis = currentTimeMillis - normalizedTimeMillis;
        // Function.identity() hands the polled list unchanged to persistence::accept, and the job
        // period equals one window.
        jobId = serverApiPollManager.addNewJob(this::bulkPollCloudOnrampStats, Function.identity(),
                persistence::accept, POLL_DURATION.toMillis(), delayMillis);
        LOGGER.info("Cloud onRamp polling scheduled with id: {}", jobId);
    }

    private List<CloudOnrampStatisticsApiModel> bulkPollCloudOnrampStats() {
        ViptelaConfiguration configuration = configManager.getConfiguration();
        // An unconfigured integration returns an empty list without moving the window, so polling
        // starts from the stored position once configured.
        if (configuration == null) {
            LOGGER.info("Not polling cloud onRamp data since Viptela integration is not configured.");
            return new ArrayList<>();
        }

        // The first poll anchors on the current time normalized to the window; getAndAdd returns
        // that anchor as this poll's end and stores the next end, atomically, so concurrent polls
        // get distinct windows. With an anchor of 10:05:00, the first poll fetches 10:00:00 to
        // 10:05:00 and the next fetches 10:05:00 to 10:10:00.
        if (lastPolledEndTimeMillis.get() == 0) { // first call
            lastPolledEndTimeMillis.set(DateTimeUtils.normalizeTimeBackwardMillis(System.currentTimeMillis(), POLL_DURATION));
        }
        long endTime = lastPolledEndTimeMillis.getAndAdd(POLL_DURATION.toMillis());
        long startTime = endTime - POLL_DURATION.toMillis();

        // A new connector is opened for each poll and closed by try-with-resources. Any failure is
        // logged and yields an empty list, and because the window was advanced before the call,
        // later polls do not fetch that window again.
        try (ViptelaApiConnector viptelaApiConnector = new ViptelaApiConnector(configuration, "Cloud onRamp", internetProxyManager.getConfiguration())) {
            List<CloudOnrampStatisticsApiModel> polledData = viptelaApiConnector.getCloudOnrampStatisticsBulk(startTime, endTime);
            LOGGER.info("polled total {} records for {} to {}", polledData.size(), new Date(startTime), new Date( endTime));
            // need to sort ascending
            polledData.sort(Comparator.comparingLong(CloudOnrampStatisticsApiModel::getEntryTime));
            return polledData;
        } catch (Exception e) {
            LOGGER.error("Error polling cloud onRamp data from Viptela vManage", e);
            return new ArrayList<>();
        }
    }

    public void shutdown() {
        // waitForShutdown is called only when shutdown returns true, while persistence shutdown
        // and job cancellation run in either case, so a repeated call repeats them.
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
        persistence.shutdown();
        serverApiPollManager.cancelJob(jobId);
    }
}
