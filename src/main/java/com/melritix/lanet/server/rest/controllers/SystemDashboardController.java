/*
 * Serves a JAX-RS resource under /system for system administration: node specifications and
 * statistics, server log export and log levels, tcpdump capture jobs, configuration import,
 * export, backup and reset, console properties, extra data-store mounts, the server name, and
 * shutdown or restart. Each handler checks its input, hands the work to one of the services
 * injected through @Context, and shapes the result into a response object. Failures become
 * JsonRestApiException through newException, which pairs an HTTP status with the resource's base
 * URI. The mount endpoints share getAllMounts and getMount, which read the mount list from
 * FlowStoreMount again on every call. The tcpdump upload shares the log-upload status held by
 * systemDiagnosticService: it refuses to start while a log zip upload is in progress, resets the
 * status before starting, and resets it again on most failure paths.
 */
package com.melritix.lanet.server.rest.controllers;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.ex.FileCreationJobRunningException;
import com.melritix.commons.ex.InvalidPasswordException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.management.mounts.MountInfo;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.ova.OvaUtils;
import com.melritix.lanet.commons.remote.dto.state.SystemSpecificationsInfoStateDto;
import com.melritix.lanet.server.audit.SystemConfigurationActivityTrackingManager;
import com.melritix.lanet.server.audit.pojo.SystemConfigurationActivityType;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.license.SlmRestApiException;
import com.melritix.lanet.server.core.node.services.ServerSystemStatisticsInfoService;
import com.melritix.lanet.server.core.nodestore.NodeStatsWithStatus;
import com.melritix.lanet.server.core.service.FileJobResult;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.services.LogFileInfo;
import com.melritix.lanet.server.core.services.ServerConfigBackupService;
import com.melritix.lanet.server.core.services.SystemConfigurationsService;
import com.melritix.lanet.server.core.services.SystemDiagnosticService;
import com.melritix.lanet.server.core.services.SystemPropertiesService;
import com.melritix.lanet.server.core.services.TcpdumpManager;
import com.melritix.lanet.server.core.settings.ServerServerToNodeSettingsService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreMount;
import com.melritix.lanet.server.core.util.NodeInfoUtils;
import com.melritix.lanet.server.core.util.SystemConfigUtils;
import com.melritix.lanet.server.management.PropertyNotFoundException;
import com.melritix.lanet.server.management.ui.mounts.ServerMountInfo;
import com.melritix.lanet.server.node.LogType;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.ExportConfigurationRequest;
import com.melritix.lanet.server.rest.requests.ImportConfigurationRequest;
import com.melritix.lanet.server.rest.requests.MiscRequest;
import com.melritix.lanet.server.rest.requests.MountInfoRequest;
import com.melritix.lanet.server.rest.requests.MultiplePropertiesRequest;
import com.melritix.lanet.server.rest.requests.NodeStatusRequest;
import com.melritix.lanet.server.rest.requests.TcpdumpRequest;
import com.melritix.lanet.server.rest.resources.MiscResource;
import com.melritix.lanet.server.rest.responses.ActiveFileJobsResponse;
import com.melritix.lanet.server.rest.responses.FileCreationJobResponse;
import com.melritix.lanet.server.rest.responses.FileJobResponse;
import com.melritix.lanet.server.rest.responses.LogLevelResponse;
import com.melritix.lanet.server.rest.responses.MiscResponse;
import com.melritix.lanet.server.rest.responses.MultipleFileJobResponse;
import com.melritix.lanet.server.rest.responses.MultipleLogFileInfoResponse;
import com.melritix.lanet.server.rest.responses.MultipleLogTypeResponse;
import com.melritix.lanet.server.rest.responses.MultipleMountInfoResponse;
import com.melritix.lanet.server.rest.responses.MultiplePropertiesResponse;
import com.melritix.lanet.server.rest.responses.MultipleServerConfigBackupResponse;
import com.melritix.lanet.server.rest.responses.MultipleServerDirectoriesResponse;
import com.melritix.lanet.server.rest.responses.MultipleStringsResponse;
import com.melritix.lanet.server.rest.responses.MultipleSystemSpecificationResponse;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;
import com.melritix.lanet.server.rest.responses.ServerConfigBackupResponse;
import com.melritix.lanet.server.rest.responses.ServerDirectoryResponse;
import com.melritix.lanet.server.rest.responses.ServerNameResponse;
import com.melritix.lanet.server.rest.responses.ServerPlatformResponse;
import com.melritix.lanet.server.rest.responses.StringResponse;
import com.melritix.lanet.server.rest.responses.SupportedLogTypeResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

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

import org.apache.commons.configuration.ConfigurationException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/system", description = "System")
@Path("/system")
public class SystemDashboardController extends AuthenticatedController {
    /**
     * With no arguments, log4j2 names the logger after the calling class.
     */
    private static final Logger LOGGER = LogManager.getLogger();


    @Context
    ServerSystemStatisticsInfoService
            serverSystemStatisticsInfoService;
    @Context
    RemoteServerServices remoteServerServices;
    /**
     * Read only by newException, which uses it to build the URI carried in every error response.
     */
    @Context
    UriInfo uriInfo;
    /**
     * Read only by validateDefaultStorePath, to locate the application data directory.
     */
    @Context
    FileLocations fileLocations;
    @Context
    SdfConfigManager sdfConfigManager;

    @Context
    SystemDiagnosticService systemDiagnosticService;
    @Context
    SystemPropertiesService systemPropertiesService;
    @Context
    SystemConfigurationsService systemConfigurationsService;
    @Context
    ServerNameService serverNameService;
    @Context
    ServerConfigBackupService serverConfigBackupService;
    @Context
    SystemConfigurationActivityTrackingManager systemConfigurationActivityTrackingManager;
    @Context
    TcpdumpManager tcpdumpManager;
    @Context
    ServerServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * Reported by getSupportedLogTypes for the local node. It differs from the node list by
     * offering SERVER and WEB where the node list offers NODE. Both lists come from Arrays.asList,
     * so they are fixed-size.
     */
    private static final List<LogType> SERVER_SUPPORTED_LOG_TYPES = Arrays.asList(LogType.SERVER, LogType.WEB, LogType.HEAPDUMP, LogType.TCPDUMP,
                                                                                  LogType.MONGODB, LogType.INFLUXDB);
    private static final List<LogType> NODE_SUPPORTED_LOG_TYPES = Arrays.asList(LogType.NODE, LogType.HEAPDUMP, LogType.TCPDUMP,
                                                                                LogType.MONGODB, LogType.INFLUXDB);

