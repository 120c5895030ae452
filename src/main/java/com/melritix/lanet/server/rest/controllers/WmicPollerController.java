/*
 * Exposes the WMIC poller over REST under /wmicPoller: a feature check, reading and saving the
 * general polling config, create, read, update and delete for WMIC server configs, inserting a
 * test event, and testing a connection. Server configs live in UserIdManager's map, keyed by
 * string ID. Write requests are checked, converted into domain configs, optionally verified live
 * through WmicPollerService, and only then upserted. Responses are built by toResponse, which
 * never returns the password. Every failure is raised through newException as a
 * JsonRestApiException.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.flexsearch.filter.values.GenericByteBufferToHexStringer;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.userid.ConnectionRefusedException;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.core.userid.UserIdUtils;
import com.melritix.lanet.server.core.userid.WmicEvent;
import com.melritix.lanet.server.core.userid.WmicPollerGeneralConfig;
import com.melritix.lanet.server.core.userid.WmicPollerService;
import com.melritix.lanet.server.core.userid.WmicProviderConfig;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.MultipleWmicServersResponse;
import com.melritix.lanet.server.rest.responses.WmicEventResponse;
import com.melritix.lanet.server.rest.responses.WmicPollerGeneralConfigResponse;
import com.melritix.lanet.server.rest.responses.WmicServerResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.BooleanUtils;

/**
 * Each handler checks its input before touching UserIdManager, so a rejected request leaves stored
 * state unchanged. The POST, PUT and DELETE handlers require the MANAGE_WMIC_POLLER capability;
 * the GET handlers do not.
 */
@SuppressWarnings("JaxRsStandardErrorsInspection")
@Api(value = "/wmicPoller", description = "WMIC Poller configuration")
@Path("/wmicPoller")
public class WmicPollerController extends AuthenticatedController {

    /**
     * Holds both the general poller config and the map of server configs; every read and write in
     * this controller goes through it.
     */
    @Context
    private UserIdManager userIdManager;

    /**
     * Restarts polling after a general config change and runs the live domain and connection
     * checks.
     */
    @Context
    private WmicPollerService wmicPollerService;

    /**
     * Read only by newException to build the base URI it reports with each error.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Query parameter name shared by create and update; only a literal true turns on live
     * verification.
     */
    private static final String VERIFY = "verify";
    /**
     * Always true, so a verified create or update also tests the connection after the domain name
     * check.
     */
    private final static boolean TEST_WMIC = true;

