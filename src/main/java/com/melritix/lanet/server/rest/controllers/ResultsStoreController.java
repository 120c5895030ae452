/*
 * Serves REST endpoints under /reports/results/store that report disk and results-cache usage and
 * read or replace the results storage limit and retention policy. Each handler reads from or
 * writes to the injected services and wraps the result in a response object. For the update
 * endpoints, the response holds what the service returns, not the request. The PUT endpoints and
 * the ranges endpoint carry the MANAGE_DATABASE capability annotation. Every handler turns any
 * exception into a BAD_REQUEST JsonRestApiException that carries the exception message and the API
 * base URI.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.datamanagement.DiskSpaceStatsManager;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.reports.ResultsRetentionPolicy;
import com.melritix.lanet.server.rest.reports.ResultsStoreStorageConfig;
import com.melritix.lanet.server.rest.reports.ResultsStoreUsage;
import com.melritix.lanet.server.rest.requests.ResultsStoreRetentionPolicyRequest;
import com.melritix.lanet.server.rest.requests.ResultsStoreStorageConfigRequest;
import com.melritix.lanet.server.rest.responses.ResultsStoreRetentionPolicyRangesResponse;
import com.melritix.lanet.server.rest.responses.ResultsStoreRetentionPolicyResponse;
import com.melritix.lanet.server.rest.responses.ResultsStoreStorageConfigResponse;
import com.melritix.lanet.server.rest.responses.ResultsStoreUsageResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/reports/results/store")
@Path("/reports/results/store")
public class ResultsStoreController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Source of the raw disk figures: total bytes and usable bytes for the volume behind the
     * results store.
     */
    @Context
    private DiskSpaceStatsManager diskSpaceStatsManager;

    /**
     * Holds the storage limit, the retention policy and the current cached size of stored results.
     */
    @Context
    private JobResultsService jobResultsService;

    /**
     * In this class it is used only to put the API base URI into error responses.
     */
    @Context
    private UriInfo uriInfo;

    public ResultsStoreController() {
    }

    @GET
    @Path("usage")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the current result store usage", notes = "This will return the current result store usage", response = ResultsStoreUsageResponse.class)
    public ResultsStoreUsageResponse getResultStoreUsage() {
        try {
            long totalSpace = diskSpaceStatsManager.getDiskTotalSpace();
            // Used space is derived as total minus usable, so it counts everything on the disk,
            // not just results; for example, 1000 total and 250 usable gives 750 used.
            long usedSpace = totalSpace - diskSpaceStatsManager.getDiskUsableSpace();

            // The cached results size is passed separately from the disk figures, so a client can
            // compare the results share with whole-disk use.
            ResultsStoreUsage usage = new ResultsStoreUsage(totalSpace, usedSpace, jobResultsService.getResultStoreCachedSize());
            return new ResultsStoreUsageResponse(usage);
        } catch (Exception e) {
            // Service failures of any kind, including unexpected ones, are reported as 400 rather
            // than 500.
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo.getBaseUriBuilder().toString());
        }
    }

    @GET
    @Path("config/storage")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets current allocated report results storage limit in Bytes", notes = "This will return the current allocated report results storage limit", response = ResultsStoreStorageConfigResponse.class)
    public ResultsStoreStorageConfigResponse getStorageLimit() {
        try {
            // Returns the limit exactly as the service currently holds it; nothing is computed
            // here.
            return new ResultsStoreStorageConfigResponse(jobResultsService.getStorageConfig());
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo.getBaseUriBuilder().toString());
        }
    }

    @PUT
    @Path("config/storage")
    @CapabilitiesAllowed(Capability.MANAGE_DATABASE)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update current allocated report Storage limit in Bytes", notes = "This will replace allocated report storage limit if validation is successful", response = ResultsStoreStorageConfigResponse.class)
    public ResultsStoreStorageConfigResponse setStorageLimit(
            @ApiParam(value = "New Storage Configuration", required = true) ResultsStoreStorageConfigRequest request) {
        try {
            // Only the report cache storage limit is copied from the request, and validation
            // happens inside the service. The service's returned config is echoed, so the client
            // sees what was actually stored.
            ResultsStoreStorageConfig storageConfig = jobResultsService.updateStorageConfig(new ResultsStoreStorageConfig(request.getReportCacheStorageLimit()));
            return new ResultsStoreStorageConfigResponse(storageConfig);
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo.getBaseUriBuilder().toString());
        }
    }

    @GET
    @Path("config/retention")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the current retention policy for report results", notes = "This will return the current retention policy for report results", response = ResultsStoreRetentionPolicyResponse.class)
    public ResultsStoreRetentionPolicyResponse getRetentionPolicy() {
        try {
            // Read-only view of the current per-category retention days.
            return new ResultsStoreRetentionPolicyResponse(jobResultsService.getRetentionPolicy());
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo.getBaseUriBuilder().toString());
        }
    }

    @GET
    @Path("config/retention/ranges")
    @CapabilitiesAllowed(Capability.MANAGE_DATABASE)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the valid ranges for retention policy for report results", notes = "This will return the valid ranges for retention policy for report results", response = ResultsStoreRetentionPolicyRangesResponse.class)
    public ResultsStoreRetentionPolicyRangesResponse getRetentionPolicyValidRanges() {
        try {
            // Built with no arguments, so the ranges come from the response type itself and not
            // from the current policy or the services.
            return new ResultsStoreRetentionPolicyRangesResponse();
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo.getBaseUriBuilder().toString());
        }
    }

    @PUT
    @Path("config/retention")
    @CapabilitiesAllowed(Capability.MANAGE_DATABASE)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update the current retention policy for report results", notes = "This will replace the current retention policy for report results if validation is successful", response = ResultsStoreRetentionPolicyResponse.class)
    public ResultsStoreRetentionPolicyResponse setRetentionPolicy(
            @ApiParam(value = "New retention policy", required = true) ResultsStoreRetentionPolicyRequest request) {
        try {

            // The three day counts go to the constructor in scheduled, adhoc, shared order;
            // swapping them would silently mix up categories.
            ResultsRetentionPolicy resultsRetentionPolicy = new ResultsRetentionPolicy(request.getScheduledDays(), request.getAdhocDays(), request.getSharedDays());
            // The policy returned by the service, not the request values, goes into the response,
            // so any adjustment the service makes is visible to the caller.
            ResultsRetentionPolicy retentionPolicy = jobResultsService.updateRetentionPolicy(resultsRetentionPolicy);
            return new ResultsStoreRetentionPolicyResponse(retentionPolicy);
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo.getBaseUriBuilder().toString());
        }
    }
}
