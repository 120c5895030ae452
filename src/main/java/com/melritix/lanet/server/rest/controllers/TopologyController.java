/*
 * Exposes site topology under /topology. GET returns a site's entities and connections from
 * TopologyManager; GET, PUT and POST on the layout path read and write the site's entity positions
 * through TopologyLayoutManager. Every call is scoped to the requesting user's name. Each handler
 * wraps its work in a try block timed with System.currentTimeMillis, and its finally block logs
 * the request URI, the HTTP verb and the duration, with a "Failed " prefix when the catch ran. The
 * layout writes answer with the layout read back after the write, and failures become BAD_REQUEST
 * errors built by throwException.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.topologyLayoutManager.EntityPosition;
import com.melritix.lanet.server.core.topologyLayoutManager.TopologyLayoutManager;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyComponents;
import com.melritix.lanet.server.core.topologymanager.TopologyManager;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.TopologyLayoutResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/topology", description = "The different topology supported in LiveNX")
@Path("/topology")
public class TopologyController extends AuthenticatedController {

    /**
     * LogManager.getLogger() with no argument names the logger after this class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Supplies the full site topology for getSite.
     */
    @Context
    private TopologyManager topologyManager;

    /**
     * Reads and writes per-user site layouts for the three layout endpoints.
     */
    @Context
    private TopologyLayoutManager layoutManager;

    /**
     * Request URI details, used both for the timing log lines and for the error URI built in
     * throwException.
     */
    @Context
    private UriInfo uriInfo;

    @GET
    @Path("/site/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the entities and connections for the specified site id",
            notes = "This will return the entity information for the site topology",
            response = SiteTopologyComponents.class)
    public SiteTopologyComponents getSite(@ApiParam(value = "ID of site that to be updated", required = true) @PathParam("id") String id) {
        // Start time for the duration logged in finally; failed is set in the catch so that the
        // log line can mark the request.
        final long start = System.currentTimeMillis();
        boolean failed = false;
        try {
            String username = getUsername();
            // The value is computed before finally runs, so the logged duration includes the
            // topology lookup.
            return topologyManager.getSiteTopologyComponents(id, username);
        } catch (Exception e) {
            // Any exception is logged with its stack trace and rethrown unchanged, so the caller
            // sees the original error instead of the BAD_REQUEST mapping that the layout endpoints
            // apply.
            failed = true;
            LOGGER.error("", e);
            throw e;
        } finally {
            final long duration = System.currentTimeMillis() - start;
            // The base URI joined with the request's relative path gives the full request URI,
            // such as the base followed by topology/site/7, so the log names the exact site
            // requested.
            URI baseUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseUri.toString() + " GET request completed in " + duration + " ms");
        }
    }

    @GET
    @Path("/site/{id}/layout")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the entities and connections for the specified site id",
            notes = "This will return the entity information for the site topology",
            response = TopologyLayoutResponse.class)
    public TopologyLayoutResponse getSiteLayout(@ApiParam(value = "ID of site that to be updated", required = true) @PathParam("id") String id) {
        final long start = System.currentTimeMillis();
        boolean failed = false;
        try {
            String username = getUsername();
            // The argument order here is username first, then site ID, which is the reverse of
            // TopologyManager.getSiteTopologyComponents.
            Set<EntityPosition> layout = layoutManager.getSiteTopologyLayout(username, id);
            return new TopologyLayoutResponse(layout);
        } catch (IllegalArgumentException e) {
            failed = true;
            // throwException returns the exception instead of throwing it, so it is thrown here;
            // the throw keyword also tells the compiler this path does not need a return value.
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        } finally {
            final long duration = System.currentTimeMillis() - start;
            URI baseUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseUri.toString() + " GET request completed in " + duration + " ms");
        }
    }

    @PUT
    @Path("/site/{id}/layout")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update only the specified topology entity positions in the site topology",
            notes = "This will only update the specified site and the topology entities",
            response = TopologyLayoutResponse.class)
    @CapabilitiesAllowed({Capability.TOPOLOGY_LAYOUT_MANAGEMENT})
    public TopologyLayoutResponse udpateSiteTopologyLayout(@ApiParam(value = "ID of site that to be updated", required = true) @PathParam("id") String id,
                                                           @ApiParam(value = "The data used for updating the site topology", required = true) TopologyLayoutResponse layoutResponse) {
        final long start = System.currentTimeMillis();
        boolean failed = false;
        // A null path ID or a null body is rejected with a 400 before any layout work starts.
        if (id == null) {
            failed = true;
            throw throwException(Response.Status.BAD_REQUEST, "ID is null");
        } else if (layoutResponse == null) {
            failed = true;
            throw throwException(Response.Status.BAD_REQUEST, "Data is null");
        }
        try {
            // Only the positions that were sent are passed on; as the operation notes state, this
            // updates just those entities, while POST replaces the whole layout.
            Set<EntityPosition> positions = layoutResponse.getLayout();
            String username = getUsername();
            layoutManager.updateSiteTopologyLayout(username, id, positions);
            // The reply reads the stored layout again instead of echoing the request, so it
            // reflects what the manager actually holds after the update.
            return new TopologyLayoutResponse(layoutManager.getSiteTopologyLayout(username, id));
        } catch (Exception e) {
            // Every exception, whether from the update or from the read-back, becomes a 400
            // carrying its message.
            failed = true;
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        } finally {
            final long duration = System.currentTimeMillis() - start;
            URI baseUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseUri.toString() + " PUT request completed in " + duration + " ms");
        }
    }

    @POST
    @Path("/site/{id}/layout")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new site topology layout and replace the old layout ",
            notes = "This will create new site topology and replace the old layout. ",
            response = TopologyLayoutResponse.class)
    @CapabilitiesAllowed({Capability.TOPOLOGY_LAYOUT_MANAGEMENT})
    public TopologyLayoutResponse createSiteTopologyLayout(@ApiParam(value = "ID of site that to be updated", required = true) @PathParam("id") String id,
                                                           @ApiParam(value = "The data to use for creating the site topology layout", required = true) TopologyLayoutResponse layoutResponse) {
        final long start = System.currentTimeMillis();
        boolean failed = false;
        if (id == null) {
            failed = true;
            throw throwException(Response.Status.BAD_REQUEST, "ID is null");
        } else if (layoutResponse == null) {
            failed = true;
            throw throwException(Response.Status.BAD_REQUEST, "Data is null");
        }

        try {
            Set<EntityPosition> positions = layoutResponse.getLayout();
            String username = getUsername();
            // Same flow as the PUT handler except that createSiteTopologyLayout is called; the
            // stored layout is then read back for the reply.
            layoutManager.createSiteTopologyLayout(username, id, positions);
            return new TopologyLayoutResponse(layoutManager.getSiteTopologyLayout(username, id));
        } catch (Exception e) {
            failed = true;
            throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
        } finally {
            final long duration = System.currentTimeMillis() - start;
            URI baseUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseUri.toString() + " POST request completed in " + duration + " ms");
        }
    }

    private JsonRestApiException throwException(Response.Status status, String message) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(TopologyController.class).build().getPath()).build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
