/*
 * Serves GET /version, returning the server's build version string from the injected
 * AppVersionManager wrapped in a small JSON bean. "Unknown" is used when the string is null or
 * empty. The class does not extend AuthenticatedController.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.common.main.AppVersionManager;

import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("/version")
public class ApplicationVersionController {

    @Context
    private AppVersionManager appVersionManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the build version of the server", response = ApplicationVersionResponse.class)
    public ApplicationVersionResponse getVersion() {

        String versionString = appVersionManager.getVersionString();

        if (versionString == null || versionString.isEmpty()) {
            versionString = "Unknown";
        }

        return new ApplicationVersionResponse(versionString);
    }

    /**
     * Single-field response body. The no-argument constructor and setter give it the bean shape
     * that JSON binding libraries expect.
     */
    public static class ApplicationVersionResponse {
        private String version;

        public ApplicationVersionResponse() {}

        public ApplicationVersionResponse(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
