/*
 * Serves GET /autocomplete/interfaceAndDevice, which answers a search hint with the devices and
 * interfaces the authenticated user can view. One request runs the helper steps in a fixed order:
 * build the device-to-interface map for the current username, search it with the hint and
 * complimentary hint, sort, optionally limit, then convert every match. Because limiting happens
 * after sorting, the entries kept are the best-ranked ones.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.common.domain.device.DeviceSerialHostAndSystemName;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.responses.autocomplete.AutocompleteResultsResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * Endpoint that deals with autocomplete functionality
 */
@Path("/autocomplete")
@Api(value = "/autocomplete", description = "The endpoint to manage auto-complete services")
public class AutocompleteController extends AuthenticatedController {

    /**
     * This is passed as includeHistorical, so the viewable device set is built with that option
     * off.
     */
    private static final boolean INCLUDE_HISTORIAL = false;

    /**
     * The JAX-RS runtime fills these context fields before a request method runs.
     */
    @Context
    private SdfConfigManager sdfConfigManager;
    @Context
    private HistoricalDeviceInfoService historicalDeviceInfoService;

    /**
     * This is used only to get the UserAccountManager for the device lookup.
     */
    @Context
    private RemoteServerServices remoteServerServices;


    /**
     * The map is rebuilt on every call, so results reflect the current devices. A hint documented
     * as required but left out reaches the search check as null. A missing or non-positive limit
     * returns every match.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/interfaceAndDevice")
    @ApiOperation(value = "Gets a list of matching values for available interfaces and devices", response = AutocompleteResultsResponse.class)
    public AutocompleteResultsResponse getMatches(@ApiParam(value = "The search string , this will be used to match against both devices and interfaces.", required = true) @QueryParam("hint") final String hint,
                                                        @ApiParam(value = "The complimentary search string, this means this will attempt to match against whatever the previous hint didn't match.", required = false) @QueryParam("complimentaryHint") final String complimentaryHint,
                                                        @ApiParam(value = "The number of values to limit", required = false) @QueryParam("limit") final Integer limit) {

        //get a mapping of device to interfaces
        Map<DeviceSerialHostAndSystemName,List<String>> autocompleteDeviceWithInterfacesResponses =
                AutoCompleteControllerUtils.getAllDevicesWithInterfaces(sdfConfigManager, remoteServerServices.getUserAccountManager(), historicalDeviceInfoService, getUsername(), INCLUDE_HISTORIAL);
        //search using hint and complimentary hint
        List<AutoCompleteControllerSearchUtils.AutoCompleteMatch> searchResults = AutoCompleteControllerUtils.search(autocompleteDeviceWithInterfacesResponses, hint, complimentaryHint);
        //sort search results based on match constraints
        List<AutoCompleteControllerSearchUtils.AutoCompleteMatch> sortedResults = AutoCompleteControllerUtils.sort(searchResults);
        //limit the result set if limit isn't null and is positive
        List<AutoCompleteControllerSearchUtils.AutoCompleteMatch> limitedResults = AutoCompleteControllerUtils.limit(sortedResults, limit);

        //convert result to full autocomplete response
        return new AutocompleteResultsResponse(limitedResults.stream().map(AutoCompleteControllerUtils::convertMatchToResponse).collect(Collectors.toList()));
    }

}
