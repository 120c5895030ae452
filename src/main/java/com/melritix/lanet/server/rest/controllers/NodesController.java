/*
 * REST endpoints under /nodes for managing nodes and reporting on them. They list, add,
 * re-address, remove, start and stop nodes, export a node connection file, read and update
 * per-node performance thresholds, build statistics reports ordered by caller-chosen keys, return
 * database size and growth maps keyed by ISO-8601 timestamps, list recommended deployment
 * specifications, and run the log-zip job lifecycle (create, list, download, delete, upload,
 * upload status). Most handlers first turn path or query strings into NodeId values through
 * validateNodeId or validateAndCheckDuplicateNodeIds. They then call the injected NodeManager,
 * statistics service, LogZipManager or SystemDiagnosticService and map the domain objects into
 * response classes. Every error leaves as a JsonRestApiException built by newException, or by
 * ApiUtils in obtainWebLogsUrl. The shared log-upload status inside SystemDiagnosticService is
 * reset before an upload starts and again on most upload failures.
 */
package com.melritix.lanet.server.rest.controllers;

import akka.actor.IllegalActorStateException;

import com.google.common.base.Strings;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.FileCreationJobRunningException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.AkkaApplicationProperties;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.ex.LicenseConstraintException;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.node.CpuModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.node.RecommendedDeploymentLevel;
import com.melritix.lanet.commons.remote.dto.state.SystemSpecificationsInfoStateDto;
import com.melritix.lanet.server.core.license.SlmRestApiException;
import com.melritix.lanet.server.core.node.NodePerformanceStatus;
import com.melritix.lanet.server.core.node.NodePerformanceThresholds;
import com.melritix.lanet.server.core.node.services.ServerSystemStatisticsInfoService;
import com.melritix.lanet.server.core.nodestore.NodeStatsWithStatus;
import com.melritix.lanet.server.core.nodestore.SortOrder;
import com.melritix.lanet.server.core.nodestore.SystemStatisticsReportUtils;
import com.melritix.lanet.server.core.nodestore.SystemStatsSortBy;
import com.melritix.lanet.server.core.service.FileJobResult;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.services.LargeFileUtils;
import com.melritix.lanet.server.core.services.LogZipManager;
import com.melritix.lanet.server.core.services.SystemDiagnosticService;
import com.melritix.lanet.server.core.util.NodeInfoUtils;
import com.melritix.lanet.server.management.ServerProperty;
import com.melritix.lanet.server.management.nodeini.RemoteConfParams;
import com.melritix.lanet.server.management.nodeini.TransferNodeConnManager;
import com.melritix.lanet.server.node.HistoricalNodeStatusTrackingManager;
import com.melritix.lanet.server.node.status.HistoricalNodeStatusDto;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.AcquireLogsRequest;
import com.melritix.lanet.server.rest.requests.NodeConnRequest;
import com.melritix.lanet.server.rest.requests.NodeConnectionInfoRequest;
import com.melritix.lanet.server.rest.requests.NodeInfoRequest;
import com.melritix.lanet.server.rest.requests.NodeStatusRequest;
import com.melritix.lanet.server.rest.requests.reporting.CallbackRequest;
import com.melritix.lanet.server.rest.resources.SystemDashboardResultsResource;
import com.melritix.lanet.server.rest.resources.SystemStatisticsResultsResource;
import com.melritix.lanet.server.rest.responses.ActiveFileJobsResponse;
import com.melritix.lanet.server.rest.responses.DatabaseSizeGrowthRateResponse;
import com.melritix.lanet.server.rest.responses.DatabaseSizeResponse;
import com.melritix.lanet.server.rest.responses.FileCreationJobResponse;
import com.melritix.lanet.server.rest.responses.FileJobResponse;
import com.melritix.lanet.server.rest.responses.MultipleFileJobResponse;
import com.melritix.lanet.server.rest.responses.MultipleNodePerformanceThresholdsResponse;
import com.melritix.lanet.server.rest.responses.MultipleResultKeysResponse;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;
import com.melritix.lanet.server.rest.responses.NodeInfoListResponse;
import com.melritix.lanet.server.rest.responses.NodeInfoResponse;
import com.melritix.lanet.server.rest.responses.NodePerformanceThresholdsResponse;
import com.melritix.lanet.server.rest.responses.NodeResponse;
import com.melritix.lanet.server.rest.responses.RecommendedSpecificationsListResponse;
import com.melritix.lanet.server.rest.responses.RecommendedSpecificationsResponse;
import com.melritix.lanet.server.rest.responses.ResultKeysResponse;
import com.melritix.lanet.server.rest.responses.StringResponse;
import com.melritix.lanet.server.rest.responses.UploadStatusResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.concurrent.GuardedBy;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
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
 * Endpoints that change nodes, thresholds or log jobs carry the SYSTEM_MANAGEMENT capability
 * annotation. The listing, statistics, database-size and specification reads carry none.
 */
@Api(value = "nodes", description = "Information about the LiveNX node configuration")
@Path("/nodes")
public class NodesController extends AuthenticatedController {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String NODE_ID = "id";
    /**
     * Order given to a sort key in getStatsDataIdentifiersWithSortOrder when the caller's ":order"
     * suffix is missing or is not a known SortOrder display name.
     */
    private final SortOrder defaultSortOrder = SortOrder.TOP;

    /**
     * Source of the NodeManager and the remoting certificate manager. Handlers call
     * getNodeManager() again at each use instead of caching it.
     */
    @Context
    private RemoteServerServices remoteServerServices;

    /**
     * Supplies thresholds, stored node statistics, last statistics, database size history and
     * per-node system specifications to the statistics and node-info endpoints.
     */
    @Context
    private ServerSystemStatisticsInfoService serverSystemStatisticsInfoService;

    /**
     * Used by newException and obtainWebLogsUrl to attach the resource URI to errors, and passed
     * to the report builders in SystemStatisticsReportUtils.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Its app data directory holds the "backup" folder where connection files are written, and it
     * is also handed to the connection file exporter.
     */
    @Context
    FileLocations fileLocations;

    /**
     * Holds the single log-upload status that uploadLogs checks and resets and that
     * getLogUploadStatus reports.
     */
    @Context
    @GuardedBy("systemDiagnosticLock")
    SystemDiagnosticService systemDiagnosticService;

    @Context
    private HistoricalNodeStatusTrackingManager historicalNodeStatusTrackingManager;

    /**
     * Owns the log-zip jobs, each identified by a UUID that clients pass back as the {id} of the
     * logs/results and logs/upload routes.
     */
    @Context
    private LogZipManager logZipManager;

    /**
     * Gets the {@link NodeInfo} objects with nodes information
     *
     * @return A response with successful {@code Response.Status} and node list or a failing one in case of errors
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all configured LiveNX nodes", response = NodeInfoListResponse.class)
    public NodeInfoListResponse getAllNodes() {
        // Each node goes through convertToNodeInfoResponse. That method fetches the full
        // statistics map and loops over every configured node once per node, so the work grows
        // with the square of the node count.
        List<NodeInfo> nodeInfos = remoteServerServices.getNodeManager().getNodeInfos();
        return new NodeInfoListResponse(nodeInfos.stream().map(this::convertToNodeInfoResponse).collect(Collectors.toList()));
    }

    /**
     * Gets the Nodes Status Changes, whether each node was up or down.
     *
     * @return Map of Node Id and List of historical status entries for each node
     */
    @GET
    @Path("historical/status")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all nodes up and down statistics", response = Map.class)
    public Map<String, List<HistoricalNodeStatusDto>> getAllNodesHistoricalStatus() {
        // The manager's map is returned as is, keyed by node id string, with no conversion in this
        // controller.
        return historicalNodeStatusTrackingManager.getNodesHistoricalStatusData();
    }

