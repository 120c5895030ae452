/*
 * Serves the admin-only REST resource for stored SNMP credentials: it reads and replaces the
 * default settings, and it lists, fetches, adds, updates, reorders and deletes named profiles.
 * Each endpoint converts between request or response objects and ConfiguredSnmpConnectionSettings
 * through SnmpCredentialsStoreConverter, and it hands storage to SnmpCredentialsStoreManager. The
 * default is written through ConnectionSettingsManager but read back from the store manager.
 * Deleting a profile first rewrites every device whose SNMP spec points at that profile, in one
 * bulk call, and only then removes the profile. Failures become REST exceptions carrying uriInfo:
 * 404 for unknown ids on get and delete, 406 or 500 on delete, and 400 otherwise.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.ProfileSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreConverter;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsOrderProfileRequest;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialsStoreRequest;
import com.melritix.lanet.server.rest.responses.snmp.MultipleSnmpCredentialsResponse;
import com.melritix.lanet.server.rest.responses.snmp.SnmpCredentialsStoreResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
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
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/snmpCredentials", description = "The default SNMP credentials used by LiveNX")
@Path("/snmpCredentials")
@RolesAllowed(Role.ADMIN)
public class SnmpCredentialsStoreController extends AuthenticatedController {

    /**
     * Used only to log unexpected failures in add and delete.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Passed into every ApiUtils.createRestApiException call made by this controller.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * This field and snmpCredentialsStoreManager are injected with the same type; profile
     * operations go through this one, and default-profile reads go through the other.
     */
    @Context
    private SnmpCredentialsStoreManager manager;

    /**
     * Supplies the device serials that are scanned when a profile is deleted.
     */
    @Context
    private SdfConfigManager configManager;

    /**
     * Holds the per-device SNMP settings specs and the default settings; the default update and
     * the delete cascade write to it.
     */
    @Context
    private ConnectionSettingsManager connectionSettingsManager;

    @Context
    private SnmpCredentialsStoreManager snmpCredentialsStoreManager;

    @GET
    @Path("/default")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the default SNMP settings", notes = "The default SNMP settings if it exists, if it does not it will be an empty response.", response = SnmpCredentialsStoreResponse.class)
    public SnmpCredentialsStoreResponse getDefaultCredentials() {
        // A missing default yields an empty response object rather than an error.
        ConfiguredSnmpConnectionSettings defaultSnmpConnectionSettings = snmpCredentialsStoreManager.getDefaultProfile();
        if (defaultSnmpConnectionSettings != null) {
            return SnmpCredentialsStoreConverter.convert(defaultSnmpConnectionSettings);
        } else {
            return new SnmpCredentialsStoreResponse();
        }
    }

    @PUT
    @Path("/default")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Updates the default SNMP credential", notes = "This will update the default SNMP credential.", response = SnmpCredentialsStoreResponse.class)
    public SnmpCredentialsStoreResponse updateDefaultCredentials(
            @ApiParam(value = "Credential details", required = true) SnmpCredentialsStoreRequest request) {
        SnmpConnectionSettings settings;
        try {
            // Only the basic settings are parsed here; an IllegalArgumentException from the
            // converter becomes a 400 whose message appends the converter's text.
            settings = SnmpCredentialsStoreConverter.convertBasicRequest(request);
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Error parsing request " + e.getMessage(), uriInfo);
        }

        // The default is stored through the connection settings manager, not the profile store,
        // wrapped with fixed literal identifiers and a zero long.
        connectionSettingsManager.setDefaultSnmpConnectionSettings(new ConfiguredSnmpConnectionSettings("0", "0", 0L, settings));
        // Reads the default back from the store manager, so the response shows what the store now
        // reports; if it reports none, an empty response is returned.
        ConfiguredSnmpConnectionSettings defaultConfiguredSnmpConnectionSettings = snmpCredentialsStoreManager.getDefaultProfile();
        if (defaultConfiguredSnmpConnectionSettings != null) {
            return SnmpCredentialsStoreConverter.convert(snmpCredentialsStoreManager.getDefaultProfile());
        } else {
            return new SnmpCredentialsStoreResponse();
        }
    }

    @GET
    @Path("/profiles")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all existing credentials", notes = "This will return all the existing credentials sorted by rank by default.", response = MultipleSnmpCredentialsResponse.class)
    public MultipleSnmpCredentialsResponse getAllSortedCredentials() {
        // The order is whatever getAllProfiles returns, and each profile is converted one to one,
        // so an empty store gives a response with an empty list.
        List<ConfiguredSnmpConnectionSettings> settings = manager.getAllProfiles();
        List<SnmpCredentialsStoreResponse> list = settings.stream()
                .map(x -> SnmpCredentialsStoreConverter.convert(x)).collect(Collectors.toList());
        return new MultipleSnmpCredentialsResponse(list);
    }

    @GET
    @Path("/profiles/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets a SNMP credential profile", notes = "This will return one profile by id", response = SnmpCredentialsStoreResponse.class)
    public SnmpCredentialsStoreResponse getOneCredentialProfile(
            @ApiParam(value = "Profile Id", required = true) @PathParam("id") String id) {
        ConfiguredSnmpConnectionSettings settings = manager.getProfile(id);
        if (settings != null) {
            return SnmpCredentialsStoreConverter.convert(settings);
        } else {
            throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "Profile could not be found", uriInfo);
        }
    }

    @POST
    @Path("/profiles")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Adds new SNMP credential profile", notes = "This will add new profile by.", response = SnmpCredentialsStoreResponse.class)
    public SnmpCredentialsStoreResponse addCredentialProfile(
            @ApiParam(value = "Credential details", required = true) SnmpCredentialsStoreRequest request) {
        // A missing body is rejected with 400 before any conversion.
        if (request == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "request is null", uriInfo);
        } else {
            try {
                ConfiguredSnmpConnectionSettings profileToAdd = SnmpCredentialsStoreConverter.convert(request);
                // The response is built from the profile the manager returns, not from the
                // converted request.
                ConfiguredSnmpConnectionSettings addedProfile = manager.addProfile(profileToAdd, false);
                return SnmpCredentialsStoreConverter.convert(addedProfile);
            } catch (IllegalArgumentException e) {
                // Validation errors from either the conversion or the manager keep their own
                // message in the 400.
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
            } catch (Exception e) {
                // Any other failure is logged with its stack trace and still reported as 400, with
                // a fixed message.
                LOGGER.error("Cannot get settings object from config", e);
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Cannot get settings object from config", uriInfo);
            }
        }
    }

    @DELETE
    @Path("/profiles/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes a SNMP credential profile", notes = "This will delete one profile by id", response = SnmpCredentialsStoreResponse.class)
    public SnmpCredentialsStoreResponse deleteCredentialProfile(
            @ApiParam(value = "Profile Id", required = true) @PathParam("id") String id) {
        // Declared outside the try so it can later be replaced by the value that delete returns.
        ConfiguredSnmpConnectionSettings profileSettings = null;
        try {
            profileSettings = manager.getProfile(id);
            if (profileSettings == null) {
                throw ApiUtils.createRestApiException(Response.Status.NOT_FOUND, "Profile could not be found", uriInfo);
            } else {
                Map<DeviceSerial, SnmpConnectionSettingsSpec> deviceToSnmpSpecMap = new HashMap<>();
                // One spec is built from the deleted profile's own settings, with
                // UnspecifiedSnmpConnectionSettingsSpec as the second argument, and the same spec
                // is reused for every affected device.
                SnmpConnectionSettingsSpec newSnmpConnectionSettingsSpec =
                        SnmpConnectionSettingsSpecUtils.convertConnectionSettingsToSpec(
                                profileSettings.getSettings(), UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                // Selects the devices whose current spec is a store-profile reference to this id;
                // for example, with device A on profile "p1", B on "p2" and C on a non-profile
                // spec, deleting "p1" puts only A in the map.
                for (DeviceSerial deviceSerial : configManager.getDeviceSerials()) {
                    SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = connectionSettingsManager.getSnmpConnectionSettingsSpec(deviceSerial);
                    // The type check guards the cast on the next line; specs of any other type are
                    // skipped.
                    if (snmpConnectionSettingsSpec.getType() == SnmpCredentialType.SNMP_CREDENTIALS_STORE_PROFILE) {
                        String profileId = ((ProfileSnmpConnectionSettingsSpec) snmpConnectionSettingsSpec).getId();
                        if (id.equals(profileId)) {
                            deviceToSnmpSpecMap.put(deviceSerial, newSnmpConnectionSettingsSpec);
                        }
                    }
                }
                // Affected devices are rewritten in one bulk call before the profile is removed;
                // when no device matched, an empty map is passed.
                connectionSettingsManager.setSnmpConnectionSettingsSpecBulk(deviceToSnmpSpecMap);
                // The response describes the profile as returned by delete.
                profileSettings = manager.delete(id);
                return SnmpCredentialsStoreConverter.convert(profileSettings);
            }
        } catch (JsonRestApiException e) {
            // A JsonRestApiException raised in the try is rethrown as it is, so it does not reach
            // the generic handler below and become a 500.
            throw e;
        } catch (IllegalStateException e) {
            String message = e.getMessage();
            // An IllegalStateException from the managers is reported as 406 with its own message.
            Response.Status status = Response.Status.NOT_ACCEPTABLE;
            throw ApiUtils.createRestApiException(status, message, uriInfo);
        } catch (Exception e) {
            // Anything else is logged and reported as a 500 with a fixed message.
            String message = "System error when attempting to delete profile";
            LOGGER.error(message, e);
            Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
            throw ApiUtils.createRestApiException(status, message, uriInfo);
        }
    }

    @PUT
    @Path("/profiles/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Modifies one SNMP credential profile", notes = "This will modify one profile by id", response = SnmpCredentialsStoreResponse.class)
    public SnmpCredentialsStoreResponse updateCredentialProfile(
            @ApiParam(value = "Profile Id", required = true) @PathParam("id") String id,
            @ApiParam(value = "Credential details", required = true) SnmpCredentialsStoreRequest request) {
        // A missing body gives 400 before any conversion.
        if (request == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No body was provided", uriInfo);
        }

        // Conversion runs before the try, so the catch below maps only an IllegalArgumentException
        // raised by updateProfile to 400.
        ConfiguredSnmpConnectionSettings profileUpdate = SnmpCredentialsStoreConverter.convert(request);
        try {
            ConfiguredSnmpConnectionSettings updatedProfile = manager.updateProfile(id, profileUpdate);
            // A null result is reported as 400 with the message "No existing profile found",
            // unlike the 404 used by get and delete.
            if (updatedProfile != null) {
                return SnmpCredentialsStoreConverter.convert(updatedProfile);
            } else {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No existing profile found", uriInfo);
            }
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
    }

    @PUT
    @Path("/orderProfiles")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Modifies the priority/order of the profiles to be used", notes = "Allows for re-ordering of the different SNMP credential profiles", response = MultipleSnmpCredentialsResponse.class)
    public MultipleSnmpCredentialsResponse updateProfileOrder(SnmpCredentialsOrderProfileRequest request) {
        // The id list must be present and non-empty; for example, ids ["b","a"] are passed on as
        // they are, and the reply lists profiles in the order updateProfileOrder returns them.
        if (request != null && request.getIds() != null && !request.getIds().isEmpty()) {
            try {
                List<ConfiguredSnmpConnectionSettings> updatedProfiles = manager.updateProfileOrder(request.getIds());
                List<SnmpCredentialsStoreResponse> list = updatedProfiles.stream()
                        .map(x -> SnmpCredentialsStoreConverter.convert(x)).collect(Collectors.toList());
                return new MultipleSnmpCredentialsResponse(list);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the manager becomes a 400 carrying its message.
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
            }
        } else {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "IDs are required to perform ordering of profiles", uriInfo);
        }
    }
}
