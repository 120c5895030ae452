/*
 * Turns the outcome of a queued REST report run into a stored result and a notification for one
 * subject. finished, cancelled and timedOut hand the run's results, with a matching queue state,
 * to storeResults. storeResults builds one response per report package, wraps the responses with
 * metadata in a BufferedResult and saves it through JobResultsService. It then notifies the
 * subject, optionally after generating PDF or CSV attachments asynchronously. error sends wrapped
 * partial results down the same path as FAILED, or otherwise stores an error response; each path
 * that notifies clears the subject's notifiers afterwards unless the run is scheduled.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.notifications.Recipient;
import com.melritix.lanet.server.core.notifications.Subject;
import com.melritix.lanet.server.core.notifications.UnresolvedSharingRecipient;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;
import com.melritix.lanet.server.core.reporting.ReportExecutionResultCallback;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;
import com.melritix.lanet.server.core.reporting.ReportExecutionUtils;
import com.melritix.lanet.server.core.reporting.rest.ReportExecutionRestReportTask;
import com.melritix.lanet.server.core.resultstore.BufferedResult;
import com.melritix.lanet.server.core.resultstore.FileResult;
import com.melritix.lanet.server.core.resultstore.JobMetadata;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.MessageResult;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.resultstore.ResultMetadata;
import com.melritix.lanet.server.core.resultstore.ResultType;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.rest.controllers.ReportsControllerUtils;
import com.melritix.lanet.server.rest.parameters.AggregationResponseType;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.responses.ApiErrorResponse;
import com.melritix.lanet.server.rest.responses.reporting.AggregationMultipleResultsResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportResultResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance serves one run: the sharing and scheduling flags, subject, user and request URI are
 * fixed at construction and read by every callback method.
 */
public abstract class RestReportExecutionResultCallback implements ReportExecutionResultCallback<RestReportExecutionSpec, RestReportExecutionResults> {
    private final static Logger LOGGER = LogManager.getLogger();

    private final NotificationService notificationService;
    private final JobResultsService jobResultsService;
    private final ReportResultFileGeneratorService reportResultFileGeneratorService;

    /**
     * Captured when the callback is constructed and used as the queue time in the metadata of
     * every stored result, whether the run finished, failed, timed out or was cancelled.
     */
    private final Instant queueTime = Instant.now();

    /**
     * Decides the result's visibility (PUBLIC when true, PRIVATE otherwise) and, together with
     * isScheduled, how long the result is kept.
     */
    private final boolean isShared;
    /**
     * When true the result is typed as a scheduled report and notifiers are left in place after
     * notifying; when false they are cleared once the notification is sent.
     */
    private final boolean isScheduled;
    private final Subject subject;
    private final LiveActionUser liveActionUser;
    /**
     * Only used to build response links in ReportsControllerUtils.createResponse, and not
     * null-checked here, unlike the subject and user.
     */
    private final UriInfo uriInfo;

    public RestReportExecutionResultCallback(NotificationService notificationService,
                                             JobResultsService jobResultsService,
                                             boolean isShared,
                                             boolean isScheduled,
                                             Subject subject,
                                             LiveActionUser liveActionUser,
                                             UriInfo uriInfo,
                                             ReportResultFileGeneratorService reportResultFileGeneratorService) {
        ValidationUtils.checkNull(notificationService);
        ValidationUtils.checkNull(jobResultsService);
        ValidationUtils.checkNull(notificationService);
        ValidationUtils.checkNull(subject);
        ValidationUtils.checkNull(liveActionUser);
        ValidationUtils.checkNull(reportResultFileGeneratorService);

        this.notificationService = notificationService;
        this.jobResultsService = jobResultsService;
        this.isShared = isShared;
        this.isScheduled = isScheduled;
        this.subject = subject;
        this.liveActionUser = liveActionUser;
        this.uriInfo = uriInfo;
        this.reportResultFileGeneratorService = reportResultFileGeneratorService;
    }

