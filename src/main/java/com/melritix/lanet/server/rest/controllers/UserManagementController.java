/*
 * Serves the /userManagement REST API for listing, reading, creating, updating and deleting user
 * accounts, importing and mapping LDAP users, and listing the valid role, directory and LDAP
 * authentication-method codes. Each public handler checks the request and the calling session's
 * capabilities through remoteServerServices.getCurrentUserManager(), then passes the work to
 * private validate and update helpers. Those helpers call UserManager, UserAccountManager,
 * UserIdManager and the RADIUS, TACACS+ and SSO managers. Every rejection becomes a
 * JsonRestApiException from newException, carrying an HTTP status and this controller's base URI.
 * Read paths build UserResponse objects from stored state, while the PUT path answers mostly from
 * the request itself. Session timeouts use SESSION_TIMEOUT_NEVER as a "never expire" value that is
 * stored as Long.MAX_VALUE.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationMethod;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.saml.SsoService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userid.LdapProviderConfig;
import com.melritix.lanet.server.core.userid.UserIdInfo;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.DeviceSerialRequest;
import com.melritix.lanet.server.rest.requests.LdapUserRequest;
import com.melritix.lanet.server.rest.requests.LdapUsersImportRequest;
import com.melritix.lanet.server.rest.requests.UserDeviceAccessRequest;
import com.melritix.lanet.server.rest.requests.UserRequest;
import com.melritix.lanet.server.rest.responses.CodeLabelResponse;
import com.melritix.lanet.server.rest.responses.DefaultAccessSettingsResponse;
import com.melritix.lanet.server.rest.responses.DeviceSerialResponse;
import com.melritix.lanet.server.rest.responses.LdapUsersImportResponse;
import com.melritix.lanet.server.rest.responses.MultipleCodeLabelsResponse;
import com.melritix.lanet.server.rest.responses.MultipleUsersResponse;
import com.melritix.lanet.server.rest.responses.UserDeviceAccessResponse;
import com.melritix.lanet.server.rest.responses.UserIdRecordResponse;
import com.melritix.lanet.server.rest.responses.UserResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

/**
 * All capability and "is this me" checks go through remoteServerServices.getCurrentUserManager(),
 * so the handlers expect an authenticated session to be present when they run.
 */
