/*
 * Serves REST endpoints under /user for the calling user. They read, generate and remove the
 * caller's API key through the current-user manager, report the caller's username, role and
 * capabilities from the Shiro subject, change a password after checking the old one, and reset the
 * fixed administrator account's password. The JAX-RS runtime fills the three @Context fields
 * before a handler runs, while changePassword takes its services as a method parameter. Failures
 * are thrown as JsonRestApiException with an HTTP status. Most handlers attach the Swagger path to
 * it; changePassword builds its errors through ApiUtils from the request URI.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.PasswordValidator;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.session.SessionUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.StringResponse;
import com.melritix.lanet.server.rest.responses.UserProfileResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.eclipse.jetty.util.StringUtil;

@Path("/user")
@Api(value = "/user", description = "User management")
public class UserProfileController {

  /**
   * Used only by resetAdminPassword, to record a failure before it becomes a 500 response.
   */
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Read only by changePassword, which passes it to ApiUtils when building its error responses.
   */
  @Context
  UriInfo uriInfo;

  /**
   * Supplies the current-user manager (API key, session info) and the stored authentication
   * manager (password constraints) to the handlers in this class.
   */
  @Context
  RemoteServerServices remoteServerServices;

  /**
   * Used only by resetAdminPassword, to set the administrator's password and then mark that
   * account activated.
   */
  @Context
  UserAccountManager userAccountManager;

  /**
   * The only account resetAdminPassword touches: it both resets this user's password and activates
   * this user.
   */
  private static final String ADMINISTRATOR_USERNAME = "admin";

  /**
   * Returns the caller's stored key. Jetty's isNotBlank treats null, "" and whitespace-only such
   * as "   " all as absent, so each of these gives 404 rather than an empty key.
   */
  @GET
  @Path("apiKey")
  @AuthenticationRequired
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Gets the API key of current user", notes = "This will return API key for current user", response = StringResponse.class)
  public StringResponse getApiKey(@ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", required = true) @HeaderParam("Authorization") String authorization) {
    String apiKey = remoteServerServices
      .getCurrentUserManager()
      .getApiKey();
    if (StringUtil.isNotBlank(apiKey)) return new StringResponse(apiKey);

    throw new JsonRestApiException(Response.Status.NOT_FOUND, "API key not found.", HttpRestApiBundleActivator.getSwaggerPath());
  }

  /**
   * The manager's boolean is the only signal here: false becomes a 500, so a missing key and a
   * failed removal look the same to the client.
   */
  @DELETE
  @Path("apiKey")
  @AuthenticationRequired
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Removes the API key of current user", notes = "This will remove API key for current user", response = StringResponse.class)
  public StringResponse removeApiKey(@ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", required = true) @HeaderParam("Authorization") String authorization) {
    if (remoteServerServices.getCurrentUserManager().removeApiKey())
      return new StringResponse("API key successfully removed.");
    throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to remove the API key.", HttpRestApiBundleActivator.getSwaggerPath());
  }

  /**
   * The response carries only a confirmation message, not the new key; a GET on the same path
   * reads the key back, and false from the manager becomes a 500.
   */
  @POST
  @Path("apiKey")
  @AuthenticationRequired
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Generates api key for current user", notes = "This will create new api key for current user", response = StringResponse.class)
  public StringResponse generateApiKey(@ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", required = true) @HeaderParam("Authorization") String authorization) {
    if (remoteServerServices.getCurrentUserManager().generateApiKey())
      return new StringResponse("API key successfully generated.");
    throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to generate a new API key.", HttpRestApiBundleActivator.getSwaggerPath());
  }
  
  /**
   * Builds the profile from the Shiro subject bound to the request. A missing or unauthenticated
   * subject gives 500 rather than 401. The role is sent as its enum name along with the role's
   * capability set, and the username is lowercased, so "Admin" is returned as "admin".
   */
  @GET
  @AuthenticationRequired
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Gets the authorization information about the authenticated user",
          notes = "This includes the username, role, and capabilities",
          response = UserProfileResponse.class)
  public UserProfileResponse getCurrentProfile(@ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", required = true) @HeaderParam("Authorization") String authorization) {
    
    Subject subject = SecurityUtils.getSubject();
    
    if (subject != null && subject.isAuthenticated()) {        
      Role userRole = SessionUtils.getRoleOrNull(subject);      
      String username = SessionUtils.getUsernameOrNull(subject);
    
      String role = userRole.name();
      Set<Capability> capabilities = userRole.getCapabilities();
    
      UserProfileResponse userProfile = new UserProfileResponse(username.toLowerCase(), role, capabilities);
    
      return userProfile;
    } else {
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, 
              "Unable to get credentials for logged in user", HttpRestApiBundleActivator.getSwaggerPath());      
    }
  }

  /**
   * Needs the MANAGE_OTHER_USER_ACCOUNTS capability. The password parameter has no JAX-RS
   * annotation, so it is bound from the request body. Steps run in a fixed order: reject an empty
   * value, check it against the stored constraints, reset the password, then activate the account.
   * A failure at any step stops the later ones.
   */
  @POST
  @Path("/resetAdminPassword")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Reset password of administrator.", notes = "This will reset the password of administrator.")
  @CapabilitiesAllowed(Capability.MANAGE_OTHER_USER_ACCOUNTS)
  public Response resetAdminPassword(@ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", required = true) @HeaderParam("Authorization") String authorization,
                                     @ApiParam("The password by which admin can reset to new password") String password) {
    // Null or "" is rejected with 400 before the validator runs.
    if (StringUtils.isNullOrEmptyString(password)) {
      throw new JsonRestApiException(Response.Status.BAD_REQUEST, "password is null or empty", HttpRestApiBundleActivator.getSwaggerPath());
    }
    // The validator is built on each request from the constraints currently stored, so a
    // constraint change takes effect on the next call.
    PasswordValidator validator = new PasswordValidator(remoteServerServices.getStoredAuthenticationManager().getPasswordConstraints());
    if (!validator.scanPasswordForValidity(password)) {
      throw new JsonRestApiException(Response.Status.BAD_REQUEST, "Password does not meet the required specification.", HttpRestApiBundleActivator.getSwaggerPath());
    }

    // The reset happens before activation. If activation throws after the reset succeeded, the new
    // password stays in place even though the client receives a 500.
    try {
      userAccountManager.resetPassword(ADMINISTRATOR_USERNAME, password);
      SessionInfo sessionInfo = remoteServerServices.getCurrentUserManager().getSessionInfo();
      // The activation is recorded against the caller's session, with source "WebUI" and a
      // status-change description.
      userAccountManager.setUserActivated(ADMINISTRATOR_USERNAME, true, sessionInfo, new UserActivitySource("WebUI", "User status changed to activated"));
    } catch (NoSuchUserException ex) {
      String message = "User admin not found while activation";
      LOGGER.error(message);
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, message, HttpRestApiBundleActivator.getSwaggerPath());
    } catch (Exception e) {
      String message = "Failed to reset password of admin.";
      LOGGER.error(message, e);
      throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, message, HttpRestApiBundleActivator.getSwaggerPath());
    }
    return Response.ok().build();
  }

  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "User Password Change", notes = "Change a user's password by providing the current password and new password")
  @Path("changePassword")
  public Response changePassword (@Context RemoteServerServices serverServices,
                                  @ApiParam(value = "The user name", required = true) @FormParam("username") @DefaultValue("") String username,
                                  @ApiParam(value = "The current password for the user name provided", required = true) @FormParam("oldPassword") @DefaultValue("") String oldPassword,
                                  @ApiParam(value = "The new password for the user name provided", required = true) @FormParam("newPassword") @DefaultValue("") String newPassword) throws OAuthSystemException {
    boolean isChangeSuccessful;
    try {
      isChangeSuccessful = serverServices
              .getStoredAuthenticationManager()
              .changePassword(username.toLowerCase(), oldPassword, newPassword);
    } catch (PasswordConstraintsException | ReusedPasswordException | SameOldNewPasswordException e) {
      // Constraint, reuse and same-as-old failures become 406 with the exception's own message, so
      // the client sees which rule was broken.
      throw ApiUtils.createRestApiException(Response.Status.NOT_ACCEPTABLE, e.getMessage(), uriInfo);
    } catch (Exception e) {
      // Any other failure becomes a 500 carrying the exception message.
      throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
    }
    // A false result is reported as incorrect current credentials with 406, the same status as
    // rule failures, so clients can tell the two apart only by the message.
    if (!isChangeSuccessful) {
      throw ApiUtils.createRestApiException(Response.Status.NOT_ACCEPTABLE, "Your current credentials are incorrect", uriInfo);
    }
    return Response.ok().build();
  }
}
