/*
 * Logs out the current Shiro subject on GET /logout and answers 303 See Other pointing to "/", so
 * the browser goes on to load the root page.
 */
package com.melritix.lanet.analyticsnode.web;

import com.melritix.lanet.commons.core.service.FileLocations;

import freemarker.template.Configuration;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

@Path("/logout")
public class AnalyticsNodeLogoutResource {
    @Context
    FileLocations fileLocations;

    @Context
    Configuration freeMarkerConfig;

    @GET
    public Response getIndex() {
        Subject subject = SecurityUtils.getSubject();
        subject.logout();
        return Response.seeOther(URI.create("/")).build();
    }
}
