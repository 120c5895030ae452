/*
 * Serves the /pxgrid REST endpoints that manage the pxGrid connection: saving and validating the
 * provider configuration, reading and clearing it, creating an account, and querying stored
 * endpoint session records. Configuration work goes through the injected PxGridConnectionManager,
 * while endpoint session queries go to PxGridSessionStorageManager. Incoming PxGridConfigRequest
 * objects are converted to PxGridProviderConfig before use, and configurations are turned back
 * into PxGridConfigResponse objects that carry the manager's current connection status. Failures
 * are reported by throwing a JsonRestApiException from newException, with the HTTP status chosen
 * per exception type in each endpoint.
 */
package com.melritix.lanet.server.rest.controllers;

import com.cisco.pxgrid.GCLException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridApprovalException;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridAuthorizationException;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridConnectionException;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridConnectionManager;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridProviderConfig;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionInfoDto;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.PxGridConfigRequest;
import com.melritix.lanet.server.rest.requests.PxGridSessionInfoRequest;
import com.melritix.lanet.server.rest.responses.EndPointDevicesResponse;
import com.melritix.lanet.server.rest.responses.MultipleEndPointDevicesResponse;
import com.melritix.lanet.server.rest.responses.PxGridConfigResponse;
import com.melritix.lanet.server.rest.responses.PxGridConfigValidationResponse;
import com.melritix.lanet.server.rest.responses.PxGridUserResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "pxgrid", description = "Information about the pxGrid Configuration")
@Path("/pxgrid")
public class PxGridController extends AuthenticatedController {
    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private UriInfo uriInfo;

    /**
     * Holds the saved configuration and the live connection; the config endpoints read or change
     * its state.
     */
    @Context
    private PxGridConnectionManager pxGridConnectionManager;

    /**
     * Used only by getEndPointDevicesInfo to read stored session records.
     */
    @Context
    private PxGridSessionStorageManager pxGridSessionStorageManager;

