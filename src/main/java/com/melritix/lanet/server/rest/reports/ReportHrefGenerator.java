/*
 * Builds absolute hrefs for report ids by appending the controller's resource path and then the id
 * to the request's base URI.
 */
package com.melritix.lanet.server.rest.reports;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class ReportHrefGenerator {

    private final UriInfo uriInfo;
    private final Class<?> controllerClass;

    public ReportHrefGenerator(UriInfo uriInfo, Class<?> controllerClass) {
        checkNull(uriInfo);
        checkNull(controllerClass);
        this.uriInfo = uriInfo;
        this.controllerClass = controllerClass;
    }

    /**
     * For a base path /api, a controller path /reports/flow and id 42, the result ends in
     * /api/reports/flow/42; a null id becomes the segment "null" through String.valueOf.
     */
    public String generate(String id) {
        URI aggregationResourcePath = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(controllerClass).build().getPath())
                .path(String.valueOf(id)).build();
        return aggregationResourcePath.toString();
    }

}