    @Override
    public void finished(ReportExecutionId reportExecutionId, RestReportExecutionSpec reportExecutionSpec, RestReportExecutionResults result) {
        // Only the id is checked; a null result is accepted and storeResults treats it as nothing
        // to save. The spec argument is not used, because storeResults reads the spec from the
        // result itself.
        ValidationUtils.checkNull(reportExecutionId);
        storeResults(reportExecutionId, ReportExecutionQueueState.COMPLETED, result);
    }

    @Override
    public void cancelled(ReportExecutionId reportExecutionId, RestReportExecutionSpec reportExecutionSpec, RestReportExecutionResults result) {
        ValidationUtils.checkNull(reportExecutionId);
        storeResults(reportExecutionId, ReportExecutionQueueState.CANCELLED, result);
    }

    @Override
    public void timedOut(ReportExecutionId reportExecutionId, RestReportExecutionSpec reportExecutionSpec, RestReportExecutionResults result) {
        ValidationUtils.checkNull(reportExecutionId);
        storeResults(reportExecutionId, ReportExecutionQueueState.TIMEOUT, result);
    }

    /**
     * Shared by the three completion callbacks and by error for wrapped partial results. The state
     * only reaches the metadata, so a cancelled or timed-out run is stored and notified the same
     * way as a completed one.
     */
    private void storeResults(ReportExecutionId reportExecutionId,
                              ReportExecutionQueueState state,
                              RestReportExecutionResults result) {
        ValidationUtils.checkNull(reportExecutionId);
        ValidationUtils.checkNull(state);

        // A null result means no data came back: the id is only logged, nothing is stored and no
        // notification is sent.
        if (result != null) {

            final Set<Recipient> recipientSet = notificationService.getRecipients(subject);
            ImmutablePair<Boolean, Boolean> shouldSendAttachments = getShouldSendAttachments(recipientSet);

            final RestReportExecutionSpec restReportExecutionSpec = result.getExecutionSpec();

            final List<AggregationMultipleResultsResponse<?>> responses = new ArrayList<>();
            final List<ImmutablePair<String, List<AggregationResultsResource>>> resources = new ArrayList<>();

            Map<ReportPackageDto, List<RestReportExecutionResults.Result>> results = result.getResults();
            // Iterates packages in the spec's order rather than the map's, so responses and
            // resources follow the requested order. A package with no entry in the map is logged
            // and left out of both lists.
            for (ReportPackageDto reportPackage : restReportExecutionSpec.getReportPackages()) {
                if (!results.containsKey(reportPackage)) {
                    LOGGER.warn("Missing resulting data for a report package");
                    continue;
                }
                final List<RestReportExecutionResults.Result> ranResults = results.get(reportPackage);
                // Failed results carry a null resource, so this list holds one entry per result,
                // with nulls for failures.
                final List<AggregationResultsResource> resourceList = ranResults.stream()
                        .map(RestReportExecutionResults.Result::getResource).collect(Collectors.toList());
                // Pairs each package's report name with its resources; these pairs are handed to
                // the file generator when attachments are made.
                resources.add(new ImmutablePair<>(reportPackage.getReportResource().getName(), resourceList));
                final RestReport restReport = reportPackage.getRestReport();
                final ReportResource reportResource = reportPackage.getReportResource();
                final List<ReportResultResponse> dataOnlyResponses = new ArrayList<>();
                for (RestReportExecutionResults.Result singleResult : ranResults) {
                    // Each result becomes a detailed response. A null from createResponse is
                    // dropped, so a package can end up with fewer responses than results, or none.
                    final ReportResultResponse response = ReportsControllerUtils.createResponse(singleResult, AggregationResponseType.DETAILED, uriInfo);
                    if (response != null) {
                        dataOnlyResponses.add(response);
                    }
                }

                final ReportInfoResponse reportInfoResponse = ReportFactory.getResponse(reportResource);
                // Maps the report's query parameters through its category's parameter map, so the
                // response echoes the parameters that apply to this report.
                final LinkedHashMap<String, String> restApiParameters = ParameterUtils.getReportParameters(ReportFactory.getParameterMap(reportResource.getReportCategory()), restReport.getQueryParameters());
                final AggregationMultipleResultsResponse<ReportResultResponse> response =
                        new AggregationMultipleResultsResponse<>(reportInfoResponse, restApiParameters, dataOnlyResponses);
                responses.add(response);
            }

            // Fastlane runs get a fixed one-hour lifetime; others follow the retention policy for
            // their scheduled and shared flags.
            final long lifetimeMillis = generateLifetimeMilliseconds(restReportExecutionSpec, isScheduled, isShared);
            // UUID.fromString throws IllegalArgumentException if the execution id is not in UUID
            // form, which ends the callback before anything is saved or notified.
            final ResultMetadata metadata = createMetadata(UUID.fromString(reportExecutionId.getIdentifierString()),
                    restReportExecutionSpec.getName(),
                    liveActionUser.getUsername(),
                    queueTime,
                    result.getReportExecutionStartTime(),
                    lifetimeMillis,
                    state,
                    ReportExecutionUtils.extractQueueName(result.getExecutionSpec()));

            final BufferedResult bufferedResult = new BufferedResult(metadata, responses);

            // Any exception from setResult is logged rather than propagated, and this flag records
            // the outcome so the subject is still notified either way.
            boolean resultSaved = false;
            try {
                jobResultsService.setResult(bufferedResult, liveActionUser.getUsername());
                resultSaved = true;
            } catch (Exception e) {
                LOGGER.error("Unable to save the result for id " + reportExecutionId + " to the disk", e);
            }

            // If the report result was successfully stored on local disk
            if (resultSaved) {
                boolean shouldSendPdf = shouldSendAttachments.getFirst();
                boolean shouldSendCsv = shouldSendAttachments.getSecond();

                // A single sharing recipient asking for a PDF or a CSV turns on attachment
                // generation. The two flags are passed separately, so only the requested formats
                // are made.
                if (shouldSendPdf || shouldSendCsv) {
                    // Runs when the asynchronous generation completes, so notifying and clearing
                    // happen there and not before this method returns. An empty file list is
                    // reported as a message result wrapping the stored result instead of a file
                    // result.
                    Consumer<FileResult> fileResultConsumer = fileResult -> {
                        ValidationUtils.checkNull(fileResult);
                        if (!fileResult.getFileList().isEmpty()) {
                            notificationService.sendNotification(subject, fileResult);
                        } else {
                            MessageResult messageResult = new MessageResult(bufferedResult, "Problem generating file attachments.");
                            notificationService.sendNotification(subject, messageResult);
                        }
                        // Clearing comes after sending so the notification still reaches the
                        // subject's current notifiers.
                        if (!isScheduled) {
                            notificationService.clearNotifiers(subject);
                        }
                    };
                    reportResultFileGeneratorService.generateFileResultAsync(bufferedResult,
                            resources,
                            shouldSendPdf,
                            shouldSendCsv,
                            fileResultConsumer,
                            extractUserDefinedReportNames() );
                } else {
                    // Without attachments the stored buffered result itself is the notification
                    // payload.
                    notificationService.sendNotification(subject, bufferedResult);
                    if (!isScheduled) {
                        notificationService.clearNotifiers(subject);
                    }
                }
            } else {
                // When saving failed, the subject is told through a NotCompletedException carrying
                // the unsaved result and a new exception describing the save failure.
                notificationService.sendNotification(
                        subject,
                        new NotCompletedException(
                                reportExecutionId,
                                restReportExecutionSpec,
                                bufferedResult,
                                new Exception("Unable to save the result to disk.")));
                if (!isScheduled) {
                    notificationService.clearNotifiers(subject);
                }
            }
        } else {
            LOGGER.info("No result for " + reportExecutionId + " so nothing was saved.");
        }
    }

