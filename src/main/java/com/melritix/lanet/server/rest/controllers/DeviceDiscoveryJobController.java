/*
 * Serves REST endpoints under /deviceDiscovery that list, inspect and cancel device discovery
 * jobs, and start new ones from a seed device, a plain IP range list, per-site IP ranges, or the
 * apicem and viptela integrations. Each start endpoint first resolves the requested node through
 * getNodeInfoFromNodeIdString, which rejects nodes that are unknown or not STARTED. It then turns
 * the request's credentials into SNMP settings or a settings spec, hands a params object to the
 * injected DeviceDiscoveryManager, and answers 201 Created with a results URL built by
 * getJobUrlString. Manager exceptions become JSON errors with status 400, 409 or 500 via ApiUtils.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpecUtils;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialStoreConnectionSettingsSpec;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreConverter;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BooleanParam;
import com.melritix.lanet.server.rest.parameters.DeviceDiscoveryJobStatusParam;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.DnacDeviceDiscoveryRequest;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.SiteIpRangesParam;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.StartIpRangeDeviceDiscoveryRequest;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.StartSeedDeviceJobRequest;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.StartSiteIpRangeDeviceDiscoveryRequest;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.StartViptelaDiscoveryRequest;
import com.melritix.lanet.server.rest.requests.deviceDiscovery.TypedSnmpCredentialRequest;
import com.melritix.lanet.server.rest.requests.snmp.SnmpCredentialRequest;
import com.melritix.lanet.server.rest.resources.DeviceDiscoveryJobResource;
import com.melritix.lanet.server.rest.responses.deviceDiscovery.DeviceDiscoveryJobResponse;
import com.melritix.lanet.server.rest.responses.deviceDiscovery.InProgressDiscoveredDeviceResponse;
import com.melritix.lanet.server.rest.responses.deviceDiscovery.JobCreatedResponse;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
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
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every endpoint is limited to callers holding DISCOVER_DEVICE. getUser, inherited from
 * AuthenticatedController, selects the jobs that are listed and is passed to the manager with
 * every job that is started.
 */
@Api(value = "/deviceDiscovery", description = "Control device discovery jobs")
@Path("/deviceDiscovery")
public class DeviceDiscoveryJobController extends AuthenticatedController {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Used both to build job URLs and to attach request context to every error created through
   * ApiUtils.
   */
  @Context
  private UriInfo uriInfo;
  @Context
  private DeviceDiscoveryManager deviceDiscoveryManager;
  @Context
  private RemoteServerServices remoteServerServices;
  @Context
  private ConnectionSettingsManager connectionSettingsManager;
  @Context
  private SnmpCredentialsStoreManager snmpCredentialsStoreManager;
  /**
   * Source of the known devices per node and of each device's settings and info, read only by the
   * re-discovery validation path.
   */
  @Context
  private SdfConfigManager configManager;

