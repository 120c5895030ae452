/*
 * Serves the REST endpoints under /ldapPoller that read and change the LDAP poller's general
 * schedule and its list of LDAP server configurations, all of which are kept by UserIdManager.
 * Incoming request DTOs get default filters and attribute mappings filled in, are checked against
 * the stored configuration map, and are then converted into LdapProviderConfig values that are
 * upserted, deleted or polled. An optional live poll verifies create and update requests. On
 * create it runs after the config is stored, and the config is removed again if the poll fails. On
 * update it runs before the store. Every error is turned into a JsonRestApiException by
 * newException. The endpoints that change or poll configuration carry the MANAGE_LDAP_POLLER
 * capability annotation, while the three plain GET readers do not.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.userid.LdapPollerGeneralConfig;
import com.melritix.lanet.server.core.userid.LdapPollerService;
import com.melritix.lanet.server.core.userid.LdapProviderConfig;
import com.melritix.lanet.server.core.userid.LdapSearchBaseConfig;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.LdapPollerGeneralConfigResponse;
import com.melritix.lanet.server.rest.responses.LdapServerResponse;
import com.melritix.lanet.server.rest.responses.LdapUserCountResponse;
import com.melritix.lanet.server.rest.responses.MultipleLdapServersResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/ldapPoller", description = "LDAP Poller configuration")
@Path("/ldapPoller")
public class LdapPollerController extends AuthenticatedController {

    /**
     * Used only when polling a search base fails, just before that failure is rethrown as a 400
     * response.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Query parameter name shared by create and update. When it is true, a live poll of the server
     * runs as verification.
     */
    private static final String VERIFY = "verify";

    /**
     * Owns the provider config map and the general config, and performs the polls and user counts
     * that every endpoint here relies on.
     */
    @Context
    private UserIdManager userIdManager;

    /**
     * Started again only by saveLdapPollerGeneralConfig, and only when the saved general config
     * differs from the stored one.
     */
    @Context
    private LdapPollerService ldapPollerService;

    @Context
    private UserAccountManager userAccountManager;

    /**
     * Read only by newException to build the base URI that goes into every error response.
     */
    @Context
    private UriInfo uriInfo;

    @GET
    @Path("general")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets LDAP Poller general configuration",
            notes = "This will return the LDAP Poller general configuration",
            response = LdapPollerGeneralConfigResponse.class)
    public LdapPollerGeneralConfigResponse getLdapPollerGeneralConfig() {
        // The stored poll time goes back to the client as an "HH:mm" string, in the same format
        // that the save endpoint parses.
        return convertToLdapPollerGeneralConfigResponse(userIdManager.getLdapPollerGeneralConfig());
    }

    @POST
    @Path("general")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Saves the LDAP Poller general configuration and replaces the old one",
            notes = "This will save the LDAP Poller general configuration and replace the old one.",
            response = LdapPollerGeneralConfigResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_LDAP_POLLER)
    public LdapPollerGeneralConfigResponse saveLdapPollerGeneralConfig(@ApiParam(value = "The LDAP Poller general configuration data", required = true) LdapPollerGeneralConfigResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }
        try {
            // Conversion can fail inside this try block, for example on a poll time that is not
            // "HH:mm", an unknown zone ID or a missing time zone object. Any such failure falls
            // through to the catch below.
            LdapPollerGeneralConfig generalConfig = convertToLdapPollerGeneralConfig(request);
            // The comparison runs before the new config is applied, because after the apply it
            // would always be equal. Saving an identical config therefore leaves the poller
            // service alone.
            boolean needReschedule = !Objects.equals(generalConfig, userIdManager.getLdapPollerGeneralConfig());
            userIdManager.applyLdapPollerGeneralConfig(generalConfig);
            if (needReschedule) {
                // Called after applyLdapPollerGeneralConfig, so the new settings are already in
                // place when the service starts.
                ldapPollerService.start();
            }
            return convertToLdapPollerGeneralConfigResponse(generalConfig);
        } catch (Exception e) {
            // Every exception from conversion, apply or start becomes a 400 whose message is the
            // exception's own message, which may be null.
            throw newException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @GET
    @Path("ldapServers")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the LDAP servers",
            notes = "This will return all the LDAP servers",
            response = MultipleLdapServersResponse.class)
    public MultipleLdapServersResponse getLdapServers() {
        // Each stored server goes through toResponse, so credentials are blanked and a
        // duplicate-user lookup runs once per server.
        List<LdapServerResponse> results = userIdManager.getLdapProviderConfigMap().values().stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
        return new MultipleLdapServersResponse(results);
    }

    @GET
    @Path("ldapServers/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets a LDAP server",
            notes = "This will return the LDAP server with the provided ID",
            response = MultipleLdapServersResponse.class)
    public LdapServerResponse getLdapServer(@ApiParam(value = "ID of LDAP server", required = true) @PathParam("id") String id) {
        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }
        // The map is keyed by server ID. A missing key gives null and therefore the 404 below.
        LdapProviderConfig ldapServer = userIdManager.getLdapProviderConfigMap().get(id);
        if (ldapServer == null) {
            throw newException(Response.Status.NOT_FOUND, "A LDAP server with the provided ID could not be found");
        }
        return toResponse(ldapServer);
    }

    @POST
    @Path("countLdapUsers")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Queries the ldap server for user count",
            notes = "This will query the ldap server and returns the user count",
            response = LdapUserCountResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_LDAP_POLLER)
    public LdapUserCountResponse queryLdapUserCount(@ApiParam(value = "the data used to query users count from ldap server", required = true) LdapServerResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }
        if (request.getId() == null) {
            // An ID is needed only to build an LdapProviderConfig. This endpoint stores nothing,
            // so the random ID never outlives the request.
            request.setId(UUID.randomUUID().toString());
        }
        if (request.getCredentials() == null) {
            throw newException(Response.Status.BAD_REQUEST, "credentials is null");
        }
        // (objectClass=*) is a wildcard used to match any object in LDAP.
        if (StringUtils.isEmpty(request.getUserSearchString())) {
            // An empty or null filter is replaced by the match-all filter, so counting covers
            // every object under each search base.
            request.setUserSearchString("(objectClass=*)");
        }
        if (StringUtils.isEmpty(request.getGroupSearchString())) {
            request.setGroupSearchString("(objectClass=*)");
        }
        if (StringUtils.isEmpty(request.getAccountNameMapping())) {
            // Active Directory attribute names are the defaults: sAMAccountName for the account
            // name here and displayName for the display name below.
            request.setAccountNameMapping("sAMAccountName");
        }
        if (StringUtils.isEmpty(request.getDisplayNameMapping())) {
            request.setDisplayNameMapping("displayName");
        }

        LdapProviderConfig ldapServer = convertToLdapProviderConfig(request);
        // The count comes straight from the live server. No stored configuration is read or
        // changed.
        int usersCount = userIdManager.getLdapUsersCount(ldapServer);
        return new LdapUserCountResponse(usersCount);
    }

    @POST
    @Path("ldapServers")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Creates a LDAP server",
            notes = "This will create a new LDAP server",
            response = LdapServerResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_LDAP_POLLER)
    public LdapServerResponse createLdapServer(@ApiParam("sends a request to the LDAP server to verify the configuration") @QueryParam(VERIFY) Boolean verify,
                                               @ApiParam(value = "The data to use for creating the LDAP server", required = true) LdapServerResponse request)   {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }
        if (request.getId() == null) {
            // Clients may supply their own ID. It is kept and then checked for a collision with
            // existing servers below.
            request.setId(UUID.randomUUID().toString());
        }
        // Credentials are mandatory on create. Update instead copies them from the stored server
        // when they are absent.
        if (request.getCredentials() == null) {
            throw newException(Response.Status.BAD_REQUEST, "credentials is null");
        }
        // (objectClass=*) is a wildcard used to match any object in LDAP.
        if (StringUtils.isEmpty(request.getUserSearchString())) {
            request.setUserSearchString("(objectClass=*)");
        }
        if (StringUtils.isEmpty(request.getGroupSearchString())) {
            request.setGroupSearchString("(objectClass=*)");
        }
        if (StringUtils.isEmpty(request.getAccountNameMapping())) {
            request.setAccountNameMapping("sAMAccountName");
        }
        if (StringUtils.isEmpty(request.getDisplayNameMapping())) {
            request.setDisplayNameMapping("displayName");
        }
        // Checked after the defaults are filled in but before anything is stored, so a rejected
        // request changes nothing.
        if (userIdManager.getLdapProviderConfigMap().get(request.getId()) != null) {
            throw newException(Response.Status.BAD_REQUEST, "A LDAP server with the provided ID already exist");
        }
        // Names must be unique across all servers. All stored names are collected into a set and
        // searched for the requested name.
        if (userIdManager.getLdapProviderConfigMap().values().stream().map(x -> x.getName()).collect(Collectors.toSet()).contains(request.getName())) {
            throw newException(Response.Status.BAD_REQUEST, "A LDAP server with the provided name already exist");
        }

        LdapProviderConfig ldapServer = convertToLdapProviderConfig(request);
        // Uses LdapProviderConfig.equals against every stored config, so the rejection depends on
        // what that equals compares.
        if (userIdManager.getLdapProviderConfigMap().values().contains(ldapServer)) {
            throw newException(Response.Status.BAD_REQUEST, "A LDAP server with same configuration already exist");
        }

        // Runs before the upsert, so an invalid auto-add role leaves the store untouched.
        validateRolesOfAutoAddUsers(request.getLdapSearchBaseConfigs());
        // The config is stored before verification. If the verifying poll throws, the catch below
        // deletes the entry again, so a failed create leaves no server behind.
        userIdManager.upsertLdapServerConfig(ldapServer);

        try {
            // The flag is true here, so on create a verifying poll that reports zero changes
            // rejects the new server.
            verifyLdapProviderConfigRequest(verify, ldapServer, true);
        } catch (JsonRestApiException e) {
            userIdManager.deleteLdapServerConfig(ldapServer.getId());
            throw e;
        }

        return toResponse(ldapServer);
    }

    @PUT
    @Path("ldapServers/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Updates a LDAP server",
            notes = "This will update a LDAP server based on the provided ID",
            response = LdapServerResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_LDAP_POLLER)
    public LdapServerResponse updateLdapServer(@ApiParam(value = "ID of LDAP server to be updated", required = true) @PathParam("id") String id,
                                               @ApiParam("sends a request to the LDAP server to verify the configuration") @QueryParam(VERIFY) Boolean verify,
                                               @ApiParam(value = "The data to use for updating the LDAP server", required = true) LdapServerResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }
        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }
        if (request.getId() == null) {
            // The body ID is optional. When absent it is taken from the path, and when present it
            // must match the path exactly.
            request.setId(id);
        } else if (!id.equals(request.getId())) {
            throw newException(Response.Status.BAD_REQUEST, "provided ID does not match ID in path param");
        }
        Map<String, LdapProviderConfig> configMap = userIdManager.getLdapProviderConfigMap();
        // An unknown ID gives 400 here, whereas the get, delete and poll endpoints give 404 for
        // the same case.
        if (!configMap.containsKey(id)) {
            throw newException(Response.Status.BAD_REQUEST, "A LDAP server with the provided ID could not be found");
        }
        // The name check is skipped when the name is unchanged. Example: renaming "A" to "B" fails
        // if another server is already named "B", while keeping "A" passes.
        if (!configMap.get(id).getName().equals(request.getName()) && userIdManager.getLdapProviderConfigMap().values().stream().map(x -> x.getName()).collect(Collectors.toSet()).contains(request.getName())) {
            throw newException(Response.Status.BAD_REQUEST, "A LDAP server with the provided name already exist");
        }
        if (request.getCredentials() == null) {
            // toResponse always returns null credentials, so a client that sends back a fetched
            // server unchanged keeps the stored credentials.
            request.setCredentials(configMap.get(id).getCredentials());
        }
        // (objectClass=*) is a wildcard used to match any object in LDAP.
        if (StringUtils.isEmpty(request.getUserSearchString())) {
            request.setUserSearchString("(objectClass=*)");
        }
        if (StringUtils.isEmpty(request.getGroupSearchString())) {
            request.setGroupSearchString("(objectClass=*)");
        }
        if (StringUtils.isEmpty(request.getAccountNameMapping())) {
            request.setAccountNameMapping("sAMAccountName");
        }
        if (StringUtils.isEmpty(request.getDisplayNameMapping())) {
            request.setDisplayNameMapping("displayName");
        }

        validateRolesOfAutoAddUsers(request.getLdapSearchBaseConfigs());

        LdapProviderConfig ldapServer = convertToLdapProviderConfig(request);

        // Verification runs before the upsert, so a failed poll leaves the stored config as it
        // was. Zero changes are accepted on update because the flag is false.
        verifyLdapProviderConfigRequest(verify, ldapServer, false);
        userIdManager.upsertLdapServerConfig(ldapServer);

        return toResponse(ldapServer);
    }

    @DELETE
    @Path("ldapServers/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes the LDAP server with the specified ID",
            notes = "This will delete the LDAP server and return the deleted LDAP server",
            response = LdapServerResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_LDAP_POLLER)
    public LdapServerResponse deleteLdapServer(@ApiParam(value = "ID of LDAP server to be deleted", required = true) @PathParam("id") String id) {
        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }
        // The delete call returns the removed config, or null when no server had this ID, which
        // maps to 404.
        LdapProviderConfig ldapServer = userIdManager.deleteLdapServerConfig(id);
        if (ldapServer == null) {
            throw newException(Response.Status.NOT_FOUND, "A LDAP server with the provided ID could not be found");
        }
        return toResponse(ldapServer);
    }

    @GET
    @Path("poll")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Polls all the LDAP servers",
            notes = "This will poll all the LDAP servers, and return the LDAP servers if all polls complete successfully",
            response = MultipleLdapServersResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_LDAP_POLLER)
    public MultipleLdapServersResponse pollLdapServers() {
        Collection<LdapProviderConfig> ldapServers = userIdManager.getLdapProviderConfigMap().values();
        // Servers are polled one after another. The first failure throws a 400 and stops the loop,
        // and any servers polled before it stay polled.
        ldapServers.forEach(this::pollLdapProviderConfigRequest);

        // Responses are built after all polls finish, so each duplicate-user list reflects the
        // state after polling.
        List<LdapServerResponse> results = ldapServers.stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
        return new MultipleLdapServersResponse(results);
    }

    @GET
    @Path("poll/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Polls a LDAP server",
            notes = "This will poll the LDAP server with the provided ID, and return the LDAP server if the poll completes successfully",
            response = MultipleLdapServersResponse.class)
    @CapabilitiesAllowed(Capability.MANAGE_LDAP_POLLER)
    public LdapServerResponse pollLdapServer(@ApiParam(value = "ID of LDAP server", required = true) @PathParam("id") String id) {
        if (id == null) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }
        LdapProviderConfig ldapServer = userIdManager.getLdapProviderConfigMap().get(id);
        if (ldapServer == null) {
            throw newException(Response.Status.NOT_FOUND, "A LDAP server with the provided ID could not be found");
        }
        // The change count is discarded. Only success or the thrown 400 matters to this endpoint.
        pollLdapProviderConfigRequest(ldapServer);
        return toResponse(ldapServer);
    }

    /**
     * Checks only the search bases with auto-add switched on. For each one, the role must be
     * non-empty and must exactly match a Role constant name, since Enum.valueOf is case-sensitive.
     * A null set is passed to ValidationUtils.checkNull before the loop.
     */
    private void validateRolesOfAutoAddUsers(Set<LdapSearchBaseConfig> ldapSearchBaseConfigs) {
        ValidationUtils.checkNull(ldapSearchBaseConfigs);
        for (LdapSearchBaseConfig ldapSearchBaseConfig : ldapSearchBaseConfigs) {
            if (ldapSearchBaseConfig.getAutoAddUsers()) {
                if (StringUtils.isEmpty(ldapSearchBaseConfig.getRoleOfAutoAddUsers())) {
                    throw newException(Response.Status.BAD_REQUEST, "Role is null for search base " + ldapSearchBaseConfig.getSearchBase());
                }
                try {
                    Role.valueOf(ldapSearchBaseConfig.getRoleOfAutoAddUsers());
                } catch (IllegalArgumentException e) {
                    throw newException(Response.Status.BAD_REQUEST, "Invalid role " + ldapSearchBaseConfig.getRoleOfAutoAddUsers() + " for search base " + ldapSearchBaseConfig.getSearchBase());
                }
            }
        }
    }

    private LdapPollerGeneralConfig convertToLdapPollerGeneralConfig(LdapPollerGeneralConfigResponse response) {
        ValidationUtils.checkNull(response);
        // The pattern "HH:mm" needs two-digit hours, so "02:30" parses to 02:30 but "2:30" throws.
        // The zone comes from the nested time zone ID and the DST flag is copied separately.
        return new LdapPollerGeneralConfig(
                response.isEnabled(),
                response.getPollIntervalDays(),
                LocalTime.parse(response.getPollTime(), DateTimeFormatter.ofPattern("HH:mm")),
                ZoneId.of(response.getTimeZone().getId()),
                response.getTimeZone().isEnableDst());
    }

    private LdapServerResponse toResponse(LdapProviderConfig config) {
        ValidationUtils.checkNull(config);
        // The fourth argument is the credentials slot, which is always null, so the stored
        // credentials never appear in a response.
        return new LdapServerResponse(
                config.getId(),
                config.getName(),
                config.getIdentity(),
                null,
                config.getProviderUrl(),
                config.getLdapSearchBaseConfigs(),
                config.getUserSearchString(),
                config.getGroupSearchString(),
                config.isSslEnabled(),
                config.getAccountNameMapping(),
                config.getDisplayNameMapping(),
                userIdManager.getDuplicateUsersListForLdapServer(config.getId()));
    }

    private LdapProviderConfig convertToLdapProviderConfig(LdapServerResponse response) {
        ValidationUtils.checkNull(response);
        // A field-for-field copy that includes the credentials. It runs after defaults have been
        // filled in on the request.
        return new LdapProviderConfig(
                response.getId(),
                response.getName(),
                response.getIdentity(),
                response.getCredentials(),
                response.getProviderUrl(),
                response.getLdapSearchBaseConfigs(),
                response.getUserSearchString(),
                response.getGroupSearchString(),
                response.isSslEnabled(),
                response.getAccountNameMapping(),
                response.getDisplayNameMapping());
    }

    private void verifyLdapProviderConfigRequest(Boolean verify, LdapProviderConfig ldapServer, boolean checkUserRecords) {
        ValidationUtils.checkNull(ldapServer);
        // BooleanUtils.isTrue treats null as false, so omitting the query parameter skips
        // verification.
        if (BooleanUtils.isTrue(verify)) {
            int count = pollLdapProviderConfigRequest(ldapServer);
            // Example: a poll that reports 0 changes rejects a create (checkUserRecords true) but
            // lets an update through (false).
            if (checkUserRecords && count <= 0) {
                throw newException(Response.Status.BAD_REQUEST, "No user records returned");
            }
        }
    }

    private int pollLdapProviderConfigRequest(LdapProviderConfig ldapServer) {
        ValidationUtils.checkNull(ldapServer);
        int changeCount = 0;
        // Change counts are summed across all search bases. A server with no search bases returns
        // 0, which fails verification on create.
        for (LdapSearchBaseConfig ldapSearchBaseConfig : ldapServer.getLdapSearchBaseConfigs()) {
            try {
                changeCount += userIdManager.pollLdapServer(
                        ldapServer, ldapSearchBaseConfig.getSearchBase(), true,
                        ldapSearchBaseConfig.getAutoAddUsers(), ldapSearchBaseConfig.getRoleOfAutoAddUsers());
            } catch (UserIdManager.UserIdException e) {
                // The full UserIdException goes to the log, while the client gets only the generic
                // message chosen by getErrorMessage. Search bases already polled before the
                // failure are not undone.
                LOGGER.error("Failed to poll LDAP server.", e);
                throw newException(Response.Status.BAD_REQUEST, getErrorMessage(e.getErrorType()));
            }
        }
        return changeCount;
    }

    private JsonRestApiException newException(final Response.Status status, final String message) {
        // The error URI is the application base URI plus this class's @Path. It is the same for
        // every endpoint, whatever the request path.
        final URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(LdapPollerController.class).build().getPath())
                .build();
        // The exception is only created here and callers must throw it. Inside the general-config
        // save try block, a thrown one is caught and wrapped again.
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }

    private String getErrorMessage(UserIdManager.UserIdException.ErrorType errorType) {
        if (errorType == UserIdManager.UserIdException.ErrorType.LDAP_CONNECTION_FAILED) {
            return "Could not connect to LDAP server";
        } else if (errorType == UserIdManager.UserIdException.ErrorType.INVALID_LDAP_PROVIDER_URL) {
            return "Invalid LDAP provider URL";
        } else if (errorType == UserIdManager.UserIdException.ErrorType.INVALID_LDAP_SEARCH_FILTER) {
            return "Invalid LDAP search filter string";
        } else {
            return "Invalid LDAP credentials";
        }
    }

    private LdapPollerGeneralConfigResponse convertToLdapPollerGeneralConfigResponse(LdapPollerGeneralConfig generalConfig) {
        ValidationUtils.checkNull(generalConfig);
        return new LdapPollerGeneralConfigResponse(
                generalConfig.isEnabled(),
                generalConfig.getPollIntervalDays(),
                generalConfig.getPollTime().format(DateTimeFormatter.ofPattern("HH:mm")),
                new LdapPollerGeneralConfigResponse.TimeZoneDstResponse(generalConfig.getTimeZone().getId(), generalConfig.isDstEnabled()));
    }

}
