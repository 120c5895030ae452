/*
 * Serves the authenticated /cloudLicense REST endpoints for the cloud license lifecycle (trial
 * signup, authenticate, activate, deactivate, refresh) and for per-node cloud monitor
 * configuration. Each endpoint checks its request body, delegates to the injected
 * CloudLicenseFramework or CloudMonitorNodeConfigsManager, and converts the result into a response
 * object. Failures leave through newException as JsonRestApiException. An SlmRestApiException
 * keeps its own status and message. Any other exception is logged and replaced by a 500 with a
 * fixed message, so internal details stay out of the response body.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseStateFailureCause;
import com.melritix.lanet.commons.core.license.LicenseStateOkWarning;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.license.CloudLicenseFramework;
import com.melritix.lanet.server.core.license.CloudLicenseProperties;
import com.melritix.lanet.server.core.license.CloudMonitorNodeConfigsManager;
import com.melritix.lanet.server.core.license.SlmRestApiException;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.LicenseResourceUtils;
import com.melritix.lanet.server.rest.requests.CloudLicenseRequest;
import com.melritix.lanet.server.rest.requests.CloudMonitorNodeRequest;
import com.melritix.lanet.server.rest.requests.CloudMonitorNodesRequest;
import com.melritix.lanet.server.rest.requests.CloudNewTrialLicenseRequest;
import com.melritix.lanet.server.rest.responses.CloudLicenseAuthenticationResponse;
import com.melritix.lanet.server.rest.responses.CloudLicenseResponse;
import com.melritix.lanet.server.rest.responses.CloudMonitorNodeResponse;
import com.melritix.lanet.server.rest.responses.CloudMonitorNodesResponse;
import com.melritix.lanet.server.rest.responses.LiveActionLicenseResponse;
import com.melritix.lanet.server.rest.responses.ResponseUtils;
import com.melritix.lanet.server.rest.responses.StringResponse;

import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All eight endpoints below carry CapabilitiesAllowed(MANAGE_LICENSES) as well as the class-wide
 * AuthenticationRequired, so a caller needs both authentication and that capability.
 */
@Path("/cloudLicense")
@AuthenticationRequired
public class CloudLicenseController {
    /**
     * Bound by JAX-RS from the Authorization header of each request; no method in this class reads
     * it directly.
     */
    @ApiParam(value = "The bearer token for this request", required = true)
    @HeaderParam(HttpHeaders.AUTHORIZATION)
    String authorization;

    /**
     * Read only by newException, to build the URI carried in every error response.
     */
    @Context
    private UriInfo uriInfo;

    @Context
    CloudLicenseFramework cloudLicenseFramework;

    @Context
    NodeManager nodeManager;