  @GET
  @Path("jobs")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "See all jobs regardless of their current status")
  @CapabilitiesAllowed({Capability.DISCOVER_DEVICE})
  public List<DeviceDiscoveryJobResponse> getAllJobs(
      @ApiParam(value = "Get jobs with only this status", name = "status") @QueryParam(value = "status") DeviceDiscoveryJobStatusParam jobStatus,
      @Context SecurityContext sc) {

    List<DeviceDiscoveryJobResource> jobResources = new ArrayList<>();
    jobResources.addAll(deviceDiscoveryManager.getJobsForUser(getUser(), true));

    Stream<DeviceDiscoveryJobResource> jobResourceStream = jobResources.stream();
    // filter to only statusParam if present
    if (jobStatus != null) {
      // A missing status query parameter arrives as null, which skips the filter so every job of
      // the user is returned.
      jobResourceStream = jobResourceStream.filter(jobResource -> jobResource.getStatus().equals(jobStatus.getValue()));
    }

    return jobResourceStream.map(jobResource -> new DeviceDiscoveryJobResponse(jobResource, getJobUrlString(uriInfo, jobResource.getJobId())))
        .collect(Collectors.toList());
  }

  @GET
  @ApiOperation(value = "See status of a particular job, optionally see partial results using query param")
  @Path("jobs/{jobId}")
  @Produces(MediaType.APPLICATION_JSON)
  @CapabilitiesAllowed({Capability.DISCOVER_DEVICE})
  public DeviceDiscoveryJobResponse getDeviceDiscoveryJobs(
      @ApiParam(value = "The jobId. JobId is returned by the server upon creation of the job.", required = true) @PathParam("jobId") String jobIdString,
      @ApiParam(value = "An optional parameter to include the results (even partial results) in the response", required = false, defaultValue = "false") @QueryParam(value = "includeResults") BooleanParam includeResults) {

    // check to see if jobId is valid uuid
    UUID jobId;
    try {
      // UUID.fromString throws IllegalArgumentException for malformed text, which is reported as
      // 400 before any lookup happens.
      jobId = UUID.fromString(jobIdString);
    } catch (IllegalArgumentException ex) {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid jobId", uriInfo);
    }

    Optional<DeviceDiscoveryJobResource> jobInfo = deviceDiscoveryManager.findJob(jobId);
    if (jobInfo.isPresent()) {
      DeviceDiscoveryJobResponse response = new DeviceDiscoveryJobResponse(jobInfo.get(), uriInfo.getAbsolutePath().getPath() + "/results");

      // An absent includeResults parameter counts as false, so results are only fetched on an
      // explicit true.
      if (includeResults != null && includeResults.getValue()) {
        List<DeviceModel> partialResults = deviceDiscoveryManager.getInProgressJobResults(jobId);
        // A null list from the manager leaves the response's results unset rather than setting an
        // empty list.
        if (partialResults != null) {
          List<InProgressDiscoveredDeviceResponse> inProgressDevices = partialResults.stream()
              .map(InProgressDiscoveredDeviceResponse::new)
              .collect(Collectors.toList());
          response.setResults(inProgressDevices);
        }
      }

      return response;
    } else {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Could not find job", uriInfo);
    }
  }


  @PUT
  @Path("jobs/{jobId}/cancel")
  @ApiOperation(value = "Cancel a job.")
  @CapabilitiesAllowed({Capability.DISCOVER_DEVICE})
  public Response cancelDiscoveryJob(
      @ApiParam(value = "The jobId. JobId is returned by the server upon creation of the job.", required = true) @PathParam("jobId") String jobIdString) {

    // check to see if jobId is valid uuid
    UUID jobId;
    try {
      jobId = UUID.fromString(jobIdString);
    } catch (IllegalArgumentException ex) {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid jobId", uriInfo);
    }

    Optional<DeviceDiscoveryJobResource> jobInfo = deviceDiscoveryManager.findJob(jobId);
    if (jobInfo.isPresent()) {
      deviceDiscoveryManager.cancelJob(jobInfo.get().getJobId());
      return Response.accepted().build();
    } else {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Add a new device discovery job using the seed device method", response = JobCreatedResponse.class)
  @Path("/start/seedDevice")
  @CapabilitiesAllowed({Capability.DISCOVER_DEVICE})
  public Response addDeviceDiscoveryJob(@ApiParam(value = "Params to start a job", required = true) StartSeedDeviceJobRequest requestParams) {

    // allow admin to pick which node the job should run on
    NodeInfo nodeInfo = getNodeInfoFromNodeIdString(remoteServerServices, requestParams.getNodeId(), uriInfo);

    // With type "default" this yields every stored profile, and fails with 400 when the store is
    // empty; any other type yields a single converted credential.
    List<SnmpConnectionSettings> multipleSnmpConnectionSettings = getMultipleSnmpConnectionSettingsFromRequest(requestParams.getsnmpCredential());

    try {
      DiscoveryManager.NextHopDiscoveryParams params = new DiscoveryManager.NextHopDiscoveryParams(nodeInfo.getNodeId(),
          requestParams.getSeedDeviceIp(), requestParams.getNumberOfHops(), multipleSnmpConnectionSettings);

      DeviceDiscoveryJobResource jobResource = deviceDiscoveryManager.startSeedDeviceJob(params, nodeInfo, getUser());

      String urlString = getJobUrlString(uriInfo, jobResource.getJobId()) + "/results";

      return Response
          .created(UriBuilder.fromPath(urlString).build())
          .entity(new JobCreatedResponse(jobResource.getJobId().toString(), urlString,
              new DeviceDiscoveryJobResponse(jobResource, urlString)))
          .build();
    } catch (DeviceDiscoveryManager.DiscoveryInProgressException e) {
      // The manager signals a discovery already running with this exception, mapped to 409 so the
      // client knows to retry later.
      throw ApiUtils.createRestApiException(Response.Status.CONFLICT, "Discovery is already in progress. Try again later.", uriInfo);
    } catch (NodeUnavailableException e) {
      // The node passed the STARTED check earlier but can still be unreachable when the job is
      // handed off; that case is reported as 500.
      throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Requested node not available", uriInfo);
    }
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Add a new device discovery job using the ip range method", response = JobCreatedResponse.class)
  @Path("/start/ipRange")
  @CapabilitiesAllowed({Capability.DISCOVER_DEVICE})
  public Response addDeviceDiscoveryJob(@ApiParam(value = "Params to start a job", required = true) StartIpRangeDeviceDiscoveryRequest requestParams) {

    // allow admin to pick which node the job should run on
    NodeInfo nodeInfo = getNodeInfoFromNodeIdString(remoteServerServices, requestParams.getNodeId(), uriInfo);

    // initially set to empty list
    List<SnmpConnectionSettings> multipleSnmpConnectionSettings = Collections.emptyList();

    // Any ParseException raised inside this block, such as from an unparsable range string,
    // becomes 400 "Failed to parse one or more of the ip strings".
    try {

      List<SiteIpRangesResource> siteIpRanges = new ArrayList<>();
      List<String> siteIpRangeStrings = requestParams.getIpRangeStrings();
      SiteIpRangesResource.Builder builder = new SiteIpRangesResource.Builder().setName("")
          .setIpRangeStrings(siteIpRangeStrings);
      siteIpRanges.add(builder.build());
      List<DeviceModel> previousDeviceModels = new ArrayList<>();

      // For identification types other than DISCOVERY, existing devices are identified again:
      // their current models are collected and the credential list stays empty. For DISCOVERY the
      // credentials come from the request instead, so exactly one of the two lists is filled.
      if (requestParams.getDeviceIdentificationType() != DiscoveryManager.DeviceIdentificationType.DISCOVERY) {
        previousDeviceModels = validateAndGetDeviceModels(siteIpRanges, nodeInfo);
      } else {
        multipleSnmpConnectionSettings = getMultipleSnmpConnectionSettingsFromRequest(requestParams.getSnmpCredential());
      }

      DiscoveryManager.RangeDiscoveryParams params = new DiscoveryManager.RangeDiscoveryParams(nodeInfo.getNodeId(),
          multipleSnmpConnectionSettings, siteIpRanges,
          requestParams.getDeviceIdentificationType());

      // previousDeviceModels stays an empty list in the DISCOVERY case; the manager receives it
      // either way.
      DeviceDiscoveryJobResource jobResource = deviceDiscoveryManager.startIpRangeJob(params, previousDeviceModels, nodeInfo, getUser());

      String urlString = getJobUrlString(uriInfo, jobResource.getJobId()) + "/results";

      return Response
          .created(UriBuilder.fromPath(urlString).build())
          .entity(new JobCreatedResponse(jobResource.getJobId().toString(), urlString,
              new DeviceDiscoveryJobResponse(jobResource, urlString)))
          .build();
    } catch (ParseException e) {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Failed to parse one or more of the ip strings", uriInfo);
    } catch (DeviceDiscoveryManager.DiscoveryInProgressException e) {
      throw ApiUtils.createRestApiException(Response.Status.CONFLICT, "Discovery is already in progress. Try again later.", uriInfo);
    } catch (NodeUnavailableException e) {
      throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Requested node not available", uriInfo);
    }
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Add a new device discovery job using the ip range method", response = JobCreatedResponse.class)
  @Path("/start/siteIpRange")
  @CapabilitiesAllowed({Capability.DISCOVER_DEVICE})
  public Response addDeviceDiscoveryJob(@ApiParam(value = "Params to start a job", required = true) StartSiteIpRangeDeviceDiscoveryRequest requestParams) {

    // allow admin to pick which node the job should run on
    NodeInfo nodeInfo = getNodeInfoFromNodeIdString(remoteServerServices, requestParams.getNodeId(), uriInfo);

    // initially set to empty list
    List<SnmpConnectionSettings> multipleSnmpConnectionSettings = Collections.emptyList();

    try {

      // process site ip range request and convert to SiteIpRangesResource
      List<SiteIpRangesResource> siteIpRanges = processSiteIpRangeDeviceDiscoveryRequest(requestParams);

      List<DeviceModel> previousDeviceModels = new ArrayList<>();

      if (requestParams.getDeviceIdentificationType() != DiscoveryManager.DeviceIdentificationType.DISCOVERY) {
        // Validation covers every site's ranges together, so a single unknown address in any site
        // rejects the whole request with 400.
        previousDeviceModels = validateAndGetDeviceModels(siteIpRanges, nodeInfo);
      } else {
        multipleSnmpConnectionSettings = getMultipleSnmpConnectionSettingsFromRequest(requestParams.getSnmpCredential());
      }

      DiscoveryManager.RangeDiscoveryParams params = new DiscoveryManager.RangeDiscoveryParams(nodeInfo.getNodeId(),
          multipleSnmpConnectionSettings, siteIpRanges,
          requestParams.getDeviceIdentificationType());

      DeviceDiscoveryJobResource jobResource = deviceDiscoveryManager.startIpRangeJob(params, previousDeviceModels, nodeInfo, getUser());

      String urlString = getJobUrlString(uriInfo, jobResource.getJobId()) + "/results";

      return Response
          .created(UriBuilder.fromPath(urlString).build())
          .entity(new JobCreatedResponse(jobResource.getJobId().toString(), urlString,
              new DeviceDiscoveryJobResponse(jobResource, urlString)))
          .build();
    } catch (ParseException e) {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Failed to parse one or more of the ip strings", uriInfo);
    } catch (DeviceDiscoveryManager.DiscoveryInProgressException e) {
      throw ApiUtils.createRestApiException(Response.Status.CONFLICT, "Discovery is already in progress. Try again later.", uriInfo);
    } catch (NodeUnavailableException e) {
      throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Requested node not available", uriInfo);
    }

  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/start/apicem")
  @ApiOperation(value = "Synchronously runs an apicem discovery", response = JobCreatedResponse.class)
  @CapabilitiesAllowed({Capability.DISCOVER_DEVICE})
  public Response startApicEmJob(@ApiParam(value = "Params required to start the job", required = true) DnacDeviceDiscoveryRequest startRequest) {
    // allow admin to pick which node the job should run on
    NodeInfo nodeInfo = getNodeInfoFromNodeIdString(remoteServerServices, startRequest.getNodeId(), uriInfo);

    try {
      SnmpConnectionSettingsSpec snmpConnectionSettingsSpec;
      // Without a credential in the request, the credential-store spec instance is used, so
      // discovery falls back to the stored profiles.
      if (startRequest.getSnmpCredential() != null) {
        try {
          snmpConnectionSettingsSpec = SnmpConnectionSettingsSpecUtils.getSpecFromRequest(startRequest.getSnmpCredential(), connectionSettingsManager, snmpCredentialsStoreManager);

        } catch (IllegalStateException e) {
          // IllegalStateException from spec resolution is reported as 409 and
          // IllegalArgumentException as 400; both keep the utility's message as the error text.
          throw ApiUtils.createRestApiException(Response.Status.CONFLICT, e.getMessage(), uriInfo);
        } catch (IllegalArgumentException e) {
          throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }
      } else {
        snmpConnectionSettingsSpec = SnmpCredentialStoreConnectionSettingsSpec.getInstance();
      }

      DeviceDiscoveryJobResource jobResource = deviceDiscoveryManager.runApicEmJob(nodeInfo, snmpConnectionSettingsSpec, getUser());

      String urlString = getJobUrlString(uriInfo, jobResource.getJobId()) + "/results";

      return Response
          .created(UriBuilder.fromPath(urlString).build())
          .entity(new JobCreatedResponse(jobResource.getJobId().toString(), urlString,
              new DeviceDiscoveryJobResponse(jobResource, urlString)))
          .build();
    } catch (ApicEmManagerImpl.ApicEmNotConfiguredException e) {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No DNAC configured.", uriInfo);
    } catch (DeviceDiscoveryManager.DiscoveryInProgressException e) {
      throw ApiUtils.createRestApiException(Response.Status.CONFLICT, "Discovery is already in progress. Try again later.", uriInfo);
    } catch (JsonRestApiException e) {
      // Rethrowing here keeps the 400 and 409 errors created above from being caught by the
      // generic Exception handler below and turned into 500.
      throw e;
    } catch (Exception e) {
      // The full exception is logged server-side, while the client only gets a generic message.
      LOGGER.error("Problem with running DNAC Discovery", e);
      throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Internal error with running DNAC discovery", uriInfo);
    }
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/start/viptela")
  @ApiOperation(value = "Synchronously runs an Viptela discovery", response = JobCreatedResponse.class)
  @CapabilitiesAllowed({Capability.DISCOVER_DEVICE})
  public Response startViptelaJob(@ApiParam(value = "Params required to start the job", required = true) StartViptelaDiscoveryRequest startRequest) {
    // allow admin to pick which node the job should run on
    NodeInfo nodeInfo = getNodeInfoFromNodeIdString(remoteServerServices, startRequest.getNodeId(), uriInfo);
    SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = getSnmpConnectionSettingsSpecFromRequest(startRequest.getsnmpCredential(), connectionSettingsManager, snmpCredentialsStoreManager, uriInfo);

    try {
      List<String> ipRangeStrings = startRequest.getIpRangeStrings();
      Map<String, String> viptelaSiteIdToNxSiteNameMap = startRequest.getViptelaSiteIdToNxSiteNameMap();

      // Any exception from parsing that none of the handlers below names falls into the generic
      // catch and is answered as 500.
      List<IpAddressRange> ipAddressRanges = IpUtils.parseAddressOrRangeStringList(ipRangeStrings);

      // An empty range list is rejected before the manager is called. The JsonRestApiException
      // catch below lets this 400 through unchanged.
      if (ipAddressRanges.isEmpty()) {
        throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No management IP range.", uriInfo);
      }

      // run viptela discovery step
      DeviceDiscoveryJobResource jobResource = deviceDiscoveryManager.runViptelaJob(nodeInfo, getUser(),
          snmpConnectionSettingsSpec, ipAddressRanges, viptelaSiteIdToNxSiteNameMap);

      String urlString = getJobUrlString(uriInfo, jobResource.getJobId()) + "/results";

      return Response
          .created(UriBuilder.fromPath(urlString).build())
          .entity(new JobCreatedResponse(jobResource.getJobId().toString(), urlString,
              new DeviceDiscoveryJobResponse(jobResource, urlString)))
          .build();
    } catch (ViptelaConfigManager.ViptelaNotConfiguredException e) {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No Viptela configured.", uriInfo);
    } catch (DeviceDiscoveryManager.DiscoveryInProgressException e) {
      throw ApiUtils.createRestApiException(Response.Status.CONFLICT, "Discovery is already in progress. Try again later.", uriInfo);
    } catch (JsonRestApiException e) {
      // Keeps the 400 for a missing range list, and any other API error, from being re-wrapped as
      // 500 by the generic handler.
      throw e;
    } catch (Exception e) {
      LOGGER.error("Problem with running Viptela Discovery", e);
      throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Internal error with running Viptela discovery", uriInfo);
    }
  }

  /**
   * Flattens the nested ranges of every site into one address list. For each range entry only its
   * getIpv4Address value is formatted and parsed again as an IpAddress, so each entry adds at most
   * one address, not every address it spans. Entries that fail to parse are logged and skipped, so
   * the result can be shorter than the number of entries.
   */
  private static List<IpAddress> parseSiteIpRangesToIpAddresses(List<SiteIpRangesResource> siteIpRanges) {
    ValidationUtils.checkNull(siteIpRanges);

    List<IpAddress> ipAddresses = new ArrayList<>();
    siteIpRanges.forEach(siteIpRangesResource -> siteIpRangesResource.getIpRanges()
        .forEach(ipAddressRanges -> ipAddressRanges.forEach(ipAddressRange -> {
          try {
            ipAddresses.add(IpAddress.parse(ipAddressRange.getIpv4Address().format()));
          } catch (ParseException e) {
            LOGGER.error(String.format("Unable to parse the ip address from the given site IP range: %s",
                ipAddressRange.getIpv4Address()));
          }
        })));
    return ipAddresses;
  }

  /**
   * Requires every requested address to match a device already known on the chosen node, and
   * returns the current model of each match. Example: requested [A, B] with only A known gives
   * existingIpAddresses [A] and a set difference of {B}, so the request fails with 400 naming B.
   * When two known devices share a requested address, both of their models are returned.
   */
  private List<DeviceModel> validateAndGetDeviceModels(List<SiteIpRangesResource> siteIpRanges, NodeInfo nodeInfo) {

    ValidationUtils.checkAllNull(siteIpRanges, nodeInfo);

    List<IpAddress> ipAddresses = parseSiteIpRangesToIpAddresses(siteIpRanges);

    // The outer map is keyed by node id; a node with no entry gives null here, and that case is
    // handled together with an empty map.
    Map<DeviceSerial, DeviceInfo> deviceInfos = configManager.getNodeDeviceInfoMap().get(nodeInfo.getNodeId());

    if (deviceInfos == null || deviceInfos.isEmpty()) {
      // A node without known devices cannot be re-identified, so the request is rejected before
      // any address comparison.
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "No Devices Existing for re-discovery", uriInfo);
    }

    // keep only the known devices whose address is among the requested ip addresses
    List<DeviceInfo> existingDeviceInfos = deviceInfos.values().stream().filter(deviceInfo -> ipAddresses.contains(deviceInfo.getAddress())).collect(Collectors.toList());

    List<IpAddress> existingIpAddresses = new ArrayList<>();
    List<DeviceModel> previousDeviceModels = new ArrayList<>();

    existingDeviceInfos.forEach(deviceInfo -> {
      existingIpAddresses.add(deviceInfo.getAddress());
      previousDeviceModels.add(getDeviceModel(deviceInfo.getSerial()));
    });
    // Requested addresses minus found ones; anything left has no known device behind it.
    Set<IpAddress> nonExistIpAddresses = CollectionUtils.setDifference(ipAddresses, existingIpAddresses);

    if (!nonExistIpAddresses.isEmpty()) {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST,
          String.format("The devices does not exist with these ip addresses %s", nonExistIpAddresses), uriInfo);
    }

    return previousDeviceModels;
  }

  /**
   * Builds an editable model for one known device. It combines the config manager's settings and
   * info with the SNMP spec and effective CLI settings held by connectionSettingsManager into a
   * DeviceConfig, then passes it to buildModelToEditOrConfigure.
   */
  private DeviceModel getDeviceModel(DeviceSerial deviceSerial) {
    ValidationUtils.checkNull(deviceSerial);

    DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
    DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);

    SnmpConnectionSettingsSpec snmpConnectionSettingsSpec = connectionSettingsManager.getSnmpConnectionSettingsSpec(deviceSerial);

    CliConnectionSettings effectiveMonitorCliSettings = connectionSettingsManager.getEffectiveCliConnectionSettings(deviceSerial);
    CliConnectionSettings effectiveConfigureCliSettings = connectionSettingsManager.getEffectiveCliConnectionSettings(deviceSerial);

    DeviceConfig deviceConfig = new DeviceConfig(deviceInfo, deviceSettings,
        effectiveMonitorCliSettings, effectiveConfigureCliSettings,
        snmpConnectionSettingsSpec);

    return DeviceModel.buildModelToEditOrConfigure(deviceConfig);
  }

  /**
   * Type "default", compared without regard to case, expands to the settings of every stored SNMP
   * profile and fails with 400 when none exist. Any other type is read as one explicit credential:
   * getCredential is cast to SnmpCredentialRequest and converted, giving a one-element list.
   */
  private List<SnmpConnectionSettings> getMultipleSnmpConnectionSettingsFromRequest(TypedSnmpCredentialRequest snmpCredentialRequest) {
    List<SnmpConnectionSettings> configuredSnmpConnectionSettings = new ArrayList<>();

    if (snmpCredentialRequest.getType().equalsIgnoreCase("default")) {
      configuredSnmpConnectionSettings.addAll(snmpCredentialsStoreManager.getAllProfiles().stream()
          .map(ConfiguredSnmpConnectionSettings::getSettings)
          .collect(Collectors.toList()));
      if (configuredSnmpConnectionSettings.isEmpty()) {
        throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Default snmp credentials have not been set", uriInfo);
      }
    } else {
      configuredSnmpConnectionSettings.add(SnmpCredentialsStoreConverter.convertBasicRequest((SnmpCredentialRequest) snmpCredentialRequest.getCredential()));
    }
    return configuredSnmpConnectionSettings;
  }

  /**
   * Wraps SnmpConnectionSettingsSpecUtils.getSpecFromRequest so that an IllegalArgumentException
   * becomes a 400 carrying its message; other exceptions pass through unchanged.
   */
  public static SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpecFromRequest(TypedSnmpCredentialRequest snmpCredentialRequest,
      ConnectionSettingsManager connectionSettingsManager,
      SnmpCredentialsStoreManager snmpCredentialsStoreManager, UriInfo uriInfo) {

    try {
      return SnmpConnectionSettingsSpecUtils.getSpecFromRequest(snmpCredentialRequest, connectionSettingsManager, snmpCredentialsStoreManager);

    } catch (IllegalArgumentException e) {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
    }
  }

  @NotNull
  private static NodeInfo getNodeInfoFromNodeIdString(RemoteServerServices remoteServerServices, String nodeIdString, UriInfo uriInfo) throws JsonRestApiException {
    // allow admin to pick which node the job should run on
    List<NodeInfo> nodeInfos = remoteServerServices.getNodeManager().getNodeInfos();

    NodeInfo nodeInfo = nodeInfos.stream().filter(info -> info.getNodeId().getUuid().toString().equals(nodeIdString))
        .findFirst()
        .orElse(null);

    if (nodeInfo == null) {
      throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "NodeId does not exist", uriInfo);
    }

    if (nodeInfo.getState() != NodeState.STARTED) {
      throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, String.format("Node %s is not in state STARTED", nodeInfo.getName()), uriInfo);
    }
    return nodeInfo;
  }

  /**
   * Merges request entries that share a site name and converts them into resources. Example:
   * [(null,{r2}), (S,{r1}), (S,{r3}, data center)] merges into [(null,{r2}), (S,{r1,r3}, data
   * center)], then the null entry moves to the end, giving resources named S and "". Names are
   * compared before trimming, so "S" and "S " stay separate sites.
   */
  private List<SiteIpRangesResource> processSiteIpRangeDeviceDiscoveryRequest(StartSiteIpRangeDeviceDiscoveryRequest requestParams) throws ParseException {
    List<String> siteNames = new ArrayList<>();
    List<SiteIpRangesParam> processedParams = new ArrayList<>();
    List<SiteIpRangesParam> siteIpRangesParams = requestParams.getSiteIpRanges();

    int noSiteIndex = -1;
    for (SiteIpRangesParam siteIpRangesParam : siteIpRangesParams) {
      String siteName = siteIpRangesParam.getSiteName();
      // ArrayList.indexOf uses equals and also finds null, so later entries without a site name
      // merge into the first one as well.
      int existingIndex = siteNames.indexOf(siteName);
      if (existingIndex >= 0) {
        // The merge changes the first matching request object in place: it keeps that object's
        // site id and replaces its ranges with the union.
        SiteIpRangesParam processedParam = processedParams.get(existingIndex);
        Set<String> ipRanges = processedParam.getIpRanges();
        Set<String> ipRanges2 = siteIpRangesParam.getIpRanges();
        // Ranges are united in a HashSet, which drops duplicates but loses the request's order.
        Set<String> ipRangesSet = new HashSet<>();
        ipRangesSet.addAll(ipRanges);
        ipRangesSet.addAll(ipRanges2);
        processedParam.setIpRanges(ipRangesSet);
        // The data-center flag ends up true when any entry for the site sets it; a later false
        // never clears it.
        if (siteIpRangesParam.getIsDataCenter()) {
          processedParam.setIsDataCenter(true);
        }
      } else {
        // Record if no site entry exists
        if (siteName == null) {
          // Set only when the first entry without a site name is added, because later ones merge
          // into it and never reach this branch.
          noSiteIndex = siteNames.size();
        }
        siteNames.add(siteName);
        processedParams.add(siteIpRangesParam);
      }
    }
    // Move no site entry to the end of the list
    if (noSiteIndex >= 0) {
      // Removing by index and appending keeps the relative order of every other site.
      SiteIpRangesParam noSite = processedParams.remove(noSiteIndex);
      processedParams.add(noSite);
    }

    // Convert params to resources
    List<SiteIpRangesResource> siteIpRanges = new ArrayList<>();
    for (SiteIpRangesParam siteIpRangesParam : processedParams) {
      // The list follows the set's iteration order, not the order in the request.
      List<String> ipRangesString = new ArrayList<>(siteIpRangesParam.getIpRanges());
      // A missing site name becomes an empty name; other names are trimmed only here, after
      // merging.
      String siteName = (siteIpRangesParam.getSiteName() == null) ? "" : siteIpRangesParam.getSiteName().trim();
      SiteIpRangesResource.Builder builder = new SiteIpRangesResource.Builder().setName(siteName)
          .setIsDataCenter(siteIpRangesParam.getIsDataCenter())
          .setIpRangeStrings(ipRangesString);
      // The id is set only when the request supplied one, so the builder's own default applies
      // otherwise.
      if (siteIpRangesParam.getSiteId() != null) {
        builder = builder.setId(siteIpRangesParam.getSiteId());
      }
      siteIpRanges.add(builder.build());
    }
    return siteIpRanges;
  }

  private static String getJobUrlString(UriInfo uriInfo, UUID jobID) {
    // Adds no separator between the parts, so the URL is well-formed only when the base URI ends
    // with "/", giving <base>deviceDiscovery/jobs/<id>.
    return uriInfo.getBaseUri().toString() + "deviceDiscovery/jobs/" + jobID.toString();
  }
}
