/*
 * Serves the topology endpoints under /topologies: listing topology definitions, describing one
 * definition by numeric id, running a topology query and cancelling a running one. Handlers turn
 * request values into core types and delegate to the injected WebUiTopologyManager. The private
 * convert helpers then map the returned core objects into response DTOs. The run and cancel paths
 * tie the work to the authenticated caller through getUsername() and getUser() from
 * AuthenticatedController, plus a client-supplied ticket that cancel later uses to name the job.
 * Errors become a JsonRestApiException whose location is the base URI plus this class's path,
 * mostly with status 400.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.reporting.ReportExecutionException;
import com.melritix.lanet.server.core.topology.webui.TopologyColorBy;
import com.melritix.lanet.server.core.topology.webui.TopologyData;
import com.melritix.lanet.server.core.topology.webui.TopologyDefinition;
import com.melritix.lanet.server.core.topology.webui.TopologyDrilldown;
import com.melritix.lanet.server.core.topology.webui.TopologyEdgeUtils;
import com.melritix.lanet.server.core.topology.webui.TopologyGroupBy;
import com.melritix.lanet.server.core.topology.webui.TopologyNodeUtils;
import com.melritix.lanet.server.core.topology.webui.TopologyType;
import com.melritix.lanet.server.core.topology.webui.WebUiTopologyManager;
import com.melritix.lanet.server.core.topology.webui.WebUiTopologyQueryParams;
import com.melritix.lanet.server.rest.FlexSearchUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.TopologyRequest;
import com.melritix.lanet.server.rest.responses.topology.TopologyColorByResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyDefinitionResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyDefinitionsResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyDrilldownResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyEdgeResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyGroupByInfoResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyMetadataResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyNodeResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyTypeResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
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

/**
 * API to get topology information
 */