    @GET
    @Path("checkFeature")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Checks WMIC Poller support",
            notes = "This will return whether the WMIC Poller feature is supported in this installation",
            response = FeatureInfo.class)
    public FeatureInfo checkFeature() {
        // An unsupported installation gets 501 Not Implemented; otherwise the fixed FeatureInfo
        // message is returned.
        if (!UserIdUtils.isWmicPollerSupported()) {
            throw newException(Response.Status.NOT_IMPLEMENTED, "WMIC polling feature only supported in the LiveNX OVA Platform");
        }

        return new FeatureInfo();
    }

    @GET
    @Path("general")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets WMIC Poller general configuration",
            notes = "This will return the WMIC Poller general configuration",
            response = WmicPollerGeneralConfigResponse.class)
    public WmicPollerGeneralConfigResponse getWmicPollerGeneralConfig() {
        final WmicPollerGeneralConfig generalConfig = userIdManager.getWmicPollerGeneralConfig();
        return new WmicPollerGeneralConfigResponse(generalConfig.isEnabled(), generalConfig.getPollIntervalMinutes());
    }

    @POST
    @Path("general")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Saves the WMIC Poller general configuration and replaces the old one",
            notes = "This will save the WMIC Poller general configuration and replace the old one",
            response = WmicPollerGeneralConfigResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_WMIC_POLLER)
    public WmicPollerGeneralConfigResponse saveWmicPollerGeneralConfig(
            @ApiParam(value = "The WMIC Poller general configuration data", required = true) WmicPollerGeneralConfigResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        // Only the lower bound is enforced: 0 or a negative value gives 400, 1 is accepted, and no
        // upper limit is checked.
        if (request.getPollIntervalMinutes() < 1) {
            throw newException(Response.Status.BAD_REQUEST, "poll interval must be at least 1 minute");
        }

        final WmicPollerGeneralConfig generalConfig = convertToWmicPollerGeneralConfig(request);
        // The comparison must run before applyWmicPollerGeneralConfig, because afterwards the
        // stored config would equal the new one. It relies on WmicPollerGeneralConfig.equals, so
        // resending the same enabled flag and interval skips the restart.
        final boolean needReschedule = !Objects.equals(generalConfig, userIdManager.getWmicPollerGeneralConfig());
        userIdManager.applyWmicPollerGeneralConfig(generalConfig);

        if (needReschedule) {
            // start is called on any change, including a switch to disabled.
            wmicPollerService.start();
        }

        return new WmicPollerGeneralConfigResponse(generalConfig.isEnabled(), generalConfig.getPollIntervalMinutes());
    }

    @GET
    @Path("wmicServers")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the WMIC servers",
            notes = "This will return all the WMIC servers",
            response = MultipleWmicServersResponse.class)
    public MultipleWmicServersResponse getWmicServers() {
        // Results follow the iteration order of the map's values; each one is converted by
        // toResponse, so no password appears.
        final List<WmicServerResponse> results = userIdManager.getWmicProviderConfigMap().values().stream()
                                                              .map(this::toResponse)
                                                              .collect(Collectors.toList());
        return new MultipleWmicServersResponse(results);
    }

    @GET
    @Path("wmicServers/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets a WMIC server",
            notes = "This will return the WMIC server with the provided ID",
            response = MultipleWmicServersResponse.class)
    public WmicServerResponse getWmicServer(@ApiParam(value = "ID of WMIC server", required = true) @PathParam("id") String id) {
        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }

        // The lookup uses the exact path string as the map key; a missing key gives 404 here.
        final WmicProviderConfig wmicServer = userIdManager.getWmicProviderConfigMap().get(id);

        if (wmicServer == null) {
            throw newException(Response.Status.NOT_FOUND, "A WMIC server with the provided ID could not be found");
        }

        return toResponse(wmicServer);
    }

    @POST
    @Path("wmicServers")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Creates a WMIC server",
            notes = "This will create a new WMIC server",
            response = WmicServerResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_WMIC_POLLER)
    public WmicServerResponse createWmicServer(
            @ApiParam("sends a request to the WMIC server to verify the configuration")
            @QueryParam(VERIFY) Boolean verify,
            @ApiParam(value = "The data to use for creating the WMIC server", required = true) WmicServerResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request if null");
        }

        // A missing ID is replaced with a random UUID string; a client-supplied ID must not
        // already be a key in the map.
        if (request.getId() == null) {
            request.setId(UUID.randomUUID().toString());
        } else if (userIdManager.getWmicProviderConfigMap().containsKey(request.getId())) {
            throw newException(Response.Status.BAD_REQUEST, "A WMIC server with the provided ID already exist");
        }

        // Create needs a password, while update falls back to the stored one. This check comes
        // after the ID is assigned but before conversion.
        if (request.getPassword() == null) {
            throw newException(Response.Status.BAD_REQUEST, "password is null");
        }

        final WmicProviderConfig wmicServer = convertToWmicProviderConfig(request);

        // Rejects the request when WmicProviderConfig.equals finds a match among the stored
        // configs; what counts as the same depends on which fields that equals compares.
        if (userIdManager.getWmicProviderConfigMap().values().contains(wmicServer)) {
            throw newException(Response.Status.BAD_REQUEST, "A WMIC server with same configuration already exist");
        }

        // Collects the stored names into a set and rejects an exact, case-sensitive match with the
        // requested name.
        if (userIdManager.getWmicProviderConfigMap().values().stream().map(x -> x.getName()).collect(Collectors.toSet()).contains(request.getName())) {
            throw newException(Response.Status.BAD_REQUEST, "A WMIC server with the provided name already exist");
        }

        // Verification runs before upsertWmicServerConfig, so a failed live check stores nothing.
        verifyWmicProviderConfigRequest(verify, wmicServer);

        userIdManager.upsertWmicServerConfig(wmicServer);

        return toResponse(wmicServer);
    }

    @PUT
    @Path("wmicServers/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Updates a WMIC server",
            notes = "This will update a WMIC server based on the provided ID",
            response = WmicServerResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_WMIC_POLLER)
    public WmicServerResponse updateWmicServer(
            @ApiParam(value = "ID of WMIC server to be updated", required = true) @PathParam("id") String id,
            @ApiParam("sends a request to the WMIC server to verify the configuration")
            @QueryParam(VERIFY) Boolean verify,
            @ApiParam(value = "The data to use for updating the WMIC server", required = true) WmicServerResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }

        // The body ID is optional on update. If it is given, it must match the path: path "a" with
        // body "b" gives 400.
        if (request.getId() == null) {
            request.setId(id);
        } else if (!id.equals(request.getId())) {
            throw newException(Response.Status.BAD_REQUEST, "provided ID does not match ID in path param");
        }

        final Map<String, WmicProviderConfig> configMap = userIdManager.getWmicProviderConfigMap();

        // An unknown ID gives 400 on this path, not the 404 returned by get and delete.
        if (!configMap.containsKey(id)) {
            throw newException(Response.Status.BAD_REQUEST, "A WMIC server with the provided ID could not be found");
        }

        // The name clash check runs only when the name changes, so resending a server's own name
        // is allowed. A new name that any stored server already uses is rejected.
        if (!configMap.get(id).getName().equals(request.getName()) &&
             userIdManager.getWmicProviderConfigMap().values().stream().map(x -> x.getName()).collect(Collectors.toSet()).contains(request.getName())) {
            throw newException(Response.Status.BAD_REQUEST, "A WMIC server with the provided name already exist");
        }

        // Since responses never include the password, a client can omit it and the stored password
        // is carried over into the converted config.
        if (request.getPassword() == null) {
            request.setPassword(configMap.get(id).getPassword());
        }

        final WmicProviderConfig wmicServer = convertToWmicProviderConfig(request);

        verifyWmicProviderConfigRequest(verify, wmicServer);

        // The config keeps the path ID, so the upsert overwrites the existing entry rather than
        // adding a new one.
        userIdManager.upsertWmicServerConfig(wmicServer);

        return toResponse(wmicServer);
    }

    @DELETE
    @Path("wmicServers/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes the WMIC server with the specified ID",
            notes = "This will delete the WMIC server and return the deleted WMIC server",
            response = WmicServerResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_WMIC_POLLER)
    public WmicServerResponse deleteWmicServer(
            @ApiParam(value = "ID of WMIC server to be deleted", required = true) @PathParam("id") String id) {
        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }

        // Removal and lookup happen in one call; a null result means nothing was stored under that
        // ID, which gives 404.
        final WmicProviderConfig wmicServer = userIdManager.deleteWmicServerConfig(id);

        if (wmicServer == null) {
            throw newException(Response.Status.NOT_FOUND, "A WMIC server with the provided ID could not be found");
        }

        return toResponse(wmicServer);
    }

    @POST
    @Path("wmicServers/{id}/events")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Inserts an event for testing",
            notes = "This will insert an event for testing",
            response = WmicServerResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_WMIC_POLLER)
    public WmicServerResponse insertEvent(
            @ApiParam(value = "ID of WMIC server", required = true) @PathParam("id") String id,
            @ApiParam(value = "The event", required = true) WmicEventResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }

        // Lets a user with the manage capability add a synthetic logon event for an existing
        // server; an unknown ID gives 400.
        final WmicProviderConfig wmicServer = userIdManager.getWmicProviderConfigMap().get(id);

        if (wmicServer == null) {
            throw newException(Response.Status.BAD_REQUEST, "A WMIC server with the provided ID could not be found");
        }

        ByteBuffer logonIdBuf;

        try {
            // The logon ID arrives as a hex string and is parsed into a ByteBuffer; a
            // ConversionException becomes 400 "invalid logon ID".
            logonIdBuf = new GenericByteBufferToHexStringer().fromString(request.getLogonId());
        } catch (ConversionException e) {
            throw newException(Response.Status.BAD_REQUEST, "invalid logon ID");
        }

        // tryParse returns null for text that is not an IPv4 address, and that null is turned into
        // a 400.
        final Ipv4Address ipv4Address = Ipv4Address.tryParse(request.getIpAddr());

        if (ipv4Address == null) {
            throw newException(Response.Status.BAD_REQUEST, "invalid IP address");
        }

        // The access event is narrowed to a byte by the cast, keeping only the low eight bits: 4
        // stays 4, 256 becomes 0, and 200 becomes -56.
        final WmicEvent event = new WmicEvent(request.getSecurityId(),
                (byte) request.getAccessEvent(),
                logonIdBuf,
                ipv4Address,
                request.getTimeGenerated());

        // The event is recorded against the server config; the reply describes the server, not the
        // event.
        userIdManager.insertRecordToStore(wmicServer, event);

        return toResponse(wmicServer);
    }

    @GET
    @Path("testConnection/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Test  a WMIC server",
            notes = "This will poll the WMIC server with the provided ID, and return the WMIC server if the poll completes successfully",
            response = WmicServerResponse.class)
    public WmicServerResponse testConnectionServer(@ApiParam(value = "ID of LDAP server", required = true) @PathParam("id") String id) {
        // This check needs no capability annotation. It polls the stored server using the current
        // general config.
        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }

        final WmicProviderConfig wmicServer = userIdManager.getWmicProviderConfigMap().get(id);

        if (wmicServer == null) {
            throw newException(Response.Status.BAD_REQUEST, "A WMIC server with the provided ID could not be found");
        }

        try {
            wmicPollerService.testConnection(userIdManager.getWmicPollerGeneralConfig(), wmicServer);
        } catch (IOException | com.melritix.commons.ex.ParseException ex) {
            throw newException(Response.Status.BAD_REQUEST, "Incorrect WMIC settings");
        }

        return toResponse(wmicServer);
    }

    /**
     * Copies only the enabled flag and poll interval; the range check on the interval happens in
     * the caller.
     */
    private WmicPollerGeneralConfig convertToWmicPollerGeneralConfig(WmicPollerGeneralConfigResponse response) {
        ValidationUtils.checkNull(response);
        return new WmicPollerGeneralConfig(response.isEnabled(), response.getPollIntervalMinutes());
    }

    private WmicServerResponse toResponse(WmicProviderConfig config) {
        ValidationUtils.checkNull(config);
        // The password slot is always null, so a stored password is never echoed back to a client.
        return new WmicServerResponse(config.getId(),
                config.getName(),
                config.getDomain(),
                config.getAdminUser(),
                null,
                config.getHost());
    }

    private WmicProviderConfig convertToWmicProviderConfig(WmicServerResponse response) {
        ValidationUtils.checkNull(response);
        // Copies all six fields, password included. Callers set the ID and password beforehand so
        // the config is complete.
        return new WmicProviderConfig(response.getId(), response.getName(),
                response.getDomain(), response.getAdminUser(),
                response.getPassword(), response.getHost());
    }

    private JsonRestApiException newException(Response.Status status, String message) {
        // Appends the class-level @Path to the application's base URI. For example, a base path of
        // /api/ yields /api/wmicPoller, which is sent with the status and message.
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                                         .path(UriBuilder.fromResource(WmicPollerController.class)
                                                         .build().getPath())
                                         .build();

        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }

    /**
     * Serialized through getInfo; it is built only when the feature check passes, so its text is
     * fixed.
     */
    private static class FeatureInfo {
        private final String info;

        FeatureInfo() {
            info = "WMIC polling feature is supported in this installation";
        }

        public String getInfo() {
            return info;
        }
    }

    private void verifyWmicProviderConfigRequest(Boolean verify,  WmicProviderConfig wmicServer) {
        ValidationUtils.checkNull(wmicServer);

        // BooleanUtils.isTrue treats null and false alike, so omitting the verify parameter skips
        // both the domain validation and the connection test.
        if (BooleanUtils.isTrue(verify)) {
            try {
                wmicPollerService.validateDomainName(userIdManager.getWmicPollerGeneralConfig(), wmicServer);

                if (TEST_WMIC) {
                    wmicPollerService.testConnection(userIdManager.getWmicPollerGeneralConfig(), wmicServer);
                }
            } catch (AccessDeniedException | ConnectionRefusedException ade) {
                throw newException(Response.Status.BAD_REQUEST, ade.getMessage());
            } catch (IOException | com.melritix.commons.ex.ParseException ex) {
                // Any other I/O or parse failure from either check collapses into the same generic
                // 400 that testConnectionServer uses.
                throw newException(Response.Status.BAD_REQUEST, "Incorrect WMIC settings");
            }
        }
    }
}
