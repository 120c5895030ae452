/*
 * Exposes REST endpoints under /analytics for the stored connection settings (host, port, auth
 * token) of the analytics gRPC server: reading, replacing and deleting them, pinging the server,
 * validating settings without saving them, and reporting live connection status. The settings are
 * kept by the connection properties manager. Update and validation build a throwaway
 * ManagedChannel from candidate settings, ping through it and shut it down in a finally block,
 * while ping uses the manager's saved channel. Connection failures carry a reason that
 * generateUserFacingConnectionException maps to a status and message. All errors leave through
 * createUserFacingException, and changing, deleting or validating settings requires the admin
 * role.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.grpc.controller.GrpcController;
import com.melritix.commons.grpc.controller.GrpcControllerStatus;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.systeminfo.BasicSystemInfo;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManager;
import com.melritix.lanet.server.analytics.config.AnalyticsConnectionException;
import com.melritix.lanet.server.analytics.config.AnalyticsConnectionState;
import com.melritix.lanet.server.analytics.config.AnalyticsConnectionUtils;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionProperties;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionPropertiesManager;
import com.melritix.lanet.server.analytics.systeminfo.AnalyticsSystemInfoManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.AnalyticsConfigRequest;
import com.melritix.lanet.server.rest.responses.AnalyticsConfigResponse;
import com.melritix.lanet.server.rest.responses.AnalyticsConfigValidationResponse;
import com.melritix.lanet.server.rest.responses.AnalyticsConnectionStatusResponse;
import com.melritix.lanet.server.rest.responses.AnalyticsPingResponse;

import io.grpc.ManagedChannel;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Api("/analytics")
@Path("/analytics")
public class AnalyticsConfigController extends AuthenticatedController {

    @Context
    UriInfo uriInfo;
    @Context
    AnalyticsServerConnectionPropertiesManager serverConnectionPropertiesManager;
    /**
     * Builds channels from connection properties and supplies the channel for the saved settings
     * that ping uses.
     */
    @Context
    AnalyticsChannelManager analyticsChannelManager;
    /**
     * Reports the gRPC connection's state and its last failure; only connectionStatus reads it.
     */
    @Context
    GrpcController grpcController;
    /**
     * Provides the analytics server's version and start time for connectionStatus.
     */
    @Context
    AnalyticsSystemInfoManager systemInfoManager;

    @GET
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets the Analytics grpc server configuration",
            notes = "This will return the Analytics grpc server configuration",
            response = AnalyticsConfigResponse.class
    )
    public AnalyticsConfigResponse getConfig() {
        // With nothing saved, host and port both come back null rather than as an error. The auth
        // token is never part of this response.
        AnalyticsServerConnectionProperties connectionProperties = serverConnectionPropertiesManager.getProperties();
        if (connectionProperties == null) {
            return new AnalyticsConfigResponse(null, null);
        }
        return new AnalyticsConfigResponse(connectionProperties.getHostName(), connectionProperties.getPort());
    }

    @PUT
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Update Analytics grpc configuration, and ping the server with new new grpc connection properties",
            notes = "This will replace the exiting configuration if a connection is successfully established using the new connection details",
            response = AnalyticsConfigResponse.class
    )
    @RolesAllowed(Role.ADMIN)
    public AnalyticsPingResponse updateConfiguration(
            @ApiParam(value = "New configuration", required = true)
            AnalyticsConfigRequest config
    ) {
        // Declared outside the try so the finally block can shut the channel down however the
        // method exits.
        ManagedChannel testChannel = null;
        try {
            // Every field is checked before use. The port's null check must come before it is
            // assigned to an int, because unboxing a null port would throw NullPointerException
            // instead of giving a clear 400.
            if (config == null) {
                throw new IllegalArgumentException("No configuration object provided");
            }
            if (config.getHostname() == null) {
                throw new IllegalArgumentException("No 'hostname' provided");
            }
            if (config.getPort() == null) {
                throw new IllegalArgumentException("No 'port' provided");
            }
            if (config.getAuthToken() == null) {
                throw new IllegalArgumentException("No 'authToken' provided");
            }
            // The allowed range is decided by AnalyticsConnectionUtils.isPortValid; a port outside
            // it gives a 400.
            if (!AnalyticsConnectionUtils.isPortValid(config.getPort())) {
                throw new IllegalArgumentException("Port is out of range.");
            }
            String hostname = config.getHostname();
            int port = config.getPort();
            String authToken = config.getAuthToken();
            AnalyticsServerConnectionProperties newConnectionProperties = new AnalyticsServerConnectionProperties(hostname, port, authToken);
            // The candidate settings are tested on a fresh channel before anything is stored, so a
            // failed ping leaves the saved configuration untouched.
            testChannel = analyticsChannelManager.buildManagedChannel(newConnectionProperties);
            AnalyticsConnectionUtils.ping(testChannel);
            // Reached only after a successful ping; a store failure here becomes a 500 whose
            // message starts with "Unable to update properties".
            serverConnectionPropertiesManager.updateProperties(newConnectionProperties);
            return new AnalyticsPingResponse(true);
        }
        catch (IllegalArgumentException e) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, e.getMessage());
        }
        catch (PropNodeStoreException e) {
            throw createUserFacingException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to update properties: " + e.getMessage());
        }
        catch (AnalyticsConnectionException e) {
            // Failures from building the channel or pinging are mapped by reason; for example, an
            // unauthenticated connection gives a 400.
            throw generateUserFacingConnectionException(e);
        }
        catch (Exception e) {
            throw createUserFacingException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
        finally {
            if (testChannel != null) {
                // shutdownNow releases the test channel on success and on every failure, so
                // repeated calls do not leave channels open.
                testChannel.shutdownNow();
            }
        }
    }

    @DELETE
    @Path("config")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Delete the existing Analytics grpc Credential from user's system",
            notes = "This will return the removed Analytics grpc Credential if there are any",
            response = AnalyticsConfigResponse.class
    )
    @RolesAllowed(Role.ADMIN)
    public AnalyticsConfigResponse deleteConfiguration() {
        try {
            // Returns the removed settings, or null when nothing was saved, in which case an empty
            // response is sent.
            AnalyticsServerConnectionProperties deletedProperties = serverConnectionPropertiesManager.deleteProperties();
            if (deletedProperties == null) {
                return new AnalyticsConfigResponse();
            }
            String hostName = deletedProperties.getHostName();
            int port = deletedProperties.getPort();
            return new AnalyticsConfigResponse(hostName, port);
        }
        catch (PropNodeStoreException e) {
            throw createUserFacingException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to delete properties: " + e.getMessage());
        }
        catch (Exception e) {
            // Any failure other than a store failure is reported as 400 here, not 500.
            throw createUserFacingException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @GET
    @Path("ping")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Checks if the analytics server is connected using the existing configuration",
            notes = "This will return the connection status with the analytics server",
            response = AnalyticsPingResponse.class
    )
    public AnalyticsPingResponse ping() {
        try {
            boolean connected = false;
            // With no saved channel the response is connected=false rather than an error, so false
            // only ever means nothing is configured.
            ManagedChannel savedChannel = analyticsChannelManager.getManagedChannel();
            if (savedChannel != null) {
                // A failed ping throws and is mapped to an error response instead of returning
                // false.
                AnalyticsConnectionUtils.ping(savedChannel);
                connected = true;
            }
            return new AnalyticsPingResponse(connected);
        }
        catch (AnalyticsConnectionException e) {
            throw generateUserFacingConnectionException(e);
        }
        catch (Exception e) {
            throw createUserFacingException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Validates analytics server configuration",
            notes = "This will validate the configuration in request, if any, or current saved configuration if no request body, and return a AnalyticsConfigValidationResponse",
            response = AnalyticsConfigValidationResponse.class
    )
    @Path("/config/validate")
    @RolesAllowed(Role.ADMIN)
    public AnalyticsConfigValidationResponse validateConfiguration(
            @ApiParam("Configuration to validate; may be null then current/saved config will be validated")
            AnalyticsConfigRequest config
    ) {
        ManagedChannel testChannel = null;
        try {
            // Records whether a body was supplied; the flag is echoed in the response so the
            // caller can tell which settings were checked.
            boolean provided = config != null;

            // A supplied body is converted without the field checks that updateConfiguration
            // performs; otherwise the saved settings are used.
            AnalyticsServerConnectionProperties configuration = provided
                    ? toAnalyticsServerConnectionProperties(config)
                    : serverConnectionPropertiesManager.getProperties();
            // Happens only when no body was sent and nothing is saved, giving UNCONFIGURED with an
            // empty config.
            if (configuration == null) {
                return new AnalyticsConfigValidationResponse(
                        AnalyticsConfigValidationResponse.ValidityStatus.UNCONFIGURED,
                        new AnalyticsConfigResponse(),
                        provided);
            }
            // The inner try catches only connection failures and turns them into a validity result
            // rather than an error response; any other exception reaches the outer catch and
            // becomes a 400.
            try {
                testChannel = analyticsChannelManager.buildManagedChannel(configuration);
                AnalyticsConnectionUtils.ping(testChannel);

                return new AnalyticsConfigValidationResponse(
                        AnalyticsConfigValidationResponse.ValidityStatus.VALID,
                        toAnalyticsConfigResponse(configuration),
                        provided);
            }
            catch (AnalyticsConnectionException ace) {
                // SSL and authentication failures mean the settings themselves are wrong, so the
                // result is INVALID. An unavailable server or any other reason leaves validity
                // undecided, so the result is UNKNOWN. For example, a CONNECTION_UNAUTHENTICATED
                // reason gives INVALID with the text "Connection unauthenticated".
                AnalyticsConfigValidationResponse.ValidityStatus validityStatus;
                String reasonString;
                switch (ace.getReason()) {
                    case SSL_HANDSHAKE_FAILURE:
                        validityStatus = AnalyticsConfigValidationResponse.ValidityStatus.INVALID;
                        reasonString = "SSL handshake failure";
                        break;
                    case CONNECTION_UNAUTHENTICATED:
                        validityStatus = AnalyticsConfigValidationResponse.ValidityStatus.INVALID;
                        reasonString = "Connection unauthenticated";
                        break;
                    case SERVER_UNAVAILABLE:
                        validityStatus = AnalyticsConfigValidationResponse.ValidityStatus.UNKNOWN;
                        reasonString = "Server unavailable";
                        break;
                    default:
                        validityStatus = AnalyticsConfigValidationResponse.ValidityStatus.UNKNOWN;
                        reasonString = validityStatus.getMessage();
                        break;
                }
                // Carries the status name, a short reason, the exception's own message as detail,
                // and the host and port without the token.
                return new AnalyticsConfigValidationResponse(
                        validityStatus.getName(),
                        reasonString,
                        ace.getMessage(),
                        toAnalyticsConfigResponse(configuration),
                        provided);
            }
        }
        catch (Exception e) {
            throw createUserFacingException(Response.Status.BAD_REQUEST, e.getMessage());
        }
        finally {
            if (testChannel != null) {
                // The test channel is shut down on every exit; it stays null when no channel was
                // built, and then nothing is closed.
                testChannel.shutdownNow();
            }
        }

    }

    @GET
    @Path("connectionStatus")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Checks the connection status of the analytics server",
            notes = "This will return the connection status of the analytics server",
            response = AnalyticsConnectionStatusResponse.class
    )
    public AnalyticsConnectionStatusResponse connectionStatus() {
        try {
            // Reflects only whether settings are stored, not whether the connection works.
            boolean configured = serverConnectionPropertiesManager.getProperties() != null;
            GrpcControllerStatus controllerStatus = grpcController.getControllerStatus();
            GrpcControllerStatus.FailureInfo lastFailureInfo = controllerStatus.getLastFailureInfo();

            // The state comes from the gRPC controller's recorded status, not from a live ping.
            AnalyticsConnectionState connectionState = AnalyticsConnectionUtils.mapControllerStatusToConnectionState(controllerStatus);
            BasicSystemInfo systemInfo = systemInfoManager.getBasicSystemInfo();

            AnalyticsConnectionStatusResponse response = new AnalyticsConnectionStatusResponse();
            response.setConfigured(configured);
            response.setConnectionState(connectionState.getName());
            // Error fields are set only for ERROR with recorded failure info, or for DOWN. DOWN
            // always gets a fixed message and adds "last failure: message (detail)" when failure
            // info exists. Other states carry no error fields.
            if (connectionState == AnalyticsConnectionState.ERROR && lastFailureInfo != null) {
                response.setErrorMessage(lastFailureInfo.getFailureMessage());
                response.setErrorMessageDetail(lastFailureInfo.getFailureMessageDetail());
            }
            else if (connectionState == AnalyticsConnectionState.DOWN) {
                response.setErrorMessage("Connection down due to shutdown request or critical failure");
                if (lastFailureInfo != null) {
                    response.setErrorMessageDetail(String.format("last failure: %s (%s)", lastFailureInfo.getFailureMessage(),
                            lastFailureInfo.getFailureMessageDetail()));
                }
            }
            // Without system info, version and uptime are left unset.
            if (systemInfo != null) {
                response.setAnalyticsVersion(systemInfo.getApplicationVersion());
                // Uptime is the local clock minus the reported start time; a start of 1,000,000 ms
                // read at 1,060,000 ms gives 60,000 ms.
                response.setAnalyticsUptimeMillis(System.currentTimeMillis() - systemInfo.getApplicationStartTimeMillis());
            }
            return response;
        }
        catch (Exception e) {
            throw createUserFacingException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Maps a connection failure reason to a status and message. SSL handshake, authentication and
     * unavailable-server failures become 400s with fixed guidance text. UNKNOWN passes the
     * exception's own message through as a 500, and any unlisted reason becomes a 500 that names
     * it. A null message from UNKNOWN is later replaced by the status reason phrase.
     */
    private JsonRestApiException generateUserFacingConnectionException(AnalyticsConnectionException exception) {
        ValidationUtils.checkNull(exception);
        String message;
        Response.Status status;
        switch (exception.getReason()) {
            case SSL_HANDSHAKE_FAILURE:
                message = "SSL Handshake failed. Please check that you have provided a valid SSL certificate " +
                        "to the Truststore or contact Northwind Systems Technical Support.";
                status = Response.Status.BAD_REQUEST;
                break;
            case CONNECTION_UNAUTHENTICATED:
                message = "The connection is unauthenticated. Please provide a valid access token.";
                status = Response.Status.BAD_REQUEST;
                break;
            case SERVER_UNAVAILABLE:
                message = "LiveNA is not available with the provided connection configurations.";
                status = Response.Status.BAD_REQUEST;
                break;
            case UNKNOWN:
                message = exception.getMessage();
                status = Response.Status.INTERNAL_SERVER_ERROR;
                break;
            default:
                message = "Unhandled failure reason: " + exception.getReason();
                status = Response.Status.INTERNAL_SERVER_ERROR;
                break;
        }
        return createUserFacingException(status, message);
    }

    /**
     * Common exit for every error in this class. A null message falls back to the status reason
     * phrase, so a 400 reads Bad Request, and building the exception is delegated to ApiUtils with
     * the request's UriInfo.
     */
    private JsonRestApiException createUserFacingException(Response.Status status, String message) {
        ValidationUtils.checkNull(status);
        if (message == null) {
            message = status.getReasonPhrase();
        }
        return ApiUtils.createUserMessageException(status, message, uriInfo);
    }

    /**
     * Copies the request fields as they are, with no null or range checks, for
     * validateConfiguration.
     */
    private static AnalyticsServerConnectionProperties toAnalyticsServerConnectionProperties(AnalyticsConfigRequest request) {
        ValidationUtils.checkNull(request);
        return new AnalyticsServerConnectionProperties(request.getHostname(),
                request.getPort(),
                request.getAuthToken());
    }

    /**
     * Exposes only host and port, leaving the auth token out of responses.
     */
    private static AnalyticsConfigResponse toAnalyticsConfigResponse(AnalyticsServerConnectionProperties properties) {
        ValidationUtils.checkNull(properties);
        return new AnalyticsConfigResponse(properties.getHostName(), properties.getPort());
    }
}