    @Context
    CloudMonitorNodeConfigsManager cloudMonitorNodeConfigsManager;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Creates an account and a trial license in one call and returns the license details through
     * toCloudLicenseResponse rather than as a license-check result.
     */
    @POST
    @Path("trialLicenseNewUser")
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public CloudLicenseResponse registerUser(@ApiParam(value = "The data to use for creating an account and generating a trial license", required = true) CloudNewTrialLicenseRequest request) {

        // A missing JSON body arrives as null, so it is rejected with 400 before the framework is
        // called.
        if (request == null) {
            LOGGER.error("Missing request body for /trialLicenseNewUser.");
            throw newException(Status.BAD_REQUEST, "Missing request body");
        }
        try {
            CloudLicenseProperties cloudLicenseProperties = cloudLicenseFramework.registerAndGetTrialLicense(request);
            return toCloudLicenseResponse(cloudLicenseProperties);
        } catch (SlmRestApiException e) {
            // The SLM exception's status is passed through unchanged, so the client sees the
            // status the license service chose rather than a generic 500.
            throw newException(e.getStatus(), e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Unable to create an account due to an unexpected error.", e);
            throw newException(Status.INTERNAL_SERVER_ERROR, "Unable to create an account due to an unexpected error.");
        }
    }

    /**
     * Checks a key and secret and reports the license state without activating it; the response is
     * built from a LicenseCheckResult, the same shape activate returns.
     */
    @POST
    @Path("authenticate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public LiveActionLicenseResponse authenticateLicense(@ApiParam(value = "The key and secret for communicate with SLM", required = true) CloudLicenseRequest request) {
        if (request == null) {
            LOGGER.error("Missing request body for /authenticate.");
            throw newException(Status.BAD_REQUEST, "Missing request body");
        }

        try {
            // The second argument is passed as an empty string; the framework decides how that
            // value is used.
            CloudLicenseProperties cloudLicenseProperties = cloudLicenseFramework.authenticateLicense(request, "");

            // These three containers are created empty for each call and handed to the parse step;
            // this method never reads them afterwards, so only the returned LicenseCheckResult
            // reaches the response.
            Map<JProtectionStateProperty, Object> stateProperties = new HashMap<>();
            Set<LicenseStateFailureCause> licenseFailureCauses = new HashSet<>();
            Set<LicenseStateOkWarning> licenseOkWarnings = new HashSet<>();
            LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = cloudLicenseFramework.parseLicensePropertiesToLicenseCheckResult(cloudLicenseProperties,
                    stateProperties,
                    licenseFailureCauses,
                    licenseOkWarnings,
                    false);

            return new LiveActionLicenseResponse(LicenseResourceUtils.generateLiveActionLicenseResource(licenseCheckResult));
        } catch (SlmRestApiException e) {
            throw newException(e.getStatus(), e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Unable to validate license due to an unexpected error.", e);
            throw newException(Status.INTERNAL_SERVER_ERROR, "Unable to validate license due to an unexpected error.");
        }
    }

    /**
     * Follows the same sequence as authenticateLicense, but calls activateLicense so the framework
     * activates the license rather than only checking it.
     */
    @POST
    @Path("activate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public LiveActionLicenseResponse activate(@ApiParam(value = "Cloud license activation key and secret", required = true) CloudLicenseRequest request) {
        if (request == null) {
            LOGGER.error("Missing request body for /activate.");
            throw newException(Status.BAD_REQUEST, "Missing request body");
        }

        try {
            CloudLicenseProperties cloudLicenseProperties = cloudLicenseFramework.activateLicense(request);

            Map<JProtectionStateProperty, Object> stateProperties = new HashMap<>();
            Set<LicenseStateFailureCause> licenseFailureCauses = new HashSet<>();
            Set<LicenseStateOkWarning> licenseOkWarnings = new HashSet<>();
            LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = cloudLicenseFramework.parseLicensePropertiesToLicenseCheckResult(cloudLicenseProperties,
                    stateProperties,
                    licenseFailureCauses,
                    licenseOkWarnings,
                    false);

            return new LiveActionLicenseResponse(LicenseResourceUtils.generateLiveActionLicenseResource(licenseCheckResult));
        } catch (SlmRestApiException e) {
            throw newException(e.getStatus(), e.getMessage());
        } catch (Exception e) {
            LOGGER.error("Unable to activate the license due to an unexpected error.", e);
            throw newException(Status.INTERNAL_SERVER_ERROR, "Unable to activate the license due to an unexpected error.");
        }
    }

    /**
     * Takes no body; the framework's boolean result decides between a plain success message and a
     * 400.
     */
    @POST
    @Path("deactivate")
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public StringResponse deactivate() {
        try {
            if (!cloudLicenseFramework.deactivateLicense()) {
                // This exception is thrown inside the try, so the catch-all below would otherwise
                // turn it into a 500; the instanceof check there lets it leave as a 400.
                throw newException(Status.BAD_REQUEST, "Failed to deactivate license");
            }
            return new StringResponse("License deactivated successfully.");
        } catch (SlmRestApiException e) {
            // Checked before the generic handler because the more specific catch clause wins,
            // keeping the SLM status.
            throw newException(e.getStatus(), e.getMessage());
        } catch (Exception e) {
            // Let the deliberate failure response above pass through unchanged
            if (e instanceof JsonRestApiException) {
                throw (JsonRestApiException) e;
            }
            LOGGER.error("Unable to deactivate the license due to an unexpected error.", e);
            throw newException(Status.INTERNAL_SERVER_ERROR, "Unable to deactivate the license due to an unexpected error.");
        }
    }

    /**
     * Asks the framework for a fresh license state and returns it in the same response shape as
     * activate. The simple class name, "CloudLicenseController", is passed as the caller label.
     */
    @GET
    @Path("refresh")
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public LiveActionLicenseResponse refreshCloudLicense() {
        try {
            LicenseCheckResult<JProtectionStateProperty> result = cloudLicenseFramework.checkLicenseState(getClass().getSimpleName());
            return new LiveActionLicenseResponse(LicenseResourceUtils.generateLiveActionLicenseResource(result));
        } catch (Exception e) {
            LOGGER.error("License refresh failed.", e);
            throw newException(Status.INTERNAL_SERVER_ERROR, "License refresh failed.");
        }


    }

    /**
     * Returns the manager's current configuration for all nodes with no transformation beyond
     * wrapping it.
     */
    @GET
    @Path("cloudMonitor")
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public CloudMonitorNodesResponse getCloudMonitorNodeConfigurations() {
        return new CloudMonitorNodesResponse(cloudMonitorNodeConfigsManager.getCloudMonitorNodesConfig());
    }

    /**
     * Replaces the cloud monitor configuration with the nodes in the request. The full map is
     * built before the manager is called, so one bad entry aborts the request before any
     * configuration is changed by this method.
     */
    @PUT
    @Path("cloudMonitor")
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public CloudMonitorNodesResponse setCloudMonitorModeConfigurations(@ApiParam(value = "The cloud monitor node configurations", required = true) CloudMonitorNodesRequest request) {
        if (request == null) {
            throw newException(Status.BAD_REQUEST, "Missing request body");
        }

        try {
            // Keyed by node ID, so when two request entries name the same node, the later one
            // overwrites the earlier one.
            Map<NodeId, CloudMonitorNodeConfigsManager.CloudMonitorNodeConfig> cloudMonitorNodeConfigsMap = new HashMap<>();
            for (CloudMonitorNodeRequest cloudMonitorNodeRequest : request.getNodes()) {
                try {
                    // For example, a node ID of "abc" makes UUID.fromString throw
                    // IllegalArgumentException, which the inner catch turns into 400 "Unable to
                    // parse node ID: abc".
                    NodeId nodeId = new NodeId(UUID.fromString(cloudMonitorNodeRequest.getNodeId()));
                    // A well-formed ID that the node manager does not know produces 409 instead of
                    // 400, separating unknown nodes from malformed IDs.
                    NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
                    if (nodeInfo != null) {
                        CloudMonitorNodeConfigsManager.CloudMonitorNodeConfig cloudMonitorNodeConfig =
                                new CloudMonitorNodeConfigsManager.CloudMonitorNodeConfig(nodeInfo, cloudMonitorNodeRequest.getCloudEntityCount(), null);
                        cloudMonitorNodeConfigsMap.put(cloudMonitorNodeConfig.getNodeInfo().getNodeId(), cloudMonitorNodeConfig);
                    } else {
                        throw newException(Status.CONFLICT, "Unknown node ID: " + cloudMonitorNodeRequest.getNodeId());
                    }
                } catch (IllegalArgumentException e) {
                    throw newException(Status.BAD_REQUEST, "Unable to parse node ID: " + cloudMonitorNodeRequest.getNodeId());
                }
            }
            // Called once, with the complete map, after every entry has passed validation.
            cloudMonitorNodeConfigsManager.setCloudMonitorNodeConfigs(cloudMonitorNodeConfigsMap);
            return new CloudMonitorNodesResponse(cloudMonitorNodeConfigsManager.getCloudMonitorNodesConfig());
        } catch (IllegalArgumentException e) {
            throw newException(Status.CONFLICT, e.getMessage());
        }
    }

    /**
     * Two separate try blocks keep the error causes apart: an unparsable path value gives 400,
     * while an IllegalArgumentException from the manager lookup gives 404 carrying the manager's
     * message.
     */
    @GET
    @Path("cloudMonitor/{nodeId}")
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.MANAGE_LICENSES)
    public CloudMonitorNodeResponse getCloudMonitorNodeConfiguration(@ApiParam(value = "The ID of a node from which to request the cloud monitor configuration", required = true) @PathParam("nodeId") String nodeIdString) {
        NodeId nodeId;
        try {
            nodeId = new NodeId(UUID.fromString(nodeIdString));
        } catch (IllegalArgumentException e) {
            throw newException(Status.BAD_REQUEST, "Unable to parse " + nodeIdString + " as a node ID");
        }
        try {
            CloudMonitorNodeConfigsManager.CloudMonitorNodeConfig cloudMonitorNodeConfig = cloudMonitorNodeConfigsManager.getCloudMonitorNodeConfig(nodeId);
            return CloudMonitorNodeResponse.fromCloudMonitorNodeConfig(cloudMonitorNodeConfig);
        } catch (IllegalArgumentException e) {
            throw newException(Status.NOT_FOUND, e.getMessage());
        }
    }

    /**
     * Converts stored license properties, whose dates are longs, into the string-based
     * CloudLicenseResponse. A value of 0 means a date is absent.
     */
    private CloudLicenseResponse toCloudLicenseResponse(CloudLicenseProperties cloudLicenseProperties) {
        ValidationUtils.checkNull(cloudLicenseProperties);

        long startDate = cloudLicenseProperties.getStartDate();
        // The start date is converted even when it is 0; only the end, maintenance and activation
        // dates get the zero check.
        String startDateString = ResponseUtils.convertToStandardTime(startDate);

        long expirationDate = cloudLicenseProperties.getEndDate() != 0 ? cloudLicenseProperties.getEndDate() : 0;
        // An end date of 0 becomes null in the response, not a formatted epoch time, and the
        // maintenance date below is treated the same way.
        String expirationDateString = expirationDate == 0 ? null : ResponseUtils.convertToStandardTime(expirationDate);

        long maintenanceExpirationDate = cloudLicenseProperties.getMaintenanceExpirationDate() != 0 ? cloudLicenseProperties.getMaintenanceExpirationDate() : 0;
        String maintenanceExpirationDateString = maintenanceExpirationDate == 0 ? null : ResponseUtils.convertToStandardTime(maintenanceExpirationDate);

        // Numeric fields are turned into strings, so a max device count of 25 is sent as "25". A
        // missing activation date is sent as an empty string rather than null, unlike the two
        // expiration dates.
        return new CloudLicenseResponse(cloudLicenseProperties.getLicenseNumber(),
                cloudLicenseProperties.getLicenseType(),
                cloudLicenseProperties.getVersion(),
                String.valueOf(cloudLicenseProperties.getMaxDevices()),
                startDateString,
                expirationDateString,
                maintenanceExpirationDateString,
                String.valueOf(cloudLicenseProperties.getExpirationWarningDays()),
                cloudLicenseProperties.getActivationDate() == 0 ? "" : ResponseUtils.convertToStandardTime(cloudLicenseProperties.getActivationDate()));
    }

    private CloudLicenseAuthenticationResponse toCloudLicenseAuthenticationResponse(CloudLicenseProperties cloudLicenseProperties) {
        ValidationUtils.checkNull(cloudLicenseProperties);

        long startDate = cloudLicenseProperties.getStartDate();
        String startDateString = ResponseUtils.convertToStandardTime(startDate);

        long expirationDate = cloudLicenseProperties.getEndDate() != 0 ? cloudLicenseProperties.getEndDate() : 0;
        String expirationDateString = expirationDate == 0 ? null : ResponseUtils.convertToStandardTime(expirationDate);

        long maintenanceExpirationDate = cloudLicenseProperties.getMaintenanceExpirationDate() != 0 ? cloudLicenseProperties.getMaintenanceExpirationDate() : 0;
        String maintenanceExpirationDateString = maintenanceExpirationDate == 0 ? null : ResponseUtils.convertToStandardTime(maintenanceExpirationDate);

        return new CloudLicenseAuthenticationResponse(cloudLicenseProperties.getLicenseNumber(),
                cloudLicenseProperties.getLicenseType(),
                cloudLicenseProperties.getVersion(),
                String.valueOf(cloudLicenseProperties.getMaxDevices()),
                startDateString,
                expirationDateString,
                maintenanceExpirationDateString,
                String.valueOf(cloudLicenseProperties.getExpirationWarningDays()),
                cloudLicenseProperties.getActivationDate() == 0 ? "" : ResponseUtils.convertToStandardTime(cloudLicenseProperties.getActivationDate()),
                cloudLicenseProperties.isActivated());
    }

    /**
     * Builds the exception instead of throwing it, so every caller writes "throw
     * newException(...)". That keeps the compiler aware that control ends there, for example
     * inside switch-free if blocks that must return.
     */
    private JsonRestApiException newException(Status status, String message) {
        // Appends this class's Path value, "/cloudLicense", to the application's base URI. Every
        // error therefore carries the same resource URI whichever endpoint failed.
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(CloudLicenseController.class).build().getPath()).build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
