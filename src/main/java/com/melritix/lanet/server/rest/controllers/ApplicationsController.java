/*
 * Serves the /applications REST endpoints that list NBAR, custom and favorite applications and
 * that add, update, re-rank and delete custom applications. Each endpoint reads a source query
 * value. For reads, "apicem" is handed to the ApicEmNxController resource fetched from the Jersey
 * resource context. The nx source (null, empty or "nx" for most endpoints) is served by the
 * injected ApplicationsManagerImpl, and any other value becomes a 400. Manager resources are
 * wrapped one by one in ApplicationResponse objects, and manager exceptions are turned into JSON
 * REST errors built by ApiUtils with the request's UriInfo. All writes reject apicem as
 * unsupported.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.applications.ApplicationsManagerImpl;
import com.melritix.lanet.server.core.applications.InvalidRequestException;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.CustomApplicationRequest;
import com.melritix.lanet.server.rest.resources.ApplicationResource;
import com.melritix.lanet.server.rest.responses.ApplicationResponse;
import com.melritix.lanet.server.rest.responses.CustomApplicationProtocolResponse;
import com.melritix.lanet.server.rest.responses.MultiApplicationsResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.server.ExtendedResourceContext;

@Path("/applications")
@Api(value = "/applications", description = "Applications endpoint to get list of applications, favorite applications, etc. from various data source.")
public class ApplicationsController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Request URI context, passed to every ApiUtils.createRestApiException call so the error body
     * can refer to the failing request.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Backing store for all nx-source reads and writes; the concrete ApplicationsManagerImpl is
     * injected as a JAX-RS context object, not looked up.
     */
    @Context
    private ApplicationsManagerImpl applicationsManager;

    /**
     * Used only to get an ApicEmNxController instance from Jersey, so apicem requests reuse that
     * resource's own handling.
     */
    @Context
    private ExtendedResourceContext rc;

    public static final String SOURCE = "source";
    public static final String APICEM = "apicem";
    public static final String NX = "nx";
    public static final String FAVORITE = "favoritesOnly";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get applications", response = MultiApplicationsResponse.class)
	public MultiApplicationsResponse getApplications(
            @ApiParam(value = "Source param for getting applications. Default is nx.", required = false)
            @QueryParam(SOURCE) @DefaultValue(NX) String source,
            @ApiParam(value = "Whether to retrieve favorite applications only, optional. Default is false.", required = false)
            @QueryParam(FAVORITE) @DefaultValue("false") boolean favoritesOnly) {

        // apicem is checked before the nx test, so it delegates with the same favoritesOnly flag
        // and none of the nx branch runs.
        if (APICEM.equals(source)) {
            return rc.getResource(ApicEmNxController.class).getApplications(favoritesOnly);
        }
        if (isSourceNx(source)) {
            List<ApplicationResponse> responses = new ArrayList<>();
            // With favoritesOnly=true only the manager's favorites are returned, and the full NBAR
            // and custom lists are skipped.
            if (favoritesOnly) {
                List<ApplicationResource> applications = applicationsManager.getFavoriteApplications();
                for(ApplicationResource resource : applications) {
                    ApplicationResponse response = new ApplicationResponse(resource);
                    responses.add(response);
                }
            }
            else {
                // NBAR entries come first and custom entries follow, so a client sees for example
                // 3 NBAR apps then 2 custom apps as a 5-element list in that order.
                responses.addAll(getNbarApplicationsList());
                responses.addAll(getCustomApplicationsList());
            }
            return new MultiApplicationsResponse(responses);
        }
        // The helper only builds the exception, and throwing it here lets the method end without a
        // return statement.
        throw unknownSourceException(source);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/nbar")
    @ApiOperation(value = "Get nbar applications", response = MultiApplicationsResponse.class)
    public MultiApplicationsResponse getNbarApplications() {

        List<ApplicationResponse> responses = getNbarApplicationsList();
        return new MultiApplicationsResponse(responses);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/custom")
    @ApiOperation(value = "Get custom applications", response = MultiApplicationsResponse.class)
    public MultiApplicationsResponse getCustomApplications(
            @ApiParam(value = "Source param for getting custom applications. Default is nx.", required = false)
            @QueryParam(SOURCE) @DefaultValue(NX) String source) {

        // Unlike the other branches this compares with the literal and not the APICEM constant;
        // the value is the same.
        if (source.equals("apicem")) {
            return rc.getResource(ApicEmNxController.class).getCustomApplications();
        }
        if (isSourceNx(source)) {
            List<ApplicationResponse> customApplications = getCustomApplicationsList();
            return new MultiApplicationsResponse(customApplications);
        }
        throw unknownSourceException(source);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/custom/{id}")
    @ApiOperation(value = "Get custom application", response = ApplicationResponse.class)
    public ApplicationResponse getCustomApplication(
            @ApiParam(value = "Id of the custom application to look up information on", required = true)
            @PathParam("id") String id,
            @ApiParam(value = "Source param for getting the custom application. Default is nx.", required = false)
            @QueryParam("source") @DefaultValue("nx") String source) {

        if (source.equals("apicem")) {
            return rc.getResource(ApicEmNxController.class).getCustomApplication(id);
        }
        if (isSourceNx(source)) {
            try {
                // A malformed id makes UUID.fromString throw IllegalArgumentException, which the
                // first catch maps to 400. That catch also covers any IllegalArgumentException
                // from the manager call.
                UUID uuid = UUID.fromString(id);
                ApplicationResource resource = applicationsManager.getCustomApplication(uuid);
                return new ApplicationResponse(resource);
            } catch (IllegalArgumentException e) {
                throw notValidCustomAppIdException(id);
            } catch (NoSuchObjectException e) {
                // A well-formed UUID with no matching application yields 404, while a malformed id
                // yields 400.
                throw noCustomAppWithIdException(id);
            }
        }
        throw unknownSourceException(source);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/customAppProtocols")
    @ApiOperation(value = "Get custom application protocols", response = CustomApplicationProtocolResponse.class)
    public CustomApplicationProtocolResponse getApplicationProtocols() {
        // No manager call and no source check; the response is built with no input, so its content
        // comes from that class alone.
        return new CustomApplicationProtocolResponse();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/custom")
    @CapabilitiesAllowed(Capability.CUSTOM_APPLICATIONS)
    @ApiOperation(value = "Add a custom application", response = ApplicationResponse.class)
    public ApplicationResponse addCustomApplication(
            @ApiParam(value = "Source param for adding the custom application. Default is nx.", required = false)
            @QueryParam("source") @DefaultValue("nx") String source,
            @ApiParam(value = "The add custom application request", required = true)
            CustomApplicationRequest request) {

        // A missing or empty JSON body reaches here as null and is rejected before any source
        // handling.
        if (request == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Request object is null", uriInfo);
        }
        // nx is tested before apicem for writes, and a null source counts as nx, so the later
        // source.equals calls never see null.
        if (isSourceNx(source)) {
            try {
                ApplicationResource resource = applicationsManager.addCustomApplication(request);
                ApplicationResponse response = new ApplicationResponse(resource);
                return response;
            } catch (InvalidRequestException | ObjectExistsException e) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
            }
        }
        // apicem is a recognised source but read-only here, so it gets "Not supported" and not
        // "Unknown source"; both are 400.
        if (source.equals("apicem")) {
            throw unsupportedSourceException(source);
        }
        throw unknownSourceException(source);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/custom/{id}")
    @ApiOperation(value = "Update a custom application", response = ApplicationResponse.class)
    @CapabilitiesAllowed(Capability.CUSTOM_APPLICATIONS)
    public ApplicationResponse updateCustomApplication(
            @ApiParam(value = "ID of custom application to be updated", required = true)
            @PathParam("id") String id,
            @ApiParam(value = "Source param for updating the custom application. Default is nx.", required = false)
            @QueryParam("source") @DefaultValue("nx") String source,
            @ApiParam(value = "The custom application request", required = true)
            CustomApplicationRequest request) {

        // The body null check runs first, so a null body with an unknown source reports the body
        // problem and not the source.
        if (request == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Request object is null", uriInfo);
        }
        if (isSourceNx(source)) {
            try {
                // A malformed id and an id that the manager cannot find both end in the same 400
                // "not a valid custom application ID" response; only request validation failures
                // keep the manager's message.
                UUID uuid = UUID.fromString(id);
                ApplicationResource resource = applicationsManager.updateCustomApplication(uuid, request);
                ApplicationResponse response = new ApplicationResponse(resource);
                return response;
            } catch (IllegalArgumentException | NoSuchObjectException e) {
                throw notValidCustomAppIdException(id);
            } catch (InvalidRequestException e) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
            }
        }
        if (source.equals("apicem")) {
            throw unsupportedSourceException(source);
        }
        throw unknownSourceException(source);
    }


    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/custom/{id}/rank")
    @ApiOperation(value = "Update a custom application", response = ApplicationResponse.class)
    @CapabilitiesAllowed(Capability.CUSTOM_APPLICATIONS)
    public ApplicationResponse updateCustomApplicationRank(
            @ApiParam(value = "ID of custom application to be updated", required = true)
            @PathParam("id") String id,
            @ApiParam(value = "Source param for updating the custom application. Default is nx.", required = false)
            @QueryParam("source") @DefaultValue("nx") String source,
            @ApiParam(value = "The new rank for custom application of given ID", required = true)
            Integer rank) {

        // The rank is the raw request body; an empty body gives null and is rejected before the id
        // is parsed.
        if (rank == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Rank is null", uriInfo);
        }
        if (isSourceNx(source)) {
            try {
                UUID uuid = UUID.fromString(id);
                // Calls the Integer overload of updateCustomApplication, so only the rank changes
                // and no CustomApplicationRequest is involved.
                ApplicationResource resource = applicationsManager.updateCustomApplication(uuid, rank);
                ApplicationResponse response = new ApplicationResponse(resource);
                return response;
            } catch (IllegalArgumentException | NoSuchObjectException e) {
                throw notValidCustomAppIdException(id);
            } catch (InvalidRequestException e) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
            }
        }
        if (source.equals("apicem")) {
            throw unsupportedSourceException(source);
        }
        throw unknownSourceException(source);
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/custom/{id}")
    @CapabilitiesAllowed(Capability.CUSTOM_APPLICATIONS)
    @ApiOperation(value = "Delete custom application", response = ApplicationResponse.class)
    public ApplicationResponse deleteCustomApplication(
            @ApiParam(value = "ID of custom application to be deleted", required = true)
            @PathParam("id") String id,
            @ApiParam(value = "Source param for updating the custom application. Default is nx.", required = false)
            @QueryParam("source") @DefaultValue("nx") String source) {

        // Delete needs no body check; the removed resource returned by the manager is echoed back
        // in the response.
        if (isSourceNx(source)) {
            try {
                UUID uuid = UUID.fromString(id);
                ApplicationResource resource = applicationsManager.removeCustomApplication(uuid);
                ApplicationResponse response = new ApplicationResponse(resource);
                return response;
            } catch (IllegalArgumentException e) {
                throw notValidCustomAppIdException(id);
            } catch (NoSuchObjectException e) {
                // An unknown id is reported as 400 like a malformed one, not as 404 as in
                // getCustomApplication.
                throw notValidCustomAppIdException(id);
            }
        }
        if (source.equals("apicem")) {
            throw unsupportedSourceException(source);
        }
        throw unknownSourceException(source);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/favorites")
    @ApiOperation(value = "Get favorite applications", response = MultiApplicationsResponse.class)
    public MultiApplicationsResponse getFavoriteApplications(
            @ApiParam(value = "Source param required for getting applications.", required = true)
            @QueryParam(SOURCE) String source) {

        // This endpoint has no default source, so an absent parameter is null and rejected with
        // 400 instead of being treated as nx.
        if (source == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Source is null", uriInfo);
        }
        // Only exact matches are accepted here, not isSourceNx: for example source="" skips both
        // branches and ends in "Unknown source: ".
        if (source.equals("apicem")) {
            return rc.getResource(ApicEmNxController.class).getApplications(true);
        }
        else if(source.equals("nx")) {
            // Same conversion as the favoritesOnly branch of getApplications, giving one
            // ApplicationResponse per favorite in manager order.
            List<ApplicationResponse> responses = new ArrayList<>();
            List<ApplicationResource> applications = applicationsManager.getFavoriteApplications();
            for( ApplicationResource resource : applications) {
                ApplicationResponse response = new ApplicationResponse(resource);
                responses.add(response);
            }
            return new MultiApplicationsResponse(responses);
        }
        throw unknownSourceException(source);
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/favorites")
    @ApiOperation(value = "Set favorite applications")
    public Response setFavoriteApplications(
            @ApiParam(value = "Source param required for getting applications.", required = true)
            @QueryParam(SOURCE) String source,
            List<String> favoriteApplications) {

        // The source is required and checked before the body, so a missing source wins over a null
        // list.
        if (source == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Source is null", uriInfo);
        }
        // As in getFavoriteApplications, only the exact string "nx" selects the nx path; an empty
        // source falls through to the unknown-source error.
        if (source.equals("nx")) {
            return setFavoriteNXApplications(favoriteApplications);
        }
        if (source.equals("apicem")) {
            throw unsupportedSourceException(source);
        }
        throw unknownSourceException(source);
    }

    private Response setFavoriteNXApplications(List<String> favoriteApplications) {
        // A JSON body of null or no body is rejected; an empty array passes and hands the manager
        // an empty list.
        if (favoriteApplications == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Request object is null", uriInfo);
        }
        List<ApplicationResource> applications = new ArrayList<>();
        // Each name becomes a resource carrying only its name, with no other fields set.
        // Duplicates and order are passed through unchanged for the manager to handle.
        for(String appName : favoriteApplications) {
            applications.add(new ApplicationResource.Builder().setName(appName).build());
        }
        applicationsManager.setFavoriteApplications(applications);
        // Answers 202 Accepted with no body once the manager call returns.
        return Response.accepted().build();
    }

    private List<ApplicationResponse> getNbarApplicationsList() {
        List<ApplicationResource> applications = applicationsManager.getNBarApplications();
        // Maps each manager resource to a response in stream order; an empty manager list gives an
        // empty result.
        return applications.stream().map(resource -> new ApplicationResponse(resource)).collect(Collectors.toList());
    }

    private List<ApplicationResponse> getCustomApplicationsList() {
        List<ApplicationResource> resources = applicationsManager.getCustomApplications();
        return resources.stream().map(resource -> new ApplicationResponse(resource)).collect(Collectors.toList());
    }

    private static boolean isSourceNx(String source) {
        // Treats null, "" and "nx" as the nx source. With the @DefaultValue(NX) parameters, a
        // request with no source at all also arrives here as "nx".
        if (source == null || source.isEmpty() || source.equals("nx")) {
            return true;
        }
        return false;
    }

    /**
     * Builds, and does not throw, a 404 error for a well-formed id that matches no custom
     * application.
     */
    private JsonRestApiException noCustomAppWithIdException(String id) {
        ValidationUtils.checkNull(id);
        return ApiUtils.createRestApiException(
                Response.Status.NOT_FOUND,
                "Custom application with with ID " + id + " cannot be found",
                uriInfo);
    }

    /**
     * Builds a 400 error for an id that is not accepted; the message is plain concatenation, so id
     * "abc" gives "abcis not a valid custom application ID: ".
     */
    private JsonRestApiException notValidCustomAppIdException(String id) {
        ValidationUtils.checkNull(id);
        return ApiUtils.createRestApiException(Response.Status.BAD_REQUEST,
                id + "is not a valid custom application ID: ",
                uriInfo);
    }

    /**
     * Builds a 400 for a known source that the endpoint does not handle, such as apicem on write
     * calls.
     */
    private JsonRestApiException unsupportedSourceException(String source) {
        ValidationUtils.checkNull(source);
        return ApiUtils.createRestApiException(Response.Status.BAD_REQUEST,
                "Not supported: " + source,
                uriInfo);
    }

    /**
     * Builds a 400 naming the source; callers reach it only after every known source test has
     * failed.
     */
    private JsonRestApiException unknownSourceException(String source) {
        ValidationUtils.checkNull(source);
        return ApiUtils.createRestApiException(Response.Status.BAD_REQUEST,
                "Unknown source: " + source,
                uriInfo);
    }
}
