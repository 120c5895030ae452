/*
 * Serves the node's login page and a multipart login endpoint backed by Shiro. A successful login
 * authenticates the current subject, renders the root page and makes sure one shared session
 * listener is registered with the session manager. That listener raises a static expiry flag
 * whenever any session expires, which other code reads through isExpired and clears through
 * setExpired. Failures are reported as JsonRestApiException instances built by newException.
 */
package com.melritix.lanet.node.web;

import com.google.common.base.Strings;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.web.views.NodeLoginPage;
import com.melritix.lanet.node.web.views.NodeRootPage;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import freemarker.template.Configuration;

import io.swagger.annotations.ApiOperation;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SessionsSecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionListener;
import org.apache.shiro.session.mgt.AbstractValidatingSessionManager;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/auth")
public class NodeLoginResource {

  @Context
  FileLocations fileLocations;

  @Context
  Configuration freeMarkerConfig;

  /**
   * Injected by JAX-RS like the other context fields and passed unchanged into NodeRootPage.
   */
  @Context
  Boolean secure;

  @Context
  UriInfo uriInfo;

  @Context
  Request request;

  @Context
  HttpServletRequest servletRequest;

  @Context
  NodeWebLicenseService nodeWebLicenseService;

  private static final SessionListener shiroSessionListener = new ShiroSessionListener();
  /**
   * Shared by all instances and sessions: one expiration anywhere sets it, and nothing here resets
   * it except setExpired.
   */
  private static volatile boolean isExpired = false;

  @GET
  @Path("/login")
  public String getIndex() {
    NodeLoginPage page = new NodeLoginPage(freeMarkerConfig, "");
    return page.generatePage();
  }

  /**
   * A POST to the login path renders the same login page as a GET.
   */
  @POST
  @Path("/login")
  public String getPostBack() {
    NodeLoginPage page = new NodeLoginPage(freeMarkerConfig, "");
    return page.generatePage();
  }

  @POST
  @Path("/session")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  @ApiOperation(value = "Login endpoint for node user",
      notes = "It will login the user with given user name and password",
      response = String.class)
  public Response login(@FormDataParam("username") String username,
                        @FormDataParam("password") String password) {
    // Check username and password
    if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
      throw newException(Response.Status.BAD_REQUEST, "Username and Password must not be empty.");
    }
    UsernamePasswordToken usernamePasswordToken = new UsernamePasswordToken(username, password.toCharArray());
    try {
      // Shiro passes the token to the configured realms; any AuthenticationException becomes a 401
      // with a fixed message, so callers cannot tell an unknown user from a wrong password.
      SecurityUtils.getSubject().login(usernamePasswordToken);
    } catch (AuthenticationException e) {
      throw newException(Response.Status.UNAUTHORIZED, "Invalid Username or Password.");
    }
    // Logged in: track session expiration and return the root page
    NodeRootPage page = new NodeRootPage(freeMarkerConfig, secure, nodeWebLicenseService);
    // Runs on every successful login and adds the shared listener to the session manager's
    // listener collection if it is not already there.
    synchronized (NodeLoginResource.class) {
      // The class lock makes the contains check and the add one step, so two logins handled here
      // at once cannot both add the listener.
      if (!getShiroSessionManager().getSessionListeners().contains(shiroSessionListener)) {
        getShiroSessionManager().getSessionListeners().add(shiroSessionListener);
      }
    }
    return ResponseUtils.okPlainTextResponse(page.generatePage());
  }

  private static AbstractValidatingSessionManager getShiroSessionManager() {
    // Both casts throw ClassCastException if the configured security manager or its session
    // manager is not of these types.
    SessionsSecurityManager ssm = (SessionsSecurityManager) SecurityUtils.getSecurityManager();
    return (AbstractValidatingSessionManager) ssm.getSessionManager();
  }

  private JsonRestApiException newException(Response.Status status, String message) {
    // The error URI is the application base URI followed by this resource's path, /auth.
    URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
        .path(UriBuilder.fromResource(NodeLoginResource.class).build().getPath())
        .build();
    return new JsonRestApiException(status, message, baseAggregationsUri.toString());
  }

  private static class ShiroSessionListener implements SessionListener {

    public void onStart(Session session) {

    }

    /**
     * Only expiration sets the flag; starting or stopping a session leaves it unchanged.
     */
    public void onExpiration(Session session) {
      isExpired = true;
    }

    public void onStop(Session session) {

    }
  }

  public static boolean isExpired() {
    return isExpired;
  }

  public static void setExpired(boolean expired) {
    isExpired = expired;
  }
}
