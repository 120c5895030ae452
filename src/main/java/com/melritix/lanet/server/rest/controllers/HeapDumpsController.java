/*
 * REST endpoints under /heapDumps, each restricted to the SYSTEM_MANAGEMENT capability, for heap
 * dumps across the cluster's nodes. They list every node's sanitized dumps, start a sanitized-dump
 * generation process on a chosen node, report whether such a process is running, delete a dump on
 * a node, download a local dump as a zip, and write a sanitized copy of an existing local dump.
 * All endpoints share the injected HeapDumpManager for the dump data and RemoteServerServices for
 * node lookup. Bad input becomes a thrown BAD_REQUEST built by ApiUtils, and server-side failures
 * become INTERNAL_SERVER_ERROR. Node ids from request bodies are parsed as UUIDs by validateNodeId
 * before the manager is called.
 */
package com.melritix.lanet.server.rest.controllers;

import com.google.common.base.Strings;
import com.melritix.commons.debug.tools.JavaHeapSanitizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.HeapDumpUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.heapdump.ActiveHeapDumpGenerationProcessStatus;
import com.melritix.lanet.server.heapdump.HeapDumpException;
import com.melritix.lanet.server.heapdump.HeapDumpManager;
import com.melritix.lanet.server.heapdump.HeapDumpProcessAlreadyRunningException;
import com.melritix.lanet.server.heapdump.HeapDumpResult;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.requests.HeapDumpInfoRequest;
import com.melritix.lanet.server.rest.requests.NodeIdRequest;
import com.melritix.lanet.server.rest.responses.HeapDumpInfoResponse;
import com.melritix.lanet.server.rest.responses.MultipleHeapDumpInfoResponse;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/heapDumps", description = "Heap Dumps Management")
@Path("/heapDumps")
public class HeapDumpsController extends AuthenticatedController {

    /**
     * Used where the cause of a failure is logged but the client only gets a generic message.
     */
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Injected per request and passed to every error built by ApiUtils.
     */
    @Context
    UriInfo uriInfo;

    @Context
    HeapDumpManager heapDumpManager;

    @Context
    RemoteServerServices remoteServerServices;

    /**
     * Finds the named file among the local node's listed dumps and checks it on disk. It then
     * writes a sanitized copy into the heap dump directory and returns that copy's path, name,
     * modification time and size.
     */
    @PUT
    @Path("files/{fileName}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Sanitize the existing heap dumps", notes = "It will sanitize the existing heap dumps", response = HeapDumpInfoResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public HeapDumpInfoResponse sanitizeHeapDump(@ApiParam(value = "The heap filename") @PathParam("fileName") String fileName) {

        if (fileName == null || fileName.isEmpty()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "File name can not be null or empty", uriInfo);
        }

        NodeId localNodeId = remoteServerServices.getNodeManager().getLocalNodeId();

        // Only the local node's list is searched, so a dump listed for another node is reported as
        // not existing here.
        List<HeapDumpResult> heapDumpResults = heapDumpManager.getSanitizedHeapDumps().get(localNodeId);

        // The match ignores case, so "Dump.HPROF" finds "dump.hprof"; if several entries differ
        // only in case, the first in list order is used.
        Optional<HeapDumpResult> result = heapDumpResults.stream().filter(heapDumpResult -> heapDumpResult.getFileName().equalsIgnoreCase(fileName)).findFirst();

        // A listed entry without a path is treated the same as no entry.
        if (!result.isPresent() || result.get().getPath() ==  null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Given file does not exist.", uriInfo);
        }

        File sourceFile = new File(result.get().getPath());

        // These checks read the real file system, so a listed entry whose file has since gone or
        // become unreadable is rejected before sanitizing.
        if (!sourceFile.isFile()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Given file name is not valid file.", uriInfo);
        }

        if (!sourceFile.exists()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Given file does not exist.", uriInfo);
        }

        if (!sourceFile.canRead()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Given file is not readable.", uriInfo);
        }

        // The sanitized copy goes into the same heap dump directory, so later listings can include
        // it.
        File destDir = HeapDumpUtils.getHeapDumpDirectory();

        if (destDir == null || !destDir.exists()) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Heap dump directory not found", uriInfo);
        }

