/*
 * Exposes a REST resource that reads and replaces the list of interface entity tags held by the
 * injected AnalyticsDataSourceManager. GET returns the current tags. POST is limited to the admin
 * role: it converts the request body into tags, stores them through the manager and returns that
 * same list. Both handlers catch every exception and rethrow it through generateUserException as a
 * JsonRestApiException carrying an HTTP status, a message and the resource's base URI.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.requests.AnalyticsDataSourceRequest;
import com.melritix.lanet.server.rest.responses.AnalyticsDataSourceResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import static com.melritix.commons.util.ValidationUtils.checkNull;

@Api(value = "/analytics")
@Path("/analytics")
public class AnalyticsDataSourceController extends AuthenticatedController {

  @Context
  UriInfo uriInfo;
  @Context
  AnalyticsDataSourceManager analyticsDataSourceManager;

  @GET
  @Path("dataSource")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Gets the Analytics data source",
    notes = "This will return the Analytics data source", response = AnalyticsDataSourceResponse.class)
  public AnalyticsDataSourceResponse getAnalyticsDataSource() {
    try {
      // The manager is the single holder of the tag list, so this read reflects the last
      // successful POST.
      List<EntityTag> interfaceEntityTags = analyticsDataSourceManager.getInterfaceEntityTags();
      return AnalyticsDataSourceResponse.forInterfaceEntityTags(interfaceEntityTags);
    } catch (Exception e) {
      // A failure while reading is reported as 500, unlike update, which reports every failure as
      // 400.
      throw generateUserException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }
  }

  @POST
  @Path("dataSource")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Updates the Analytics data source",
    notes = "This will update the Analytics data source", response = AnalyticsDataSourceResponse.class)
  @RolesAllowed(value = Role.ADMIN)
  public AnalyticsDataSourceResponse updateAnalyticsDataSource(
    @ApiParam(value = "analytics data source", required = true) AnalyticsDataSourceRequest dataSourceRequest
  ) {
    try {
      List<EntityTag> interfaceEntityTags = dataSourceRequest.toInterfaceEntityTags();
      analyticsDataSourceManager.setInterfaceEntityTags(interfaceEntityTags);
      // The response echoes the list converted from the request rather than reading it back from
      // the manager.
      return AnalyticsDataSourceResponse.forInterfaceEntityTags(interfaceEntityTags);
    } catch (Exception e) {
      // Any exception becomes 400, including conversion errors and a NullPointerException from a
      // missing request body.
      throw generateUserException(Response.Status.BAD_REQUEST, e.getMessage());
    }
  }

  private JsonRestApiException generateUserException(Response.Status status, String message) {
    checkNull(status);
    // An exception without a message still yields readable text, for example "Bad Request" for
    // 400.
    if (message == null) {
      message = status.getReasonPhrase();
    }
    // Builds the application base URI with the class-level "/analytics" path appended, so the
    // error points at this resource.
    URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
      .path(UriBuilder.fromResource(AnalyticsDataSourceController.class).build().getPath())
      .build();
    return new JsonRestApiException(status, message, baseAggregationsUri.toString());
  }

}