    @Override
    public void error(ReportExecutionId reportExecutionId, RestReportExecutionSpec reportExecutionSpec, Exception exception) {
        ValidationUtils.checkNull(reportExecutionId);
        ValidationUtils.checkNull(reportExecutionSpec);
        ValidationUtils.checkNull(exception);

        // Results gathered before a failure arrive wrapped in this exception type. They are stored
        // and notified through the normal path with state FAILED, so the partial data is kept.
        if (exception instanceof ReportExecutionRestReportTask.RestReportExecutionResultsWrapperException) {
            RestReportExecutionResults executionResult = ((ReportExecutionRestReportTask.RestReportExecutionResultsWrapperException) exception).getExecutionResult();
            storeResults(reportExecutionId, ReportExecutionQueueState.FAILED, executionResult);
        } else {

            // Any other exception has no results: the metadata uses the placeholder start time and
            // the stored body is an error response built from the exception.
            final String name = reportExecutionSpec.getName();
            final String queueName = ReportExecutionUtils.extractQueueName(reportExecutionSpec);
            final long lifetimeMillis = generateLifetimeMilliseconds(reportExecutionSpec, isScheduled, isShared);
            final ResultMetadata metadata = createMetadata(UUID.fromString(reportExecutionId.getIdentifierString()),
                    name,
                    liveActionUser.getUsername(),
                    queueTime,
                    ResultMetadata.EXECUTION_START_TIME_DUMMY_VALUE,
                    lifetimeMillis,
                    ReportExecutionQueueState.FAILED,
                    queueName);

            final ApiErrorResponse jsonErrorResponse = ReportsControllerUtils.createErrorResponse(exception);

            final BufferedResult bufferedResult = new BufferedResult(metadata, jsonErrorResponse);
            // A failed save is only logged here. Unlike storeResults, the subject is notified with
            // the original exception whether or not the save worked.
            try {
                jobResultsService.setResult(bufferedResult, liveActionUser.getUsername());
            } catch (Exception e) {
                LOGGER.error("Unable to save the result for id " + reportExecutionId + " to the disk", e);
            }

            notificationService.sendNotification(subject, new NotCompletedException(reportExecutionId, reportExecutionSpec, bufferedResult, exception));
            if (!isScheduled) {
                notificationService.clearNotifiers(subject);
            }

        }
    }