        // Any failure while naming or writing the copy is logged with its cause and returned as a
        // generic 500. The response reads size and time from the written file.
        try {
            File destFile = getSanitizedFile(sourceFile, destDir);
            JavaHeapSanitizer.sanitize(sourceFile, destFile);
            // The flag is true and the error and node fields are null, since the copy was just
            // produced locally.
            return new HeapDumpInfoResponse(destFile.getAbsolutePath(), destFile.getName(), destFile.lastModified(), destFile.length(), true, null, null);
        }
        catch (Exception e) {
            LOGGER.error("Failed to sanitize heap dump", e);
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to sanitize existing heap dump", uriInfo);
        }
    }

    /**
     * Starts sanitized heap dump generation on the node named in the body and returns an empty 200
     * once the manager accepts the start. The GET on the same path reports whether a generation
     * process is running.
     */
    @POST
    @Path("sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Generate sanitize the heap dump", notes = "It will generate sanitize the heap dump", response = Response.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response generateSanitizeHeapDump(@ApiParam(value = "The object containing the node id on which the heap dumps will be generated", required = true) NodeIdRequest request) {
        if (request == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "request is null", uriInfo);
        }

        if (Strings.isNullOrEmpty(request.getNodeId())) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "id must not be empty or null", uriInfo);
        }

        // A malformed UUID is turned into a 400 here, so the manager only ever sees parsed ids.
        NodeId nodeId = validateNodeId(request.getNodeId());

        try {
            heapDumpManager.startSanitizedHeapDumpProcess(nodeId);
        }
        catch (IllegalArgumentException e) {
            // The manager's own message is passed through to the client unchanged.
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
        catch (HeapDumpProcessAlreadyRunningException e) {
            // A start request made while another generation process runs is refused with 400.
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Failed to generate sanitized heap dump because there is already running process for generate the heap dumps.", uriInfo);
        }

        return Response.ok().build();
    }

    @GET
    @Path("sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the active heap dump generation process status", notes = "It will return true if any active heap dump generation process is running, false otherwise", response = ActiveHeapDumpGenerationProcessStatus.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ActiveHeapDumpGenerationProcessStatus getActiveHeapDumpGenerationProcessFileName() {
       // Wraps the manager's running flag, so the result is true while any generation process is
       // active.
       return new ActiveHeapDumpGenerationProcessStatus(heapDumpManager.isHeapDumpGenerationProcessRunning());
    }

    @DELETE
    @Path("files")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the existing heap dump file from given node", notes = "It will delete the existing heap dump file on server", response = HeapDumpInfoResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response deleteHeapDump(@ApiParam(value = "The data to use for deleting existing heap dump file", required = true) HeapDumpInfoRequest request) {

        if (request == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "request is null", uriInfo);
        }

        if (request.getFileName() == null || request.getFileName().isEmpty()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "File name is null", uriInfo);
        }

        if (request.getNodeId() == null || request.getNodeId().isEmpty()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Node Id is null", uriInfo);
        }

        NodeId nodeId = validateNodeId(request.getNodeId());

        try {
            if(heapDumpManager.deleteHeapDump(nodeId, request.getFileName())) {
                return Response.ok().build();
            }
            else {
                throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to delete heap dump file.", uriInfo);
            }
        } catch (HeapDumpException e) {
        	throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    @GET
    @Path("files/{fileName}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Get the heap dump file", notes = "It will return the heap dump file available on server only")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response getHeapDumpFile(@ApiParam(value = "The heap filename") @PathParam("fileName") String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "A valid filename was not provided", uriInfo);
        }

        File heapDumpFile = heapDumpManager.getHeapDump(remoteServerServices.getNodeManager().getLocalNodeId(), fileName);

        if (heapDumpFile == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to find heap dump file " + fileName, uriInfo);
        }

        try {
            return ApiUtils.createZipDownloadResponse(heapDumpFile);
        }
        catch (Exception e) {
            LOGGER.error("failed to get heap dump", e);
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to get heap dump", uriInfo);
        }
    }

    @GET
    @Path("files")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get the list of all heap dump files", notes = "It will return list of all heap dump files")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultipleHeapDumpInfoResponse getHeapDumps() {
        return getAllHeapDumps();
    }

    /**
     * Flattens the manager's per-node map into one list, tagging each entry with its node's id and
     * name. Entries of nodes that have no NodeInfo are logged and left out.
     */
    private MultipleHeapDumpInfoResponse getAllHeapDumps() {
        Map<NodeId, List<HeapDumpResult>> sanitizedHeapDumps = heapDumpManager.getSanitizedHeapDumps();

        List<HeapDumpInfoResponse> heapDumpInfoResponses = new ArrayList<>();

        for (Map.Entry<NodeId, List<HeapDumpResult>> nodeIdListEntry : sanitizedHeapDumps.entrySet()) {
            // Populating node id response for distributed heap dumps
            NodeId nodeId = nodeIdListEntry.getKey();
            List<HeapDumpResult> heapDumpResults = nodeIdListEntry.getValue();

            NodeInfo nodeInfo = remoteServerServices.getNodeManager().getNodeInfo(nodeId);

            if (nodeInfo != null) {
                // The node id is taken from the NodeInfo and rendered as its UUID string.
                NodeIdNameResponse nodeIdNameResponse = new NodeIdNameResponse(nodeInfo.getNodeId().getUuid().toString(), nodeInfo.getName());

                for (HeapDumpResult heapDumpResult : heapDumpResults) {
                    // A dump with no recorded exception is marked as having data with a null error
                    // message. Otherwise the flag is false and the exception's message is sent
                    // instead.
                    boolean isFileDataAvailable = heapDumpResult.getHeapDumpException() == null ? true : false;
                    heapDumpInfoResponses.add(new HeapDumpInfoResponse(heapDumpResult.getPath(), heapDumpResult.getFileName(), heapDumpResult.getLastModifiedDate(), heapDumpResult.getFileSize(), isFileDataAvailable, isFileDataAvailable ? null : heapDumpResult.getHeapDumpException().getMessage(), nodeIdNameResponse));
                }
            }
            else {
                LOGGER.error(String.format("Unable to find node info for %s. However the heap dumps are available for this. Skipped these heap dumps", nodeId));
            }
        }
        // latest heap dump first.
        List<HeapDumpInfoResponse> sortedHeapDumpResponses = heapDumpInfoResponses.stream().sorted(Comparator.comparing(HeapDumpInfoResponse::getLastModifiedDate, Comparator.reverseOrder())).collect(Collectors.toList());
        return new MultipleHeapDumpInfoResponse(sortedHeapDumpResponses);
    }

    /**
     * Builds the output name by inserting "-sanitized" before the last dot. For example,
     * "dump.hprof" becomes "dump-sanitized.hprof", "a.b.hprof" becomes "a.b-sanitized.hprof" and
     * "dump" becomes "dump-sanitized.hprof".
     */
    private File getSanitizedFile(File sourceFile, File destDir) {
        ValidationUtils.checkNull(sourceFile);
        ValidationUtils.checkNull(destDir);
        String filename = sourceFile.getName();
        int indexOfSuffix = filename.lastIndexOf('.');
        if (indexOfSuffix >= 0) {
            // filename has an extension => keep it
            filename = filename.substring(0, indexOfSuffix) + "-sanitized" + filename.substring(indexOfSuffix);
        }
        else {
            // With no dot at all, the ".hprof" extension is added along with the marker.
            filename += "-sanitized.hprof";
        }
        return new File(destDir, filename);

    }

    /**
     * UUID.fromString throws IllegalArgumentException for strings that are not UUIDs, and that
     * becomes a 400 with a fixed message.
     */
    private NodeId validateNodeId(String nodeId) {
        try {
            return new NodeId(UUID.fromString(nodeId));
        }
        catch (IllegalArgumentException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "node id is not valid.", uriInfo);
        }
    }
}