@Api(value = "/userManagement", description = "User Management")
@Path("/userManagement")
public class UserManagementController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the toString form of every Role constant. validateUserRole checks a request string
     * against this set before calling Role.valueOf, so an unknown name becomes a 400 response
     * instead of an IllegalArgumentException. Matching is exact and case-sensitive.
     */
    private static final Set<String> ROLES = CollectionUtils.toImmutableSet(Stream.of(Role.values()).map(Enum::toString).collect(Collectors.toSet()));

    /**
     * Holds the toString form of every LdapAuthenticationMethod constant.
     * validateLdapAuthenticationMethod checks the request's authMethod against it before calling
     * valueOf.
     */
    private static final Set<String> LDAP_AUTHENTICATION_METHODS = CollectionUtils.toImmutableSet(Stream.of(LdapAuthenticationMethod.values()).map(Enum::toString).collect(Collectors.toSet()));

    /**
     * Holds the toString form of every UserDirectory constant. validateUserDirectory checks
     * request strings against it before calling UserDirectory.valueOf.
     */
    private static final Set<String> USER_DIRECTORIES = CollectionUtils.toImmutableSet(Stream.of(UserDirectory.values()).map(Enum::toString).collect(Collectors.toSet()));

    @Context
    UserAccountManager userAccountManager;

    @Context
    RemoteServerServices remoteServerServices;

    @Context
    private UriInfo uriInfo;

    @Context
    private UserManager userManager;

    @Context
    private UserIdManager userIdManager;

    @Context
    private GroupService groupService;

    @Context
    private SdfConfigManager configManager;

    @Context
    private TacacsServerAuthenticationManagerImpl tacacsServerAuthenticationManager;

    @Context
    private RadiusAuthenticationManagerImpl radiusAuthenticationManager;

    @Context
    private SsoService ssoService;

    /**
     * Equals Long.MAX_VALUE minus one and acts as the "never" timeout.
     * updateSessionTimeoutInterval stores Long.MAX_VALUE when it receives this value, and
     * getUserSessionTimeoutInterval caps anything larger back down to it. A client sending
     * 9223372036854775806 therefore reads the same number back.
     */
    private static final long SESSION_TIMEOUT_NEVER = 9223372036854775806L;

    @GET
    @Path("users")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the existing users", notes = "This will return all the existing users", response = MultipleUsersResponse.class)
    @CapabilitiesAllowed({Capability.MANAGE_OTHER_USER_ACCOUNTS})
    public MultipleUsersResponse getExistingUsers(@ApiParam(value = "Whether or not to include the expanded device access list in the response", required = false) @DefaultValue("false") @QueryParam("includeAccessibleDevicesList") final Boolean includeAccessibleDevicesList) {
        // BooleanUtils.isTrue treats a null query value as false, so the device lists are only
        // expanded when the caller asks for them.
        return new MultipleUsersResponse(getAllExistingUsers(BooleanUtils.isTrue(includeAccessibleDevicesList)));
    }

    @GET
    @Path("users/{userName}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets details of existing user", notes = "This will return details of existing user", response = UserResponse.class)
    @CapabilitiesAllowed({Capability.MANAGE_CURRENT_USER_ACCOUNT})
    public UserResponse getUserInfo(@ApiParam(value = "Username of user", required = true) @PathParam(value = "userName") final String userName,
                                    @ApiParam(value = "Whether or not to include the expanded device access list in the response", required = false) @DefaultValue("false") @QueryParam("includeAccessibleDevicesList") final Boolean includeAccessibleDevicesList) {
        if (userName == null) {
            throw newException(Response.Status.BAD_REQUEST, "Username is null");
        }

        // A user may always read their own record, while reading anyone else's needs
        // MANAGE_OTHER_USER_ACCOUNTS. The name is compared case-sensitively with the session
        // username and is not lowercased here. A refusal is reported with BAD_REQUEST status.
        if (isCurrentUser(userName) || hasCapability(Capability.MANAGE_OTHER_USER_ACCOUNTS)) {
            return getUserDetails(userName, includeAccessibleDevicesList);
        }
        throw newException(Response.Status.BAD_REQUEST, "Unauthorized user");

    }

    @DELETE
    @Path("users/{userName}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes the user with the specified username", notes = "This will delete the user and return the deleted username", response = UserResponse.class)
    @CapabilitiesAllowed({Capability.MANAGE_OTHER_USER_ACCOUNTS})
    public UserResponse deleteUser(@ApiParam(value = "Username of user to be deleted", required = true) @PathParam(value = "userName") String userName) {
        if (userName == null) {
            throw newException(Response.Status.BAD_REQUEST, "Username is null");
        }

        try {
            // The name is lowercased to match how updateUser stores names. The details are read
            // before removal so the response can describe the deleted account. getUserDetails
            // itself turns a missing user into a 404.
            userName = userName.toLowerCase();
            UserResponse user = getUserDetails(userName, true);

            LOGGER.debug("Removing {} user with username : {} from user management", user.getDirectory(), userName);

            // The removal is attributed to the calling session with a WebUI activity source, so
            // the audit trail records who deleted the account.
            userManager.removeUser(userName, remoteServerServices.getCurrentUserManager().getSessionInfo(), new UserActivitySource("WebUI", "User removed from user management"));
            return user;
        } catch (NoSuchUserException ex) {
            throw newException(Response.Status.NOT_FOUND, "User not found");
        }
    }

    @PUT
    @Path("users/{userName}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "update the user details", notes = "This will update the user and return the updated user details", response = UserResponse.class)
    @CapabilitiesAllowed({Capability.MANAGE_CURRENT_USER_ACCOUNT})
    public UserResponse updateUser(@ApiParam(value = "the user name", required = true) @PathParam("userName") String userName,
                                   @ApiParam(value = "The user details to be updated", required = true) UserRequest request) {

        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }
        if (userName == null) {
            throw newException(Response.Status.BAD_REQUEST, "User name can not be null");
        }

        // Lowercasing happens before the existence check. For example, a PUT to "Alice" updates or
        // creates "alice", so an account cannot appear under two spellings.
        userName = userName.toLowerCase();

        // PUT acts as an upsert. An unknown name takes the create path, which needs
        // MANAGE_OTHER_USER_ACCOUNTS. An existing name can be changed by its own user or by a
        // manager. Both refusals return 403.
        if (!userManager.hasUser(userName)) { //Add User
            if (!hasCapability(Capability.MANAGE_OTHER_USER_ACCOUNTS)) {throw newException(Response.Status.FORBIDDEN, "User is not authorized to add user");}
            LOGGER.debug("Adding new {} user with username : {} from User Management", request.getDirectory(), userName);
            insertUser(userName, request, remoteServerServices.getCurrentUserManager().getSessionInfo());
        } else {
            if (!(isCurrentUser(userName) || hasCapability(Capability.MANAGE_OTHER_USER_ACCOUNTS)))
                {throw newException(Response.Status.FORBIDDEN, "User is not authorized to update user");}
            LOGGER.debug("Updating {} user with username : {} from User Management ", request.getDirectory(), userName);
            updateUserInfo(userName, request, remoteServerServices.getCurrentUserManager().getSessionInfo());
        }
        // The response echoes the request fields rather than re-reading them from storage. Only
        // the device access section is read back from userManager, so it reflects what was
        // actually saved.
        return convertToUserResponse(userName, request);
    }

    @POST
    @Path("users/importLdapUsers")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "import LDAP users", notes = "This will add the LDAP found users into the system", response = LdapUsersImportResponse.class)
    @CapabilitiesAllowed({Capability.MANAGE_OTHER_USER_ACCOUNTS})
    public LdapUsersImportResponse importLdapUsers(@ApiParam(value = "The LDAP Server ID, search base and role", required = true) LdapUsersImportRequest request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        // The role is checked before any lookup, so a bad role fails with 400 and nothing is
        // imported.
        Role role = validateUserRole(request.getRole());

        UserIdInfo.LdapSource ldapSource = new UserIdInfo.LdapSource(request.getLdapServerId(), request.getSearchBase());
        // Collects every known user record whose LDAP sources contain a source equal to the
        // requested server ID and search base pair.
        List<UserIdInfo> ldapUsers = userIdManager.getUserMap().values().stream().filter(u -> u.getLdapSources().contains(ldapSource)).collect(Collectors.toList());

        int totalImported = 0;
        List<LdapFoundUser> usersList = new ArrayList<>();
        // Accounts that already exist are skipped, so the count covers only new accounts. For
        // example, 5 matching LDAP users with 2 already present sends 3 to addUsers and reports 3.
        for (UserIdInfo ldapUser : ldapUsers) {
            if (!userManager.hasUser(ldapUser.getAccountName())) {
                totalImported++;
                usersList.add(new LdapFoundUser(ldapUser.getAccountName(), ldapUser.getName(), ldapUser.getDn()));
            }
        }

        // Any failure from addUsers is logged and reported as a generic 500. No partial count is
        // returned in that case.
        try {
            LOGGER.debug("Importing LDAP users from user management");
            userAccountManager.addUsers(usersList, role, request.getLdapServerId(), remoteServerServices.getCurrentUserManager().getSessionInfo(), new UserActivitySource("WebUI", "Ldap Users Import into system"));
        } catch (Exception ex) {
            LOGGER.error("Failed to add users.", ex);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to add users");
        }

        return new LdapUsersImportResponse(totalImported);

    }

    @POST
    @Path("users/mapLdapUser")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Map LDAP User", notes = "Maps the newUserName provided to existing LDAP User", response = UserIdRecordResponse.class)
    public UserIdRecordResponse mapLdapUser(@ApiParam("Existing Ldap User details with new username") LdapUserRequest request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        String newUserName = request.getNewUserName();
        if (newUserName == null) {
            throw newException(Response.Status.BAD_REQUEST, "newUserName is null");
        }

        newUserName = newUserName.toLowerCase();

        if (!userManager.hasUser(newUserName)) { //Add User
            if (!hasCapability(Capability.MANAGE_OTHER_USER_ACCOUNTS)) {throw newException(Response.Status.FORBIDDEN, "User is not authorized to add user");}
            mapLdapUserInfo(request);
            return toUserIdInfoResponse(request);
        } else {
            throw newException(Response.Status.BAD_REQUEST, "User with same userName already exists");
        }
    }

    @GET
    @Path("roles")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all predefined roles", notes = "This will return all the roles", response = MultipleCodeLabelsResponse.class)
    @CapabilitiesAllowed({Capability.MANAGE_OTHER_USER_ACCOUNTS})
    public MultipleCodeLabelsResponse getRoles() {
        // Each code is the enum's toString value, which is what validateUserRole accepts back.
        // Each label is the display name. Entries follow the enum's declaration order.
        List<CodeLabelResponse> roles = Stream.of(Role.values()).map(r -> new CodeLabelResponse(r.toString(), r.getDisplayName())).collect(Collectors.toList());
        return new MultipleCodeLabelsResponse(roles);
    }

    @GET
    @Path("directories")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all user directories", notes = "This will return all the user directories", response = MultipleCodeLabelsResponse.class)
    @CapabilitiesAllowed({Capability.MANAGE_OTHER_USER_ACCOUNTS})
    public MultipleCodeLabelsResponse getUserDirectories() {
        // Codes match what validateUserDirectory accepts, so a client can send a returned code
        // straight back in a UserRequest.
        List<CodeLabelResponse> directories = Stream.of(UserDirectory.values()).map(r -> new CodeLabelResponse(r.toString(), r.getDisplayName())).collect(Collectors.toList());
        return new MultipleCodeLabelsResponse(directories);
    }

    @GET
    @Path("authMethods")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all predefined authentication methods", notes = "This will return all the authentication methods", response = MultipleCodeLabelsResponse.class)
    @CapabilitiesAllowed({Capability.MANAGE_OTHER_USER_ACCOUNTS})
    public MultipleCodeLabelsResponse getAuthMethods() {
        // Codes match what validateLdapAuthenticationMethod accepts in a request's authMethod
        // field.
        List<CodeLabelResponse> authMethods = Stream.of(LdapAuthenticationMethod.values()).map(a -> new CodeLabelResponse(a.toString(), a.getDisplayName())).collect(Collectors.toList());
        return new MultipleCodeLabelsResponse(authMethods);
    }

    /**
     * Always includes the expanded device lists. convertToUserResponse uses this after a PUT so
     * the caller sees the stored access.
     */
    private UserDeviceAccessResponse getDeviceAccessInfo(String userName) {
        return getDeviceAccessInfo(userName, true);
    }

    /**
     * Turns a NoSuchUserException into a 404. getAllExistingUsers relies on that status to drop
     * the user from the listing instead of failing the whole call.
     */
    private UserDeviceAccessResponse getDeviceAccessInfo(String userName, boolean includeAccessibleDevicesList) {
        ValidationUtils.checkEmptyString(userName);

        UserDeviceAccess userDeviceAccess;
        try {
             userDeviceAccess = userManager.getUserDeviceAccess(userName);
        } catch (NoSuchUserException ex) {
            throw newException(Response.Status.NOT_FOUND, "User not found");
        }

        return parseUserDeviceAccess(userDeviceAccess, includeAccessibleDevicesList);
    }

    /**
     * The access object takes the user's current stored role, not any role from the request. That
     * is why updateUserInfo changes the role before calling this method. An
     * IllegalArgumentException raised while building the access object becomes a 400 carrying its
     * message.
     */
    private void updateUserDeviceAccess(String userName, UserDeviceAccessRequest request, SessionInfo sessionInfo) {

        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "user device access request is null");
        }
        if (userName == null) {
            throw newException(Response.Status.BAD_REQUEST, "User name can not be null");
        }
        try {
            final UserDeviceAccess userDeviceAccess = parseUserDeviceAccessResponse(userName, request, userManager.getRole(userName));

            // verifyUserDeviceAccess either returns true or throws, so the write happens only
            // after every rule has passed.
            if (verifyUserDeviceAccess(userDeviceAccess)) {
                userManager.setUserDeviceAccess(userDeviceAccess, sessionInfo, new UserActivitySource("WebUI", "User device access changed"));
            }
        } catch (NoSuchUserException ex) {
            throw newException(Response.Status.NOT_FOUND, "User not found");
        } catch (IllegalArgumentException ex) {
            throw newException(Response.Status.BAD_REQUEST, ex.getMessage());
        }
    }

    /**
     * Any failure from resetPassword is logged with its details but reported to the client only as
     * a generic 500.
     */
    private void resetPassword(String userName, String password) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(password);

        try {
            userAccountManager.resetPassword(userName, password);
        } catch (Exception ex) {
            LOGGER.error("Failed to update password", ex);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to update password");
        }
    }

    /**
     * A user's directory cannot change. The request must name the same directory the user already
     * has. For example, a stored INTERNAL user with "LDAP" in the request gets a 400. An unknown
     * directory name fails earlier in validateUserDirectory.
     */
    private UserDirectory verifyUserDirectory(UserDirectory originalDirectory, String newDirectory) {
        ValidationUtils.checkNull(originalDirectory);
        ValidationUtils.checkEmptyString(newDirectory);

        final UserDirectory directory = validateUserDirectory(newDirectory);
        if (!originalDirectory.equals(directory)) {
            throw newException(Response.Status.BAD_REQUEST, "Cannot update directory of existing user");
        }
        return directory;
    }

    /**
     * Returns true or throws; it never returns false. Roles in ALL_DEVICE_ACCESS_ROLES may not
     * carry explicit configure or store-credential lists, which gives a 400. Roles in
     * NO_DEVICE_CONFIGURE_ACCESS_ROLES may not get all-configure access or any explicit configure
     * or store-credential list, which gives a 403.
     */
    private boolean verifyUserDeviceAccess(UserDeviceAccess deviceAccess) {
        ValidationUtils.checkNull(deviceAccess);

        if ((!deviceAccess.getExplicitConfigureDevices().isEmpty() || !deviceAccess.getExplicitStoreCredentialsDevices().isEmpty()) && UserDeviceAccess.ALL_DEVICE_ACCESS_ROLES.contains(deviceAccess.getRole())) {
            throw newException(Response.Status.BAD_REQUEST, "Can not modify the device access of " + deviceAccess.getRole() + " role user");
        }
        else if (UserDeviceAccess.NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(deviceAccess.getRole()) && (deviceAccess.getExplicitAllConfigureAccess() || !deviceAccess.getExplicitConfigureDevices().isEmpty() || !deviceAccess.getExplicitStoreCredentialsDevices().isEmpty())) {
            throw newException(Response.Status.FORBIDDEN, "User is not authorized to configure the devices");
        }

        // Each view device must be a serial known to configManager. A monitor-only device in the
        // view set may not also appear in the explicit configure set.
        for (DeviceSerial deviceSerial : deviceAccess.getViewDevices()) {
            if (!configManager.getDeviceSerials().contains(deviceSerial)) {
                throw newException(Response.Status.BAD_REQUEST, "Device " + deviceSerial.getSerialString() + " does not exist");
            } else if (configManager.isMonitorOnlyDevice(deviceSerial) && deviceAccess.getExplicitConfigureDevices().contains(deviceSerial)) {
                throw newException(Response.Status.BAD_REQUEST, "User can not configure device monitor only device " + deviceSerial.getSerialString());
            }
        }
        return true;
    }

    /**
     * When the flag is false, the three device sets are sent as null, but the all-view flag,
     * all-configure flag and default settings are always included. Configure and store-credential
     * devices use the effective sets, and view devices use the plain view set.
     */
    private UserDeviceAccessResponse parseUserDeviceAccess(UserDeviceAccess userDeviceAccess, boolean includeAccessibleDevicesList) {
        ValidationUtils.checkNull(userDeviceAccess);

        final UserDeviceAccess.DefaultAccessSettings defaultAccessSettings = userDeviceAccess.getDefaultAccessSettings();

        return new UserDeviceAccessResponse(
                (includeAccessibleDevicesList) ? parseDeviceSerial(userDeviceAccess.getEffectiveConfigureDevices()) : null,
                (includeAccessibleDevicesList) ? parseDeviceSerial(userDeviceAccess.getViewDevices()) : null,
                (includeAccessibleDevicesList) ? parseDeviceSerial(userDeviceAccess.getEffectiveStoreCredentialsDevices()) : null,
                userDeviceAccess.getEffectiveAllViewAccess(),
                userDeviceAccess.getEffectiveAllConfigureAccess(),
                new DefaultAccessSettingsResponse(defaultAccessSettings.canView(), defaultAccessSettings.canConfigure(), defaultAccessSettings.canStoreCredentials())
        );
    }

    /**
     * Turns the client's access request into a domain UserDeviceAccess for the given user and
     * role. Each serial set is rebuilt through parseDeviceSerialsResponse, so a null set fails in
     * its checkNull.
     */
    private UserDeviceAccess parseUserDeviceAccessResponse(String userName, UserDeviceAccessRequest response, Role role) {
        ValidationUtils.checkNull(response);
        ValidationUtils.checkNull(role);

        final DefaultAccessSettingsResponse defaultAccessSettings = response.getDefaultSettings();

        return new UserDeviceAccess(userName, role,
                parseDeviceSerialsResponse(response.getViewDevices()),
                parseDeviceSerialsResponse(response.getConfigureDevices()),
                parseDeviceSerialsResponse(response.getStoreCredentialsDevices()),
                response.isAllViewAccess(), response.isAllConfigureAccess(),
                new UserDeviceAccess.DefaultAccessSettings(defaultAccessSettings.isView(), defaultAccessSettings.isConfigure(), defaultAccessSettings.isStoreCredentials()));
    }

    /**
     * Each device is paired with the name of the group that contains it, or "" when groupService
     * finds no group. The group lookup runs twice per device, once for the null check and once for
     * the name.
     */
    private Set<DeviceSerialResponse> parseDeviceSerial(Set<DeviceSerial> deviceSerialSet) {
        ValidationUtils.checkNull(deviceSerialSet);

        return deviceSerialSet
                .stream()
                .map(deviceSerial -> new DeviceSerialResponse(deviceSerial.getSerialString(), groupService.getGroupWithMember(new DeviceSerial(deviceSerial.getSerialString())) != null ? groupService.getGroupWithMember(new DeviceSerial(deviceSerial.getSerialString())).getName() : ""))
                .collect(Collectors.toSet());
    }

    /**
     * Rebuilds domain DeviceSerial objects from the request's serial strings. Duplicates collapse
     * according to DeviceSerial equality because the result is collected into a Set.
     */
    private Set<DeviceSerial> parseDeviceSerialsResponse(Set<DeviceSerialRequest> deviceSerialRequestSet) {
        ValidationUtils.checkNull(deviceSerialRequestSet);

        return deviceSerialRequestSet
                .stream()
                .map(deviceSerialResponse -> new DeviceSerial(deviceSerialResponse.getSerialString()))
                .collect(Collectors.toSet());
    }

    /**
     * A missing user is only logged, not thrown. The caller carries on with its remaining steps.
     */
    private void setActivated(String userName, Boolean activated, SessionInfo sessionInfo) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkNull(activated);

        try {
            userAccountManager.setUserActivated(userName, activated, sessionInfo, new UserActivitySource("WebUI", activated ? "User status changed to activated" : "User status changed to deactivated"));
        } catch (NoSuchUserException ex) {
            LOGGER.error("User " + userName + " not found while activation");
        }
    }

    /**
     * All request-level validation runs before any write: role, LDAP method, LDAP value and
     * timeout range. The writes then run in this order: role, activation, directory-specific
     * settings, timeout, device access, password, display name. A write already made stays in
     * place if a later step throws.
     */
    private void updateUserInfo(String userName, UserRequest user, SessionInfo sessionInfo) {
        ValidationUtils.checkNull(user);
        validateUserRole(user.getRole());
        LdapAuthenticationMethod ldapAuthenticationMethod = validateLdapAuthenticationMethod(user);
        validateLdapAuthenticationValue(user);
        validateSessionTimeoutInterval(user.getSessionTimeoutInterval());

        try {
            // Blocks deactivating the admin account. isAdminUserExist is checked first because
            // getAdminUser throws when there is no admin.
            if ((isAdminUserExist() && !user.getActivated()) && (userManager.getAdminUser()).equals(userName)) {
                throw newException(Response.Status.BAD_REQUEST, "Unable to deactivate admin user");
            }

            // Checks the request against the stored directory. The request's directory string was
            // already used above to decide whether LDAP validation applied, so this match keeps
            // both checks consistent.
            final UserDirectory userDirectory = verifyUserDirectory(userManager.getDirectory(userName), user.getDirectory());
            // The role must be updated before device access, because updateUserDeviceAccess reads
            // the stored role to build the new access.
            updateRole(userName, user.getRole(), userManager.getRole(userName), sessionInfo);
            setActivated(userName, user.getActivated(), sessionInfo);

            if (UserDirectory.LDAP.equals(userDirectory)) {
                final Map<String, LdapProviderConfig> configMap = userIdManager.getLdapProviderConfigMap();

                // On update the LDAP server ID may be null. If one is given, it must be a
                // configured provider, otherwise the request gets a 400.
                if (user.getLdapServerId() != null && !configMap.containsKey(user.getLdapServerId())) {
                    throw newException(Response.Status.BAD_REQUEST, "A LDAP server with the provided ID could not be found");
                }

                updateAuthenticationProperties(userName, ldapAuthenticationMethod, user.getAuthMethodValue(), user.getLdapServerId());
            } else if (UserDirectory.RADIUS.equals(userDirectory)) {
                // The RADIUS name must be non-empty and the user must already be enabled for
                // RADIUS. The uniqueness check runs only when the name differs from the current
                // one. For example, keeping "jdoe" passes, but switching to a name another account
                // already uses gets a 400.
                if (user.getAaaUserName().isEmpty()) {
                    throw newException(Response.Status.BAD_REQUEST, "Radius user name is empty.");
                }
                if (!radiusAuthenticationManager.isUserEnabled(userName)) {
                    throw newException(Response.Status.BAD_REQUEST, "User name is not enabled for Radius authentication.");
                }
                if (!radiusAuthenticationManager.getAAAUserName(userName).equals(user.getAaaUserName()) && radiusAuthenticationManager.isAAAUserNameExist(user.getAaaUserName())) {
                    throw newException(Response.Status.BAD_REQUEST, "Radius username already exist.");
                }
                radiusAuthenticationManager.enableUser(userName, user.getAaaUserName());
            } else if (UserDirectory.TACACS.equals(userDirectory)) {
                // Follows the same rules as the RADIUS branch, applied to the TACACS+ manager.
                if (user.getAaaUserName().isEmpty()) {
                    throw newException(Response.Status.BAD_REQUEST, "Tacacs+ user name is empty.");
                }
                if (!tacacsServerAuthenticationManager.isUserEnabled(userName)) {
                    throw newException(Response.Status.BAD_REQUEST, "User name is not enabled for Tacacs+ authentication.");
                }
                if (!tacacsServerAuthenticationManager.getAAAUserName(userName).equals(user.getAaaUserName()) && tacacsServerAuthenticationManager.isAAAUserNameExist(user.getAaaUserName())) {
                    throw newException(Response.Status.BAD_REQUEST, "Tacacs+ username already exist.");
                }
                tacacsServerAuthenticationManager.enableUser(userName, user.getAaaUserName());
            } else if (UserDirectory.SSO.equals(userDirectory)) {
                // Follows the same rules as the RADIUS branch, applied to the SSO username held by
                // ssoService.
                if (user.getSsoUserName().isEmpty()) {
                    throw newException(Response.Status.BAD_REQUEST, "SSO user name is empty.");
                }
                if (!ssoService.isUserEnabled(userName)) {
                    throw newException(Response.Status.BAD_REQUEST, "User name is not enabled for SSO authentication.");
                }
                if (!ssoService.getSsoUserName(userName).equals(user.getSsoUserName()) && ssoService.isSsoUserNameExist(user.getSsoUserName())) {
                    throw newException(Response.Status.BAD_REQUEST, "SSO username already exist.");
                }
                ssoService.enableUser(userName, user.getSsoUserName());
            }
            // This may throw 403 when the timeout changes for another user and the caller lacks
            // CONFIGURE_SESSION_SETTINGS.
            updateSessionTimeoutInterval(userName, user.getSessionTimeoutInterval());


            // Device access changes are applied only for callers who manage other accounts. A user
            // editing their own record has any deviceAccess field ignored without an error.
            if (user.getDeviceAccess() != null && hasCapability(Capability.MANAGE_OTHER_USER_ACCOUNTS)) {
                updateUserDeviceAccess(userName, user.getDeviceAccess(), sessionInfo);
            }

            // A null or empty password leaves the current password unchanged.
            if (!checkEmptyString(user.getPassword())) {
                resetPassword(userName, user.getPassword());
            }

            // Only null skips this step. An empty display name reaches updateDisplayName and is
            // rejected there by checkEmptyString.
            if (user.getDisplayName() != null) {
                updateDisplayName(userName, user.getDisplayName());
            }
        } catch (NoSuchUserException nsue) {
            throw newException(Response.Status.NOT_FOUND, "User not found");
        }
    }

    /**
     * Turns the NoSuchUserException from getAdminUser into false, so callers can test for an admin
     * without a try block.
     */
    private boolean isAdminUserExist() {
        try {
            userManager.getAdminUser();
            return true;
        } catch (NoSuchUserException e) {
            LOGGER.info("No admin user exist");
        }
        return false;
    }

    /**
     * Validates the whole request, creates the account, then applies timeout, activation and
     * device access. The directory decides what is required. LDAP needs a configured server ID.
     * Every other directory needs a display name, and INTERNAL also needs a password.
     */
    private void insertUser(String userName, UserRequest user, SessionInfo sessionInfo) {
        ValidationUtils.checkNull(user);

        final UserDirectory userDirectory = validateUserDirectory(user.getDirectory());
        final Role role = validateUserRole(user.getRole());
        final LdapAuthenticationMethod ldapAuthenticationMethod = validateLdapAuthenticationMethod(user);
        validateLdapAuthenticationValue(user);
        validateSessionTimeoutInterval(user.getSessionTimeoutInterval());

        LdapAuthenticationUserProperties userProperties = null;
        if (UserDirectory.LDAP.equals(userDirectory)) {
            validateLdapServerId(user.getLdapServerId());
            // With FULL_DN, the new username must match, ignoring case, an account name that
            // UserIdManager has seen from the chosen LDAP server.
            if (LdapAuthenticationMethod.FULL_DN.equals(ldapAuthenticationMethod)) {
                validateLdapUserName(userName, user.getLdapServerId());
            }

            // For ACCOUNT_NAME, the method value is stored as null, since that method needs no
            // extra value.
            userProperties = new LdapAuthenticationUserProperties(ldapAuthenticationMethod, LdapAuthenticationMethod.ACCOUNT_NAME.equals(ldapAuthenticationMethod) ? null : user.getAuthMethodValue(), null, user.getLdapServerId());
        } else {
            if (checkEmptyString(user.getDisplayName())) {
                throw newException(Response.Status.BAD_REQUEST, "Display Name is null");
            }
            if (UserDirectory.INTERNAL.equals(userDirectory) && checkEmptyString(user.getPassword())) {
                throw newException(Response.Status.BAD_REQUEST, "Password is null");
            }
        }

        // RADIUS and TACACS+ need an AAA username not already used in their manager. SSO needs a
        // non-empty SSO username not already known to ssoService.
        if (UserDirectory.RADIUS.equals(userDirectory) || (UserDirectory.TACACS.equals(userDirectory))) {
            validateAAAUserName(user.getAaaUserName(), userDirectory);
        } else if (UserDirectory.SSO.equals(userDirectory)) {
            String ssoUserName = user.getSsoUserName();
            if (ssoUserName == null || ssoUserName.isEmpty()) {
                throw newException(Response.Status.BAD_REQUEST, "SSO username is empty.");
            }
            if (ssoService.isSsoUserNameExist(ssoUserName)){
                throw newException(Response.Status.BAD_REQUEST, "SSO user already exist.");
            }
        }

        try {
            // A password is passed only for INTERNAL accounts. Every other directory gets null, so
            // any password in the request is ignored.
            userAccountManager.addUser(userName, userDirectory.equals(UserDirectory.INTERNAL) ? user.getPassword() : null, userDirectory, role,
                    userProperties, user.getDisplayName(), user.getAaaUserName(), user.getSsoUserName(), sessionInfo, new UserActivitySource("WebUI", "User added from user management"));
            // These steps run after the account exists. If one of them throws, the new account
            // remains.
            updateSessionTimeoutInterval(userName, user.getSessionTimeoutInterval());
            setActivated(userName, user.getActivated(), sessionInfo);

            // Device access is not set for ADMIN users.
            if (user.getDeviceAccess() != null && !role.equals(Role.ADMIN)) {
                updateUserDeviceAccess(userName, user.getDeviceAccess(), sessionInfo);
            }
        } catch (UserExistsException ex) {
            LOGGER.error("User already exist", ex);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "User already exist");
        } catch (PasswordConstraintsException pce) {
            LOGGER.error("Password Change Failed", pce);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Password does not meet the required specification. Please choose another password.");
        }
    }

    /**
     * Rejects a null or empty AAA name. It then checks uniqueness only in the manager that matches
     * the directory.
     */
    private void validateAAAUserName(String aaaUserName, UserDirectory userDirectory) {
        ValidationUtils.checkNull(userDirectory);

        if (aaaUserName == null || aaaUserName.isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "AAA username is empty.");
        }
        if (userDirectory.equals(UserDirectory.RADIUS) && radiusAuthenticationManager.isAAAUserNameExist(aaaUserName)) {
            throw newException(Response.Status.BAD_REQUEST, "Radius user already exist.");
        }
        if (userDirectory.equals(UserDirectory.TACACS) && tacacsServerAuthenticationManager.isAAAUserNameExist(aaaUserName)) {
            throw newException(Response.Status.BAD_REQUEST, "Tacacs+ user already exist.");
        }
    }

    /**
     * Returns normally only when some user record has this account name, ignoring case, and came
     * from the given LDAP server. Otherwise it throws a 400.
     */
    private void validateLdapUserName(String userName, String ldapServerId) {
        final Map<String, UserIdInfo> userIdInfoMap = userIdManager.getUserMap();
        for (UserIdInfo info : userIdInfoMap.values()){
            if (info.getAccountName().equalsIgnoreCase(userName) && info.isFromLdapServer(ldapServerId)) {
                return;
            }
        }
        throw newException(Response.Status.BAD_REQUEST, "User name with the provided value could not be found as account name in LDAP");
    }

    /**
     * Unlike validateLdapUserName, the old account name is compared case-sensitively. The record
     * must also match the server and the user ID exactly.
     */
    private void validateLdapUserNameInDuplicateUserList(String oldUserName, String ldapServerId, String userId) {
        final List<UserIdInfo> list = userIdManager.getDuplicateUsersList();
        for (UserIdInfo userIdInfo : list) {
            if (userIdInfo.getAccountName().equals(oldUserName) && userIdInfo.isFromLdapServer(ldapServerId) && userIdInfo.getId().equals(userId)) {
                return;
            }
        }
        throw newException(Response.Status.BAD_REQUEST, "Old Username / ID with the provided value count not be found as account name / ID in LDAP");
    }

    /**
     * A null or empty ID and an ID that is not a configured provider key are both reported as 400.
     */
    private void validateLdapServerId(final String ldapServerId) {
        if (ldapServerId == null || ldapServerId.isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "LDAP server ID is null");
        } else {
            final Map<String, LdapProviderConfig> configMap = userIdManager.getLdapProviderConfigMap();

            if (!configMap.containsKey(ldapServerId)) {
                throw newException(Response.Status.BAD_REQUEST, "A LDAP server with the provided ID could not be found");
            }
        }
    }

    /**
     * Only LDAP users with a method other than ACCOUNT_NAME must supply a method value. Both
     * comparisons use the enum name() strings.
     */
    private void validateLdapAuthenticationValue(UserRequest user) {
        ValidationUtils.checkNull(user);

        if (user.getDirectory().equals((UserDirectory.LDAP).name()) && !user.getAuthMethod().equals((LdapAuthenticationMethod.ACCOUNT_NAME).name()) && checkEmptyString(user.getAuthMethodValue())) {
            throw newException(Response.Status.BAD_REQUEST, "Auth method value is null");
        }
    }

    /**
     * Returns null for every directory except LDAP. Callers use the result only inside their LDAP
     * branches, so the null is never passed to updateAuthenticationProperties.
     */
    private LdapAuthenticationMethod validateLdapAuthenticationMethod(UserRequest user) {
        ValidationUtils.checkNull(user);

        String authMethod = user.getAuthMethod();
        if (user.getDirectory().equals((UserDirectory.LDAP).name())) {
            if (checkEmptyString(authMethod)) {
                throw newException(Response.Status.BAD_REQUEST, "Auth method is null");
            } else if (!LDAP_AUTHENTICATION_METHODS.contains(authMethod)) {
                throw newException(Response.Status.BAD_REQUEST, "Invalid authentication method");
            }

            return LdapAuthenticationMethod.valueOf(authMethod);
        }
        return null;
    }

    /**
     * Blocks the caller from changing their own role. It also keeps at least one other user with
     * MANAGE_OTHER_USER_ACCOUNTS when a role change would remove that capability. setRole still
     * runs when the role is unchanged, so an audit entry is written on every update.
     */
    private void updateRole(String userName, String role, Role originalRole, SessionInfo sessionInfo) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkNull(role);

        Role newRole = validateUserRole(role);
        validateCurrentUser(userName, newRole, originalRole);
        if (originalRole != null && !newRole.equals(originalRole) && originalRole.hasCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
                && !newRole.hasCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)) {
            boolean capabilityExists = false;
            // Looks for any other user whose role can manage accounts. For example, if only
            // "admin" can manage accounts and is being demoted, the loop finds no one and the
            // change is refused. Users that vanish during the loop are logged and skipped.
            for (String username : userManager.getUsers()) {
                try {
                    if (!userName.equals(username) && userManager.getRole(username).hasCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)) {
                        capabilityExists = true;
                        break;
                    }
                } catch (NoSuchUserException nsue) {
                    LOGGER.error("No such user", nsue);
                }
            }
            if (!capabilityExists) {
                throw newException(Response.Status.BAD_REQUEST, "Can't Change Role because there would be no remaining users with the ability to manage user accounts.");
            }
        }

        try {
            userManager.setRole(userName, newRole, sessionInfo, new UserActivitySource("WebUI", String.format("User role changed to %s from %s", role, originalRole)));
        } catch (NoSuchUserException ex) {
            throw newException(Response.Status.NOT_FOUND, "User not found");
        }
    }

    /**
     * Strings.isEmpty is true for null or zero length. A whitespace-only value counts as
     * non-empty.
     */
    private boolean checkEmptyString(String value) {
        return Strings.isEmpty(value);
    }

    /**
     * Only an actual role change for the logged-in user is refused. Resubmitting the same role for
     * yourself passes.
     */
    private void validateCurrentUser(String userName, Role newRole, Role originalRole) {
        if (originalRole != null && !newRole.equals(originalRole)
                && remoteServerServices.getCurrentUserManager() != null
                && isCurrentUser(userName)) {
            throw newException(Response.Status.BAD_REQUEST, "Cannot update role of current authenticated user");
        }
    }

    /**
     * The role string must exactly match an entry in ROLES. Otherwise the request gets a 400.
     */
    private Role validateUserRole(String role) {
        ValidationUtils.checkEmptyString(role);
        if (ROLES.contains(role)) {
            return Role.valueOf(role);
        }
        throw newException(Response.Status.BAD_REQUEST, "Invalid role");
    }

    /**
     * Works the same way as validateUserRole, checking against USER_DIRECTORIES.
     */
    private UserDirectory validateUserDirectory(String directory) {
        ValidationUtils.checkEmptyString(directory);
        if (USER_DIRECTORIES.contains(directory)) {
            return UserDirectory.valueOf(directory);
        }
        throw newException(Response.Status.BAD_REQUEST, "Invalid user directory");
    }

    /**
     * Compares the requested value with the effective current value, which falls back to 900000
     * when nothing is stored. Unchanged values skip both the capability check and the write.
     * SESSION_TIMEOUT_NEVER is stored as Long.MAX_VALUE. Nothing is written when no
     * SessionSettingsManager is available.
     */
    private void updateSessionTimeoutInterval(String userName, Long newSessionTimeoutInterval) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkNull(newSessionTimeoutInterval);

        long originalSessionTimeoutInterval = getUserSessionTimeoutInterval(userName);
        if (!Objects.equals(newSessionTimeoutInterval, originalSessionTimeoutInterval) && remoteServerServices.getSessionSettingsManager() != null) {
            hasCapabilityOfSessionTimeoutInterval(userName);
            remoteServerServices.getSessionSettingsManager().setUserSessionTimeoutInterval(userName, newSessionTimeoutInterval == SESSION_TIMEOUT_NEVER ? Long.MAX_VALUE : newSessionTimeoutInterval);
        }
    }

    /**
     * Changing your own timeout is always allowed. Changing another user's timeout needs
     * CONFIGURE_SESSION_SETTINGS, otherwise the call fails with 403.
     */
    private void hasCapabilityOfSessionTimeoutInterval(String userName) {
        if (!isCurrentUser(userName) && remoteServerServices.getCurrentUserManager() != null
                && !hasCapability(Capability.CONFIGURE_SESSION_SETTINGS)) {
            LOGGER.error("Cannot modify session timeout interval due to current user is not having access.");
            throw newException(Response.Status.FORBIDDEN, "User is not authorized to modify session timeout interval");
        }
    }

    /**
     * Asks the session's current user manager whether the caller holds the capability.
     */
    private boolean hasCapability(Capability capability) {
        return remoteServerServices.getCurrentUserManager().hasCapabilities(capability);
    }

    /**
     * Compares with the session username case-sensitively.
     */
    private boolean isCurrentUser(String userName) {
        return remoteServerServices.getCurrentUserManager().getUsername().equals(userName);
    }

    /**
     * The valid range runs from 1 to SESSION_TIMEOUT_NEVER inclusive. Zero, negatives and
     * Long.MAX_VALUE are rejected, so clients must use the sentinel to mean "never".
     */
    private void validateSessionTimeoutInterval(long sessionTimeoutInterval) {
        if (sessionTimeoutInterval <= 0 || sessionTimeoutInterval > SESSION_TIMEOUT_NEVER){
            throw newException(Response.Status.BAD_REQUEST, "Invalid session timeout interval");
        }
    }

    /**
     * Replaces the user's LDAP properties. Unlike insertUser, the method value is kept as given
     * even for ACCOUNT_NAME. The server ID may be null here.
     */
    private void updateAuthenticationProperties(String userName, LdapAuthenticationMethod ldapAuthenticationMethod, String ldapAuthenticationValue, String ldapServerId) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkNull(ldapAuthenticationMethod);
        if (!LdapAuthenticationMethod.ACCOUNT_NAME.equals(ldapAuthenticationMethod)) {
            ValidationUtils.checkEmptyString(ldapAuthenticationValue);
        }

        try {
            userAccountManager.setLdapUserProperties(userName, new LdapAuthenticationUserProperties(ldapAuthenticationMethod, ldapAuthenticationValue, null, ldapServerId));
        } catch (NoSuchUserException ex) {
            throw newException(Response.Status.NOT_FOUND, "User not found");
        }
    }

    /**
     * Builds one response per stored user. A user that returns a 404 or NoSuchUserException
     * partway through is logged and left out. Any other JsonRestApiException, such as the 400 from
     * getAAAUserName for a RADIUS user who is not enabled, fails the whole listing.
     */
    private List<UserResponse> getAllExistingUsers(boolean includeAccessibleDevicesList) {
        List<UserResponse> users = new ArrayList<>();
        List<UserInfo> userInfos = userAccountManager.getUserInfos();
        for (UserInfo userInfo : userInfos) {
            String username = userInfo.getUsername();
            LdapAuthenticationUserProperties ldapAuthenticationUserProperties = userInfo.getLdapUserProperties();
            // Read outside the try block. This never throws for a missing user and defaults to
            // 900000 when nothing is stored.
            long sessionTimeoutInterval = getUserSessionTimeoutInterval(username);
            try {
                String aaaUserName = null;
                if(userInfo.getDirectory().equals(UserDirectory.RADIUS) || (userInfo.getDirectory().equals(UserDirectory.TACACS))) {
                    aaaUserName = getAAAUserName(username, userInfo.getDirectory().name());
                }
                String ssoUserName = null;
                if(userInfo.getDirectory().equals(UserDirectory.SSO)) {
                    ssoUserName = ssoService.getSsoUserName(username);
                }
                UserResponse user = new UserResponse (username,
                        userInfo.getDirectory().name(),
                        userInfo.getRole().name(),
                        userAccountManager.isUserActivated(username),
                        sessionTimeoutInterval,
                        (ldapAuthenticationUserProperties == null) ? "" : ldapAuthenticationUserProperties.getAuthenticationMethod().name(),
                        (ldapAuthenticationUserProperties == null) ? "" : ldapAuthenticationUserProperties.getAuthenticationMethodValue(),
                        getDeviceAccessInfo(username, includeAccessibleDevicesList),
                        (ldapAuthenticationUserProperties == null) ? "" : ldapAuthenticationUserProperties.getLdapServerId(),
                        userInfo.getDisplayName(),
                        (ldapAuthenticationUserProperties == null) ? "" : getLdapServerName(ldapAuthenticationUserProperties.getLdapServerId()),
                        aaaUserName, ssoUserName);
                users.add(user);
            } catch (JsonRestApiException e) {
                // Only NOT_FOUND, such as from getDeviceAccessInfo, is treated as "user vanished".
                // Every other status is rethrown.
                if (e.getResponse().getStatusInfo() == Response.Status.NOT_FOUND) {
                    logUserNotFound(username);
                } else {
                    throw e;
                }
            } catch (NoSuchUserException e) {
                logUserNotFound(username);
            }
        }
        return users;
    }

    /**
     * Returns the AAA name only when the directory is RADIUS or TACACS and the user is enabled in
     * that manager. Any other case gives a 400.
     */
    private String getAAAUserName(String userName, String directory) throws NoSuchUserException {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(directory);
        if (directory.equals(UserDirectory.RADIUS.name()) && radiusAuthenticationManager.isUserEnabled(userName)) {
            return radiusAuthenticationManager.getAAAUserName(userName);
        } else if (directory.equals(UserDirectory.TACACS.name()) && tacacsServerAuthenticationManager.isUserEnabled(userName)) {
            return tacacsServerAuthenticationManager.getAAAUserName(userName);
        }
        throw newException(Response.Status.BAD_REQUEST, "Invalid AAA user directory");
    }

    private void logUserNotFound(String username) {
        LOGGER.warn("User: " + username + " not found");
    }

    /**
     * Builds the response from stored state. The LDAP method, value and server ID are "" when the
     * user has no LDAP properties. The server name is null when the ID is empty or unknown. A
     * missing user becomes a 404.
     */
    private UserResponse getUserDetails(String userName, boolean includeAccessibleDevicesList) {
        ValidationUtils.checkEmptyString(userName);

        try {
            LdapAuthenticationUserProperties ldapAuthenticationUserProperties = userAccountManager.getLdapUserProperties(userName);
            UserDeviceAccessResponse userDeviceAccessResponse = parseUserDeviceAccess(userAccountManager.getUserDeviceAccess(userName), includeAccessibleDevicesList);
            String aaaUserName = null;
            if(userManager.getDirectory(userName).equals(UserDirectory.RADIUS) || (userManager.getDirectory(userName).equals(UserDirectory.TACACS))) {
                aaaUserName = getAAAUserName(userName, userManager.getDirectory(userName).name());
            }
            String ssoUserName = null;
            if(userManager.getDirectory(userName).equals(UserDirectory.SSO)) {
                ssoUserName = ssoService.getSsoUserName(userName);
            }
            return new UserResponse(userName,
                    userManager.getDirectory(userName).name(),
                    userManager.getRole(userName).name(),
                    userAccountManager.isUserActivated(userName),
                    getUserSessionTimeoutInterval(userName),
                    (ldapAuthenticationUserProperties == null) ? "" : ldapAuthenticationUserProperties.getAuthenticationMethod().name(),
                    (ldapAuthenticationUserProperties == null) ? "" : ldapAuthenticationUserProperties.getAuthenticationMethodValue(),
                    userDeviceAccessResponse,
                    (ldapAuthenticationUserProperties == null) ? "" : ldapAuthenticationUserProperties.getLdapServerId(),
                    userManager.getDisplayName(userName),
                    (ldapAuthenticationUserProperties == null) ? "" : getLdapServerName(ldapAuthenticationUserProperties.getLdapServerId()),
                    aaaUserName, ssoUserName);

        } catch (NoSuchUserException ex) {
            throw newException(Response.Status.NOT_FOUND, "User not found");
        }
    }

    /**
     * Mirrors the request into a response. Fields like role, activated and timeout are returned as
     * sent, not re-read from storage.
     */
    private UserResponse convertToUserResponse(String userName, UserRequest request) {
        ValidationUtils.checkNull(request);
        ValidationUtils.checkEmptyString(userName);

        return new UserResponse(
                userName,
                request.getDirectory(),
                request.getRole(),
                request.getActivated(),
                request.getSessionTimeoutInterval(),
                request.getAuthMethod(),
                request.getAuthMethodValue(),
                getDeviceAccessInfo(userName),
                request.getLdapServerId(),
                request.getDisplayName(),
                getLdapServerName(request.getLdapServerId()),
                request.getAaaUserName(),
                request.getSsoUserName()
        );
    }

    /**
     * Returns 900000 when there is no SessionSettingsManager or no stored value. A stored
     * Long.MAX_VALUE is reported as SESSION_TIMEOUT_NEVER, so it passes
     * validateSessionTimeoutInterval when sent back.
     */
    private long getUserSessionTimeoutInterval(String userName) {
        SessionSettingsManager sessionSettingsManager = remoteServerServices.getSessionSettingsManager();
        if (sessionSettingsManager != null) {
            Long sessionTimeoutInterval = sessionSettingsManager.getUserSessionTimeoutInterval(userName);
            if (sessionTimeoutInterval != null) {
                return sessionTimeoutInterval > SESSION_TIMEOUT_NEVER ? SESSION_TIMEOUT_NEVER : sessionTimeoutInterval;
            }
        }
        return 15 * 60 * 1000;
    }

    /**
     * Builds the exception but does not throw it, so every caller writes "throw newException". The
     * URI is the application base URI plus this controller's /userManagement path.
     */
    private JsonRestApiException newException(Response.Status status, String message) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(UserManagementController.class).build().getPath())
                .build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }

    /**
     * Both arguments must be non-empty. A missing user becomes a 404.
     */
    private void updateDisplayName(String userName, String displayName) {
        ValidationUtils.checkEmptyString(userName, "userName is null or empty");
        ValidationUtils.checkEmptyString(displayName, "displayName is null or empty");

        try {
            userManager.setDisplayName(userName, displayName);
        } catch (NoSuchUserException e) {
            throw newException(Response.Status.NOT_FOUND, "User not found");
        }
    }

    /**
     * Checks the role used for auto-add, the server ID, and that the old name and ID appear in the
     * duplicate-user list. Only then does it ask UserIdManager to map the new name. The UserIdInfo
     * is built with an empty LDAP source set, and a name clash is reported as 400.
     */
    private void mapLdapUserInfo(LdapUserRequest request) {
        ValidationUtils.checkNull(request, "request is null");
        ValidationUtils.checkEmptyString(request.getNewUserName(),"newUserName is null or empty");
        validateUserRole(request.getRoleOfAutoAddUser());
        validateLdapServerId(request.getLdapServerId());
        validateLdapUserNameInDuplicateUserList(request.getOldUserName(), request.getLdapServerId(), request.getUserId());

        try {
            userIdManager.mapLdapUser(request.getLdapServerId(),
                    request.getSearchBase(),
                    new UserIdInfo(
                            request.getUserId(),
                            request.getDisplayName(),
                            request.getEmailAddresses(),
                            request.getNewUserName(),
                            request.getOldUserName(),
                            Collections.emptySet()
                    ),
                    request.isAutoAddUser(),
                    request.getRoleOfAutoAddUser()
            );
        } catch (UserExistsException e) {
            throw newException(Response.Status.BAD_REQUEST, "User already exists");
        }
    }

    /**
     * The response comes from the request and reports one LDAP source. The final flag comes from
     * hasUser on the new name, so it shows whether an account exists after the mapping, for
     * example after an auto-add.
     */
    private UserIdRecordResponse toUserIdInfoResponse(LdapUserRequest request) {
        Set<UserIdInfo.LdapSource> ldapSources = new HashSet<>();
        ldapSources.add(new UserIdInfo.LdapSource(request.getLdapServerId(), request.getSearchBase()));

        return new UserIdRecordResponse(
                request.getUserId(),
                request.getDisplayName(),
                request.getEmailAddresses(),
                request.getNewUserName(),
                request.getOldUserName(),
                ldapSources,
                userAccountManager.hasUser(request.getNewUserName())
        );
    }

    /**
     * Returns null for an empty or null ID, for an empty provider map, and for an ID with no
     * matching provider.
     */
    private String getLdapServerName(String ldapServerId) {
        if (StringUtils.isNullOrEmptyString(ldapServerId)) {
            return null;
        } else {
            if (!userIdManager.getLdapProviderConfigMap().isEmpty()){
                LdapProviderConfig ldapProviderConfig = userIdManager.getLdapProviderConfigMap().get(ldapServerId);
                if (ldapProviderConfig != null) {
                    return ldapProviderConfig.getName();
                }
            }
        }
        return null;
    }
}
