/*
 * Logs the current Shiro subject out on GET /logout and answers 303 See Other pointing at the site
 * root.
 */
package com.melritix.lanet.node.web;

import com.melritix.lanet.commons.core.service.FileLocations;

import freemarker.template.Configuration;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;

@Path("/logout")
public class NodeLogoutResource {

  @Context
  FileLocations fileLocations;

  @Context
  Configuration freeMarkerConfig;

  @GET
  public Response getIndex() {
    // Logout happens before the redirect, so the next request to the root arrives without an
    // authenticated subject.
    SecurityUtils.getSubject().logout();
    return Response.seeOther(URI.create("/")).build();
  }

}