    /**
     * Gets the node connection file
     *
     * @param nodeId                  node id
     * @param nodeConnectinInfoReques data holding the password for the connection file
     * @return A response with attached file
     * @responseMessage 404 Not Found.
     */
    @POST
    @Path("connection/{id}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Gets node connection file", notes = "node connection file")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response exportNodeConnection(
            @ApiParam(value = "ID of node to be start or stop", required = true) @PathParam(NODE_ID) String nodeId,
            @ApiParam(value = "The data to use for creating the node connection file", required = true) NodeConnectionInfoRequest nodeConnectinInfoReques) {

        // Checks run in a fixed order: a missing body gives 400, then an empty id gives 400, then
        // a non-UUID id gives 400, and only then does an unknown node give 404.
        if (nodeConnectinInfoReques == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        if (Strings.isNullOrEmpty(nodeId)) {
            throw newException(Response.Status.BAD_REQUEST, "id must not be empty or null");
        }

        NodeId resolvedNodeId = validateNodeId(nodeId);

        // Existence is checked before any file work, so an unknown id gets a 404 rather than
        // falling into the generic catch below as a 500.
        if (!remoteServerServices.getNodeManager().getNodeIds().contains(resolvedNodeId)) {
            throw newException(Response.Status.NOT_FOUND, "node id not found");
        }

        try {
            NodeInfo nodeInfo = remoteServerServices.getNodeManager().getNodeInfo(resolvedNodeId);

            // The "backup" folder under the app data directory is ensured before the file is
            // written, so the first export on a fresh install still finds its directory.
            File serverBackupDir = FileUtils.getFileForPath(fileLocations.getAppDataDir(), "backup");
            FileUtils.ensureDir(serverBackupDir, true);

            // The file name comes only from the node name plus ".nodeconn", so two exports for
            // nodes with the same name target the same path.
            File stub = new File(serverBackupDir, nodeInfo.getName() + ".nodeconn");
            // The node's address display name becomes the node host name property inside the
            // exported file, and the password from the request body is passed straight through.
            exportNodeConn(stub, nodeInfo.getNodeId(), nodeInfo.getName(), nodeInfo.getNodeAddress().getDisplayName(), nodeConnectinInfoReques.getPassword());

            // The stub written by exportNodeConn is returned as the download body.
            return ApiUtils.createZipDownloadResponse(stub);
        } catch (MissingRequiredSettingsException e) {
            // A missing required server setting is a configuration problem the caller can act on,
            // so it maps to 400 with its message. Any other failure is logged and returned as 500.
            throw newException(Response.Status.BAD_REQUEST, "Unable to export node connection file: " + e.getMessage());
        } catch (Exception e) {
            String message = "Unable to export node connection file.";
            LOGGER.error(message, e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, message + " Exception: " + e.getMessage());
        }
    }

    /**
     * Add node to server
     *
     * @param nodeConnRequest Node Request to be created
     * @return A response with node's details and successful {@code Response.Status} or a failing one in case of errors
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add node to server", notes = "Add node to server", response = NodeResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public NodeResponse addNode(@ApiParam(value = "The data to use for creating the node", required = true) NodeConnRequest nodeConnRequest) {

        if (nodeConnRequest == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        // The address format is checked before any node is created, so a malformed IP never
        // reaches createNode or the Ipv4Address constructor.
        if (!Ipv4Address.checkIsFormatted(nodeConnRequest.getIpAddress())) {
            throw newException(Response.Status.BAD_REQUEST, "IP Address is not valid");
        }

        try {
            return createNode(nodeConnRequest);
        } catch (ObjectExistsException | LicenseConstraintException e) {
            // A duplicate node or a license limit is reported as the caller's problem (400) with
            // the cause's message. Every other exception is logged and becomes 500.
            throw newException(Response.Status.BAD_REQUEST, "Failed to add node: " + e.getMessage());
        } catch (Exception e) {
            String message = "Failed to add node.";
            LOGGER.error(message, e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, message + " Exception: " + e.getMessage());
        }
    }

    /**
     * Update node address
     *
     * @param nodeId      node id
     * @param nodeRequest data holding the new node address
     * @return node information
     */
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update node address", notes = "This will update node address", response = NodeInfoResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public NodeInfoResponse updateNodeAddress(
            @ApiParam(value = "ID of node to be updated", required = true) @PathParam(NODE_ID) String nodeId,
            @ApiParam(value = "The data to use to update node address", required = true) NodeInfoRequest nodeRequest) {

        if (nodeRequest == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        if (Strings.isNullOrEmpty(nodeId)) {
            throw newException(Response.Status.BAD_REQUEST, "id must not be empty or null");
        }

        NodeId resolvedNodeId = validateNodeId(nodeId);

        NodeManager nodeManager = remoteServerServices.getNodeManager();

        if (!nodeManager.getNodeIds().contains(resolvedNodeId)) {
            // Unlike removeNode and startNode, an unknown id here returns 400 rather than 404.
            throw newException(Response.Status.BAD_REQUEST, "node id not found.");
        }

        if (!Ipv4Address.checkIsFormatted(nodeRequest.getIpAddress())) {
            throw newException(Response.Status.BAD_REQUEST, "IP Address is not valid");
        }

        // Construction happens only after checkIsFormatted has accepted the string.
        Ipv4Address nodeAddress = new Ipv4Address(nodeRequest.getIpAddress());

        // The duplicate check scans every node, including the one being updated. Setting a node to
        // the address it already has is therefore refused with 400.
        if (nodeManager.getNodeInfos().stream().anyMatch(x -> nodeAddress.equals(x.getNodeAddress()))) {
            throw newException(Response.Status.BAD_REQUEST, "Node already exists with IP Address: " + nodeAddress.getDisplayName());
        }

        try {
            // The address is written first and the node info is read back afterwards, so the
            // response shows the stored address rather than the request value.
            nodeManager.setNodeAddress(resolvedNodeId, nodeAddress);
            NodeInfo nodeInfo = nodeManager.getNodeInfo(resolvedNodeId);
            return convertToNodeInfoResponse(nodeInfo);
        } catch (Exception e) {
            String message = "Unable to update node address.";
            LOGGER.error(message, e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, message + " Exception: " + e.getMessage());
        }
    }

    /**
     * Remove selected node
     *
     * @param nodeId is the node id
     * @return A response with successful Response.Status and the removed node information or a failing one in case of errors
     * @responseMessage 404 Not Found.
     */
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Remove selected node", notes = "Remove the selected node id", response = NodeResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public NodeResponse removeNode(@ApiParam(value = "ID of node", required = true) @PathParam(NODE_ID) String nodeId) {

        if (Strings.isNullOrEmpty(nodeId)) {
            throw newException(Response.Status.BAD_REQUEST, "node id must not be empty or null");
        }

        NodeId resolvedNodeId = validateNodeId(nodeId);

        if (!remoteServerServices.getNodeManager().getNodeIds().contains(resolvedNodeId)) {
            throw newException(Response.Status.NOT_FOUND, "node id not found");
        }

        // The node info is read before removal so the response can still describe the node after
        // the manager no longer knows it.
        NodeInfo nodeInfo = remoteServerServices.getNodeManager().getNodeInfo(resolvedNodeId);

        try {
            // The node is removed before its certificate. If certificate removal then fails, the
            // node is already gone and the caller receives a 500.
            remoteServerServices.getNodeManager().removeNode(resolvedNodeId);
            remoteServerServices.getRemotingCertServerManager().removeNodeCertificate(resolvedNodeId);

            return new NodeResponse(nodeInfo.getNodeId().getUuid().toString(),
                    nodeInfo.getName(),
                    nodeInfo.getNodeAddress().getDisplayName(),
                    nodeInfo.isLocal(),
                    nodeInfo.getStateDisplayName());
        } catch (NoSuchObjectException e) {
            // The existence check and the removal are separate calls, so the node can disappear in
            // between. The manager then reports NoSuchObjectException, which maps to 404 like the
            // earlier check.
            throw newException(Response.Status.NOT_FOUND, "Failed to remove node: " + e.getMessage());
        } catch (Exception e) {
            String message = "Failed to remove node.";
            LOGGER.error(message, e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, message + " Exception: " + e.getMessage());
        }
    }

