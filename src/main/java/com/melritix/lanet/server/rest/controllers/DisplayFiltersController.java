/*
 * Serves a GET endpoint at /displayFilters that turns the display filter names supplied by the
 * injected manager into a single JSON list response, keeping the manager's order.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.server.rest.responses.DisplayFilterResponse;
import com.melritix.lanet.server.rest.responses.DisplayFiltersResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Api(value = "/displayFilters", description = " Display filters")
@Path("/displayFilters")
public class DisplayFiltersController {

  @Context
  private UriInfo uriInfo;

  @Context
  private NFDisplayFilterServerManager displayFiltersManager;

  @GET
  @Produces({"application/json"})
  @ApiOperation(value = "Gets the list of display filters",
                response = DisplayFiltersResponse.class)
  public DisplayFiltersResponse getAllDisplayFilters() {
    List<String> sortedFilterNameList = displayFiltersManager.getSortedFilterNameList();
    // Each name becomes one DisplayFilterResponse, in the same order, so names ["a", "b"] give two
    // entries, "a" then "b". An empty name list yields an empty filter list.
    List<DisplayFilterResponse> filterList = sortedFilterNameList.stream().map((filterName) -> new DisplayFilterResponse(filterName)).collect(Collectors.toList());

    return new DisplayFiltersResponse(filterList);
  }
}