@Api(value = "/topologies", description = "The topology controller for all available topologies.")
@Path("/topologies")
public class WebUiTopologyController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private UriInfo uriInfo;

    /**
     * Injected by JAX-RS; it is the source of definitions and topology data, and the target of
     * cancellation.
     */
    @Context
    private WebUiTopologyManager topologyManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the supported topologies", notes = "This will return a list of supported topologies", response = TopologyDefinitionsResponse.class)
    public TopologyDefinitionsResponse getAvailableTopologies() {
        try {
            Collection<TopologyDefinition> supportedTopologies = topologyManager.getAllTopologyDefinitions();
            List<TopologyDefinitionResponse> availableTopologies = new ArrayList<>();
            for (TopologyDefinition definition : supportedTopologies) {
                availableTopologies.add(convert(definition));
            }
            // Sorting by id gives the client a stable ascending order whatever order the manager's
            // collection yields; for example, ids 3, 1, 2 are returned as 1, 2, 3.
            availableTopologies.sort(Comparator.comparingInt(TopologyDefinitionResponse::getId));
            return new TopologyDefinitionsResponse(availableTopologies);
        } catch (Exception e) {
            // Any failure, including a null definition rejected inside convert, becomes a 400
            // carrying the exception message.
            throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the info for the topology", notes = "This will return information for the topology", response = TopologyDefinitionResponse.class)
    public TopologyDefinitionResponse getTopologyInfo(@ApiParam(value = "ID of the topology to get", required = true)
                                                      @PathParam("id") String id) {
        try {
            // The path id must be a decimal integer. For example, "abc" throws
            // NumberFormatException and an unknown number throws IllegalArgumentException, and
            // both reach the catch below as a 400.
            TopologyType topologyType = convertToType(id);
            TopologyDefinition definition = topologyManager.getTopologyDefinition(topologyType);
            return convert(definition);
        } catch (Exception e) {
            throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @POST
    @Path("/run")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets a topology", notes = "This will return the nodes and edges on the topology", response = TopologyResponse.class)
    public TopologyResponse getTopology(@ApiParam(value = "query params for the topology", required = true)
                                        TopologyRequest topologyRequest) {
        try {
            // A missing body fails here and, like any other exception that is not an API
            // exception, is reported as 400 by the last catch.
            ValidationUtils.checkNull(topologyRequest);
            LOGGER.info("Topology Request for {}", topologyRequest);
            TopologyType topologyType = TopologyType.from(topologyRequest.getId());
            long startTime = topologyRequest.getStartTime();
            long endTime = topologyRequest.getEndTime();
            ComposedFilter flexSearch = FlexSearchUtils.fromRequest(topologyRequest.getFlexSearch());
            // Site status is fetched unless the client explicitly sends false, because a null
            // getStatus is treated as true.
            boolean getSiteStatus = topologyRequest.getGetStatus() == null ? true : topologyRequest.getGetStatus();
            // The query carries the authenticated user's name and the client's ticket; cancelJob
            // later passes that ticket to the manager to stop this run.
            WebUiTopologyQueryParams queryParams = new WebUiTopologyQueryParams(getUsername(),
                    topologyRequest.getTicket(),
                    startTime,
                    endTime,
                    flexSearch,
                    getSiteStatus,
                    topologyRequest.getOtherAggregation());
            TopologyData topology = topologyManager.getTopology(topologyType, queryParams);
            return convertToResponse(topologyRequest, topology);
        } catch (JsonRestApiException e) {
            LOGGER.error("Rest report error running topology", e);
            throw e;
        } catch (ReportExecutionException e) {
            // When the queued run failed with an API exception, the wrapper is dropped so the
            // client receives that exception's own status and message. Any other cause becomes a
            // 400.
            if (e.getCause() instanceof JsonRestApiException) {
                throw (JsonRestApiException) e.getCause();
            } else {
                LOGGER.error("Error running topology in the queue", e);
                throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error("Unknown error running topology", e);
            throw createApiException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Cancels the topology operation",
            notes = "Returns an OK if the obtaining the topology data was cancelled or did not exist")
    @Path("cancel/{id}")
    public Response cancelJob(@PathParam("id") String id) {
        // The id segment is the ticket given in the run request. A 200 is returned once the
        // manager's cancel call completes without throwing.
        return cancel(id);
    }

    private Response cancel(String ticket) {
        ValidationUtils.checkNull(ticket);
        LiveActionUser user = getUser();
        topologyManager.cancel(user, ticket);
        return Response.ok().build();
    }

    /**
     * Maps a definition to its response, turning each base topology type into an id and
     * display-name pair. The pairs are collected in a HashSet, so their order is not kept.
     */
    private TopologyDefinitionResponse convert(TopologyDefinition definition) {
        ValidationUtils.checkNull(definition);
        Set<TopologyTypeResponse> baseTopologiesResponse = new HashSet<>();
        for (TopologyType type : definition.getBaseTopologies()) {
            baseTopologiesResponse.add(new TopologyTypeResponse(type.getId(), type.getDisplayName()));
        }
        return new TopologyDefinitionResponse(definition.getId(), definition.getDisplayName(), baseTopologiesResponse);
    }

    private TopologyType convertToType(String topologyId) {
        // Integer.parseInt rejects null, empty and non-numeric strings with NumberFormatException;
        // for example, "7" becomes 7 before the lookup.
        Integer idValue = Integer.parseInt(topologyId);
        TopologyType topologyType = TopologyType.from(idValue);
        // from returns null for an id with no matching type, so this throws an exception instead,
        // and callers never receive a null type.
        if (topologyType == null) {
            throw new IllegalArgumentException("Unsupported Topology ID: " + topologyId);
        }
        return topologyType;
    }

    /**
     * Builds the run response. Nodes and edges keep the order they have in the topology data, the
     * metadata is built from the original request, and group-by and color-by entries go through
     * the static converters below.
     */
    private TopologyResponse convertToResponse(TopologyRequest topologyRequest, TopologyData topologyData) {
        ValidationUtils.checkNull(topologyData);

        List<TopologyNodeResponse> nodeResponses = topologyData.getTopology().getNodes().stream()
                .map(TopologyNodeUtils::convertToApiResponse)
                .collect(Collectors.toList());
        List<TopologyEdgeResponse> edgeResponses = topologyData.getTopology().getEdges().stream()
                .map(TopologyEdgeUtils::convertToApiResponse)
                .collect(Collectors.toList());

        TopologyMetadataResponse metadataResponse = new TopologyMetadataResponse(topologyRequest);
        List<TopologyGroupByInfoResponse> groupByInfoResponse = topologyData.getGroupBys().stream().map(WebUiTopologyController::convert).collect(Collectors.toList());
        List<TopologyColorByResponse> colorByInfoResponse = topologyData.getColorBys().stream().map(WebUiTopologyController::convert).collect(Collectors.toList());
        return new TopologyResponse(metadataResponse, nodeResponses, edgeResponses, groupByInfoResponse, colorByInfoResponse);
    }

    private static TopologyColorByResponse convert(TopologyColorBy colorBy) {
        ValidationUtils.checkNull(colorBy);
        TopologyDrilldown drilldown = colorBy.getDrilldown();
        // Stays null when the color-by has no drilldown, and is passed to the response as null.
        TopologyDrilldownResponse drilldownResponse = null;
        if (drilldown != null) {
            drilldownResponse = new TopologyDrilldownResponse(drilldown.getType().getDisplayName(), drilldown.getParameters());
        }

        // UUID ids become strings. The edge ids are collected into a set, so duplicates collapse
        // and their order is not kept.
        return new TopologyColorByResponse(colorBy.getId().toString(),
                colorBy.getKey(),
                colorBy.getEdgeIds().stream().map(UUID::toString).collect(Collectors.toSet()),
                drilldownResponse);
    }

    private static TopologyGroupByInfoResponse convert(TopologyGroupBy groupByInfo) {
        ValidationUtils.checkNull(groupByInfo);
        Set<String> edgeIds = groupByInfo.getEdgeIds().stream().map(d -> d.toString()).collect(Collectors.toSet());
        // The outer paths list is copied into a new ArrayList so the response holds its own list;
        // the inner lists are shared, not copied.
        List<List<String>> paths = new ArrayList<>(groupByInfo.getPaths());
        return new TopologyGroupByInfoResponse(groupByInfo.getId().toString(), edgeIds, groupByInfo.getKeys(), groupByInfo.getValues(), paths);
    }

    private JsonRestApiException createApiException(Response.Status status, String message) {
        // The error location is the base URI with this class's path appended, for example .../api/
        // becomes .../api/topologies, whichever endpoint failed.
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(
                UriBuilder.fromResource(WebUiTopologyController.class).build().getPath()).build();

        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