    private long generateLifetimeMilliseconds(RestReportExecutionSpec spec, boolean isScheduled, boolean isShared) {
        ValidationUtils.checkNull(spec);
        // A priority equal to FASTLANE_THRESHOLD compares as 0 and so also gets the fixed
        // lifetime, whatever the flags.
        if (spec.getPriority().compareTo(ReportExecutionPriority.FASTLANE_THRESHOLD) >= 0) {
            // Casting the first factor makes the whole product long arithmetic: 1 × 60 × 60 × 1000
            // = 3,600,000 ms.
            return (long) 1 * 60 * 60 * 1000; // 1 hour
        }
        return ResultsStorePurgingUtils.generateLifetimeMilliseconds(isScheduled, isShared, jobResultsService.getRetentionPolicy());
    }


    /**
     * Called once for each ResultMetadata built here, and its value is stored with that result.
     */
    protected abstract JobMetadata getJobMetadata();
    /**
     * Passed to the file generator with the resources when attachments are requested.
     */
    protected abstract List<String> extractUserDefinedReportNames();

    /**
     * Returns (sendPdf, sendCsv). Only UnresolvedSharingRecipient entries contribute, and other
     * recipient types are ignored. A null or empty set yields (false, false).
     */
    private ImmutablePair<Boolean, Boolean> getShouldSendAttachments(Set<Recipient> recipients) {
        if (recipients == null) {
            return new ImmutablePair<>(false, false);
        }

        boolean sendPdf = false;
        boolean sendCsv = false;

        final List<SharingConfig> configs = recipients.stream()
                .filter(UnresolvedSharingRecipient.class::isInstance)
                .map(UnresolvedSharingRecipient.class::cast)
                .map(UnresolvedSharingRecipient::getSharingConfigs)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // A flag turns on if any config asks for it and never turns off again, and null counts as
        // no. For example, configs (pdf=true, csv=null) and (pdf=false, csv=true) give (true,
        // true).
        for (SharingConfig config : configs) {
            Optional<Boolean> attachPdf = Optional.ofNullable(config.getAttachPdf());
            if (attachPdf.isPresent() && attachPdf.get()) {
                sendPdf = true;
            }
            Optional<Boolean> attachCsv = Optional.ofNullable(config.getAttachCsv());
            if (attachCsv.isPresent() && attachCsv.get()) {
                sendCsv = true;
            }
        }

        return new ImmutablePair<>(sendPdf, sendCsv);
    }