    @PUT
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Saves the pxGrid configuration and replaces the old one", notes = "This will return the pxGrid configuration", response = PxGridConfigResponse.class)
    @CapabilitiesAllowed({
        Capability.SYSTEM_MANAGEMENT
    })
    public PxGridConfigResponse authenticate(
            @ApiParam(value = "The pxGrid configuration data", required = true) PxGridConfigRequest request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "Request is null.");
        }

        // Both refusals apply only when the submitted username equals the saved one: an empty
        // password is refused first, then an already live connection; every other request,
        // including one for a different user, falls through and applies the config.
        String pxGridUser = pxGridConnectionManager.getUserName();
        if (!StringUtils.isNullOrEmptyString(pxGridUser) && request.getUsername().equals(pxGridUser) && StringUtils
                .isNullOrEmptyString(request.getPassword())) {
            throw newException(Response.Status.BAD_REQUEST,
                    "Please enter password for current user " + request.getUsername());
        } else if (!StringUtils.isNullOrEmptyString(pxGridUser) && request.getUsername().equals(pxGridUser) &&
                pxGridConnectionManager.isConnected()) {
            throw newException(Response.Status.BAD_REQUEST,
                    "User " + pxGridUser + " is already connected");
        } else {
            try {
                // authorize runs before the config is stored, so if it throws, this call neither
                // saves the config nor restarts the connection; on success the config is stored
                // and the connection restarted.
                PxGridProviderConfig iseServer = convertToPxGridProviderConfig(request);
                pxGridConnectionManager.authorize(iseServer);
                pxGridConnectionManager.upsertPxGridServerConfig(iseServer);
                pxGridConnectionManager.restart();
                // Status is read right after restart, so a connection still coming up is reported
                // as STARTING rather than CONNECTED.
                return new PxGridConfigResponse(request.getHosts(), request.getUsername(),
                        pxGridConnectionManager.isConnected() ? "CONNECTED" : "STARTING");
            } catch (Exception e) {
                // Any failure while authorizing, saving or restarting, whatever its type, becomes
                // a 500 carrying the exception's message.
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Validate pxGrid configuration", notes = "This will validate the configuration in request, if any, or "
            +
            "current saved configuration if no request body, and return a PxGridConfigValidationResponse", response = PxGridConfigValidationResponse.class)
    @Path("/config/validate")
    @CapabilitiesAllowed({
        Capability.SYSTEM_MANAGEMENT
    })
    public PxGridConfigValidationResponse validateConfiguration(
            @ApiParam("Configuration to validate; may be null then current/saved config will be validated") PxGridConfigRequest config) {
        // With no body the saved configuration is checked instead, and the provided flag tells the
        // caller which one was validated.
        boolean provided = (config != null);
        PxGridProviderConfig configuration = provided ? convertToPxGridProviderConfig(config)
                : pxGridConnectionManager.getConfig();
        // No body and nothing saved yields UNCONFIGURED; the response still carries the current
        // connection status, with null hosts and user.
        if (configuration == null) {
            return new PxGridConfigValidationResponse(PxGridConfigValidationResponse.ValidityStatus.UNCONFIGURED.getName(),
                    PxGridConfigValidationResponse.ValidityStatus.UNCONFIGURED.getMessage(),
                    convertToPxGridConfigResponse(configuration), provided);
        }

        try {
            // Only authorize is called here; unlike authenticate, no upsert or restart follows.
            pxGridConnectionManager.authorize(configuration);
            return new PxGridConfigValidationResponse(PxGridConfigValidationResponse.ValidityStatus.VALID.getName(),
                    PxGridConfigValidationResponse.ValidityStatus.VALID.getMessage(),
                    convertToPxGridConfigResponse(configuration), provided);
        } catch (PxGridAuthorizationException | PxGridApprovalException e) {
            // Authorization and approval failures both map to INVALID and a connection failure
            // maps to UNKNOWN; each of these still returns a normal response with the outcome in
            // the body.
            return new PxGridConfigValidationResponse(PxGridConfigValidationResponse.ValidityStatus.INVALID.getName(),
                    PxGridConfigValidationResponse.ValidityStatus.INVALID.getMessage(),
                    convertToPxGridConfigResponse(configuration), provided);
        } catch (PxGridConnectionException e) {
            return new PxGridConfigValidationResponse(PxGridConfigValidationResponse.ValidityStatus.UNKNOWN.getName(),
                    PxGridConfigValidationResponse.ValidityStatus.UNKNOWN.getMessage(),
                    convertToPxGridConfigResponse(configuration), provided);
        } catch (Exception e) {
            // Any other exception is not treated as a validation outcome and becomes a 400 with
            // its message.
            throw newException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @GET
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets pxGrid configuration", notes = "This will return the pxGrid configuration", response = PxGridConfigResponse.class)
    public PxGridConfigResponse getPxGridConfig() {
        // Also works with no saved config: hosts and user come back null beside the live status.
        return convertToPxGridConfigResponse(pxGridConnectionManager.getConfig());
    }

    @DELETE
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the existing pxGrid Credential from user system", notes = "This will return the removed pxGrid credential, if there is any", response = PxGridConfigResponse.class)
    @CapabilitiesAllowed({
        Capability.SYSTEM_MANAGEMENT
    })
    public PxGridConfigResponse deleteConfig() {
        try {
            // The manager builds the response describing what it removed; any failure becomes a
            // 400.
            return pxGridConnectionManager.clearConfig();
        } catch (Exception e) {
            throw newException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @POST
    @Path("endPointDevices")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the endpoint devices information for the user", notes = "This will return the endpoint devices information", response = MultipleEndPointDevicesResponse.class)
    public MultipleEndPointDevicesResponse getEndPointDevicesInfo(
            @ApiParam("The request object to query for endpoint devices") PxGridSessionInfoRequest request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "Request is null");
        }
        try {
            // The account name and time window go to the storage manager unchanged, and each
            // returned record is mapped to a response in the order returned.
            List<EndPointDevicesResponse> results = pxGridSessionStorageManager
                    .queryEndpointDevicesInfo(request.getAccountName(), request.getStartTime(), request.getEndTime())
                    .stream().map(this::convertToEndPointDevicesResponse).collect(Collectors.toList());
            return new MultipleEndPointDevicesResponse(results);
        } catch (Exception e) {
            // Logged with the stack trace here because the client receives only the message in the
            // 500.
            LOGGER.error("Error in getting endpoint devices", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @POST
    @Path("user")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Creates a new pxgrid user", response = PxGridUserResponse.class)
    public PxGridUserResponse createUser(
            @ApiParam("Json object containing the new user information") PxGridUserResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "Request is null");
        }
        try {
            // createAccount returns the generated password; null is treated as a failure to create
            // the account.
            String password = pxGridConnectionManager.createAccount(request.getHostname(), request.getUsername());
            if (password == null) {
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Error occurred while creating pxGrid User");
            }
            // The new credentials are tested before the response is built; an exception from this
            // test skips the response and is mapped by the handlers below.
            pxGridConnectionManager.testConnection(request.getHostname(), request.getUsername(), password);
            // The generated password goes back to the caller in the response body.
            return new PxGridUserResponse(request.getHostname(), request.getUsername(), password);
        } catch (JsonRestApiException jre) {
            // keep the specific error raised above instead of the generic one
            throw jre;
        } catch (IOException ioe) {
            // Each library failure maps to a fixed message; only UserExistsException is reported
            // as a client error (400) with its own message, and anything unlisted becomes
            // "Unexpected Error".
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Error occurred while creating pxGrid User");
        } catch (GeneralSecurityException gse) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to connect with current SSL context");
        } catch (GCLException gce) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to connect host");
        } catch (ParseException pe) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to parse the response");
        } catch (UserExistsException uee) {
            throw newException(Response.Status.BAD_REQUEST, uee.getMessage());
        } catch (Exception e) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unexpected Error");
        }
    }

    private PxGridProviderConfig convertToPxGridProviderConfig(PxGridConfigRequest request) {
        ValidationUtils.checkNull(request);
        // Copies username, password and hosts as given into the provider config.
        return new PxGridProviderConfig(request.getUsername(), request.getPassword(), request.getHosts());
    }

    private PxGridConfigResponse convertToPxGridConfigResponse(PxGridProviderConfig pxGridProviderConfig) {

        // Accepts a null config, giving null hosts and user, while the status is always taken from
        // the manager.
        Set<String> hosts = pxGridProviderConfig != null ? pxGridProviderConfig.getHosts() : null;
        String userName = pxGridProviderConfig != null ? pxGridProviderConfig.getUserName() : null;
        String status = pxGridConnectionManager.getConnectionStatus();

        return new PxGridConfigResponse(hosts, userName, status);
    }

    private JsonRestApiException newException(Response.Status status, String message) {
        // Same pattern as the profiler controller but fixed to PxGridController.class, so the URI
        // ends with this class's @Path, "/pxgrid".
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(PxGridController.class).build().getPath()).build();

        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }

    private EndPointDevicesResponse convertToEndPointDevicesResponse(PxGridSessionInfoDto sessionInfoDto) {
        ValidationUtils.checkNull(sessionInfoDto);
        // Instants become epoch milliseconds; the start time is converted directly, while a null
        // end time stays null in the response.
        return new EndPointDevicesResponse(sessionInfoDto.getIpAddress(),
                sessionInfoDto.getAuditSessionId(),
                sessionInfoDto.getUserName(),
                sessionInfoDto.getMacAddress(),
                sessionInfoDto.getState(),
                sessionInfoDto.getEndpointProfile(),
                sessionInfoDto.getStartTime().toEpochMilli(),
                sessionInfoDto.getEndTime() == null ? null : sessionInfoDto.getEndTime().toEpochMilli());
    }
}
