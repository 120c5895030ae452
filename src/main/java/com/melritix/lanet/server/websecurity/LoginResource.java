/*
 * Serves a static login page file from the application resource directory for both GET and POST on
 * auth/login, with Content-Location set to the file's URI.
 */
package com.melritix.lanet.server.websecurity;

import com.melritix.lanet.commons.core.service.FileLocations;

import freemarker.template.Configuration;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/auth")
public class LoginResource {
    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    FileLocations fileLocations;
    @Context
    Configuration freeMarkerConfig;

    @GET
    @Path("/login")
    public Response getIndex() {
        String path = "/LiveActionWebServer/login.htm";
        // java.io.File resolves the child path against the parent even with its leading slash, so
        // the file sits under the resource directory.
        File file = new File(fileLocations.getAppResourceDir(), path);
        return Response.ok(file).contentLocation(file.toURI()).build();
    }

    @POST
    @Path("/login")
    public Response getLogin() {
        String path = "/LiveActionWebServer/login.htm";
        File file = new File(fileLocations.getAppResourceDir(), path);
        return Response.ok(file).contentLocation(file.toURI()).build();
    }
}