    /**
     * Start or Stop the local node
     *
     * @param nodeId            node id
     * @param nodeStatusRequest data holding the requested status (START or STOP)
     * @return node information
     * @responseMessage 404 Not Found.
     */
    @POST
    @Path("status/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Start or Stop the local node", notes = "This will start/stop the local node", response = NodeInfoResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public NodeInfoResponse startNode(
            @ApiParam(value = "ID of node to be start or stop", required = true) @PathParam(NODE_ID) String nodeId,
            @ApiParam(value = "The data to use to start or stop node", required = true) NodeStatusRequest nodeStatusRequest) {

        if (nodeStatusRequest == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        if (Strings.isNullOrEmpty(nodeId)) {
            throw newException(Response.Status.BAD_REQUEST, "id must not be empty or null");
        }

        NodeId resolvedNodeId = validateNodeId(nodeId);

        if (!remoteServerServices.getNodeManager().getNodeIds().contains(resolvedNodeId)) {
            throw newException(Response.Status.NOT_FOUND, "node id not found");
        }

        NodeManager nodeManager = remoteServerServices.getNodeManager();
        NodeInfo nodeInfo = nodeManager.getNodeInfo(resolvedNodeId);

        try {
            // The status is matched case-insensitively, so "start", "Start" and "START" all start
            // the node. A null or any other value reaches the BAD_REQUEST branch.
            if ("START".equalsIgnoreCase(nodeStatusRequest.getStatus())) {
                nodeManager.startNode(resolvedNodeId);
            } else if ("STOP".equalsIgnoreCase(nodeStatusRequest.getStatus())) {
                nodeManager.stopNode(resolvedNodeId);
            } else {
                throw newException(Response.Status.BAD_REQUEST, "Status is not valid. It must be either START or STOP");
            }
        } catch (JsonRestApiException e) {
            // The 400 for an unknown status is thrown inside the try. Rethrowing it here keeps the
            // generic catch below from turning it into a 500.
            throw e;
        } catch (Exception e) {
            String message = "Failed to change node status.";
            LOGGER.error(message, e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, message + " Exception: " + e.getMessage());
        }
        // The response is built from the NodeInfo read before the start or stop call.
        return convertToNodeInfoResponse(nodeInfo);
    }

    /**
     * Fetch performance status thresholds for all the nodes
     *
     * @return performance thresholds of all the nodes
     */
    @GET
    @Path("/statistics/thresholds")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets performance status thresholds for all the nodes")
    public MultipleNodePerformanceThresholdsResponse getAllNodePerformanceThresholds() {
        List<NodePerformanceThresholdsResponse> nodePerformanceThresholdsResponses = new ArrayList<>();
        // Each map entry becomes one response item whose node id is the UUID's string form. Item
        // order follows the service map's iteration order.
        serverSystemStatisticsInfoService.getAllNodePerformanceThresholds()
                .forEach((nodeId, nodePerformanceThresholds) ->
                        nodePerformanceThresholdsResponses.add(
                                new NodePerformanceThresholdsResponse(nodeId.getUuid().toString(), nodePerformanceThresholds)));
        return new MultipleNodePerformanceThresholdsResponse(nodePerformanceThresholdsResponses);
    }

    @GET
    @Path("/{id}/statistics/thresholds")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets performance status thresholds of given node", notes = "Gets performance status thresholds of given node", response = NodePerformanceThresholdsResponse.class)
    public NodePerformanceThresholdsResponse getNodePerformanceThresholds(@ApiParam(value = "The node id", required = true) @PathParam(NODE_ID) String nodeId) {
        // A blank id is rejected before parsing, and a non-UUID id is rejected by validateNodeId.
        // A null threshold object from the service is treated as an unknown node (404).
        if (Strings.isNullOrEmpty(nodeId)) {
            throw newException(Response.Status.BAD_REQUEST, "id must not be empty or null");
        }
        NodeId node = validateNodeId(nodeId);

        NodePerformanceThresholds nodePerformanceThresholds = serverSystemStatisticsInfoService.getNodePerformanceThresholds(node);
        if (nodePerformanceThresholds == null) {
            throw newException(Response.Status.NOT_FOUND, "Node ID not found.");
        }
        // The caller's id string is echoed as given rather than the parsed UUID. An upper-case id
        // therefore comes back upper-case, although UUID.toString would produce lower case.
        return new NodePerformanceThresholdsResponse(nodeId, nodePerformanceThresholds);
    }

    /**
     * Updates the performance thresholds of the node
     *
     * @param nodeId     Node Id of the node
     * @param thresholds Thresholds to be updated to the node
     * @return the updated thresholds of node
     * @responseMessage 404 Not Found.
     */
    @PUT
    @Path("/{id}/statistics/thresholds")
    @Produces(MediaType.APPLICATION_JSON)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    @ApiOperation(value = "Update given thresholds to config store of given node id", notes = "This will return new updated thresholds for given node.", response = NodePerformanceThresholdsResponse.class)
    public NodePerformanceThresholdsResponse updateThresholds(@ApiParam(value = "The Node id", required = true) @PathParam(NODE_ID) String nodeId,
                                                              @ApiParam(value = "The new thresholds to be updated", required = true) NodePerformanceThresholds thresholds) {
        if (thresholds == null) {
            throw newException(Response.Status.BAD_REQUEST, "thresholds object is null");
        }
        if (Strings.isNullOrEmpty(nodeId)) {
            throw newException(Response.Status.BAD_REQUEST, "id must not be empty or null");
        }
        // Value ranges are validated before the id is parsed, so a request with both bad
        // thresholds and a malformed id receives the thresholds error.
        if (!thresholds.isValidThresholds()) {
            throw newException(Response.Status.BAD_REQUEST, "Invalid thresholds found. all percentage thresholds values must be in 0 to 100 range " +
                    "and other integer thresholds must be greater then or equals to Zero,");
        }
        NodeId node = validateNodeId(nodeId);
        try {
            // The service signals an unknown node with IllegalArgumentException, which this maps
            // to 404.
            serverSystemStatisticsInfoService.updateNodePerformanceThresholds(node, thresholds);
        } catch (IllegalArgumentException e) {
            throw newException(Response.Status.NOT_FOUND, "Node ID not found.");
        }
        // The response echoes the submitted thresholds; they are not read back from the service.
        return new NodePerformanceThresholdsResponse(nodeId, thresholds);
    }

    /**
     * Gets all nodes statistics And apply the sorting on stats data based on the input fields
     *
     * @return Single report containing statuses of all the nodes
     * @responseMessage Statuses of all the nodes
     * @responseMessage 404 Not Found.
     */
    @GET
    @Path("statistics")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets statistics for all the nodes", notes = "statistics of all the nodes ", response = SystemStatisticsResultsResource.class)
    public SystemStatisticsResultsResource getAllNodeStatistics(@ApiParam("list of node ids") @QueryParam("nodeIds") String nodeIdsContent,
                                                                @ApiParam("The field to sort the data by") @QueryParam("resultKeys") String resultKeys) {

        List<SystemStatsSortBy> systemStatsSortByMap;
        if (resultKeys != null && !resultKeys.isEmpty()) {
            // Unknown result keys are dropped by getStatsDataIdentifiers. A string made only of
            // unknown keys yields an empty sort list here, with no fallback to all keys.
            systemStatsSortByMap = getStatsDataIdentifiers(resultKeys);
        } else {
            systemStatsSortByMap = Arrays.asList(SystemStatsSortBy.values());
        }

        List<NodeId> nodes;
        if (nodeIdsContent != null && !nodeIdsContent.isEmpty()) {
            // Node ids are comma-separated. Each one is trimmed, must parse and must exist, and
            // duplicates are collapsed; one bad id fails the whole request.
            nodes = validateAndCheckDuplicateNodeIds(Arrays.asList(nodeIdsContent.split(",")));
        } else {
            nodes = remoteServerServices.getNodeManager().getNodeIds();
        }
        // The full statistics history for every node is fetched and then reduced to the selected
        // nodes. Selected nodes with no stored statistics simply do not appear in the filtered
        // map.
        Map<NodeId, Map<Long, NodeStatsWithStatus>> nodeStatsWithStatus = serverSystemStatisticsInfoService.getAllNodeStats();

        // Keep only the requested nodes
        Map<NodeId, Map<Long, NodeStatsWithStatus>> selectedNodeStatsWithStatus = nodeStatsWithStatus.entrySet()
                .stream().filter(map -> nodes.contains(map.getKey()))
                .collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue()));

        // The report is stamped with the current time as an ISO-8601 string and receives the
        // ordered sort keys and uriInfo for its links.
        return SystemStatisticsReportUtils.getAllNodesStatisticsReport(remoteServerServices.getNodeManager(),
                Instant.now().toString(), selectedNodeStatsWithStatus, systemStatsSortByMap, uriInfo);
    }

    /**
     * Gets top and bottom status of Each Node
     *
     * @param nodeIds comma separated node ids
     * @return Top and Bottom statue for each node as per the field selected to sort on
     * @responseMessage 404 Not Found.
     */
    @GET
    @Path("statistics/topBottomNodes")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets statistics for all the nodes", notes = "statistics of all the nodes ", response = SystemDashboardResultsResource.class)
    public SystemDashboardResultsResource getSystemStatistics(@ApiParam("list of node ids") @QueryParam("nodeIds") String nodeIds,
                                                              @ApiParam("The field to sort the data by") @QueryParam("resultKeys") String resultKeys) {

        Map<SystemStatsSortBy, SortOrder> systemStatsSortByMap;

        if (resultKeys != null && !resultKeys.isEmpty()) {
            // Here each key carries its own TOP or BOTTOM order. When every supplied key is
            // unknown, the helper falls back to the default orders rather than returning an empty
            // map.
            systemStatsSortByMap = getStatsDataIdentifiersWithSortOrder(resultKeys);
        } else {
            systemStatsSortByMap = getDefaultSortByData();
        }

        List<NodeId> nodes;
        if (nodeIds != null && !nodeIds.isEmpty()) {
            nodes = validateAndCheckDuplicateNodeIds(Arrays.asList(nodeIds.split(",")));
        } else {
            nodes = remoteServerServices.getNodeManager().getNodeIds();
        }
        // Only the selected nodes are passed to the service, which returns their most recent
        // statistics instead of the full history.
        Map<NodeId, NodeStatsWithStatus> lastNodeStats = serverSystemStatisticsInfoService.getAllNodeStatus(nodes);
        return SystemStatisticsReportUtils.getLastStatisticsReport(remoteServerServices.getNodeManager(),
                Instant.now().toString(), lastNodeStats, systemStatsSortByMap, uriInfo);
    }

