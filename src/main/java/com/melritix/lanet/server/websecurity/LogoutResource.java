/*
 * Logs out the current Shiro subject on GET logout and answers with a 303 See Other to the root
 * path.
 */
package com.melritix.lanet.server.websecurity;

import com.melritix.lanet.commons.core.service.FileLocations;

import freemarker.template.Configuration;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;

@Path("/logout")
public class LogoutResource {
    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    FileLocations fileLocations;
    @Context
    Configuration freeMarkerConfig;

    @GET
    public Response getIndex() {
        Object model = null;

        // Logout runs before the redirect is built, so the root page requested next sees an
        // unauthenticated subject.
        SecurityUtils.getSubject().logout();

        // back to root page.
        return Response.seeOther(URI.create("/")).build();
    }
}
