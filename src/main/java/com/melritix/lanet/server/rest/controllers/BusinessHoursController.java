package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.businesshours.BusinessHoursApiComponentConverter;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.BusinessHoursManager.BusinessHoursInvalidOperationException;
import com.melritix.lanet.server.core.businesshours.BusinessHoursPojo;
import com.melritix.lanet.server.core.businesshours.BusinessHoursResource;
import com.melritix.lanet.server.core.businesshours.MultipleBusinessHoursPojos;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST resource for site business hours. Reads need only an authenticated caller, while every
 * write requires MANAGE_BUSINESS_HOURS. Each BusinessHoursInvalidOperationException becomes a 400
 * with a fixed message chosen by getErrorType, and that includes RESOURCE_NOT_FOUND.
 */
@Api(value = "/businesshours",
        description = "The business hours for sites")
@Path("/businesshours")
public class BusinessHoursController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private ServerBusinessHoursManager manager;

    @Context
    private UriInfo uriInfo;

    /**
     * Returns the business hours associated with the ID sent in the request
     *
     * @param id The ID of the business hours specified in the request
     * @return JSON representation of the business hours associated with ID in the request
     */
    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get information about a business hours based on its root id",
            notes = "Returns the business hours based on its root id",
            response = BusinessHoursPojo.class)
    @ApiResponses(@ApiResponse(code = 404, message = "Invalid ID supplied"))
    public BusinessHoursPojo getBusinessHours(
            @ApiParam(value = "ID of the business hours resource that needs to be fetched",
                    required = true) @PathParam("id") String id) {

        // The manager is never called with a null id, so a request without one stops here with
        // 400.
        if (id == null) {
            throw jsonException(Response.Status.BAD_REQUEST, "ID is null");
        }

        try {
            BusinessHoursResource resource = manager.getResource(id);

            return BusinessHoursApiComponentConverter.convertToPojo(resource);
        } catch (BusinessHoursInvalidOperationException e) {
            throw jsonException(Response.Status.BAD_REQUEST, getErrorMessage(e.getErrorType()));
        }
    }

    /**
     * Returns all the business hours in the LiveAction Server
     *
     * @return A list of all the business hours in the LiveAction Server
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the available business hours",
            notes = "This will return all the available business hours",
            response = MultipleBusinessHoursPojos.class,
            responseContainer = "List")
    public MultipleBusinessHoursPojos getAllBusinessHours() {
        // Each stored resource is converted one-to-one. A null result from convertToPojo is added
        // to the list as it is, with no filtering.
        List<BusinessHoursPojo> multiple = new ArrayList<>();
        for (BusinessHoursResource resource : manager.getAllResources()) {
            multiple.add(BusinessHoursApiComponentConverter.convertToPojo(resource));
        }

        return new MultipleBusinessHoursPojos(multiple);
    }

    /**
     * Creates a new business hours resource based on the Business Hours POJO sent in the request.
     *
     * @param newRoot The business hours POJO sent in the request to be created
     * @return JSON Representation of the recently created business hours specified the in the client request.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Creates a new business hours",
            notes = "This will create a new business hours and return the created resource",
            response = BusinessHoursPojo.class)
    @CapabilitiesAllowed(Capability.MANAGE_BUSINESS_HOURS)
    public BusinessHoursPojo createBusinessHours(
            @ApiParam(value = "The data to use for creating the business hours",
                    required = true) BusinessHoursPojo newRoot) {

        if (newRoot == null) {
            throw jsonException(Response.Status.BAD_REQUEST, "The input Business Hours object is null");
        }

        try {
            BusinessHoursResource resource = BusinessHoursApiComponentConverter.convertToResource(newRoot);

            // convertToResource signals badly formatted time settings by returning null rather
            // than throwing, so the null has to be caught before the manager sees the resource.
            if (resource == null) {
                throw jsonException(Response.Status.BAD_REQUEST, "Time setting is improperly formatted");
            }

            resource = manager.createResource(resource);

            return BusinessHoursApiComponentConverter.convertToPojo(resource);
        } catch (BusinessHoursInvalidOperationException e) {
            throw jsonException(Response.Status.BAD_REQUEST, getErrorMessage(e.getErrorType()));
        }
    }

    /**
     * Upserts all the business hours resources specified in the request. A new resource will be created if the resource
     * doesn't exist, and an existing resource will be updated instead.
     *
     * @param updateOrCreateRequests The input request put in the service
     * @param ignoreErrors           If true, requests that fail are skipped instead of failing the whole call
     * @return The business hours that were successfully created or updated
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create or update multiple business hours",
            notes = "This will create new business hours or update the existing business hours and return all the " +
                    "resulting business hours",
            response = MultipleBusinessHoursPojos.class)
    @CapabilitiesAllowed(Capability.MANAGE_BUSINESS_HOURS)
    public MultipleBusinessHoursPojos bulkCreateOrUpdateBusinessHours(
            @ApiParam(value = "The data used for updating the business hours",
                    required = true) List<BusinessHoursPojo> updateOrCreateRequests,
            @QueryParam("Ignore intermediate errors")
            @DefaultValue("true") boolean ignoreErrors) {

        if (updateOrCreateRequests == null) {
            throw jsonException(Response.Status.BAD_REQUEST, "The input Business Hours object is null");
        }

        // Every entry is converted before the manager is called. When ignoreErrors is false, one
        // malformed entry fails the whole request with 400 and nothing is handed to the manager.
        // When it is true, malformed entries are dropped without notice. For example, 3 entries
        // with 1 malformed pass at most 2 resources on.
        List<BusinessHoursResource> resources = new ArrayList<>();
        for (BusinessHoursPojo businessHoursPojo : updateOrCreateRequests) {
            BusinessHoursResource resource = BusinessHoursApiComponentConverter.convertToResource(businessHoursPojo);
            if (resource == null) {
                if (ignoreErrors) {
                    continue;
                }

                throw jsonException(Response.Status.BAD_REQUEST,
                        "One or more of the request objects was not properly formatted");
            }
            resources.add(resource);
        }

        try {
            // Only the resources the manager reports as successful are returned. A caller cannot
            // tell skipped entries apart except by comparing the response with what it sent.
            List<BusinessHoursResource> resultingResources = manager.bulkCreateOrUpdate(resources, ignoreErrors)
                    .getSuccessfulBusinessHourResources();

            List<BusinessHoursPojo> responses = new ArrayList<>();
            for (BusinessHoursResource resource : resultingResources) {
                BusinessHoursPojo pojoResponse = BusinessHoursApiComponentConverter.convertToPojo(resource);
                // The manager call has already returned at this point, and this controller does
                // not undo anything it changed. A 500 here reports a conversion problem on the way
                // out, not a rejected request.
                if (pojoResponse == null) {
                    String message = "Error converting valid resource back into API format for " + resource;

                    LOGGER.warn(message);

                    if (ignoreErrors) {
                        continue;
                    }

                    throw jsonException(Response.Status.INTERNAL_SERVER_ERROR, message);
                }
                responses.add(pojoResponse);
            }

            return new MultipleBusinessHoursPojos(responses);
        } catch (BusinessHoursInvalidOperationException e) {
            // Any manager error on any entry fails the whole call, prefixed so the caller knows it
            // came from the bulk operation.
            throw jsonException(Response.Status.BAD_REQUEST,
                    "An error was found on at least one or more requests: "
                            + getErrorMessage(e.getErrorType()));
        }
    }

    /**
     * Updates the business hours with the given ID using the POJO sent in the request.
     *
     * @param id The ID of the business hours to update
     * @param rootRequest The root business hours POJO to be updated
     * @return The updated business hours, already in JSON format
     */
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Upate existing business hours for a site",
            notes = "This will update the existing business hours for a site, and return the new business hours",
            response = BusinessHoursPojo.class)
    @CapabilitiesAllowed(Capability.MANAGE_BUSINESS_HOURS)
    public BusinessHoursPojo updateBusinessHours(
            @ApiParam(value = "ID of site that needs to be fetched",
                    required = true) @PathParam("id") String id,
            @ApiParam(value = "The data used for updating the business hours",
                    required = true) BusinessHoursPojo rootRequest) {

        // The body is checked before the id, so a request missing both reports the body message.
        if (rootRequest == null) {
            throw jsonException(Response.Status.BAD_REQUEST, "The input Business Hours object is null");
        }

        if (id == null) {
            throw jsonException(Response.Status.BAD_REQUEST, "ID is null");
        }

        try {

            BusinessHoursResource convertedResource = BusinessHoursApiComponentConverter.
                    convertToResource(rootRequest);

            if (convertedResource == null) {
                throw jsonException(Response.Status.BAD_REQUEST, "Time setting is improperly formatted");
            }

            // The target comes from the path id. The converted resource only supplies the new
            // values.
            BusinessHoursResource returnedResource = manager.updateResource(id, convertedResource);

            return BusinessHoursApiComponentConverter.convertToPojo(returnedResource);
        } catch (BusinessHoursInvalidOperationException e) {
            throw jsonException(Response.Status.BAD_REQUEST, getErrorMessage(e.getErrorType()));
        }
    }

    /**
     * Fills in the bare minimums for the business hours for sites by including sites without existing business hours.
     * This essentially inserts a default business hours for the site.
     *
     * @return Returns all of the business hours in the system
     */
    @POST
    @Path("fill")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Fills in all sites in application with default business hours if the site is not " +
            "configured",
            notes = "This will fills in all the sites in application with default business hours if the site is not " +
                    "configured. The returned value is all of the business hours in the system.",
            response = BusinessHoursPojo.class)
    @CapabilitiesAllowed(Capability.MANAGE_BUSINESS_HOURS)
    public MultipleBusinessHoursPojos fillMissingSites() {
        List<BusinessHoursPojo> multiple = new ArrayList<>();
        // Whatever list the manager returns is converted and returned as it stands. The
        // documentation describes this as all business hours, not only the newly filled sites.
        List<BusinessHoursResource> allBusinessHours = manager.fillMissingSitesWithDefault();
        for (BusinessHoursResource resource : allBusinessHours) {
            multiple.add(BusinessHoursApiComponentConverter.convertToPojo(resource));
        }

        return new MultipleBusinessHoursPojos(multiple);
    }

    /**
     * Deletes the business hours with the given ID and responds with the business hours that were deleted.
     *
     * @param id The ID of the business hours to delete
     * @return The deleted business hours, already in JSON format
     */
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the business hours for the site with the specified ID",
            notes = "This will delete the existing business hours for a site, and return the deleted business hours",
            response = BusinessHoursPojo.class)
    @CapabilitiesAllowed(Capability.MANAGE_BUSINESS_HOURS)
    public BusinessHoursPojo deleteBusinessHours(
            @ApiParam(value = "ID of site that needs to be fetched",
                    required = true) @PathParam("id") String id) {

        if (id == null) {
            throw jsonException(Response.Status.BAD_REQUEST, "ID is null");
        }

        try {
            // The response is built from the resource as the manager returned it on removal.
            BusinessHoursResource resource = manager.deleteResource(id);

            return BusinessHoursApiComponentConverter.convertToPojo(resource);
        } catch (BusinessHoursInvalidOperationException e) {
            throw jsonException(Response.Status.BAD_REQUEST, getErrorMessage(e.getErrorType()));
        }
    }

    private JsonRestApiException jsonException(final Response.Status status, final String errorMessage) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(
                UriBuilder.fromResource(BusinessHoursController.class).build().getPath()
        ).build();
        return new JsonRestApiException(status, errorMessage, baseAggregationsUri.toString());
    }

    /**
     * Maps manager error types to client-facing text. Unlisted types fall to the default message.
     * A null error type throws NullPointerException from the switch instead of reaching default.
     */
    private String getErrorMessage(BusinessHoursManager.BusinessHoursInvalidOperationException.ErrorType error) {
        switch (error) {
            case RESOURCE_NOT_FOUND:
                return "The resource wasn't found to be operated on or used in creation";
            case DUPLICATE_SITE_FOUND:
                return "A Duplicated site is found";
            case INVALID_TIME_SETTINGS:
                return "Time Settings is invalid";
            case NOT_SUPPORTED_ON_DEFAULT:
                return "The operation cannot be done on the default resource";
            case SITE_NOT_DEFINED:
                return "The provided site was not found in the system";
            default:
                return "An undefined exception was caught";
        }
    }
}