    @GET
    @Path("specifications")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets system specifications of all the nodes", notes = "system specifications of all the nodes ",
                  response = MultipleSystemSpecificationResponse.class)
    public MultipleSystemSpecificationResponse getSystemSpecifications() {
        // The map values are gathered into a new ArrayList, so the response order follows the
        // map's iteration order and no node is singled out.
        return new MultipleSystemSpecificationResponse(new ArrayList<>(serverSystemStatisticsInfoService.getNodeToSystemSpecificationsInfoMap().values()));
    }

    @GET
    @Path("{id}/specifications")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets system specifications for specific node", notes = "System specifications of a particular node",
                  response = SystemSpecificationsInfoStateDto.class)
    public SystemSpecificationsInfoStateDto getNodeSpecifications(@ApiParam(value = "Node Id") @PathParam("id") String id) {
        // Surrounding whitespace is trimmed before parsing. A malformed UUID throws
        // IllegalArgumentException inside the try and becomes a 400 carrying the parser's message.
        SystemSpecificationsInfoStateDto nodeSpecifications;
        try {
            nodeSpecifications = serverSystemStatisticsInfoService.getNodeToSystemSpecificationsInfoMap().get(new NodeId(
                UUID.fromString(id.trim())));
        } catch (IllegalArgumentException iae) {
            throw newException(Response.Status.BAD_REQUEST, iae.getMessage());
        }
        // A well-formed id with no entry in the specifications map is a 404, not a 400.
        if (nodeSpecifications == null) {
            throw newException(Response.Status.NOT_FOUND, "Node ID " + id + " not found");
        }
        // Builds a fresh DTO field by field from the stored entry, so the caller gets a separate
        // object. Disk size is passed without a conformance status, unlike CPU model, core count,
        // RAM and heap size.
        return new SystemSpecificationsInfoStateDto(nodeSpecifications.getNodeId(), nodeSpecifications.getNodeName(), nodeSpecifications.getCpuModel(),
                                                    nodeSpecifications.getCpuModelConformanceStatus(), nodeSpecifications.getNumberOfCpuCores(), nodeSpecifications
                                                            .getNumberOfCpuCoresConformanceStatus(), nodeSpecifications.getOsRam(), nodeSpecifications.getOsRamConformanceStatus(), nodeSpecifications
                                                            .getConfiguredJavaMaxHeapSize(), nodeSpecifications.getConfiguredJavaMaxHeapSizeConformanceStatus(), nodeSpecifications
                                                            .getDiskSize(), nodeSpecifications.getCurrentState(), nodeSpecifications.getStartTime(), nodeSpecifications.getTimestamp(), nodeSpecifications.getOverallConformanceStatus(),
                                                    nodeSpecifications.getTimeZoneId(), nodeSpecifications.getLastDaysFlowRate(),
                                                    nodeSpecifications.getRecommendedDeploymentLevel(), nodeSpecifications.getCurrentDeploymentLevel());
    }

    @GET
    @Path("{id}/statistics")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets statistics for a specific node", notes = "statistics for a specific node ",
                  response = NodeStatisticsResponse.class)
    public NodeStatisticsResponse getSystemStatistics(@ApiParam(value = "Node Id", required = true) @PathParam("id") String id) {
        // Only the parse sits inside the try, so IllegalArgumentException here always means a
        // malformed id and maps to 400.
        NodeId nodeId;
        try {
            nodeId = new NodeId(UUID.fromString(id.trim()));
        } catch (IllegalArgumentException iae) {
            throw newException(Response.Status.BAD_REQUEST, iae.getMessage());
        }

        // Existence is checked against the node manager's id set, not the statistics service. A
        // registered node is accepted even when the statistics service holds nothing for it.
        if (!remoteServerServices.getNodeManager().getNodeIds().contains(nodeId)) {
            throw newException(Response.Status.NOT_FOUND, "Node ID " + id + " not found");
        }
        return new NodeStatisticsResponse(nodeId, serverSystemStatisticsInfoService.getNodeStatsForSingleNode(nodeId));
    }

    @GET
    @Path("statistics")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets performance statistics for all of the nodes for the last 15 minutes",
                  notes = "statistics for all of the nodes for the last 15 minutes", response = MultipleNodeStatisticsResponse.class)
    public MultipleNodeStatisticsResponse getSystemStatistics() {
        // Each map entry is one node: the key is its NodeId and the value maps sample timestamps
        // in epoch millis to stats. NodeStatisticsResponse turns those timestamps into ISO-8601
        // strings.
        List<NodeStatisticsResponse> nodeStatistics =
                serverSystemStatisticsInfoService.getAllNodeStats()
                        .entrySet()
                        .stream()
                        .map(entry -> new NodeStatisticsResponse(entry.getKey(), entry.getValue()))
                        .collect(Collectors.toList());
        // requestTime is the moment this response was built, rendered by Instant.toString in
        // ISO-8601 UTC form.
        return new MultipleNodeStatisticsResponse(Instant.now().toString(), nodeStatistics);

    }

    @GET
    @Path("serverLogs")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Gets Server logs", notes = "System logs for server")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response exportServerLogs() {
        // FileNotFoundException must be caught before IOException because it is a subclass.
        // JsonRestApiException is rethrown unchanged so the status chosen inside the service
        // survives; otherwise the final Exception branch would turn it into a 500.
        try {
            return systemDiagnosticService.requestServerLog(Collections.singletonList(LogZipupExporterTask.LogsSelector.SERVER));
        } catch (FileNotFoundException fnfe) {
            LOGGER.error("Unable to find server logs directory");
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to find server logs directory");
        } catch (IOException e) {
            LOGGER.error("Unable to get server logs", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to find server logs.");
        } catch (JsonRestApiException jrae) {
            LOGGER.error(jrae.getMessage(), jrae);
            throw  jrae;
        } catch (Exception e) {
            LOGGER.error("Unable to create server log zip", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to create server log zip");
        }
    }

    @GET
    @Path("systemLogs")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Gets server system logs", notes = "System logs")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response exportSystemLogs() {
        try {
            // Same error mapping as exportServerLogs; only the selector differs, so only the
            // system log set is zipped.
            return systemDiagnosticService.requestServerLog(Collections.singletonList(LogZipupExporterTask.LogsSelector.SYSTEM));
        } catch (FileNotFoundException fnfe) {
            LOGGER.error("Unable to find server system logs directory");
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to find system logs directory");
        } catch (IOException e) {
            LOGGER.error("Unable to get system logs", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to find system logs.");
        } catch (JsonRestApiException jrae) {
            LOGGER.error(jrae.getMessage(), jrae);
            throw  jrae;
        } catch (Exception e) {
            LOGGER.error("Unable to create system log zip", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to create system log zip");
        }
    }

    @POST
    @Path("tcpdumps/sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Generate TCP dump", notes = "It will generate tcp dump", response = FileCreationJobResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public FileCreationJobResponse exportTcpDump(@ApiParam(value = "Configuration for tcpdump to be extracted", required = true)
                                                         TcpdumpRequest request) {
        // Port and timeout are plain ints read without validation and passed straight to the
        // tcpdump manager. Interface and protocol may be null here.
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "The received object is null");
        }
        String networkInterface = request.getNetworkInterface();
        int port = request.getPortNumber();
        int timeoutSeconds = request.getTimeoutSeconds();
        String protocol = request.getProtocol();
        String nodeId = request.getNodeId();
        String deviceIp = request.getDeviceIp();

        // The blank check trims, but the later UUID parse does not. An id with surrounding spaces
        // passes this check and then fails to parse, which ends in a 400 through the
        // IllegalArgumentException branch.
        if (nodeId == null || nodeId.trim().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST,  "The node id is not valid");
        }
        if (deviceIp == null || deviceIp.trim().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "The device ip is not valid");
        }

        try {
            NodeId nodeUUID = new NodeId(UUID.fromString(nodeId));
            NodeInfo nodeInfo = remoteServerServices.getNodeManager().getNodeInfo(nodeUUID);

            // Unknown and non-started nodes raise IllegalArgumentException on purpose, so the
            // catch below reports them as 400 with these messages.
            if (nodeInfo == null) {
                throw new IllegalArgumentException("The node id is not valid");
            }
            if (nodeInfo.getState() != NodeState.STARTED) {
                throw new IllegalArgumentException("Provided " + nodeInfo.getNodeId().toString() + " was not in running state");
            }

            Ipv4Address deviceIpAddress = new Ipv4Address(deviceIp);

            // The returned UUID identifies the file job. It is the id that the results, delete and
            // upload endpoints later take as {id}.
            UUID fileJobId = tcpdumpManager.requestTcpdump(deviceIpAddress, nodeUUID, networkInterface, port, protocol, timeoutSeconds);
            return new FileCreationJobResponse(fileJobId.toString());
        } catch (FileCreationJobRunningException fe) {
            LOGGER.info("Another tcpdump process is already running ", fe);
            throw newException(Response.Status.BAD_REQUEST, "Another tcpdump process is already running");
        } catch (IllegalArgumentException iae) {
            LOGGER.error(iae.getMessage(), iae);
            throw newException(Response.Status.BAD_REQUEST, iae.getMessage());
        } catch (Exception e) {
            LOGGER.error("Failed to start tcpdump ", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to start tcpdump");
        }
    }

    @GET
    @Path("tcpdumps/sessions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get the list of active tcpdump session ids", notes = "It will return list of active tcpdump session ids")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ActiveFileJobsResponse getActiveTcpdumpCaptureIds() {
        try {
            // Only session ids are returned, as strings. The results endpoint lists the finished
            // files.
            return new ActiveFileJobsResponse(tcpdumpManager.getActiveSessionIds()
                    .stream()
                    .map(UUID::toString)
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            LOGGER.error("failed to get tcp dump files", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to get tcp dump files");
        }
    }

    @GET
    @Path("tcpdumps/results")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get the list of all tcp dump files", notes = "It will return list of all tcp dump files")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultipleFileJobResponse getAllTcpdumps() {
        try {
            // Results are ordered newest first by start time. Any exception from the listing or
            // from converting an entry aborts the whole response with a 500.
            return new MultipleFileJobResponse(tcpdumpManager.getAllTcpdumpResults()
                    .stream()
                    .sorted(Comparator.comparing(FileJobResult::getStartTimeMillis, Comparator.reverseOrder()))
                    .map(this::parseTcpdumpResultToResponse)
                    .collect(ImmutableCollectors.toImmutableList()));
        } catch (Exception e) {
            LOGGER.error("failed to get tcp dump files", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Failed to get tcp dump files");
        }
    }

    @GET
    @Path("tcpdumps/results/{id}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Get the tcp dump file", notes = "It will return the tcp dump file")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response getTcpDumpFile(@ApiParam("The tcp filename") @PathParam("id") String fileJobId) {

        // A blank id is rejected before parsing. A non-blank but malformed id throws
        // IllegalArgumentException from UUID.fromString and ends in the same 400 message through
        // the last catch.
        if (fileJobId == null || fileJobId.trim().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "Provided id was not valid");
        }
        try {
            UUID uuid = UUID.fromString(fileJobId);

            FileJobResult result = tcpdumpManager.getTcpdumpResult(uuid);

            File tcpdumpFile = result.getFile();

            // A job whose file was never written, has been deleted, or cannot be read is reported
            // as 400 rather than 404.
            if (tcpdumpFile == null || !tcpdumpFile.exists() || !tcpdumpFile.canRead()) {
                throw newException(Response.Status.BAD_REQUEST, "The tcpdump file not found associated with the id: " + fileJobId);
            }
            // The file is streamed back through the shared zip-download helper.
            return ApiUtils.createZipDownloadResponse(tcpdumpFile);
        } catch (NoSuchObjectException nsoe) {
            throw new NoSuchObjectException("The tcpdump file not found associated with the id: " + fileJobId);
        } catch (IllegalArgumentException iae) {
            throw newException(Response.Status.BAD_REQUEST, "Provided id was not valid");
        }
    }

    @DELETE
    @Path("tcpdumps/results/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Delete the tcp dump file using fileJobId", notes = "It will delete the tcp dump file using fileJobId")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response removeTcpDumpFile(@ApiParam("The id") @PathParam("id") String fileJobId) {

        if (fileJobId == null || fileJobId.trim().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "A valid id was not provided");
        }

        try {
            UUID uuid = UUID.fromString(fileJobId);
            // removeTcpdumpResult hands back the removed result, or null when no job had that id;
            // null is reported as 400. Success is a 200 with an empty body.
            FileJobResult result = tcpdumpManager.removeTcpdumpResult(uuid);

            if (result == null) {
                throw newException(Response.Status.BAD_REQUEST, "The tcpdump file not found associated with the id: " + fileJobId);
            }
            return Response.ok().build();
        } catch (IllegalArgumentException iae) {
            throw newException(Response.Status.BAD_REQUEST, "Provided job id was not valid");
        }
    }

    @POST
    @Path("tcpdumps/upload/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Uploads the tcpdump file to cloud", notes = "This will generate the tcpdump and upload the tcpdump file to cloud")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public StringResponse uploadTcpdumpFile(@ApiParam("The job id for the file") @PathParam("id") String fileJobId) {

        // The shared upload status is checked before the id is even validated, so while a log zip
        // upload runs, every call here returns 500 whatever the id.
        SystemDiagnosticService.LogUploadStatus logUploadStatus = systemDiagnosticService.getLogUploadStatus();
        if(logUploadStatus.getUploadStatus().equals(SystemDiagnosticService.UploadStatus.LOG_ZIP_UPLOAD_IN_PROGRESS)) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Logs upload is in progress");
        }
        if (fileJobId == null || fileJobId.trim().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "Provided id was not valid");
        }

        UUID uuid;
        try {
            uuid = UUID.fromString(fileJobId);
        } catch (IllegalArgumentException iae) {
            throw newException(Response.Status.BAD_REQUEST, "Provided id was not valid");
        }

        try {
            // The status is reset and tagged with the TCPDUMP selector name before any work
            // starts, so it reports this upload rather than a previous one.
            systemDiagnosticService.resetLogUploadStatus();
            systemDiagnosticService.getLogUploadStatus().setLogType(LogZipupExporterTask.LogsSelector.TCPDUMP.name());

            LOGGER.info("Getting TcpDump File using job id : {} ", fileJobId);
            FileJobResult result = tcpdumpManager.getTcpdumpResult(uuid);

            File zipFile = result.getFile();

            // Without a file there is nothing to upload. The status is reset so a later upload is
            // not blocked by this attempt.
            if(zipFile == null || !zipFile.exists()) {
                systemDiagnosticService.resetLogUploadStatus();
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to capture tcp dump");
            }

            LOGGER.info("Getting the AWS Signed URL for uploading the file : {}", zipFile.getName());
            // The signed upload URL is requested for the file's name, and that URL and the file
            // are then handed to uploadLogs. Failures to obtain the URL surface as
            // SlmRestApiException.
            String awsSignedUrl = systemDiagnosticService.getAwsSignedUrl(zipFile.getName());

            LOGGER.info("AWS Signed Url created successfully. Starting the logs upload");

            systemDiagnosticService.uploadLogs(awsSignedUrl, zipFile, LogZipupExporterTask.LogsSelector.TCPDUMP.name());

            LOGGER.info("Tcpdump file upload started");
            return new StringResponse("Logs upload started");

        } catch (NoSuchObjectException nsoe) {
            throw new NoSuchObjectException("The tcpdump file not found associated with the id: " + fileJobId);
        } catch (SlmRestApiException srae) {
            LOGGER.error("Error in getting aws signed url", srae);
            systemDiagnosticService.resetLogUploadStatus();
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, srae.getMessage());
        } catch (Exception e) {
            LOGGER.error("failed to upload the tcp dump", e);
            systemDiagnosticService.resetLogUploadStatus();
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    @GET
    @Path("serverDirectories")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets server directories", notes = "This will return the server directories", response = MultipleServerDirectoriesResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultipleServerDirectoriesResponse getServerDirectories(@ApiParam("path of server directory") @QueryParam("path") String path) {
        File[] directories;
        // A non-empty path lists that directory's entries; a null or empty path lists the
        // file-system roots instead. For example, no path on a Unix host yields the single root
        // "/".
        if(path != null && !path.isEmpty()) {
            directories = new File(path).listFiles();
        }
        else {
            directories = File.listRoots();
        }

        // File.listFiles returns null when the path is not a directory or cannot be read, and that
        // case becomes a 500. An empty directory yields an empty array and a 200 with an empty
        // list.
        if (directories == null) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "No sub directories found");
        }

        List<ServerDirectoryResponse> serverDirectories = new ArrayList<>();

        for (File file : directories) {
            if (file != null) {
                // root directories have an empty name, so their path is used instead
                String fileName = file.getName().isEmpty() ? file.getPath() : file.getName();
                // Mountability is only asked for directories; the && short-circuit keeps plain
                // files from reaching FlowStoreMount.isMountable.
                boolean isMountable = file.isDirectory() && remoteServerServices.getFlowStoreMount().isMountable(file.getAbsoluteFile());
                serverDirectories.add(new ServerDirectoryResponse(fileName, file.isDirectory(), isMountable));
            }
        }

        return new MultipleServerDirectoriesResponse(serverDirectories);
    }

    @PUT
    @Path("configurations")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Imports the system configurations", notes = "Import Configurations")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response importSystemConfigurations(@ApiParam(value = "Password to be used for encryption", required = true) ImportConfigurationRequest request) {

        // The steps must run in this order: resolve the session, decode the uploaded bytes,
        // request the import, record the audit entry, then restart. The import is only requested
        // here; the restart comes after the audit record.
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "Request is null");
        }

        SessionInfo sessionInfo;
        try {
            // The inner catch throws, so sessionInfo is always assigned once control leaves this
            // block normally.
            try {
                sessionInfo = CurrentSession.getSessionInfo();
            } catch (NoSuchObjectException e) {
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to request import configuration due to current session not found.");
            }

            byte[] decodedSystemConfigBytes = SystemConfigUtils.decodeSystemConfigBytes(request.getBase64EncodedSystemConfig());
            systemConfigurationsService.requestImportConfigUponShutdown(decodedSystemConfigBytes, request.getPassword(), sessionInfo.getSessionId(), sessionInfo.getUsername());
        } catch (ZipException ze) {
            throw newException(Response.Status.BAD_REQUEST, "Wrong Password");
        } catch (IOException | DataFormatException e) {
            LOGGER.error("Unable to import system configuration", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to import system configuration");
        } catch (IllegalArgumentException e) {
            LOGGER.error("Unable to decode the system configuration file contents. The file might be corrupted.");
            throw newException(Response.Status.BAD_REQUEST, "Unable to decode the system configuration file contents. The file might be corrupted.");
        } catch (InvalidPasswordException e) {
            throw newException(Response.Status.BAD_REQUEST, e.getMessage());
        }

        // The audit entry is written only after the import request succeeded. A failed restart
        // adds a second IMPORT entry carrying the error text.
        systemConfigurationActivityTrackingManager.insertSystemConfigurationActivity(SystemConfigurationActivityType.IMPORT, "Importing new system configuration", sessionInfo);

        try {
            systemConfigurationsService.restartOvaServer();
        } catch (Exception e) {
            String errorMessage = "An error occurred while attempting to restart the LiveNX server daemon";
            LOGGER.error(errorMessage, e);
            systemConfigurationActivityTrackingManager.insertSystemConfigurationActivity(SystemConfigurationActivityType.IMPORT, errorMessage, sessionInfo);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage);
        }

        return Response.ok().build();
    }

    @POST
    @Path("configurations")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    @ApiOperation(value = "Exports the system configurations", notes = "System Configurations")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response exportSystemConfigurations(@ApiParam(value = "Password to be used for encryption", required = true) ExportConfigurationRequest request) {
        try {
            // The temporary file gets a random name with the given prefix and the .lfg suffix in
            // the default temp directory. The file that is downloaded is whatever exportConfig
            // returns.
            File outputPath = File.createTempFile("System-configurations", ".lfg");
            byte[] decodedWebConfigBytes = null;
            // The extra config is optional: null or empty sends null bytes to the export, and
            // anything else is decoded with the same helper the import uses.
            if (request.getConfig() != null && !request.getConfig().isEmpty()) {
                decodedWebConfigBytes = SystemConfigUtils.decodeSystemConfigBytes(request.getConfig());
            }
            File exportedConfig = systemConfigurationsService.exportConfig(request.getPassword(), outputPath, decodedWebConfigBytes);
            return ApiUtils.createZipDownloadResponse(exportedConfig);
        } catch (IOException e) {
            LOGGER.error("Unable to get system configurations", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to get system configurations");
        }
    }

    @GET
    @Path("misc")
    @Produces(MediaType.APPLICATION_JSON)
    public MiscResponse getMiscPreferences() {
        // Exposes just the invalid-interface-speed multiplier from the current server-to-node
        // settings.
        return new MiscResponse(serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());
    }

    @PUT
    @Path("misc")
    @Produces(MediaType.APPLICATION_JSON)
    public MiscResponse setMiscPreferences(MiscRequest request) {
        try {
            // MiscResource builds from the request. An IllegalArgumentException from it or from
            // the settings builder becomes a 400.
            MiscResource miscResource = new MiscResource(request);
            // Cloning the current settings keeps every other field unchanged and replaces only the
            // multiplier. The response is built from the request's values, not read back from the
            // service.
            ServerToNodeSettings settings = ServerToNodeSettings.Builder.clone(serverToNodeSettingsService.getSettings())
                    .setInvalidIfSpeedMultiplier(miscResource.getInvalidIfSpeedMultiplier())
                    .build();
            serverToNodeSettingsService.setServerToNodeSettings(settings);
            return new MiscResponse(miscResource);
        } catch (IllegalArgumentException e) {
            throw newException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    @GET
    @Path("properties")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets system properties", notes = "console properties of server",
            response = MultiplePropertiesResponse.class)
    public MultiplePropertiesResponse getSystemProperties() {
        try {
            // A ConfigurationException while loading is reported as 404.
            return systemPropertiesService.getProperties();
        } catch (ConfigurationException e) {
            throw newException(Response.Status.NOT_FOUND, "Failed to load the properties file");
        }
    }

    @GET
    @Path("platform")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Checks if the NX server is running on the OVA", notes = "returns true if the NX server is running on the OVA",
                  response = ServerPlatformResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ServerPlatformResponse isOva() {
        // True when OvaUtils.isInOva() holds, or when the license features mark a developer
        // edition; the license is only consulted when the first check is false.
        return new ServerPlatformResponse(OvaUtils.isInOva() ||
                remoteServerServices.getLicensePropertiesService().getLicenseFeatures().isDeveloperEdition());
    }

    @PUT
    @Path("properties")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Updates system properties", notes = "Update the system properties of server",
                  response = MultiplePropertiesResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultiplePropertiesResponse updateSystemProperties(@ApiParam(value = "The system properties to be updated", required = true) MultiplePropertiesRequest request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        // An empty property collection is refused before any write is attempted.
        if (request.getServerProperties().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "Server properties is null");
        }

        try {
            // IOException from writing becomes a 500; an unknown property name becomes a 404
            // carrying the service's message.
            systemPropertiesService.updateProperties(request.getServerProperties());
        } catch (IOException ie) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to update system properties");
        } catch (PropertyNotFoundException pnfe) {
            throw newException(Response.Status.NOT_FOUND, pnfe.getMessage());
        }

        // Echoes the submitted properties rather than re-reading them from the service.
        return new MultiplePropertiesResponse(request.getServerProperties(), false);
    }

    @GET
    @Path("mounts")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the data directories", notes = "Gets data directories", response = MultipleMountInfoResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultipleMountInfoResponse getMountedDataDirectories() {
        return new MultipleMountInfoResponse(getAllMounts());
    }

    @GET
    @Path("mounts/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets all the data directories", notes = "Gets data directories", response = ServerMountInfo.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ServerMountInfo getMountedDataDirectory(@ApiParam(value = "ID of mounted directory", required = true) @PathParam("id") String id) {
        if (id == null || id.isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }

        // getMount scans the freshly read mount list for an exact id match and returns null when
        // none matches; that null is reported as 404.
        ServerMountInfo mountInfo = getMount(id);
        if (mountInfo == null) {
            String msg = "Mount Id " + id + " not found";
            throw newException(Response.Status.NOT_FOUND, msg);
        }
        return mountInfo;
    }

    @POST
    @Path("mounts")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add the selected path to mounted data directories", notes = "User can add mounted directories that contain either flow data or alerts data", response = ServerMountInfo.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ServerMountInfo addMountedDataDirectory(@ApiParam(value = "The data to use for creating the mounted directory", required = true) MountInfoRequest request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        if (request.getPath() == null || request.getPath().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "Path is null");
        }

        // A relative path resolves against the process working directory once getAbsoluteFile is
        // applied. The checks below compare that absolute form with the existing mounts.
        File selectedFile = new File(request.getPath());

        if (!selectedFile.exists()) {
            throw newException(Response.Status.BAD_REQUEST, selectedFile.getAbsoluteFile() + " does not exist.");
        }

        // Each existing mount is reduced to its File so the new path can be compared with
        // File.equals, which compares path strings.
        List<File> serverMountInfos = getAllMounts().stream().map(ServerMountInfo::getMount).collect(Collectors.toList());

        if (serverMountInfos != null && serverMountInfos.contains(selectedFile.getAbsoluteFile())) {
            throw newException(Response.Status.BAD_REQUEST, selectedFile.getAbsoluteFile() + " already exist.");
        }

        // validateDefaultStorePath returns true for an acceptable path, so false means the path is
        // one of the built-in store directories.
        if (!(validateDefaultStorePath(selectedFile))) {
            throw newException(Response.Status.BAD_REQUEST, selectedFile.getAbsoluteFile() + " is already a default store directory.");
        }


        // The id is generated here and given to mount(). That same id is then used to read the new
        // entry back, so the response shows the stored mount rather than the request.
        String id = UUID.randomUUID().toString();
        if (remoteServerServices.getFlowStoreMount().isMountable(selectedFile.getAbsoluteFile())) {
            try {
                remoteServerServices.getFlowStoreMount().mount(id, selectedFile.getAbsoluteFile(), request.getLongTermStore());
            } catch (Exception e) {
                String msg = "Unable to mount selected directory: " + selectedFile.getAbsoluteFile();
                LOGGER.error(msg, e);
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, msg);
            }

            ServerMountInfo mountInfo = getMount(id);
            if (mountInfo == null) {
                String msg = "Mount Id " + id + " not found";
                throw newException(Response.Status.NOT_FOUND, msg);
            }
            return mountInfo;
        }
        // Reached only when isMountable is false, that is, the directory holds neither kind of
        // store data.
        throw newException(Response.Status.BAD_REQUEST, selectedFile.getAbsoluteFile() + " does not contain neither flow data or alerts data.");
    }

    @DELETE
    @Path("mounts/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Remove selected mounted data directory", notes = "Remove the selected mounted directory from the list.The directory is NOT removed from the file system.", response = ServerMountInfo.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ServerMountInfo removeMountedDataDirectory(@ApiParam(value = "ID of mounted directory", required = true) @PathParam("id") String id) {
        if (id == null || id.isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }

        ServerMountInfo mountInfo = getMount(id);
        if (mountInfo == null) {
            String msg = "Mount Id " + id + " not found";
            throw newException(Response.Status.NOT_FOUND, msg);
        }

        // The entry read before unmounting is the one returned, so the response describes the
        // mount that was removed. Only FlowStoreException is mapped to 500.
        try {
            remoteServerServices.getFlowStoreMount().unmount(id, mountInfo.getMount(), mountInfo.getType());
        } catch (FlowStoreException e) {
            String msg = "Unable to unmount for id : " + id;
            LOGGER.error(msg, e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, msg);
        }

        return mountInfo;
    }

    @PUT
    @Path("mounts/priority/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Changes the priority of the mount at the given row", notes = "Changes the priority of the mount at the given row. The mount is moved either up or down the list of mounts of that type.",
            response = ServerMountInfo.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ServerMountInfo changePriorityOfMountedDataDirectory(
            @ApiParam(value = "ID of mounted directory", required = true) @PathParam("id") String id,
            @ApiParam(value = "The data to use for creating the mounted directory", required = true)
                    MountInfoRequest request) {
        if (id == null || id.isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "ID is null");
        }


        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "Request is null");
        }

        if (request.getDirection() == null || request.getDirection().isEmpty()) {
            throw newException(Response.Status.BAD_REQUEST, "Direction is null");
        }

        // Existence is checked before the direction value is validated, so an unknown id gives 404
        // even if the direction is also invalid.
        ServerMountInfo mountInfo = getMount(id);
        if (mountInfo == null) {
            String msg = "Mount Id " + id + " not found";
            throw newException(Response.Status.NOT_FOUND, msg);
        }

        if (!request.getDirection().equalsIgnoreCase("UP") && !request.getDirection().equalsIgnoreCase("DOWN")) {
            throw newException(Response.Status.BAD_REQUEST, "Invalid direction. It should be either UP or DOWN");
        }
        // Direction is now known to be UP or DOWN in any letter case. The mount's type decides
        // which ordered list gets reordered.
        changeMountPriority(mountInfo.getMount(), mountInfo.getType(), request.getDirection());

        return mountInfo;
    }

    @POST
    @Path("serverLogs/level")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update the server root log level", notes = "It will update server root log level", response = LogLevelResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public LogLevelResponse setRemoteLogLevel(@ApiParam(value = "The data to use for updating the log level", required = true) LogLevelResponse request) {
        if (request == null) {
            throw newException(Response.Status.BAD_REQUEST, "request is null");
        }

        // A name the logger utility does not recognise comes back as null and is reported as 400.
        Level logLevel = SDFLoggerUtil.getLogLevelFromName(request.getLogLevel());

        if (logLevel == null) {
            throw newException(Response.Status.BAD_REQUEST, request.getLogLevel() + " is not valid log level");
        }

        SDFLoggerUtil.setLogLevel(logLevel);

        // The level is read back from the root logger after setting it, so the response shows the
        // level actually in effect.
        return new LogLevelResponse(LogManager.getRootLogger().getLevel().toString());
    }

    @GET
    @Path("serverLogs/level")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the server root log level", notes = "It will return current server root log level", response = LogLevelResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public LogLevelResponse getRemoteLogLevel() {
        return new LogLevelResponse(LogManager.getRootLogger().getLevel().toString());
    }

    @GET
    @Path("serverLogs/levels")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the log levels", notes = "It will return log levels", response = MultipleStringsResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultipleStringsResponse getLogLevels() {
        // The supported names are copied into an immutable list for the response.
        return new MultipleStringsResponse(ImmutableList.copyOf(SDFLoggerUtil.getAllSupportedLogLevelNames()));
    }

    @POST
    @Path("status")
    @ApiOperation(value = "Shutdown or Restart to the server", notes = "It will shutdown or restart the server")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response changeServerStatus(@ApiParam(value = "Operational status for the server", required = true) NodeStatusRequest status) {
        // Only the exact upper-case strings SHUTDOWN and RESTART are accepted; the comparison is
        // case-sensitive, and any other value is a 400.
        if (Strings.isNullOrEmpty(status.getStatus())) {
            throw newException(Response.Status.BAD_REQUEST, "Status is empty.");
        }

        if (status.getStatus().equals("SHUTDOWN")) {
            systemDiagnosticService.shutdownServer();
            return Response.ok().build();
        }

        else if (status.getStatus().equals("RESTART")) {
            // Throwable is caught, so even an Error during restart is logged and reported as a
            // 500. The shutdown branch has no such wrapper.
            try {
                systemDiagnosticService.restartOvaServer();
                return Response.ok().build();
            } catch (Throwable t) {
                String errorMessage = "An error occurred while attempting to restart the LiveNX server daemon";
                LOGGER.error(errorMessage, t);
                throw newException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage);
            }
        } else {
            throw newException(Response.Status.BAD_REQUEST, "Invalid Operational status: " + status.getStatus());
        }
    }

    @GET
    @Path("supportedLogType")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the log types for each node", notes = "It will return log types for each node", response = MultipleLogTypeResponse.class)
    public MultipleLogTypeResponse getLogTypes() {
        return new MultipleLogTypeResponse(getSupportedLogTypes());
    }

    /**
     * Builds one entry per node known to the node manager, in its order. The local node gets the
     * server log list and every remote node gets the node list.
     */
    private List<SupportedLogTypeResponse> getSupportedLogTypes() {
        List<NodeInfo> nodeInfoList = remoteServerServices.getNodeManager().getNodeInfos();
        List<SupportedLogTypeResponse> supportLogTypeResponseList = new ArrayList<>();

        for (NodeInfo nodeInfo : nodeInfoList) {
            if (nodeInfo.isLocal()) {
                supportLogTypeResponseList.add(new SupportedLogTypeResponse(nodeInfo, SERVER_SUPPORTED_LOG_TYPES));
            } else {
                supportLogTypeResponseList.add(new SupportedLogTypeResponse(nodeInfo, NODE_SUPPORTED_LOG_TYPES));
            }
        }
        return supportLogTypeResponseList;
    }

    @GET
    @Path("serverName")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Gets the server name")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ServerNameResponse getServerName() {
        return new ServerNameResponse(serverNameService.getServerName());
    }

    @PUT
    @Path("serverName")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Update the server name")
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ServerNameResponse setServerName(@ApiParam("The Server name to be updated") ServerNameResponse request ) {
        // The request object is echoed back rather than the name read from the service afterwards.
        serverNameService.setServerName(request.getServerName());
        return request;
    }

    @GET
    @Path("uploadedLogs")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="Returns the list of all uploaded log files", response = MultipleLogFileInfoResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultipleLogFileInfoResponse getUploadedLogFiles() {
        List<LogFileInfo> uploadFileInfoList = systemDiagnosticService.getUploadedLogFiles();

        // A null list signals that the upload history could not be fetched and becomes a 500; an
        // empty list is still a 200.
        if(uploadFileInfoList == null) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Error in getting logs from SLM");
        }
        return new MultipleLogFileInfoResponse(uploadFileInfoList);
    }

    @POST
    @Path("serverConfigBackups")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Creates the server configuration file backup", response = ServerConfigBackupResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public ServerConfigBackupResponse createServerConfigBackup() {
        File configFile = serverConfigBackupService.createConfigBackupFile();
        // A backup counts as created only if a file came back and exists on disk. lastModified is
        // in epoch millis and length is in bytes.
        if(configFile != null && configFile.exists()) {
            return new ServerConfigBackupResponse(configFile.getAbsolutePath(), configFile.getName(), configFile.lastModified(), configFile.length());
        }

        throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Error in creating backup");
    }

    @GET
    @Path("serverConfigBackups")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the list of all server configuration back up files", response = MultipleServerConfigBackupResponse.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public MultipleServerConfigBackupResponse getAllBackupFiles() {
        // Each backup file is converted the same way a newly created backup is reported, so both
        // endpoints return the same shape.
        List<ServerConfigBackupResponse> serverConfigBackupResponses = Arrays.stream(serverConfigBackupService.getAllBackupFiles())
                .map(this::convertToServerConfigBackupResponse)
                .collect(Collectors.toList());
        return new MultipleServerConfigBackupResponse(serverConfigBackupResponses);
    }

    @POST
    @Path("resetAllConfig")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value= "Resets All configuration", response = Response.class)
    @CapabilitiesAllowed(Capability.SYSTEM_MANAGEMENT)
    public Response resetAllConfiguration() {
        // The RESET audit entry is written before the reset runs. A failure adds a second entry
        // and returns 500 with the exception's message.
        systemConfigurationActivityTrackingManager.insertSystemConfigurationActivity(SystemConfigurationActivityType.RESET, "Resetting the system configuration to the default state", CurrentSession.getSessionInfo());
        try {
            systemConfigurationsService.resetAllConfigAndRestartOvaServer();
        } catch (Exception e) {
            LOGGER.error("Exception in resetting all configuration and restarting the ova server", e.getMessage());
            systemConfigurationActivityTrackingManager.insertSystemConfigurationActivity(SystemConfigurationActivityType.RESET, "Error in resetting the system configuration", CurrentSession.getSessionInfo());
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
        return Response.ok().build();
    }

    /**
     * Turns one tcpdump job into its listing entry. A result with no file keeps the defaults: size
     * 0, null name and path, last-modified 0 and no data.
     */
    private FileJobResponse parseTcpdumpResultToResponse(FileJobResult result) {
        ValidationUtils.checkNull(result);

        Exception tcpdumpException = result.getException();

        File dataFile = result.getFile();
        boolean hasTcpdumpData = false;
        long fileSize = 0L;
        String fileName = null;
        String filepath = null;
        long lastModifiedDate = 0L;

        if (dataFile != null) {
            fileSize = dataFile.length();
            fileName = dataFile.getName();
            filepath = dataFile.getParent();
            // hasTcpdumpData reflects readability. For a file removed from disk, File.length and
            // File.lastModified both return 0, so such an entry shows size 0 and time 0 with no
            // data.
            hasTcpdumpData = dataFile.canRead();
            lastModifiedDate = dataFile.lastModified();
        }

        // The job's exception is turned into a display message by NodeInfoUtils, and the job's
        // node ids are resolved to id and name pairs through the node manager.
        String tcpdumpError = NodeInfoUtils.convertExceptionToMessage(tcpdumpException);

        com.melritix.commons.collection.ImmutableList<NodeIdNameResponse> nodesListBuilder = NodeInfoUtils.convertNodeInfoToNodeIdNameList(result.getNodeIds(), remoteServerServices.getNodeManager());

        return new FileJobResponse(result.getFileJobId(), filepath, fileName, lastModifiedDate, fileSize, result.getStartTimeMillis(), hasTcpdumpData, tcpdumpError, nodesListBuilder);
    }

    /**
     * Returns true when the path is not one of the four built-in stores. For example, with app
     * data at <appData>, the path <appData>/nodes/Local/data/flowstore gives false.
     */
    private boolean validateDefaultStorePath(File mountPath) {
        ValidationUtils.checkNull(mountPath);
        // A child string with a leading slash is still resolved under the parent by java.io.File,
        // so this names <appData>/nodes/Local/data.
        File dataDir = new File(fileLocations.getAppDataDir(), "/nodes/Local/data");

        return (!mountPath.equals(new File(dataDir, "flowstore")) &&
                !mountPath.equals(new File(dataDir, "snmpstore")) &&
                !mountPath.equals(new File(dataDir, "alertstore2")) &&
                !mountPath.equals(new File(dataDir, "longtermstore-fivemin")));
    }

    /**
     * Each supported type follows the same steps: read that type's ordered mount list, find the
     * file's index, validate the move, then ask FlowStoreMount to place it one step earlier (UP)
     * or later (DOWN).
     */
    private void changeMountPriority(File file, MountInfo.MountType type, String direction) {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkEmptyString(direction);

        FlowStoreMount mount = remoteServerServices.getFlowStoreMount();

        // Declared outside the try so the error message can name the target priority; if the
        // failure comes before assignment, the message shows 0.
        int newPriority = 0;
        try {
            switch (type) {
                case FLOW:
                    List<File> mountFiles = mount.getMounts(MountInfo.MountType.FLOW);
                    int mountIndex = mountFiles.indexOf(file);

                    checkIndex(mountIndex, mountFiles.size() - 1, direction);
                    // For example, mounts [A, B, C] with B moved DOWN: B's index is 1, so the new
                    // priority is 2. Any direction other than UP counts as DOWN, which is sound
                    // only because the caller already limited it to UP or DOWN.
                    newPriority = direction.equalsIgnoreCase("UP") ? mountIndex -1 : mountIndex +1;
                    mount.setMountPriority(file, newPriority, MountInfo.MountType.FLOW);
                    break;
                case LONG_TERM:
                    mountFiles = mount.getMounts(MountInfo.MountType.LONG_TERM);
                    mountIndex = mountFiles.indexOf(file);

                    checkIndex(mountIndex, mountFiles.size() -1, direction);
                    newPriority = direction.equalsIgnoreCase("UP") ? mountIndex -1 : mountIndex +1;
                    mount.setMountPriority(file, newPriority, MountInfo.MountType.LONG_TERM);
                    break;
                case ALERT:
                    mountFiles = mount.getMounts(MountInfo.MountType.ALERT);
                    mountIndex = mountFiles.indexOf(file);

                    checkIndex(mountIndex, mountFiles.size() -1, direction);
                    newPriority = direction.equalsIgnoreCase("UP") ? mountIndex -1 : mountIndex +1;
                    mount.setMountPriority(file, newPriority, MountInfo.MountType.ALERT);
                    break;
                case QOS:
                    mountFiles = mount.getMounts(MountInfo.MountType.QOS);
                    mountIndex = mountFiles.indexOf(file);

                    checkIndex(mountIndex, mountFiles.size() -1, direction);
                    newPriority = direction.equalsIgnoreCase("UP") ? mountIndex -1 : mountIndex +1;
                    mount.setMountPriority(file, newPriority, MountInfo.MountType.QOS);
                    break;
                // Mount types without a case here are refused with 400.
                default:
                    throw newException(Response.Status.BAD_REQUEST, "Unsupported mount type: " + type);
            }
        } catch (FlowStoreException e) {
            String msg = "Unable to change the mount priority to " + newPriority + ".";
            LOGGER.error(msg, e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, msg);
        }
    }

     /**
      * lastIndex is size minus 1, so with a single mount the index is both first and last and
      * either direction is refused. A negative index means indexOf found no equal File in the list
      * and gives 400; the two edge moves give 500.
      */
     private void checkIndex(int index, int lastIndex , String direction) {
        ValidationUtils.checkNull(direction);

        if (index < 0) {
            throw newException(Response.Status.BAD_REQUEST, "Mount directory is not added");
        }

        if (index == 0 && direction.equalsIgnoreCase("UP")) {
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Cannot move first mount up.");
        }

        if (index == lastIndex && direction.equalsIgnoreCase("DOWN")) {
            throw  newException(Response.Status.INTERNAL_SERVER_ERROR, "Cannot move last mount down.");
        }
    }

    /**
     * Reads the full mount list from FlowStoreMount on each call, with no caching, so
     * addMountedDataDirectory fetches it twice. A FlowStoreException aborts the request with 500.
     */
    private List<ServerMountInfo> getAllMounts() {
        try {
            return remoteServerServices.getFlowStoreMount().getAllMounts();
        } catch (FlowStoreException e) {
            LOGGER.error("Unable to get directories of flow store", e);
            throw newException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to get directories of flow store");
        }
    }

    /**
     * A linear scan returns the first mount whose id equals the argument, or null. Each caller
     * turns null into its own 404.
     */
    private ServerMountInfo getMount(String id) {
        List<ServerMountInfo> mounts = getAllMounts();
        ServerMountInfo serverMountInfo = null;
        for (ServerMountInfo mountInfo : mounts) {
            if (mountInfo.getId().equals(id)) {
                serverMountInfo = mountInfo;
                break;
            }
        }
        return serverMountInfo;
    }

    /**
     * Response body for the all-nodes statistics endpoint. The list must be non-null and is stored
     * as an immutable copy; requestTime is not checked.
     */
    private static class MultipleNodeStatisticsResponse {

        private final String requestTime;
        private final List<NodeStatisticsResponse> nodeStatistics;

        public MultipleNodeStatisticsResponse(String requestTime, List<NodeStatisticsResponse> nodeStatistics) {
            ValidationUtils.checkNull(nodeStatistics);
            this.requestTime = requestTime;
            this.nodeStatistics = CollectionUtils.toImmutableList(nodeStatistics);
        }

        public String getRequestTime() {
            return requestTime;
        }

        public List<NodeStatisticsResponse> getNodeStatistics() {
            return nodeStatistics;
        }
    }

    private JsonRestApiException newException(Response.Status status, String message) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
                .path(UriBuilder.fromResource(SystemDashboardController.class).build().getPath())
                .build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }

    /**
     * Per-node statistics body. The node id is given as its UUID string, and samples are keyed by
     * time strings instead of numbers.
     */
    private static class NodeStatisticsResponse {

        private final String nodeId;
        private final Map<String, NodeStatsWithStatus> statistics;

        public NodeStatisticsResponse(NodeId nodeId, Map<Long, NodeStatsWithStatus> nodeStatsSamplesMap) {
            ValidationUtils.checkNull(nodeId);
            ValidationUtils.checkNull(nodeStatsSamplesMap);

            this.nodeId = nodeId.getUuid().toString();
            ImmutableMapBuilder<String, NodeStatsWithStatus> nodeStatsSamplesMapBuilder = new ImmutableMapBuilder<>(true);
            // Each epoch-millis key becomes an ISO-8601 instant string via Instant.ofEpochMilli.
            // For example, 1500 maps to the instant 1.5 seconds after the epoch. The frozen map is
            // what getStatistics returns.
            nodeStatsSamplesMap.forEach((timestamp, nodeStatsSampleMap) ->
                    nodeStatsSamplesMapBuilder.put(Instant.ofEpochMilli(timestamp).toString(), nodeStatsSampleMap));
            this.statistics = nodeStatsSamplesMapBuilder.freeze();
        }

        public String getNodeId() {
            return nodeId;
        }

        public Map<String, NodeStatsWithStatus> getStatistics() {
            return statistics;
        }
    }

    /**
     * Shared by the backup listing. A null file fails the null check with the given message
     * instead of yielding an entry.
     */
    private ServerConfigBackupResponse convertToServerConfigBackupResponse(File file) {
        ValidationUtils.checkNull(file, "File is null");

        return new ServerConfigBackupResponse(file.getAbsolutePath(), file.getName(), file.lastModified(), file.length());
    }
}
