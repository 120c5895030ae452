/*
 * Serves the /reports endpoints: it lists report descriptions (all or only dynamic), cancels
 * queued or running reports, and assesses a report request before it runs. Cancellation always
 * goes through the private cancel method. It first asks runningReportsManager, and if that does
 * not claim the ticket, it treats the ticket as a UUID execution id for
 * restReportExecutionManager. Assessment validates the request into a ReportPackageDto, then fills
 * the response step by step: data source and bin interval, record count when applicable, and
 * long-term status. Errors are thrown as JsonRestApiException from jsonException, which ties each
 * error to this controller's base URI.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.InvalidReportCategoryException;
import com.melritix.lanet.server.core.reporting.ReportAssessmentUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersWithParameterValidationResultsException;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportHrefGenerator;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.reports.RestReportExecutionManager;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;
import com.melritix.lanet.server.rest.requests.ReportExecutionQueueRequest;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.responses.ReportAssessmentResponse;
import com.melritix.lanet.server.rest.responses.reporting.MultipleReportInfoResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportCancellationResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import org.apache.logging.log4j.Logger;

@Api(value = "/reports", description = "The base for all reports")
@Path("/reports")
public class ReportsController extends AuthenticatedController {
    /**
     * Records every cancel request, with the ticket, the username and the force flag, before any
     * cancellation is attempted.
     */
    private static final Logger REST_API_LOGGER = SDFLoggerUtil.getRestApiLogger();

    /**
     * Shared as the Swagger summary of all four single-report cancel endpoints so their
     * documentation stays identical.
     */
    private static final String CANCEL_DESCRIPTION = "Cancels the job for a queued or running report";

    @Context
    private Providers providers;

    /**
     * First stop for a cancel; a non-null ReportExecutionId from it means the ticket was handled
     * and the request ends with OK.
     */
    @Context
    private RunningReportsManager runningReportsManager;

    @Context
    private ReportExecutionManager reportExecutionManager;

    /**
     * Fallback for tickets that runningReportsManager does not return an id for, and the only path
     * that honours forceCancel; it also performs queue-wide cancels.
     */
    @Context
    private RestReportExecutionManager restReportExecutionManager;

    /**
     * Builds the report listings and is handed to ReportAssessmentUtils so that assessment
     * validates requests against the same report definitions.
     */
    @Context
    private ReportFactory reportFactory;

    /**
     * Used both to build report links and to build the base URI reported inside JSON errors.
     */
    @Context
    private UriInfo uriInfo;

    @Context
    private UserDefinedEntityProperties userDefinedEntityProperties;

    @Context
    private SdfConfigManager sdfConfigManager;

    /**
     * Supplies the long-term config manager, display filter manager, WAN, device-info and
     * node-distribution services that the assessment steps read.
     */
    @Context
    private RemoteServerServices remoteServerServices;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the available reports",
            notes = "This will return all the available reports and the information about the report",
            response = MultipleReportInfoResponse.class)
    public MultipleReportInfoResponse getAllReportsInfo() {
        // Links are generated from the request URI plus this controller's @Path, so they follow
        // whatever base URI the client used.
        ReportHrefGenerator generator = createHrefGenerator();
        MultipleReportInfoResponse allReportResponses = this.reportFactory.getAllReportResponses(generator);
        return allReportResponses;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all dynamic reports",
            notes = "This will return all dynamic reports and the information about the report",
            response = MultipleReportInfoResponse.class)
    @Path("dynamic")
    public MultipleReportInfoResponse getDynamicReportsInfo() {
        ReportHrefGenerator generator = createHrefGenerator();
        MultipleReportInfoResponse dynamicReportResponses = this.reportFactory.getDynamicReportResponses(generator);
        return dynamicReportResponses;
    }

    /**
     * GET, PUT and DELETE on cancel/{id} all run the same non-forced cancel, so clients may use
     * whichever verb they support.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = CANCEL_DESCRIPTION,
            notes = "Returns an OK if the report was signalled for cancellation (regardless of if it exists or not)",
            response = ReportCancellationResponse.class)
    @Path("cancel/{id}")
    public Response cancelReportGet(
            @PathParam("id") String id
    ) {
        return cancel(id);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = CANCEL_DESCRIPTION,
            notes = "Returns an OK if the report was signalled for cancellation (regardless of if it exists or not)",
            response = ReportCancellationResponse.class)
    @Path("cancel/{id}")
    public Response cancelReportPut(
            @PathParam("id") String id
    ) {
        return cancel(id);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = CANCEL_DESCRIPTION,
            notes = "Returns an OK if the report was signalled for cancellation (regardless of if it exists or not)",
            response = ReportCancellationResponse.class)
    @Path("cancel/{id}")
    public Response cancelReportDelete(
            @PathParam("id") String id
    ) {
        return cancel(id);
    }

    /**
     * Admin-only. The force flag matters only when the ticket falls through to
     * restReportExecutionManager, because runningReportsManager.cancel is called without it.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = CANCEL_DESCRIPTION,
            notes = "Forces a cancel on a report, regardless of dependencies. ",
            response = ReportCancellationResponse.class)
    @Path("forceCancel/{id}")
    @RolesAllowed({Role.ADMIN})
    public Response forceCancelReportDelete(
            @PathParam("id") String id
    ) {
        return cancel(id, true);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Cancels all jobs for a given queue",
            notes = "Forces a cancel for all reports in the given queue, regardless of dependencies.",
            response = Response.class)
    @Path("forceCancel")
    @RolesAllowed({Role.ADMIN})
    public Response forceCancelQueue(
            @ApiParam(value = "The name of the report queue to force cancel", required = true) ReportExecutionQueueRequest reportExecutionQueueRequest
    ) {
        // A null body, a null name or an empty name gives 400. A name of only spaces is not empty
        // and passes this check.
        if (reportExecutionQueueRequest == null || reportExecutionQueueRequest.getReportExecutionQueueName() == null || reportExecutionQueueRequest.getReportExecutionQueueName().isEmpty()) {
            throw jsonException(Status.BAD_REQUEST, "Provided queue name was not valid");
        }

        // Runs with the caller's user and API token; unlike the single cancel, there is no null
        // check on the token here.
        restReportExecutionManager.cancelAll(reportExecutionQueueRequest.getReportExecutionQueueName(), getUser(), getApiToken());

        return Response.ok().build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("assess")
    @ApiOperation(value = "assess what a report will do before it is ran",
            response = ReportAssessmentResponse.class)
    public ReportAssessmentResponse assessReport(
            @ApiParam(value = "The report request to assess", required = true) SingleReportPojo request
    ) {
        if (request == null) {
            String message = "The received object is null";
            throw jsonException(Status.BAD_REQUEST, message);
        }

        // The assessment runs as the caller, not as any user named in the request body.
        String user = getUsername();
        // A null user on an authenticated endpoint is treated as a server fault (500), not a
        // client error.
        if (user == null) {
            String message = "Unable to get logged in user";
            throw jsonException(Status.INTERNAL_SERVER_ERROR, message);
        }

        // Declared outside the try so the validation-results catch block can still pass the
        // resolved category.
        ReportCategory reportCategory = null;

        ReportPackageDto reportPackageDto;
        try {
            /**
             * utilize an inner function that transforms the request into the report dto
             * This will verify the request
             * The user that is running the report is the current user not the assessment
             */
            reportCategory = ReportAssessmentUtils.getReportCategory(request.getReportId().getCategory());
            // Validation failures surface as the exceptions caught below. Category and argument
            // errors become 400. Parameter errors instead produce a normal response that carries
            // the error messages.
            reportPackageDto = ReportAssessmentUtils.extractReportPackageDto(reportFactory, request, user);
        } catch (InvalidReportCategoryException e) {
            throw jsonException(Status.BAD_REQUEST, e.getMessage());
        } catch (IllegalArgumentException e) {
            throw jsonException(Status.BAD_REQUEST, e.getMessage());
        } catch (InvalidParametersWithParameterValidationResultsException e) {
            // Per-parameter validation results are attached against the category, so the client
            // can see which parameters failed.
            ReportAssessmentResponse reportAssessmentResponse = new ReportAssessmentResponse(request);
            reportAssessmentResponse.setInvalidParameterValidations(e.getParameterValidationResults(), /* Only valid report category guaranteed to reach here. */reportCategory);
            reportAssessmentResponse.setOverallErrorMessage(e.getMessage());
            return reportAssessmentResponse;
        } catch (InvalidParametersException e) {
            // Parameter errors without per-parameter results carry only the overall message.
            ReportAssessmentResponse reportAssessmentResponse = new ReportAssessmentResponse(request);
            reportAssessmentResponse.setOverallErrorMessage(e.getMessage());
            return reportAssessmentResponse;
        }

        /**
         * Anything for now that is otherwise caught before this should still get caught
         */
        if (reportPackageDto == null) {
            ReportAssessmentResponse reportAssessmentResponse = new ReportAssessmentResponse(request);
            reportAssessmentResponse.setOverallErrorMessage("Unknown error in validation");
            return reportAssessmentResponse;
        }

        /**
         * This is for the DataSource and the BinInterval section of the assessment
         */
        ReportAssessmentResponse reportAssessmentResponse = new ReportAssessmentResponse(request);
        // Must run first, because the data source name it stores decides whether the record-count
        // step below runs.
        reportAssessmentResponse.setDataSourceNameAndBinInterval(
                ReportAssessmentUtils.assessDataSourceNameAndBinInterval(
                        reportPackageDto,
                        remoteServerServices.getServerFlowLongTermReportConfigService().getLongTermReportConfigurationManager(),
                        remoteServerServices.getNfServerServices().getDisplayFilterManager()
                )
        );

        /**
         * This is to acquire the amount of records that this report would do
         */
        if (!"LONGTERM_FLOW_STORE".equals(reportAssessmentResponse.getAssessment().getDataSourceName())) {
            reportAssessmentResponse.setRecordCount(
                    ReportAssessmentUtils.assessRecordCount(
                            reportPackageDto,
                            remoteServerServices.getHistoricalDeviceInfoService(),
                            remoteServerServices.getNfServerServices().getWanService(),
                            remoteServerServices.getServerNodeDistributionService()
                    )
            );
        }

        /**
         * This will add if LongTerm will run aggregate or raw
         */
        reportAssessmentResponse.setLongTermStatus(
                ReportAssessmentUtils.assessLongTermStatus(
                        reportPackageDto,
                        remoteServerServices.getServerFlowLongTermReportConfigService().getLongTermReportConfigurationManager()
                )
        );

        return reportAssessmentResponse;
    }

    private Response cancel(String ticket) {
        // Plain cancels never force, whichever of the three verbs was used.
        return cancel(ticket, false);
    }

    private Response cancel(String ticket, boolean forceCancel) {
        // The ticket is checked for null before the user lookup or any logging.
        ValidationUtils.checkNull(ticket);

        LiveActionUser user = getUser();

        REST_API_LOGGER.info("Report Cancel: {} by {} with forceCancel set to {}", ticket, user.getUsername(), forceCancel);
        // Returns null when this manager does not identify the ticket; the branch below then tries
        // it as a UUID.
        ReportExecutionId executionId = this.runningReportsManager.cancel(user, ticket);

        if (executionId != null) {
            return Response.ok().build();
        } else {
            // might be part of an all
            try {
                // A ticket that is not a UUID (for example "abc") makes fromString throw
                // IllegalArgumentException, which becomes 400 "Provided job id was not valid."
                UUID uuid = UUID.fromString(ticket);
                ReportExecutionId reportExecutionId = new ReportExecutionId(uuid);
                String apiToken = getApiToken();
                // The fallback cancel needs an API token; without one the request fails with 500
                // before any cancel is sent.
                if (apiToken == null) {
                    String message = "Unable to obtain API token for authentication request.";
                    throw jsonException(Status.INTERNAL_SERVER_ERROR, message);
                }

                this.restReportExecutionManager.cancel(reportExecutionId, user, apiToken, forceCancel);
                // OK is returned once the cancel call returns, whether or not a matching execution
                // existed.
                return Response.ok().build();
            } catch (IllegalArgumentException e) {
                throw jsonException(Status.BAD_REQUEST, "Provided job id was not valid.");
            }
        }
    }

    private ReportHrefGenerator createHrefGenerator() {
        // Binds link generation to the current request and to this class, so the links point under
        // /reports.
        ReportHrefGenerator generator = new ReportHrefGenerator(uriInfo, getClass());
        return generator;
    }

    private JsonRestApiException jsonException(Status status, String message) {
        // Joins the request's base URI with this class's @Path value ("/reports"), so every error
        // names the reports API root rather than the exact sub-path that failed.
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(getClass()).build().getPath()).build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
