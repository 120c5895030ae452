package com.melritix.lanet.server.web;

import com.melritix.lanet.commons.core.netlinedancer.NetLineDancerProperties;
import com.melritix.lanet.server.web.views.NetlineDancerPage;

import freemarker.template.Configuration;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * The Net LineDancer page of the web server, at /data/netlinedancer: links to the configured Net
 * LineDancer server when it answers.
 */
@Path("/netlinedancer")
public class NetLineDancerResource {

    @Context
    Configuration freeMarkerConfig;

    @Context
    Boolean secure;

    @Context
    NetLineDancerProperties netLineDancerProperties;

    @GET
    @Produces(MediaType.TEXT_HTML)
    public String getPage() {
        return new NetlineDancerPage(freeMarkerConfig, secure, netLineDancerProperties).generatePage();
    }
}
