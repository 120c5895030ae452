/*
 * Reads and updates the site API state held by the sites manager. GET converts the stored state
 * into a response. PUT, limited to the admin role, converts the request body into a SiteApiState,
 * stores it, and returns the state that the manager reports after the update. Any failure in
 * conversion or update is reported as a BAD_REQUEST JSON error.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.site.SiteApiState;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.site.SiteApiResponsesConverter;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.responses.SiteApiStateResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Api(value = "/siteApiState", description = "The api flags related to sites used by the user")
@Path("/siteApiState")
public class SiteApiStateController extends AuthenticatedController {

    @Context
    private SitesManager sitesManager;

    @Context
    private UriInfo uriInfo;


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the api state related to site configuration", notes = "This will return the stored site API state", response = SiteApiStateResponse.class)
    public SiteApiStateResponse getApiState() {
        final SiteApiState apiState = this.sitesManager.getApiState();
        return SiteApiResponsesConverter.convertSiteApiStateToStateReponse(apiState);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Sets the api flags related to site configuration", notes = "This will return the stored site API state", response = SiteApiStateResponse.class)
    @RolesAllowed(Role.ADMIN)
    public SiteApiStateResponse updateApiState(@ApiParam(value = "The data used for updating the site API state", required = true) final SiteApiStateResponse siteApiStateResponse) {
        try {
            SiteApiState apiState = SiteApiResponsesConverter.convertSiteApiStateResponseToSiteApiStatus(siteApiStateResponse);
            // The value returned by updateApiState replaces the converted input, so the response
            // reflects what the manager actually stored.
            apiState = this.sitesManager.updateApiState(apiState);
            return SiteApiResponsesConverter.convertSiteApiStateToStateReponse(apiState);
        } catch (Exception e) {
            throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    private JsonRestApiException createApiException(final Response.Status status, final String message) {
        final URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(SitesController.class).build().getPath())
                .build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