    /**
     * lifetimeSecondsMillis holds milliseconds and is added to the insertion time to get the
     * expiry. name and queueName are not null-checked.
     */
    private ResultMetadata createMetadata(UUID jobId,
                                          String name,
                                          String username,
                                          Instant queueTime,
                                          Instant reportExecutionStartTime,
                                          long lifetimeSecondsMillis,
                                          ReportExecutionQueueState state,
                                          String queueName) {
        ValidationUtils.checkNull(jobId);
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(queueTime);
        ValidationUtils.checkNull(reportExecutionStartTime);

        // The insertion time is taken at storage, so the lifetime counts from when the result is
        // stored and not from queueing. For example, a fastlane result inserted at time T expires
        // at T plus 3,600,000 ms.
        final Instant insertionTime = Instant.now();
        final Instant expirationTime = insertionTime.plusMillis(lifetimeSecondsMillis);
        // Visibility and result type come from this callback's own flags, and priority is derived
        // from the queue name rather than read from the spec.
        final ResultMetadata metadata = new ResultMetadata(5,
                jobId,
                name,
                queueTime,
                reportExecutionStartTime,
                insertionTime,
                expirationTime,
                username,
                isShared ? ResultVisibility.PUBLIC : ResultVisibility.PRIVATE,
                state,
                queueName,
                ReportExecutionUtils.getPriority(queueName),
                isScheduled ? ResultType.SCHEDULED_REPORT : ResultType.AD_HOC_REPORT,
                getJobMetadata());

        return metadata;
    }


    /**
     * Used as a notification payload rather than thrown: it bundles the run id, its spec, the
     * buffered result and the underlying failure. As an inner class, each instance keeps a
     * reference to the callback that created it. The failure is held in a field and is not passed
     * on as the exception's cause.
     */
    public class NotCompletedException extends Exception {
        private final ReportExecutionId reportExecutionId;
        private final ReportExecutionSpec<?> reportExecutionSpec;
        private final BufferedResult result;
        private final Exception exception;

        public NotCompletedException(ReportExecutionId reportExecutionId,
                                     ReportExecutionSpec<?> reportExecutionSpec,
                                     BufferedResult result,
                                     Exception exception) {
            // All four parts are required, and a null in any of them fails construction.
            ValidationUtils.checkNull(reportExecutionId);
            ValidationUtils.checkNull(reportExecutionSpec);
            ValidationUtils.checkNull(result);
            ValidationUtils.checkNull(exception);

            this.reportExecutionId = reportExecutionId;
            this.reportExecutionSpec = reportExecutionSpec;
            this.result = result;
            this.exception = exception;
        }

        public ReportExecutionId getReportExecutionId() {
            return reportExecutionId;
        }

        public ReportExecutionSpec<?> getReportExecutionSpec() {
            return reportExecutionSpec;
        }

        public BufferedResult getResult() {
            return result;
        }

        public Exception getException() {
            return exception;
        }
    }
}