    /**
     * Gets the available result Keys
     *
     * @return A list of available result keys
     * @responseMessage All supported resultKeys
     */
    @GET
    @Path("statistics/resultKeys")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all result keys", notes = "This will return all result keys", response = MultipleResultKeysResponse.class)
    public MultipleResultKeysResponse getResultKeys() {
        // The display names listed here are exactly the tokens the resultKeys query parameters
        // accept, because the lookups match on getDisplayName().
        List<ResultKeysResponse> roles = Stream.of(SystemStatsSortBy.values())
                .map(r -> new ResultKeysResponse(r.getDisplayName(), r.getDescription()))
                .collect(Collectors.toList());
        return new MultipleResultKeysResponse(roles);
    }

    /**
     * Gets the node statistics for the given node id and apply the passed sorting fields
     *
     * @param nodeIdContent node id
     * @param resultKeys    fields for sorting
     * @return Single report containing informations related to the given node statistics
     * @responseMessage SystemStatisticsResultsResource Statuses of given Node Id
     * @responseMessage 404 Not Found.
     */
    @GET
    @Path("{id}/statistics")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets statistics for all the nodes", notes = "statistics of all the nodes ", response = SystemStatisticsResultsResource.class)
    public SystemStatisticsResultsResource getNodeStatistics(@ApiParam(value = "node id", required = true) @PathParam(NODE_ID) String nodeIdContent,
                                                             @ApiParam("The field to sort the data by") @QueryParam("resultKeys") String resultKeys) {

        // There is no blank check here; an empty or malformed id fails UUID parsing inside
        // validateNodeId and returns 400.
        NodeId nodeId = validateNodeId(nodeIdContent);

        if (!remoteServerServices.getNodeManager().getNodeIds().contains(nodeId)) {
            throw newException(Response.Status.NOT_FOUND, "Node Id " + nodeIdContent + " not found.");
        }

        List<SystemStatsSortBy> systemStatsSortByMap;
        if (resultKeys != null && !resultKeys.isEmpty()) {

            systemStatsSortByMap = getStatsDataIdentifiers(resultKeys);
        } else {
            systemStatsSortByMap = Arrays.asList(SystemStatsSortBy.values());
        }
        // The same whole-map fetch as the all-nodes report, filtered by equality to one node. A
        // known node with no stored statistics yields an empty map for the report builder.
        Map<NodeId, Map<Long, NodeStatsWithStatus>> nodeStatsWithStatus = serverSystemStatisticsInfoService.getAllNodeStats();

        // Keep only the given node
        Map<NodeId, Map<Long, NodeStatsWithStatus>> selectedNodeStatsWithStatus = nodeStatsWithStatus.entrySet()
                .stream().filter(map -> nodeId.equals(map.getKey()))
                .collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue()));

        return SystemStatisticsReportUtils.getAllNodesStatisticsReport(remoteServerServices.getNodeManager(),
                Instant.now().toString(), selectedNodeStatsWithStatus, systemStatsSortByMap, uriInfo);
    }

    /**
     * Fetch database sizes for all the nodes
     *
     * @return nodes db sizes map for all the nodes
     */
    @GET
    @Path("/databases/size")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the databases size of last 30 days for all the nodes")
    public Map<String, Map<String, DatabaseSizeResponse>> getAllNodeDataStoreSizes() {
        Map<String, Map<String, DatabaseSizeResponse>> dataStoreSizeResponseMap = new HashMap<>();
        // The outer key is the node UUID string. The inner map turns each epoch-millisecond
        // timestamp into its ISO-8601 text and keeps only the size figures.
        serverSystemStatisticsInfoService.getAllNodesDatabaseSizeGrowthStatsMap()
                .forEach((nodeId, dataStoreSizeStatsMap) -> dataStoreSizeResponseMap.put(nodeId.getUuid().toString(), parseDatabaseSizeResponse(dataStoreSizeStatsMap)));
        return dataStoreSizeResponseMap;
    }

    /**
     * Fetch database sizes for given node id
     *
     * @return nodes db sizes for given node id
     */
    @GET
    @Path("{id}/databases/size")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the databases size and growth rates of last 30 days for the given node id")
    public Map<String, DatabaseSizeResponse> getNodeDataStoreSizeStats(@ApiParam(value = "Node Id of node", required = true) @PathParam(NODE_ID) String nodeId) {
        // Check if the node id provided is valid or not
        if (Strings.isNullOrEmpty(nodeId)) {
            throw newException(Response.Status.BAD_REQUEST, "id must not be empty or null");
        }
        NodeId node = validateNodeId(nodeId);

        // Check whether the node id provided is present or not in server
        try {
            // The service throws IllegalArgumentException for a node it does not track, and that
            // becomes 404.
            return parseDatabaseSizeResponse(serverSystemStatisticsInfoService.getNodesDatabaseSizeGrowthStatsMap(node));
        } catch (IllegalArgumentException e) {
            throw newException(Response.Status.NOT_FOUND, "Node ID not found.");
        }
    }

    /**
     * Fetch database sizes and growth rates for all the nodes
     *
     * @return nodes database size and their growths for all the nodes
     */
    @GET
    @Path("/databases/growth")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the databases size and growth rates of last 30 days for all the nodes")
    public Map<String, Map<String, DatabaseSizeGrowthRateResponse>> getAllNodeDataStoreSizeAndGrowthRates() {
        Map<String, Map<String, DatabaseSizeGrowthRateResponse>> dataStoreSizeWithGrowthRateResponseMap = new HashMap<>();
        // Same outer shape as the size endpoint, but each inner value is the service's growth-rate
        // object passed through unchanged.
        serverSystemStatisticsInfoService.getAllNodesDatabaseSizeGrowthStatsMap()
                .forEach((nodeId, dataStoreSizeStatsMap)
                        -> dataStoreSizeWithGrowthRateResponseMap.put(nodeId.getUuid().toString(), parseDatabaseSizeGrowthStatsResponse(dataStoreSizeStatsMap)));
        return dataStoreSizeWithGrowthRateResponseMap;
    }

    /**
     * Fetch database sizes and growth rates for given node id
     *
     * @return nodes db sizes and their growth for given node id
     */
    @GET
    @Path("{id}/databases/growth")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the databases size and growth rates of last 30 days for the given node id")
    public Map<String, DatabaseSizeGrowthRateResponse> getNodeDataStoreSizeAndGrowthRates(@ApiParam(value = "Node Id of node", required = true) @PathParam(NODE_ID) String nodeId) {
        // Check if the node id provided is valid or not
        if (Strings.isNullOrEmpty(nodeId)) {
            throw newException(Response.Status.BAD_REQUEST, "id must not be empty or null");
        }
        NodeId node = validateNodeId(nodeId);

        // Check whether the node id provided is present or not in server
        try {
            // Same unknown-node mapping as the size endpoint: IllegalArgumentException from the
            // service becomes 404.
            return parseDatabaseSizeGrowthStatsResponse(serverSystemStatisticsInfoService.getNodesDatabaseSizeGrowthStatsMap(node));
        } catch (IllegalArgumentException e) {
            throw newException(Response.Status.NOT_FOUND, "Node ID not found.");
        }
    }

    /**
     * Get recommended specifications of deployment level.
     *
     * @param deploymentLevel the deployment level.
     * @return the requested RecommendedSpecifications list as JSON data.
     * @responseMessage 400 A request param was invalid.
     */
    @GET
    @Path("specifications/recommended")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the recommended specifications", notes = "Recommended specifications", response = RecommendedSpecificationsResponse.class)
    public RecommendedSpecificationsListResponse getRecommendedSpecifications(@ApiParam("If present, specifies the for which deployment level to get the recommended specifications." +
            " Otherwise, the recommended specifications for all the deployments level will be returned") @QueryParam("deploymentLevel") String deploymentLevel) {

        List<String> recommendedDeploymentLevelsList = new ArrayList<>();
        if (deploymentLevel != null && !deploymentLevel.isEmpty()) {
            // A comma-separated list is validated token by token. Any unknown token fails the
            // whole request with 400, and the message lists every bad token.
            recommendedDeploymentLevelsList = getDeploymentLevelsList(Arrays.asList(deploymentLevel.split(",")));
        } else {
            // With no parameter the response covers four levels in this fixed order: CUSTOM,
            // SMALL, MEDIUM, LARGE.
            recommendedDeploymentLevelsList.add(RecommendedDeploymentLevel.CUSTOM.getDeploymentLevel());
            recommendedDeploymentLevelsList.add(RecommendedDeploymentLevel.SMALL.getDeploymentLevel());
            recommendedDeploymentLevelsList.add(RecommendedDeploymentLevel.MEDIUM.getDeploymentLevel());
            recommendedDeploymentLevelsList.add(RecommendedDeploymentLevel.LARGE.getDeploymentLevel());

        }

        // The level strings are mapped back to enum constants to build the specifications, and the
        // same strings are echoed in the response parameters.
        final List<RecommendedSpecificationsResponse> recommendedSpecificationsResponseList = getRecommendedSpecificationsResponseList(recommendedDeploymentLevelsList
                .stream().map(RecommendedDeploymentLevel::getEnumForName).collect(Collectors.toList()));

        return new RecommendedSpecificationsListResponse(new RecommendedSpecificationsListResponse.Parameters(recommendedDeploymentLevelsList),
                recommendedSpecificationsResponseList);
    }

    /**
     * Export Node Logs
     *
     * @param acquireLogsRequest The data to use for creating the file.
     * @return Response with the id of the started log zip job.
     * @responseMessage 400 An invalid request was sent
     */
    @POST
    @Path("logs/sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Generates the logs zip for the selected nodes",
            notes = "This will generate the logs zip for selected nodes",
            response = FileCreationJobResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public FileCreationJobResponse createLogZipFile(@ApiParam(value = "The data to use for creating the file", required = true) AcquireLogsRequest acquireLogsRequest,
                                                    @Context HttpServletRequest requestInfo) {
        if (acquireLogsRequest == null) {
            throw newException(Response.Status.BAD_REQUEST, "The received object is null");
        }
        // The callback URL is resolved before the node list is checked. A malformed callback is
        // reported even when the node list is also empty.
        final String webLogsUrl = obtainWebLogsUrl(acquireLogsRequest, requestInfo);

        List<String> nodeIdStrings = acquireLogsRequest.getNodeIds();
        if (nodeIdStrings == null || nodeIdStrings.isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "No node ids were provided");
        }

        List<NodeId> nodeIds = new ArrayList<>(nodeIdStrings.size());
        // Each id only has to be a valid UUID; whether the node exists is not checked here and is
        // left to the log manager.
        for (String nodeIdString : nodeIdStrings) {
            nodeIds.add(validateNodeId(nodeIdString));
        }

        try {
            // The manager starts the job and returns its UUID at once. The client uses that id
            // with logs/results/{id} or logs/upload/{id}.
            UUID fileJobId = logZipManager.requestNodeLogs(nodeIds, LargeFileUtils.getSupportedLogTypes(true), webLogsUrl);

            return new FileCreationJobResponse(fileJobId.toString());
        } catch (Exception e) {
            // Each known exception type maps to its own HTTP status inside handleLogsExceptions.
            throw handleLogsExceptions(e);
        }
    }


    /**
     * Get list of node logs generation active session ids.
     *
     * @return List of node logs active session ids.
     * @responseMessage 200 Success
     */
    @GET
    @Path("logs/sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the list of log zip creation session ids",
            notes = "This will return the active node logs generation Job Ids",
            response = ActiveFileJobsResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ActiveFileJobsResponse getActiveSessions() {
        // Only sessions the manager still reports as active are returned, as UUID strings in an
        // immutable list.
        return new ActiveFileJobsResponse(logZipManager.getActiveSessionIds().stream().map(UUID::toString).collect(ImmutableCollectors.toImmutableList()));
    }

    /**
     * Get list of all node logs zip file results.
     *
     * @return List of node logs zip results.
     * @responseMessage 200 Success
     */
    @GET
    @Path("logs/results")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the list of all log zip files",
            notes = "This will return the log zip files list",
            response = MultipleFileJobResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultipleFileJobResponse getLogZipFiles() {
        // Results are ordered by start time, newest first. A job started at 2000 ms is listed
        // before one started at 1000 ms.
        return new MultipleFileJobResponse(logZipManager.getAllLogZipFileResults().stream()
                .sorted(Comparator.comparing(FileJobResult::getStartTimeMillis, Comparator.reverseOrder()))
                .map(this::parseFileJobResultToResponse)
                .collect(ImmutableCollectors.toImmutableList()));
    }

    /**
     * Download a specific node log zip file
     *
     * @param id File Job Id of the node logs result to be downloaded
     * @return A response with attached zipped file.
     * @responseMessage 400 There is no log zip file for the given id
     */
    @GET
    @Path("logs/results/{id}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Downloads the selected log zip file",
            notes = "This will export the selected log zip file")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response getLogZipFile(@PathParam("id") String id) {
        if (id == null || id.isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "File Job Id is not provided");
        }
        try {
            // UUID.fromString rejects a non-UUID id with IllegalArgumentException, which the first
            // catch turns into 400.
            UUID fileJobId = UUID.fromString(id);
            FileJobResult result = logZipManager.getLogZipFileResult(fileJobId);

            File logFile = result.getFile();

            // A result whose file is missing, deleted or unreadable gets 400, not 404.
            if (logFile == null || !logFile.exists() || !logFile.canRead()) {
                throw newException(Response.Status.BAD_REQUEST, "No Log Zip File found associated with file job id: " + id);
            }

            return ApiUtils.createZipDownloadResponse(logFile);
        } catch (IllegalArgumentException e) {
            throw newException(Response.Status.BAD_REQUEST, "Provided job ID is not valid");
        } catch (NoSuchObjectException e) {
            // The manager signals an unknown job id with NoSuchObjectException, which is also
            // reported as 400.
            throw newException(Response.Status.BAD_REQUEST, "No Log Zip result found for File Job Id : " + id);
        }
    }

    /**
     * Delete a specific node log zip file result
     *
     * @param id File Job Id of the node logs result to be remove
     * @return An empty OK response.
     * @responseMessage 400 There is no log zip file for the given id
     */
    @DELETE
    @Path("logs/results/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Deletes the selected log zip file", notes = "This will delete the selected log zip file")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response deleteLogZipFile(@PathParam("id") String id) {
        // Blank detection trims the id, so an id of only spaces is rejected here rather than
        // failing in UUID parsing.
        if (id == null || id.trim().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "A valid id was not provided");
        }
        try {
            UUID fileJobId = UUID.fromString(id);
            // The manager returns null when no result exists for the id, and that is mapped to
            // 400.
            FileJobResult result = logZipManager.removeLogZipFileResult(fileJobId);

            if (result == null) {
                throw newException(Response.Status.BAD_REQUEST, "The Log Zip file not found associated with the id: " + id);
            }
            // Success returns 200 with an empty body.
            return Response.ok().build();
        } catch (IllegalArgumentException e) {
            throw newException(Response.Status.BAD_REQUEST, "Provided file job id is not valid");
        }
    }

    /**
     * Upload node selected log zip file to cloud bucket
     *
     * @param id File Job Id of the node logs result to be uploaded
     * @return A response telling that the upload started.
     * @responseMessage 404 There is no log zip file for the given id
     */
    @POST
    @Path("logs/upload/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Uploads the selected log zip file to cloud", notes = "This will upload the log zip file to cloud", response = StringResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public StringResponse uploadLogs(@PathParam("id") String id) {
        if (id == null || id.isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "Log Zip File Id is not provided");
        }
        try {
            SystemDiagnosticService.LogUploadStatus logUploadStatus = systemDiagnosticService.getLogUploadStatus();
            // Only one upload may run at a time. This 500 is thrown inside the try but passes
            // through the JsonRestApiException catch untouched, so the running upload's status is
            // not reset.
            if (logUploadStatus.getUploadStatus().equals(SystemDiagnosticService.UploadStatus.LOG_ZIP_UPLOAD_IN_PROGRESS)) {
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Logs upload is in progress");
            } else {
                // The status is cleared and tagged as a node-log upload before the file is looked
                // up, so the status endpoint reflects this request from this point on.
                systemDiagnosticService.resetLogUploadStatus();
                systemDiagnosticService.getLogUploadStatus().setLogType(LogZipupExporterTask.LogsSelector.NODE.name());
            }
            LOGGER.info("Getting the File using the job Id provided");
            // A malformed id throws IllegalArgumentException here. That lands in the generic
            // catch, which resets the status and returns 500.
            UUID fileJobId = UUID.fromString(id);
            FileJobResult result = logZipManager.getLogZipFileResult(fileJobId);
            File logFile = result.getFile();
            if (logFile == null || !logFile.exists() || !logFile.canRead()) {
                // A missing or unreadable file is raised as NoSuchObjectException, so it shares
                // the 404 path and the status reset of an unknown job id.
                throw new NoSuchObjectException("No Log Zip File found for the provided file job id " + id);
            }
            LOGGER.info("Getting the AWS Signed URL for uploading the file : {}", logFile.getName());
            // The signed URL is requested for the zip's file name. A failure there throws
            // SlmRestApiException and is handled by the catch below.
            String awsSignedUrl = systemDiagnosticService.getAwsSignedUrl(logFile.getName());
            LOGGER.info("AWS Signed Url created successfully. Starting the logs upload");
            // The response text reports a start, and it is sent as soon as uploadLogs returns.
            // Progress is then read through logs/upload/status.
            systemDiagnosticService.uploadLogs(awsSignedUrl, logFile, LogZipupExporterTask.LogsSelector.NODE.name());
            LOGGER.info("Logs upload started");
            return new StringResponse("Logs Upload Started");
        } catch (NoSuchObjectException nsoe) {
            LOGGER.error("No result found for the provided job id " + id, nsoe);
            // Each failure path except the in-progress rejection clears the shared status so a
            // later upload can begin.
            systemDiagnosticService.resetLogUploadStatus();
            throw newException(Response.Status.NOT_FOUND, nsoe.getMessage());
        } catch (SlmRestApiException srae) {
            LOGGER.error(" Error in getting aws signed url from slm", srae);
            systemDiagnosticService.resetLogUploadStatus();
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, srae.getMessage());
        } catch (JsonRestApiException jrae) {
            throw jrae;
        } catch (Exception e) {
            LOGGER.error(" Unexpected error ", e);
            systemDiagnosticService.resetLogUploadStatus();
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Gets the status of the log upload.
     *
     * @return Response with logs upload status.
     */
    @GET
    @Path("logs/upload/status")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the status of log upload")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public UploadStatusResponse getLogUploadStatus() {
        // The status object is converted into its display name, progress percentage, log type and
        // download link.
        return convertToUploadStatusResponse(systemDiagnosticService.getLogUploadStatus());
    }

    /**
     * Only the UUID syntax is checked here; existence is left to each caller. For example, "abc"
     * fails UUID.fromString and becomes 400 "node id is not valid."
     */
    private NodeId validateNodeId(String nodeIdContent) {
        NodeId nodeId;
        try {
            nodeId = new NodeId(UUID.fromString(nodeIdContent));
        } catch (IllegalArgumentException e) {
            throw newException(Response.Status.BAD_REQUEST, "node id is not valid.");
        }
        return nodeId;
    }

    private NodeResponse createNode(NodeConnRequest nodeConnRequest) throws
            ObjectExistsException,
            LicenseConstraintException,
            MissingRequiredSettingsException, IOException {
        // The address string was format-checked by addNode before this call. The response has the
        // same shape as the one removeNode returns.
        Ipv4Address nodeIpAddress = new Ipv4Address(nodeConnRequest.getIpAddress());
        NodeInfo nodeCreated = remoteServerServices.getNodeManager().addNode(nodeConnRequest.getNodeName(), nodeIpAddress, false);

        return new NodeResponse(nodeCreated.getNodeId().getUuid().toString(),
                nodeCreated.getName(),
                nodeCreated.getNodeAddress().getDisplayName(),
                nodeCreated.isLocal(),
                nodeCreated.getStateDisplayName()
        );
    }

    private void exportNodeConn(File exportPath, NodeId nodeId, String nodeName, String nodeIpAddress, String password) throws
            MissingRequiredSettingsException, IOException {
        // The server host and port come from the Akka application properties. The port is
        // stringified for its property, so 9000 becomes "9000".
        final String serverHostName = AkkaApplicationProperties.getServerHostName();
        final ServerProperty serverHostNameServerProperty = new ServerProperty("remoting.server.hostname", serverHostName);
        final int serverPortNumber = AkkaApplicationProperties.getServerPort();
        final ServerProperty serverPort = new ServerProperty("remoting.server.port", String.valueOf(serverPortNumber));
        final ServerProperty nodeIpAddressServerProperty = new ServerProperty("remoting.node.hostname", nodeIpAddress);
        // The node id and name are bundled with the three remoting properties: server host name,
        // server port and node host name.
        RemoteConfParams remoteConfParams = new RemoteConfParams(nodeId, nodeName,
                Arrays.asList(serverHostNameServerProperty, serverPort, nodeIpAddressServerProperty));
        final TransferNodeConnManager transferManager = new TransferNodeConnManager();
        // The exporter receives the absolute target path, the caller's password, the app data
        // directory and the certificate manager.
        transferManager.exportNodeConn(null, exportPath.getAbsolutePath(), password, fileLocations.getAppDataDir(),
                remoteServerServices.getRemotingCertServerManager(), remoteConfParams);
    }

    /**
     * Epoch-millisecond keys become ISO-8601 strings; for example, 1000 becomes
     * "1970-01-01T00:00:01Z".
     */
    private Map<String, DatabaseSizeResponse> parseDatabaseSizeResponse(Map<Long, DatabaseSizeGrowthRateResponse> databaseSizeGrowthRateResponseMap) {
        // Parse timestamp to String
        ImmutableMapBuilder<String, DatabaseSizeResponse> dataStoreSizeResponseMap = new ImmutableMapBuilder<>(true);
        databaseSizeGrowthRateResponseMap.forEach((timestamp, dataStoreSizeStatistics) -> {
            // A null statistics entry is kept as a null value rather than dropped, so every
            // timestamp still appears in the output.
            if (dataStoreSizeStatistics == null) {
                dataStoreSizeResponseMap.put(Instant.ofEpochMilli(timestamp).toString(), null);
            } else {
                // Only the two dates and the four store sizes are copied into the response;
                // growth-rate fields are left out.
                dataStoreSizeResponseMap.put(Instant.ofEpochMilli(timestamp).toString(),
                        new DatabaseSizeResponse(dataStoreSizeStatistics.getServerDate(), dataStoreSizeStatistics.getNodeDate(),
                                dataStoreSizeStatistics.getSnmpStoreSize(), dataStoreSizeStatistics.getFlowStoreSize(),
                                dataStoreSizeStatistics.getAlertStoreSize(),
                                dataStoreSizeStatistics.getLongTermStoreSize()));
            }
        });
        return dataStoreSizeResponseMap.freeze();
    }

    private Map<String, DatabaseSizeGrowthRateResponse> parseDatabaseSizeGrowthStatsResponse(Map<Long, DatabaseSizeGrowthRateResponse> databaseSizeGrowthRateResponseMap) {
        // Unlike parseDatabaseSizeResponse, the input map is null-checked here, and the values are
        // passed through unchanged under the ISO-8601 keys.
        ValidationUtils.checkNull(databaseSizeGrowthRateResponseMap);
        // Parse timestamp to String
        ImmutableMapBuilder<String, DatabaseSizeGrowthRateResponse> databaseSizeGrowthRateResponseStats = new ImmutableMapBuilder<>(true);
        databaseSizeGrowthRateResponseMap.forEach((timestamp, databaseSizeGrowthStats) ->
                databaseSizeGrowthRateResponseStats.put(Instant.ofEpochMilli(timestamp).toString(), databaseSizeGrowthStats));
        return databaseSizeGrowthRateResponseStats.freeze();
    }

    private List<String> getDeploymentLevelsList(List<String> deploymentLevelString) {
        List<String> recommendedDeploymentLevelList = new ArrayList<>();

        // The validated canonical level strings are copied into a new mutable list.
        recommendedDeploymentLevelList.addAll(validateDeploymentLevel(deploymentLevelString));

        return recommendedDeploymentLevelList;
    }

    /**
     * All invalid tokens are collected before any error is raised, so one response names every bad
     * value rather than only the first.
     */
    private List<String> validateDeploymentLevel(List<String> deploymentLevelString) {
        ValidationUtils.checkEmptyCollection(deploymentLevelString);
        List<String> invalidDeploymentLevels = new ArrayList<>();
        List<RecommendedDeploymentLevel> validRecommendedDeploymentLevel = new ArrayList<>();

        for (String deploymentLevel : deploymentLevelString) {
            // The lookup is an exact map get on the token, so a value that differs only in case
            // counts as invalid.
            if (RecommendedDeploymentLevel.getNameToEnumMap().get(deploymentLevel) == null) {
                invalidDeploymentLevels.add(deploymentLevel);
            } else {
                validRecommendedDeploymentLevel.add(RecommendedDeploymentLevel.getEnumForName(deploymentLevel));
            }
        }

        StringBuilder errorMessage = new StringBuilder();
        for (String invalidDeploymentLevel : invalidDeploymentLevels) {
            if (errorMessage.length() > 0) {
                // Tokens are joined with a comma, and the last one is preceded by " and ". For [x,
                // y, z], y gets "," because it is not last, and z gets " and " because it is at
                // index 2 of 3, giving "x,y and z". Two tokens give "a and b".
                if (((invalidDeploymentLevels.lastIndexOf(invalidDeploymentLevel)) == (invalidDeploymentLevels.size() - 1)) && (invalidDeploymentLevels.size() > 1)) {
                    errorMessage.append(" and ");
                } else if (invalidDeploymentLevels.size() > 1) {
                    errorMessage.append(",");
                }
                errorMessage.append(invalidDeploymentLevel);
            } else {
                errorMessage.append(invalidDeploymentLevel);
            }
        }

        // Any collected invalid token produces a 400 of the form "The enumeration value x,y and z
        // not supported."
        if (!"".equals(errorMessage.toString()) && errorMessage.length() > 0) {
            throw newException(Response.Status.BAD_REQUEST, "The enumeration value " + errorMessage + " not supported.");
        }
        // The canonical deployment-level strings of the accepted constants are returned, in
        // request order.
        return validRecommendedDeploymentLevel.stream().map(RecommendedDeploymentLevel::getDeploymentLevel).collect(Collectors.toList());
    }

    private List<RecommendedSpecificationsResponse> getRecommendedSpecificationsResponseList(List<RecommendedDeploymentLevel> recommendedSpecifications) {
        List<RecommendedSpecificationsResponse> recommendedSpecificationsResponses = new ArrayList<>();
        // One response is built per level, in input order. CPU model full names are collected into
        // a set, so repeated names collapse to one.
        for (RecommendedDeploymentLevel specifications : recommendedSpecifications) {
            recommendedSpecificationsResponses.add(
                    new RecommendedSpecificationsResponse(
                            specifications.getDeploymentLevel(),
                            new RecommendedSpecificationsResponse.Criteria(
                                    specifications.getMaxDeviceCount().intValue(),
                                    specifications.getMaxAvgFlowsPerSecond().longValue()),
                            new RecommendedSpecificationsResponse.Requirements(
                                    specifications.getCpuModels().stream().map(CpuModel::getCpuModelFullName).collect(Collectors.toSet()),
                                    specifications.getNumberOfCpuCores().intValue(),
                                    specifications.getSystemRamByte().longValue(),
                                    specifications.getSystemRamString(),
                                    specifications.getConfiguredJvmMaxHeapSizeBytes().longValue(),
                                    specifications.getConfiguredJvmMaxHeapSizeString(),
                                    specifications.getDiskSizeBytes().longValue(),
                                    specifications.getDiskSizeBytesString()
                            )
                    )
            );
        }
        return recommendedSpecificationsResponses;
    }

    private JsonRestApiException handleLogsExceptions(Exception e) {
        // Every branch throws by itself, so the method never returns normally.
        if (e instanceof IllegalArgumentException) {
            IllegalArgumentException iae = (IllegalArgumentException) e;
            LOGGER.error(iae.getMessage(), iae);
            // A bad argument reported by the log manager maps to 400 with its message.
            throw newException(Response.Status.BAD_REQUEST, iae.getMessage());
        } else if (e instanceof IOException) {
            IOException ioe = (IOException) e;
            LOGGER.error("Unable to create node logs directory on server", ioe);
            // An IOException gets a fixed 500 message about the node logs directory; the
            // underlying message is only logged.
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to create node logs directory on server");
        } else if (e instanceof IllegalActorStateException) {
            IllegalActorStateException iase = (IllegalActorStateException) e;
            LOGGER.error(iase.getMessage(), iase);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, iase.getMessage());
        } else if (e instanceof NodeUnavailableException) {
            NodeUnavailableException nue = (NodeUnavailableException) e;
            LOGGER.error(nue.getMessage(), nue);
            // An unreachable node maps to 503, so it can be told apart from server-side failures.
            throw newException(Response.Status.SERVICE_UNAVAILABLE, nue.getMessage());
        } else if (e instanceof JsonRestApiException) {
            LOGGER.error(e.getMessage(), e);
            // Exceptions that already carry an HTTP mapping are logged and rethrown unchanged.
            throw (JsonRestApiException) e;
        } else if (e instanceof FileCreationJobRunningException) {
            LOGGER.error(e.getMessage(), e);
            throw (FileCreationJobRunningException) e;
        } else {
            LOGGER.error("Unable to export node logs", e);
            // Anything unrecognised is logged in full and reported with a generic 500.
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to export node logs");
        }
    }

    /**
     * Converts a NodeInfo domain object to a NodeInfoResponse REST API resource.
     *
     * @param nodeInfo the domain object to convert
     * @return the converted REST API resource
     */
    private NodeInfoResponse convertToNodeInfoResponse(NodeInfo nodeInfo) {
        ValidationUtils.checkNull(nodeInfo);

        // The specifications are looked up by node id. The fields read from them below become the
        // node's start time, zone, timestamp and conformance status.
        SystemSpecificationsInfoStateDto systemSpecs = serverSystemStatisticsInfoService.getNodeToSystemSpecificationsInfoMap().get(nodeInfo.getNodeId());
        Map<NodeId, Map<Long, NodeStatsWithStatus>> nodeStatsWithStatus = serverSystemStatisticsInfoService.getAllNodeStats();
        Map<NodeId, Map<Long, NodeStatsWithStatus>> selectedNodeStatsWithStatus = new HashMap<>();
        // The map passed to the service has one entry per configured node, with null values for
        // nodes that have no stored statistics. Only this node's entry is then picked from the
        // result.
        for (NodeId nodeId : remoteServerServices.getNodeManager().getNodeIds()) {
            selectedNodeStatsWithStatus.put(nodeId, nodeStatsWithStatus.get(nodeId));
        }
        // For example, with the clock at 1,000,000 ms the cut-off is 820,000. Statistics stamped
        // 820,001 report their overall status, while those stamped 820,000 or earlier report
        // UNKNOWN.
        NodeStatsWithStatus nodeStats = serverSystemStatisticsInfoService.getLastNodeStatistics(selectedNodeStatsWithStatus).get(nodeInfo.getNodeId());

        return new NodeInfoResponse(
                nodeInfo.getNodeId().getUuid().toString(),
                nodeInfo.isLocal() ? "Local/Server" : nodeInfo.getName(),
                nodeInfo.getNodeAddress() != null ? nodeInfo.getNodeAddress().getDisplayName() : "Local",
                nodeInfo.isLocal(),
                nodeInfo.getState().getDisplayName(false),
                systemSpecs.getStartTimeInstant(),
                systemSpecs.getTimeZoneId(),
                systemSpecs.getTimestampString(),
                systemSpecs.getOverallConformanceStatus().toString(),
                // return node performance status as UNKNOWN if last received stats is 3 minutes older to the snapshot time (current time)
                nodeStats != null && nodeStats.getServerTimeStamp() > System.currentTimeMillis() - 180000L
                        ? nodeStats.getOverallNodePerformanceStatus().toString()
                        : NodePerformanceStatus.UNKNOWN.toString());
    }

    /*
    Creates a hashmap for sorting attributes based on the sorting fields name and it's display name
    @return hash map for sorting keys
     */
    private HashMap<String, SystemStatsSortBy> getAllSystemStatsSortBy() {
        // Display name to constant. A new map is built on every call, so lookups always reflect
        // the current enum values.
        HashMap<String, SystemStatsSortBy> systemStatsSortByMap = new HashMap<>();
        for (SystemStatsSortBy systemStatsSortBy : SystemStatsSortBy.values()) {
            systemStatsSortByMap.put(systemStatsSortBy.getDisplayName(), systemStatsSortBy);
        }
        return systemStatsSortByMap;
    }

    /*
    Creates a hashmap for sort order based on the sort order name and it's display name
    @return hash map for sorting order
     */
    private HashMap<String, SortOrder> getAllSortOrder() {
        // Display name to sort order, used to read the ":order" suffix of each result key.
        HashMap<String, SortOrder> sortOrderMap = new HashMap<>();
        for (SortOrder sortOrder : SortOrder.values()) {
            sortOrderMap.put(sortOrder.getDisplayName(), sortOrder);
        }
        return sortOrderMap;
    }

    /*
    Maps the comma separated result keys to the known sort fields, ignoring unknown keys
    @param systemStatsSortBy, comma separated result keys
    @return list of sort fields
     */
    private List<SystemStatsSortBy> getStatsDataIdentifiers(String systemStatsSortBy) {
        // Tokens are matched exactly without trimming, so in "a, b" the second token " b" does not
        // match and is skipped. Repeated keys are kept, and order follows the request.
        ValidationUtils.checkEmptyString(systemStatsSortBy);
        HashMap<String, SystemStatsSortBy> systemStatsSortByMaps = getAllSystemStatsSortBy();
        List<String> statsAttributesList = Arrays.asList(systemStatsSortBy.split(","));
        List<SystemStatsSortBy> systemStatsSortBies = new ArrayList<>();
        for (String statsAttributes : statsAttributesList) {
            if (systemStatsSortByMaps.containsKey(statsAttributes)) {
                systemStatsSortBies.add(systemStatsSortByMaps.get(statsAttributes));
            }
        }
        return systemStatsSortBies;
    }

    /*
    Maps the comma separated "key:order" entries to the known sort fields and their sort order
    @param systemStatsSortBy, comma separated result keys with optional sort order
    @return map of sort fields to sort order
     */
    private Map<SystemStatsSortBy, SortOrder> getStatsDataIdentifiersWithSortOrder(String systemStatsSortBy) {
        ValidationUtils.checkEmptyString(systemStatsSortBy);
        HashMap<String, SystemStatsSortBy> systemStatsSortByMaps = getAllSystemStatsSortBy();
        List<String> statsAttributesList = Arrays.asList(systemStatsSortBy.split(","));
        Map<SystemStatsSortBy, SortOrder> statsAttributesMap = new HashMap<>();
        for (String statsAttributes : statsAttributesList) {
            // The key part is trimmed before lookup, unlike getStatsDataIdentifiers.
            String key = statsAttributes.split(":")[0].trim();
            if (systemStatsSortByMaps.containsKey(key)) {
                SystemStatsSortBy systemStatsSortByKey = getAllSystemStatsSortBy().get(key);
                // The first occurrence of a key wins. In "k:o1,k:o2", k keeps o1 when o1 is a
                // valid order name, and later duplicates are ignored.
                if (!statsAttributesMap.containsKey(systemStatsSortByKey)) {
                    // The order counts only when the token has exactly one colon and the trimmed
                    // suffix is a known display name. "k", "k:" and "k:a:b" all fall back to
                    // defaultSortOrder.
                    if (statsAttributes.split(":").length == 2 && getAllSortOrder().containsKey(statsAttributes.split(":")[1].trim())) {
                        statsAttributesMap.put(systemStatsSortByKey, getAllSortOrder().get(statsAttributes.split(":")[1].trim()));
                    } else {
                        // If the sort order contains invalid key, the API response is sorted as defaultSortOrder as SortOrder.TOP.
                        statsAttributesMap.put(systemStatsSortByKey, defaultSortOrder);
                    }
                }
            }
        }

        // If every key was unknown, the default orders for all keys are used, so the report never
        // receives an empty sort map.
        if (statsAttributesMap.size() == 0) {
            // Use the default sort data when all the passed keys are invalid
            statsAttributesMap = getDefaultSortByData();
        }

        return statsAttributesMap;
    }

    /*
    Return the default sort by
    @return systemStatsSortByMap with default sort order
     */
    private Map<SystemStatsSortBy, SortOrder> getDefaultSortByData() {
        Map<SystemStatsSortBy, SortOrder> systemStatsSortByMap = new HashMap<>();

        for (SystemStatsSortBy systemStatsSortBy : SystemStatsSortBy.values()) {
            // Every key defaults to TOP except the free disk space and free OS RAM keys, which
            // default to BOTTOM.
            systemStatsSortByMap.put(systemStatsSortBy,
                    (!systemStatsSortBy.equals(SystemStatsSortBy.FREE_DISK_SPACE) && !systemStatsSortBy.equals(SystemStatsSortBy.OS_FREE_RAM))
                            ? SortOrder.TOP
                            : SortOrder.BOTTOM);

        }
        return systemStatsSortByMap;
    }

    /**
     * Takes a list of string nodeIds and checks is valid UUID and if the UUID matches the node list
     * returns list of Nodeid's
     *
     * @param nodeIdList, list of string nodeids
     * @return list of nodeIds
     */
    private List<NodeId> validateAndCheckDuplicateNodeIds(List<String> nodeIdList) {
        List<String> unparseableIds = new ArrayList<>();
        List<String> notFoundIds = new ArrayList<>();
        List<NodeId> nodeIds = new ArrayList<>();
        for (String node : nodeIdList) {
            // Each id is trimmed, so "id1, id2" parses both entries.
            node = node.trim();
            try {
                // Any exception while parsing, not only IllegalArgumentException, puts the id on
                // the unparseable list.
                NodeId nodeId = new NodeId(UUID.fromString(node));
                if (!remoteServerServices.getNodeManager().getNodeIds().contains(nodeId)) {
                    notFoundIds.add("'" + node + "'");
                } else {
                    // Repeated valid ids are kept once, in their first-seen order.
                    if (!nodeIds.contains(nodeId)) {
                        nodeIds.add(nodeId);
                    }
                }
            } catch (Exception e) {
                unparseableIds.add("'" + node + "'");
            }
        }
        // Parse errors are reported before unknown ids. A list holding one malformed id and one
        // unknown UUID yields 400 naming only the malformed one.
        if (!unparseableIds.isEmpty()) {
            String nodeIdsString = StringUtils.getCommaSeparatedItemsWithAnd(unparseableIds);
            throw newException(Response.Status.BAD_REQUEST, String.format("Node IDs %s are invalid.", nodeIdsString));
        }
        if (!notFoundIds.isEmpty()) {
            String nodeIdsString = StringUtils.getCommaSeparatedItemsWithAnd(notFoundIds);
            // Ids are shown quoted and joined by StringUtils, such as "Node IDs 'x' and 'y' not
            // found."
            throw newException(Response.Status.NOT_FOUND, String.format("Node IDs %s not found.", nodeIdsString));
        }
        return nodeIds;
    }

    /**
     * Creates an exception with the specified status and message to be thrown from the controller
     *
     * @param status  the error status
     * @param message the error message
     * @return the exception to be thrown
     */
    private JsonRestApiException newException(Response.Status status, String message) {
        // The error URI is the base URI plus this resource's @Path, so every error from this
        // controller carries the same "/nodes" address whichever endpoint failed.
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(NodesController.class).build().getPath())
                .build();
        // The exception is returned rather than thrown; callers must write "throw
        // newException(...)" for it to take effect.
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }

    private UploadStatusResponse convertToUploadStatusResponse(SystemDiagnosticService.LogUploadStatus logUploadStatus) {
        ValidationUtils.checkNull(logUploadStatus, "logUploadStatus is null");
        // The four status fields are copied in order: display name, progress percentage, log type
        // and download link.
        return new UploadStatusResponse(logUploadStatus.getUploadStatus().getDisplayName(), logUploadStatus.getProgressPerc(), logUploadStatus.getLogType(),
                logUploadStatus.getDownloadLink());
    }

    /**
     * Get a webLogsUrl based on the provided acquireLogsRequest if its valid
     *
     * @param acquireLogsRequest log request info
     * @param requestInfo        rest api request context info
     * @return valid webLogsUrl or null
     * @throws JsonRestApiException for invalid arguments
     */
    private String obtainWebLogsUrl(AcquireLogsRequest acquireLogsRequest, HttpServletRequest requestInfo) throws JsonRestApiException {
        ValidationUtils.checkNull(acquireLogsRequest);
        ValidationUtils.checkNull(requestInfo);

        String webLogsUrl = null;
        // A null callback location leaves the URL null, which the log manager receives as "no
        // callback".
        if (acquireLogsRequest.getCallbackLocation() != null) {
            try {
                // The callback URL is built from the requested location and the client's remote
                // address.
                webLogsUrl = CallbackRequest.createCallbackUrl(acquireLogsRequest.getCallbackLocation(), requestInfo.getRemoteAddr());
            } catch (MalformedURLException e) {
                final String message = "Failed to build valid callback url from request";
                LOGGER.warn(message, e);
                // This error is built through ApiUtils with uriInfo instead of newException.
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, message, uriInfo);
            }
        }
        return webLogsUrl;
    }

    /**
     * Parse file job result to response objects
     * @param result, {@link FileJobResult}
     * @return {@link  FileJobResponse}
     */
    private FileJobResponse parseFileJobResultToResponse(FileJobResult result) {
        ValidationUtils.checkNull(result);
        Exception logZipException = result.getException();
        File logFile = result.getFile();

        String filename = null;
        long fileSize = 0L;
        String filePath = null;
        boolean hasFileDataAvailable = false;
        Long lastModifiedDate = null;
        // A job with no file, for example one that failed, reports a size of 0, no name, no path,
        // no date and no readable data. A file that exists in the result but not on disk gives
        // length 0 and a lastModified of 0.
        if (logFile != null) {
            filename = logFile.getName();
            fileSize = logFile.length();
            filePath = logFile.getAbsolutePath();
            hasFileDataAvailable = logFile.canRead();
            lastModifiedDate = logFile.lastModified();
        }
        // The job's exception, if any, is turned into the error text shown to the client.
        String logZipError = NodeInfoUtils.convertExceptionToMessage(logZipException);

        // The job's node ids are resolved into id and name pairs through the current node manager.
        ImmutableList<NodeIdNameResponse> nodesListBuilder = NodeInfoUtils.convertNodeInfoToNodeIdNameList(result.getNodeIds(), remoteServerServices.getNodeManager());
        return new FileJobResponse(
                result.getFileJobId(),
                filePath,
                filename,
                lastModifiedDate,
                fileSize,
                result.getStartTimeMillis(),
                hasFileDataAvailable,
                logZipError,
                nodesListBuilder);
    }
}
