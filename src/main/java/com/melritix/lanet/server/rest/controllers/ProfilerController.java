/*
 * Exposes REST endpoints under /profiler for backend profiling: listing, starting and stopping
 * sampling sessions, and listing, downloading and deleting their stored results. Every endpoint
 * requires the MANAGE_PROFILER capability and hands the actual work to the injected
 * ProfilerManager, converting path and body strings to UUIDs and NodeIds on the way in. Results
 * become response objects through parseProfilerResultToResponse, which also looks up node names
 * through RemoteServerServices. Validation and manager failures are reported by throwing a
 * JsonRestApiException from jsonException, which carries the HTTP status, a message and the
 * controller's base URI.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.comparator.Comparators;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.profiler.ProfilerException;
import com.melritix.lanet.profiler.ProfilerManager;
import com.melritix.lanet.profiler.ProfilerResult;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.profiler.ProfilerResultResponse;
import com.melritix.lanet.server.rest.profiler.ProfilerResultsResponse;
import com.melritix.lanet.server.rest.profiler.ProfilerSessionsResponse;
import com.melritix.lanet.server.rest.profiler.StartProfilerSessionRequest;
import com.melritix.lanet.server.rest.profiler.StartProfilerSessionResponse;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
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

@Api(value = "/profiler", description = "Backend application profiler")
@Path("/profiler")
public class ProfilerController extends AuthenticatedController {
    /**
     * Injected by JAX-RS; jsonException reads it to build the base URI embedded in every error.
     */
    @Context
    private UriInfo uriInfo;

    @Context
    private ProfilerManager profilerManager;

    @Context
    private RemoteServerServices remoteServerServices;

    @GET
    @Path("sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the list of active profiler sessions")
    @CapabilitiesAllowed({
        Capability.MANAGE_PROFILER
    })
    public ProfilerSessionsResponse getSessions() {
        // Session ids are returned as UUID strings, in the order the manager's collection yields
        // them.
        return new ProfilerSessionsResponse(profilerManager.getSessionIds().stream()
                .map(UUID::toString)
                .collect(ImmutableCollectors.toImmutableList()));
    }

    @POST
    @Path("sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Starts a new profiler session")
    @CapabilitiesAllowed({
        Capability.MANAGE_PROFILER
    })
    public StartProfilerSessionResponse startSession(
            @ApiParam(value = "The profiler session parameters", required = true)
                    StartProfilerSessionRequest request) {
        // A missing JSON body arrives as null, so it is rejected before any field is read.
        if (request == null) {
            throw jsonException(Response.Status.BAD_REQUEST, "The received object is null");
        }
        try {
            List<String> nodeIdStrings = request.getNodeIds();
            Long sampleIntervalMillis = request.getSampleIntervalMillis();
            Long durationMillis = request.getDurationMillis();
            // Checks run in a fixed order: node ids present, then each id's format, then the
            // sample interval; only the first failure is reported.
            if (nodeIdStrings == null || nodeIdStrings.isEmpty()) {
                throw jsonException(Response.Status.BAD_REQUEST, "no node ids were provided");
            }
            List<NodeId> nodeIds = new ArrayList<>(nodeIdStrings.size());
            for (String nodeIdString : nodeIdStrings) {
                try {
                    // A malformed entry such as "abc" makes UUID.fromString throw
                    // IllegalArgumentException, which aborts the whole request with a message
                    // naming that entry, so no session starts even for the valid ids.
                    nodeIds.add(new NodeId(UUID.fromString(nodeIdString)));
                } catch (IllegalArgumentException iae) {
                    throw jsonException(Response.Status.BAD_REQUEST, "provided node id was not valid: " + nodeIdString);
                }
            }
            // durationMillis is not checked and may reach the manager as null; only the sample
            // interval is required here.
            if (sampleIntervalMillis == null) {
                throw jsonException(Response.Status.BAD_REQUEST, "sampleIntervalMillis was not provided");
            }
            // Returns the manager's new session id as a string; a ProfilerException raised while
            // starting becomes a 400 whose text ends with that exception's message.
            UUID sessionId = profilerManager.startSession(nodeIds, sampleIntervalMillis, durationMillis);
            return new StartProfilerSessionResponse(sessionId.toString());
        } catch (ProfilerException pe) {
            throw jsonException(Response.Status.BAD_REQUEST, "failed to start profiler session: " +
                    pe.getMessage());
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Stops the session for the given session id")
    @Path("sessions/{id}")
    @CapabilitiesAllowed({
        Capability.MANAGE_PROFILER
    })
    public Response removeSession(@PathParam("id") String sessionId) {
        try {
            // A malformed id maps to 400; after stopping, the endpoint answers 200 with an empty
            // body.
            UUID uuid = UUID.fromString(sessionId);
            profilerManager.stopSession(uuid);
            return Response.ok().build();
        } catch (IllegalArgumentException iae) {
            throw jsonException(Response.Status.BAD_REQUEST, "Provided session id was not valid");
        }
    }

    @GET
    @Path("results")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the list of available profiler results")
    @CapabilitiesAllowed({
        Capability.MANAGE_PROFILER
    })
    public ProfilerResultsResponse getResults() {
        // Results are sorted by start time through Comparators.getReverseComparator before
        // conversion, so the response order depends on start time rather than on the manager's
        // iteration order.
        List<ProfilerResult> profilerResults = profilerManager.getResults().stream()
                .sorted(Comparators.getReverseComparator(Comparator.comparingLong(ProfilerResult::getStartTimeMillis)))
                .collect(Collectors.toList());
        return new ProfilerResultsResponse(profilerResults.stream()
                .map(this::parseProfilerResultToResponse)
                .collect(ImmutableCollectors.toImmutableList()));
    }

    @GET
    @Path("results/{id}")
    @Produces({
        MediaType.APPLICATION_OCTET_STREAM,
        MediaType.APPLICATION_JSON
    })
    @ApiOperation("Gets the binary profiler data for the given session id")
    @CapabilitiesAllowed({
        Capability.MANAGE_PROFILER
    })
    public Response getResult(@PathParam("id") String sessionId) {
        try {
            // The IllegalArgumentException handler spans the whole block, so such an exception
            // from the manager or the zip helper is also reported as an invalid session id.
            UUID uuid = UUID.fromString(sessionId);
            ProfilerResult result = profilerManager.getResult(uuid);
            // A result can exist without usable data: a null, missing or unreadable file gives 404
            // instead of a download.
            File dataFile = result.getDataFile();
            if (dataFile == null || !dataFile.exists() || !dataFile.canRead()) {
                throw jsonException(Response.Status.NOT_FOUND, "Profiler session result has no profiler data");
            }
            return ApiUtils.createZipDownloadResponse(dataFile);
        } catch (IllegalArgumentException iae) {
            throw jsonException(Response.Status.BAD_REQUEST, "Provided session id was not valid");
        } catch (NoSuchObjectException nsoe) {
            // A well-formed but unknown id surfaces from the manager as NoSuchObjectException and
            // is reported as 404.
            throw jsonException(Response.Status.NOT_FOUND, "No such profiler session result");
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Removes the profiler result for the given session id")
    @Path("results/{id}")
    @CapabilitiesAllowed({
        Capability.MANAGE_PROFILER
    })
    public Response removeResult(@PathParam("id") String sessionId) {
        try {
            UUID uuid = UUID.fromString(sessionId);
            profilerManager.removeResult(uuid);
            return Response.ok().build();
        } catch (IllegalArgumentException iae) {
            throw jsonException(Response.Status.BAD_REQUEST, "Provided session id was not valid");
        }
    }

    /**
     * Flattens a ProfilerResult into its JSON form: data file facts, per-node errors, one error
     * text and the known nodes with their names.
     */
    private ProfilerResultResponse parseProfilerResultToResponse(ProfilerResult result) {
        ValidationUtils.checkNull(result);
        File dataFile = result.getDataFile();
        boolean hasProfilerData = false;
        long fileSize = 0;
        String fileName = null;
        if (dataFile != null) {
            // File.length returns 0 for a file that does not exist, and hasProfilerData rests only
            // on canRead, which is false in that case.
            fileSize = dataFile.length();
            fileName = dataFile.getName();
            hasProfilerData = dataFile.canRead();
        }
        // Node errors are re-keyed from NodeId to the node's UUID string so the map has plain
        // string keys.
        ImmutableMap<String, String> nodeErrors = result.getNodeErrors().entrySet().stream()
                .collect(ImmutableCollectors.toImmutableMap(entry -> entry.getKey().getUuid().toString(), Map.Entry::getValue));
        Exception profilerException = result.getProfilerException();
        String profilerError = null;
        if (profilerException != null) {
            profilerError = profilerException.getMessage();
            // An exception without a message falls back to its simple class name, e.g. a bare
            // NullPointerException yields "NullPointerException", so a recorded failure never
            // shows as a null error.
            if (profilerError == null) {
                profilerError = profilerException.getClass().getSimpleName();
            }
        }
        List<NodeId> nodeIds = result.getNodeIds();
        ImmutableListBuilder<NodeIdNameResponse> nodesListBuilder = new ImmutableListBuilder<>();
        // One node-manager lookup per node; nodes for which getNodeInfo returns null are left out,
        // so this list can be shorter than result.getNodeIds().
        for (NodeId nodeId : nodeIds) {
            NodeInfo nodeInfo = remoteServerServices.getNodeManager().getNodeInfo(nodeId);
            if (nodeInfo != null) {
                nodesListBuilder.add(new NodeIdNameResponse(nodeId.getUuid().toString(), nodeInfo.getName()));
            }
        }
        return new ProfilerResultResponse(result.getSessionId().toString(),
                result.getStartTimeMillis(), result.getSampleIntervalMillis(), result.getDurationMillis(),
                hasProfilerData, fileName, fileSize, nodeErrors, profilerError, nodesListBuilder.freeze());
    }

    private JsonRestApiException jsonException(Response.Status status, String message) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(getClass()).build().getPath())
                .build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
