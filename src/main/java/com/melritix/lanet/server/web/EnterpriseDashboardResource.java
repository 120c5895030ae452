package com.melritix.lanet.server.web;

import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.web.views.EnterpriseDashboardPage;

import freemarker.template.Configuration;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The enterprise dashboard page of the web server, at /data/enterprise.
 */
@Path("/enterprise")
public class EnterpriseDashboardResource {

    @Context
    FileLocations fileLocations;

    @Context
    Configuration freeMarkerConfig;

    @Context
    Boolean secure;

    @GET
    @Produces(MediaType.TEXT_HTML)
    public String getPage() {
        return new EnterpriseDashboardPage(freeMarkerConfig, fileLocations, secure).generatePage();
    }
}
