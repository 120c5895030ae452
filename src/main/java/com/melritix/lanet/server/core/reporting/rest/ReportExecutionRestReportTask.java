/*
 * Runs the report packages of a RestReportExecutionSpec one at a time and gathers each package's
 * result resources or failure, in order, into one RestReportExecutionResults. call stores the
 * report now running in a volatile field, which cancel and getReportInfo read from other threads;
 * cancel also sets a flag that call checks before each package. On cancellation, call throws
 * CancelledException carrying the partial results. If any package failed, it throws
 * RestReportExecutionResultsWrapperException carrying the full results, and it returns them only
 * when no package failed.
 */
package com.melritix.lanet.server.core.reporting.rest;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionTask;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RestReport;
import com.melritix.lanet.server.rest.reports.RestReportExecutionResults;
import com.melritix.lanet.server.rest.reports.RestReportExecutionResults.Result;
import com.melritix.lanet.server.rest.reports.RestReportExecutionSpec;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportExecutionRestReportTask
        implements ReportExecutionTask<RestReportExecutionSpec, RestReportExecutionResults> {
    /**
     * Checked exception thrown by call only when at least one package recorded a failure, so that
     * the caller can still read every package's outcome.
     */
    public static final class RestReportExecutionResultsWrapperException extends Exception {

        private final RestReportExecutionResults executionResult;

        /**
         * Package-private, so only this package builds it, and the result passes through
         * checkNull.
         */
        RestReportExecutionResultsWrapperException(final RestReportExecutionResults _executionResult) {
            ValidationUtils.checkNull(_executionResult);
            this.executionResult = _executionResult;
        }

        public RestReportExecutionResults getExecutionResult() {
            return executionResult;
        }
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The report currently executing. It is volatile so that cancel and getReportInfo on another
     * thread see the latest package's report, and it stays null until call reaches its first
     * package.
     */
    private volatile RestReport restReport;
    /**
     * Set by cancel and polled at the top of each loop pass, so a cancel that arrives between
     * packages stops the run before the next package starts.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean(false);


    @Override
    public RestReportExecutionResults call(final LiveActionUser liveActionUser,
                                           final RestReportExecutionSpec reportExecutionSpec) throws Exception {
        ValidationUtils.checkNull(reportExecutionSpec);

        // Taken once and shared by every results object built below, including the partial ones
        // thrown on cancellation.
        final Instant reportExecutionStartTime = Instant.now();

        // LinkedHashMap keeps the packages in the order they ran, which is the order of the spec's
        // package list.
        final LinkedHashMap<ReportPackageDto, List<Result>> results = new LinkedHashMap<>();

        boolean containsException = false;

        for (final ReportPackageDto reportPackage : reportExecutionSpec.getReportPackages()) {
            if (this.isCancelled.get()) {
                throw new CancelledException(
                        new RestReportExecutionResults(reportExecutionSpec, results, reportExecutionStartTime));
            }

            // Stored before execution so that a concurrent cancel can call cancelExecution on this
            // report.
            this.restReport = reportPackage.getRestReport();

            try {

                // Parameters come from the category's map and are validated against the report's
                // own query parameters and validators before the report runs.
                Map<QueryParameterType<?>, String> parameterMap = ReportFactory
                        .getParameterMap(reportPackage.getReportResource().getReportCategory());

                ParameterUtils
                        .validateParameters(parameterMap, this.restReport.getQueryParameters(),
                                this.restReport.getRequiredValidators());

                final List<AggregationResultsResource> ranResults = this.restReport.executeAndCreateResources();
                // A non-null server name is attached to the result resources as a "Server Name"
                // metadata entry; a null name skips this step.
                String serverName = reportExecutionSpec.getServerNameService().getServerName();
                if (serverName != null) {
                    ReportUtils.injectGenericMetaDataResponse(ranResults,
                            new ReportGenericMetadataResponse("Server Name", serverName));
                }

                results.put(reportPackage, ranResults.stream().map(Result::new).collect(Collectors.toList()));
            } catch (InvalidParametersException e) {
                // Parameter problems are stored as a BAD_REQUEST JsonRestApiException, and the
                // loop goes on to the next package.
                containsException = true;
                LOGGER.warn("Problem validating report parameters '{}: {}", reportPackage.getReportResource().getName(),
                        e);
                JsonRestApiException convertedException = convertToUserFacingException(e);
                results.put(reportPackage, Collections.singletonList(new Result(convertedException)));
            } catch (JsonRestApiException e) {
                containsException = true;
                LOGGER.warn("Problem running report '{}: {}", reportPackage.getReportResource().getName(),
                        e.getUserMessage(), e);
                results.put(reportPackage, Collections.singletonList(new Result(e)));
            } catch (CancellationException e) {
                LOGGER.info("Report '{}' was cancelled", reportPackage.getReportResource().getName());
                throw new CancelledException(
                        new RestReportExecutionResults(reportExecutionSpec, results, reportExecutionStartTime));
            } catch (Exception e) {
                containsException = true;
                LOGGER.warn("Problem running report '{}': {}", reportPackage.getReportResource().getName(),
                        e.getMessage(), e);
                results.put(reportPackage, Collections.singletonList(new Result(e)));
            }

            // Ends the run when the report reports itself cancelled after returning or failing. In
            // that case the thrown partial results already include this package's entry.
            if (this.restReport.wasCancelled()) {
                throw new CancelledException(
                        new RestReportExecutionResults(reportExecutionSpec, results, reportExecutionStartTime));
            }
        }

        final RestReportExecutionResults executionResult = new RestReportExecutionResults(reportExecutionSpec, results,
                reportExecutionStartTime);

        // One failure turns the whole run into a throw. For example, three packages with one
        // failing give three entries, delivered inside the exception rather than as a return
        // value.
        if (containsException) {
            throw new RestReportExecutionResultsWrapperException(executionResult);
        } else {
            return executionResult;
        }
    }

    @Override
    public void cancel() {
        // The flag is set before the report is read, so even with no report running yet, call
        // stops at its next loop check.
        this.isCancelled.set(true);

        // Read once into a local so that the null check and the call act on the same report, even
        // if call replaces the field in between.
        final RestReport localRestReport = this.restReport;
        if (localRestReport != null) {

            localRestReport.cancelExecution();
        }
    }

    @Override
    public String getReportInfo() {
        // Fallback returned before call has stored any report.
        String reportInfo = "ReportReport-unknown";
        final RestReport localRestReport = this.restReport;
        if (localRestReport != null) {
            reportInfo = localRestReport.getClass().getName();
        }
        return reportInfo;
    }

    /**
     * Builds a BAD_REQUEST exception, passing the validation message for both message arguments
     * together with the swagger path from HttpRestApiBundleActivator.
     */
    private static JsonRestApiException convertToUserFacingException(final InvalidParametersException exception) {
        ValidationUtils.checkNull(exception);

        return new JsonRestApiException(Response.Status.BAD_REQUEST, exception.getMessage(), exception.getMessage(),
                HttpRestApiBundleActivator.getSwaggerPath());
    }
}
