/*
 * Serves GET /serviceProviders. It reads all service providers from the injected user-defined
 * entity properties and returns them sorted case-insensitively in a collection wrapper under the
 * key "serviceProviders".
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.rest.responses.CollectionResponseWrapper;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Api(value = "/serviceProviders", description = "The different service providers defined in LiveNX")
@Path("/serviceProviders")
public class ServiceProvidersController extends AuthenticatedController {

    @Context
    private UserDefinedEntityProperties userDefinedEntityProperties;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the defined service providers in LiveNX", notes = "This will return all the different service providers in LiveNX, regardless of if they are currently being used or not", response = CollectionResponseWrapper.class)
    public CollectionResponseWrapper<String> getAllServiceProviders() {
        final Set<String> allServiceProviders = InterfaceHelperUtils.getAllServiceProviders(userDefinedEntityProperties);
        // Case-insensitive order keeps mixed-case names together: {"beta", "Alpha", "Gamma"}
        // becomes [Alpha, beta, Gamma], whereas natural String order would put "beta" after
        // "Gamma".
        final List<String> sortedServiceProviders = allServiceProviders.stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
        return new CollectionResponseWrapper<>(sortedServiceProviders, "serviceProviders");
    }

}
