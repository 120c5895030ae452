/*
 * Serves the node's login page and handles the login form by authenticating through Shiro's
 * current Subject. A successful login returns the rendered root page as plain text in the same
 * response, without a redirect. Failures are turned into JsonRestApiException with status 401 or
 * 400. Dependencies arrive as JAX-RS @Context injections, so the container must supply each of
 * them.
 */
package com.melritix.lanet.analyticsnode.web;

import com.google.common.base.Strings;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeInfoService;
import com.melritix.lanet.analyticsnode.web.views.AnalyticsNodeLoginPage;
import com.melritix.lanet.analyticsnode.web.views.AnalyticsNodeRootPage;
import com.melritix.lanet.commons.core.service.FileLocations;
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
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * All endpoints sit under /auth, and newException reuses this same path as the reference URI of
 * its errors.
 */
@Path("/auth")
public class AnalyticsNodeLoginResource {
    @Context
    FileLocations fileLocations;

    @Context
    Configuration freeMarkerConfig;

    @Context
    Boolean secure;

    @Context
    UriInfo uriInfo;

    @Context
    Request request;

    @Context
    HttpServletRequest servletRequest;

    @Context
    AnalyticsNodeProperties analyticsNodeProperties;

    @Context
    AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService;

    @GET
    @Path("/login")
    public String getIndex() {
        AnalyticsNodeLoginPage page = new AnalyticsNodeLoginPage(freeMarkerConfig);
        return page.generatePage();
    }

    /**
     * A POST to /login renders the same page as GET, so a form posted to this path only shows the
     * login page again and authenticates nobody.
     */
    @POST
    @Path("/login")
    public String getPostBack() {
        AnalyticsNodeLoginPage page = new AnalyticsNodeLoginPage(freeMarkerConfig);
        return page.generatePage();
    }

    @POST
    @Path("/session")
    @Consumes("multipart/form-data")
    @Produces({"application/json", "text/plain"})
    @ApiOperation(value = "Login endpoint for analytics node user",
            notes = "It will login the user with given user name and password",
            response = String.class)
    public Response login(@FormDataParam("username") String username, @FormDataParam("password") String password) {
        // Both fields must be non-null and non-empty; otherwise the request gets 400 before Shiro
        // is consulted.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
            UsernamePasswordToken usernamePasswordToken = new UsernamePasswordToken(username, password.toCharArray());
            try {
                // Shiro hands the token to its configured realm, and every
                // AuthenticationException, whatever its cause, is mapped to the same 401 message.
                SecurityUtils.getSubject().login(usernamePasswordToken);
            } catch (AuthenticationException e) {
                throw newException(Response.Status.UNAUTHORIZED, "Invalid Username or Password.");
            }
            AnalyticsNodeRootPage page = new AnalyticsNodeRootPage(freeMarkerConfig, secure, analyticsNodeProperties, analyticsNodeNodeInfoService);

            return ResponseUtils.okPlainTextResponse(page.generatePage());
        } else {
            throw newException(Response.Status.BAD_REQUEST, "Username and Password must not be empty.");
        }

    }

    private JsonRestApiException newException(Response.Status status, String message) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(AnalyticsNodeLoginResource.class).build().getPath()).build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
