/*
 * Exposes REST endpoints under /wanCapacity that read and change the WAN capacity planning custom
 * threshold settings held by an injected manager: an on/off flag and a list of ranked threshold
 * configs. Each handler passes storage to the manager. After a write, the handler builds its
 * response by reading the manager again, so the caller sees the stored state rather than an echo
 * of its request. The POST and DELETE handlers require the MANAGE_REPORTS capability, while the
 * GET handlers carry no capability annotation. Config lists pass through the util class for
 * validation and for conversion in both directions.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdConfig;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdManager;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdManagerUtil;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.requests.reporting.WanCapacityPlanningCustomThresholdConfigRequest;
import com.melritix.lanet.server.rest.requests.reporting.WanCapacityPlanningCustomThresholdConfigsRequest;
import com.melritix.lanet.server.rest.requests.reporting.WanCapacityPlanningUseCustomThresholdRequest;
import com.melritix.lanet.server.rest.responses.reporting.WanCapacityPlanningCustomThresholdConfigsResponse;
import com.melritix.lanet.server.rest.responses.reporting.WanCapacityPlanningUseCustomThresholdResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * config endpoint to config wan capacity planning user defined thresholds.
 */
@Api(value = "/wanCapacity", description = "Endpoint to config the wan capacity planning user defined thresholds.")
@Path("/wanCapacity")
public class WanCapacityPlanningController {

    private static Logger LOGGER = LogManager.getLogger();

    /**
     * Injected by JAX-RS; it holds both the flag and the config list that the handlers here read
     * and write.
     */
    @Context
    WanCapacityPlanningCustomThresholdManager wanCapacityPlanningCustomThresholdManager;

    /**
     * Used only to build error responses that point back at the failing request.
     */
    @Context
    UriInfo uriInfo;

    @GET
    @ApiOperation("Get if user defined threshold is enabled or not.")
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/useCustomThresholds")
    public WanCapacityPlanningUseCustomThresholdResponse getUseCustomThresholds() {
        return new WanCapacityPlanningUseCustomThresholdResponse(wanCapacityPlanningCustomThresholdManager.getUseCustomThreshold());
    }

    @POST
    @ApiOperation("Update the flag related to use user defined thresholds.")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/useCustomThresholds")
    @CapabilitiesAllowed(Capability.MANAGE_REPORTS)
    public WanCapacityPlanningUseCustomThresholdResponse updateUseCustomThresholds(@ApiParam WanCapacityPlanningUseCustomThresholdRequest request) {
        wanCapacityPlanningCustomThresholdManager.setUseCustomThreshold(request.getUseCustomThreshold());
        // The returned flag is read back from the manager after the write, so it reflects what was
        // stored rather than the value in the request.
        return new WanCapacityPlanningUseCustomThresholdResponse(wanCapacityPlanningCustomThresholdManager.getUseCustomThreshold());
    }

    @GET
    @ApiOperation("Get the user defined thresholds for the wan capacity planning.")
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/configs")
    public WanCapacityPlanningCustomThresholdConfigsResponse getConfigs() {
        List<WanCapacityPlanningCustomThresholdConfig> configs = wanCapacityPlanningCustomThresholdManager.getWanCapacityPlanningCustomThresholdConfigs();
        // Stored configs are validated on every read. A bad stored list is a server-side problem
        // rather than a client error, so it is logged with its contents and mapped to 500 instead
        // of 400.
        if (WanCapacityPlanningCustomThresholdManagerUtil.isNotValidConfig(configs)) {
            LOGGER.error("Invalid wan capacity planning custom threshold config found " + configs);
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Wan Capacity Planning Custom Threshold Config is not valid. Contact ExampleCorp to resolve.", uriInfo);
        }
        return WanCapacityPlanningCustomThresholdManagerUtil.convertToResponse(configs);
    }

    @POST
    @ApiOperation("Update the user defined thresholds for the wan capacity planning.")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/configs")
    @CapabilitiesAllowed(Capability.MANAGE_REPORTS)
    public WanCapacityPlanningCustomThresholdConfigsResponse updateConfigs(WanCapacityPlanningCustomThresholdConfigsRequest request) {

        // The request is rejected with 400 before anything is stored, first unless exactly one
        // default config is present, then if the ranks have gaps. Both checks read each entry's
        // rank through getRank, so the manager never receives a list that fails either rule.
        if (!WanCapacityPlanningCustomThresholdManagerUtil.hasOneDefaultConfig(request.getConfigs(), WanCapacityPlanningCustomThresholdConfigRequest::getRank)) {
            LOGGER.error("Invalid Wan Capacity Planning Threshold configs request." + request);
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The provided Wan Capacity Planning Custom Threshold Config does not have exactly one default config.", uriInfo);

        }
        // Runs only after the default-config check has passed; unlike that check, it does not log
        // the rejected request.
        if (WanCapacityPlanningCustomThresholdManagerUtil.haveMissingRanks(request.getConfigs(), WanCapacityPlanningCustomThresholdConfigRequest::getRank)) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "The provided Wan Capacity Planning Custom Threshold Config has missing values.", uriInfo);
        }

        // The request is converted into stored config objects only after both checks have passed.
        List<WanCapacityPlanningCustomThresholdConfig> requestedConfigs = WanCapacityPlanningCustomThresholdManagerUtil.getWanCapacityPlanningCustomThresholdConfigs(request);
        wanCapacityPlanningCustomThresholdManager.setWanCapacityPlanningCustomThresholdConfigs(requestedConfigs);
        // The response comes from a fresh read of the manager, not from requestedConfigs, so it
        // shows the configs as the manager kept them.
        return WanCapacityPlanningCustomThresholdManagerUtil.convertToResponse(wanCapacityPlanningCustomThresholdManager.getWanCapacityPlanningCustomThresholdConfigs());
    }

    @DELETE
    @ApiOperation("Reset the user defined thresholds for the wan capacity planning.")
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/configs")
    @CapabilitiesAllowed(Capability.MANAGE_REPORTS)
    public WanCapacityPlanningCustomThresholdConfigsResponse deleteConfigs() {
        // After the reset, the response lists whatever configs the manager then holds, so the
        // client sees the post-reset state.
        wanCapacityPlanningCustomThresholdManager.resetConfigs();
        return WanCapacityPlanningCustomThresholdManagerUtil.convertToResponse(wanCapacityPlanningCustomThresholdManager.getWanCapacityPlanningCustomThresholdConfigs());
    }
}
