package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntry;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueEntryState;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;
import com.melritix.lanet.server.core.reporting.ReportExecutionUtils;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.controllers.ReportsControllerUtils;
import com.melritix.lanet.server.rest.controllers.RestReportAsyncQueuedResult;
import com.melritix.lanet.server.rest.reports.cachestore.ReportExecutionIdCacheKeyLookup;
import com.melritix.lanet.server.rest.reports.cachestore.RestReportCacheKey;
import com.melritix.lanet.server.rest.reports.cachestore.RestReportCacheManager;
import com.melritix.lanet.server.rest.reports.cachestore.RestReportUniqueDevicesResolver;
import com.melritix.lanet.server.rest.requests.reporting.QueueJobRequest;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoWithParametersResponse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriInfo;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RestReportExecutionManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ReportExecutionManager reportExecutionManager;

    private final JobResultsService jobResultsService;

    private final NotificationService notificationService;

    private final UserIdManager userIdManager;

    private final ReportResultFileGeneratorService reportResultFileGeneratorService;

    private final ServerNameService serverNameService;

    private final RestReportCacheManager restReportCacheManager;

    private final Object idTrackingLock = new Object();

    @GuardedBy("idTrackingLock")
    private final ReportExecutionIdTrackingManager fastlaneReportIdTrackingManager;

    @GuardedBy("idTrackingLock")
    private final ReportExecutionIdCacheKeyLookup fastlaneReportIdToCacheKeyIndex;

    public RestReportExecutionManager(
            final ReportExecutionManager reportExecutionManager,
            final RestReportUniqueDevicesResolver restReportUniqueDevicesResolver,
            final JobResultsService jobResultsService,
            final NotificationService notificationService,
            UserIdManager userIdManager,
            final ReportResultFileGeneratorService reportResultFileGeneratorService,
            final ServerNameService serverNameService
    ) {
        ValidationUtils.checkNull(reportExecutionManager);
        ValidationUtils.checkNull(jobResultsService);
        ValidationUtils.checkNull(notificationService);
        ValidationUtils.checkNull(userIdManager);
        ValidationUtils.checkNull(reportResultFileGeneratorService);
        ValidationUtils.checkNull(serverNameService);

        this.reportExecutionManager = reportExecutionManager;

        this.jobResultsService = jobResultsService;

        this.notificationService = notificationService;

        this.userIdManager = userIdManager;

        this.reportResultFileGeneratorService = reportResultFileGeneratorService;

        this.serverNameService = serverNameService;

        this.restReportCacheManager = new RestReportCacheManager(
                this,
                restReportUniqueDevicesResolver
        );

        this.fastlaneReportIdTrackingManager = new ReportExecutionIdTrackingManager();

        this.fastlaneReportIdToCacheKeyIndex = new ReportExecutionIdCacheKeyLookup();

        // Listen for queue events so that finished fastlane reports are removed from tracking and from the cache
        this.reportExecutionManager.addQueueListener(event -> {
            // Only fastlane REST reports are tracked
            if (ReportExecutionUtils.REST_REPORT_FASTLANE_FILTER.test(event.getEntryState())) {
                ReportExecutionQueueState queueState = event.getEntryState().getQueueState();

                // Determine the action to use for this state change
                ReportExecutionId reportExecutionId = event.getEntryState().getEntry().getReportExecutionId();

                switch (queueState) {
                    case FAILED:
                    case TIMEOUT:
                    case CANCELLED:
                        synchronized (this.idTrackingLock) {
                            // Stop tracking the id
                            this.fastlaneReportIdTrackingManager.removeId(reportExecutionId);

                            // Remove the cache entry
                            RestReportCacheKey restReportCacheKey = this.fastlaneReportIdToCacheKeyIndex.removeLookup(reportExecutionId);

                            if (restReportCacheKey != null) {
                                this.restReportCacheManager.remove(restReportCacheKey);
                            } else {
                                LOGGER.error("Unable to find the cache key for {} so it won't be expired from the cache despite failed execution state of {}",
                                        reportExecutionId,
                                        queueState
                                );
                            }
                        }
                        break;
                    case COMPLETED:
                        // Stop tracking the id, the cached result stays
                        synchronized (this.idTrackingLock) {
                            this.fastlaneReportIdTrackingManager.removeId(reportExecutionId);
                            this.fastlaneReportIdToCacheKeyIndex.removeLookup(reportExecutionId);
                        }
                        break;
                    default:
                        // Do nothing
                }
            }
        });
    }

    /**
     * Queues a report, going through the cache for fastlane priorities or directly otherwise
     *
     * @param liveActionUser the user to use for queuing
     * @param apiToken       the api token to track fastlane executions with
     * @param request        the queue request
     * @return the queued result
     */
    public RestReportAsyncQueuedResult queueAsync(LiveActionUser liveActionUser,
                                                  String apiToken,
                                                  QueueJobRequest request,
                                                  UriInfo uriInfo,
                                                  String remoteAddress,
                                                  List<ReportPackageDto> reportPackages,
                                                  List<ReportInfoWithParametersResponse> fullReportInfoResponses,
                                                  Map<String, Object> globalReportParameters) throws IllegalArgumentException, InvalidSharingConfigException, Exception {
        ValidationUtils.checkNull(request);

        // Determine the priority and if there is a fastlane value
        ReportExecutionPriority priority = ReportsControllerUtils.getPriority(request);
        boolean useFastLaneValue = priority.compareTo(ReportExecutionPriority.FASTLANE_THRESHOLD) >= 0;

        // Fastlane reports go through the cache
        if (useFastLaneValue) {
            synchronized (idTrackingLock) {
                // Queue the item
                Pair<RestReportCacheKey, RestReportAsyncQueuedResult> queueResult = this.restReportCacheManager.queue(liveActionUser,
                        request,
                        uriInfo,
                        remoteAddress,
                        reportPackages,
                        fullReportInfoResponses,
                        globalReportParameters);

                RestReportCacheKey cacheKey = queueResult.getFirst();
                RestReportAsyncQueuedResult queuedResult = queueResult.getSecond();

                if (queuedResult != null) {
                    // Track the ID and add the lookup
                    this.fastlaneReportIdTrackingManager.trackId(queuedResult.getReportExecutionId(), apiToken);
                    this.fastlaneReportIdToCacheKeyIndex.addLookup(queuedResult.getReportExecutionId(), cacheKey);
                }

                // Return the queued result
                return queuedResult;
            }
        } else {
            // Queue without performing any cached actions
            return queueAsyncDirect(
                    liveActionUser,
                    request,
                    uriInfo,
                    remoteAddress,
                    reportPackages,
                    fullReportInfoResponses,
                    globalReportParameters
            );
        }
    }

    /**
     * A direct queue route given a job request.  This will execute the report immediately in the background and will not track any
     * REST API user associated with a job.
     *
     * @return the queued result
     */
    public RestReportAsyncQueuedResult queueAsyncDirect(LiveActionUser liveActionUser,
                                                        QueueJobRequest request,
                                                        UriInfo uriInfo,
                                                        String remoteAddress,
                                                        List<ReportPackageDto> reportPackages,
                                                        List<ReportInfoWithParametersResponse> fullReportInfoResponses,
                                                        Map<String, Object> globalReportParameters) throws IllegalArgumentException, InvalidSharingConfigException {
        return ReportsControllerUtils.queueAsyncReport(
                this.reportExecutionManager,
                this.jobResultsService,
                this.notificationService,
                this.userIdManager,
                this.reportResultFileGeneratorService,
                this.serverNameService,
                liveActionUser,
                request,
                uriInfo,
                remoteAddress,
                reportPackages,
                fullReportInfoResponses,
                globalReportParameters
        );
    }

    /**
     * Gets all queued items visible by the provided user
     *
     * @param liveActionUser the user to use for visibility
     * @return a list of visible queued items
     */
    public List<ReportExecutionQueueEntryState> getQueuedItems(LiveActionUser liveActionUser) {
        ValidationUtils.checkNull(liveActionUser);

        // Get the items
        List<ReportExecutionQueueEntryState> elements = this.reportExecutionManager.getQueuedItems();

        // Return filtered items
        return elements.stream().filter(ReportExecutionUtils.createVisibleFastlaneFilter(liveActionUser)).collect(Collectors.toList());
    }

    /**
     * Cancels a report
     *
     * @param reportExecutionId the id to cancel
     * @param user              the user that is performing the cancel
     */
    public void cancel(ReportExecutionId reportExecutionId, LiveActionUser user, String apiToken, boolean forceCancel) {
        ValidationUtils.checkNull(reportExecutionId);
        ValidationUtils.checkNull(user);
        ValidationUtils.checkNull(apiToken);

        // Store details about what to do with cancellation
        boolean cancelViaUser = true;
        boolean performTrueCancel = false;

        // Check to see if this ID is a fastlane, if so, use the API token, otherwise, cancel directly
        synchronized (this.idTrackingLock) {
            // If it is tracking the ID
            if (this.fastlaneReportIdTrackingManager.isTrackingId(reportExecutionId)) {
                // Tell it to stop tracking, and if fully removed, do the cancel
                if (this.fastlaneReportIdTrackingManager.stopTrackingId(reportExecutionId, apiToken) || forceCancel) {
                    // Indicate to perform a true cancel
                    performTrueCancel = true;

                    // Make sure to cancel via the API, not the user
                    cancelViaUser = false;

                    // Get the lookup
                    RestReportCacheKey restReportCacheKey = this.fastlaneReportIdToCacheKeyIndex.removeLookup(reportExecutionId);

                    if (restReportCacheKey != null) {
                        this.restReportCacheManager.remove(restReportCacheKey);
                    } else {
                        LOGGER.error("Unable to find the cache key for {} so it won't be expired from the cache", reportExecutionId);
                    }

                    // Remove the execution ID
                    this.fastlaneReportIdTrackingManager.removeId(reportExecutionId);
                }
            } else {
                // Perform a full cancel with no life-cycle issues
                performTrueCancel = true;
                cancelViaUser = !forceCancel;
            }
        }

        // If there was a true cancel to be performed
        if (performTrueCancel) {
            if (cancelViaUser) {
                this.reportExecutionManager.cancel(user, reportExecutionId);
            } else {
                this.reportExecutionManager.cancel(reportExecutionId);
            }
        }
    }

    /**
     * Force-cancels all queued reports in the provided queue.
     *
     * @param queueName the queue name
     * @param user      the user to use if a cancel is sent directly to the report execution manager
     * @param apiToken  the apiToken that is being used for the cancel API
     */
    public void cancelAll(String queueName, LiveActionUser user, String apiToken) {
        ValidationUtils.checkNull(user);
        ValidationUtils.checkEmptyString(queueName);
        ValidationUtils.checkEmptyString(apiToken);

        this.reportExecutionManager.getQueuedItems()
                .stream()
                .filter(queuedItem -> queueName.equalsIgnoreCase(queuedItem.getQueueName()))
                .map(ReportExecutionQueueEntryState::getEntry)
                .map(ReportExecutionQueueEntry::getReportExecutionId)
                .forEach(reportExecutionId -> {
                    try {
                        cancel(reportExecutionId, user, apiToken, true);
                    } catch (IllegalArgumentException iae) {
                        LOGGER.info("Unable to cancel report execution with execution ID: {}, job id was not valid", reportExecutionId);
                    }
                });
    }
}
