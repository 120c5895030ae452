/*
 * Serves a POST search that returns the devices visible to the caller which carry the Omni tag,
 * each optionally with Peek cross-launch link info. The request body and its parts are optional:
 * it may hold a device filter and a link description whose concrete class Jackson picks from the
 * sibling linkInfoType property. Matching serials come from DevicesSearchControllerUtils and are
 * narrowed to Omni-tagged ones. They are then built into device resources without interfaces and
 * copied field by field into DeviceResponse objects. When link info is present and a device has an
 * address, generateLinkInfo builds a packet inspection source field from that address, the end
 * time and a filter made from the parsed flow details.
 */
package com.melritix.lanet.server.rest.controllers;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.UDEPCapacityServiceImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.rest.requests.DeviceSearchFilerRequest;
import com.melritix.lanet.server.rest.resources.DeviceResource;
import com.melritix.lanet.server.rest.resources.DeviceResourceFactory;
import com.melritix.lanet.server.rest.responses.DeviceResponse;
import com.melritix.lanet.server.rest.responses.DevicesResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Api(value = "/devices/search/peek", description = "For retrieving all Omni devices registered to LiveNX and generate cross launch links for them")
@Path("/devices/search/peek")
public class PeekDeviceSearchController extends AuthenticatedController {

	/**
	 * Used both by the device search and by the resource factory.
	 */
	@Context
	SdfConfigManager configManager;
	/**
	 * Supplies the historical device info service and the user account manager for the search.
	 */
	@Context
	RemoteServerServices remoteServerServices;

	@Context
	FlexSearchStringDeviceResolver deviceResolver;

	/**
	 * Used for the Omni tag check, the capacity service and resource building.
	 */
	@Context
	UserDefinedEntityProperties userDefinedEntityProperties;

	@Context
	HierarchyMonitorModel hierarchyModel;

	@Context
	ServerGroupService groupService;

	// Request body: device filter plus optional Peek link info
	private static class PeekRequest {
		DeviceSearchFilerRequest filter;
		/**
		 * Names which subtype linkInfo holds; the JsonTypeInfo on linkInfo reads it as an external
		 * property.
		 */
		String linkInfoType;

		/**
		 * With EXTERNAL_PROPERTY the discriminator sits beside linkInfo in the request object, not
		 * inside it. For example, "directional" yields DirectionalLinkInfoRequest and
		 * "biDirectional" yields BiDirectionalLinkInfoRequest.
		 */
		@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "linkInfoType")
		@JsonSubTypes({ @JsonSubTypes.Type(value = DirectionalLinkInfoRequest.class, name = "directional"), @JsonSubTypes.Type(value = BiDirectionalLinkInfoRequest.class, name = "biDirectional") })
		LinkInfoRequest linkInfo;

		public PeekRequest() {
		}

		public DeviceSearchFilerRequest getFilter() {
			return filter;
		}

		public String getLinkInfoType() {
			return linkInfoType;
		}

		public LinkInfoRequest getLinkInfo() {
			return linkInfo;
		}

		public void setFilter(DeviceSearchFilerRequest filter) {
			this.filter = filter;
		}

		public void setLinkInfoType(String linkInfoType) {
			this.linkInfoType = linkInfoType;
		}

		public void setLinkInfo(LinkInfoRequest linkInfo) {
			this.linkInfo = linkInfo;
		}
	}

	/**
	 * Only the end time is shared between the two subtypes; generateLinkInfo checks the concrete
	 * class to read the rest.
	 */
	@ApiModel(value = "LinkInfoRequest", subTypes = { DirectionalLinkInfoRequest.class, BiDirectionalLinkInfoRequest.class })
	public static interface LinkInfoRequest {
		// Read as epoch milliseconds and unboxed in generateLinkInfo, so it must be set whenever
		// link info is sent.
		Long getEndTime();
	}

	@ApiModel(parent = LinkInfoRequest.class)
	private static class DirectionalLinkInfoRequest implements LinkInfoRequest {
		String sourceIp;
		String destinationIp;
		Integer sourcePort;
		Integer destinationPort;
		String protocol;
		Long endTime;

		public DirectionalLinkInfoRequest() {
		}

		public String getSourceIp() {
			return sourceIp;
		}

		public String getDestinationIp() {
			return destinationIp;
		}

		public Integer getSourcePort() {
			return sourcePort;
		}

		public Integer getDestinationPort() {
			return destinationPort;
		}

		public String getProtocol() {
			return protocol;
		}

		public Long getEndTime() {
			return endTime;
		}

		public void setSourceIp(String sourceIp) {
			this.sourceIp = sourceIp;
		}

		public void setDestinationIp(String destinationIp) {
			this.destinationIp = destinationIp;
		}

		public void setSourcePort(Integer sourcePort) {
			this.sourcePort = sourcePort;
		}

		public void setDestinationPort(Integer destinationPort) {
			this.destinationPort = destinationPort;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public void setEndTime(Long endTime) {
			this.endTime = endTime;
		}
	}

	@ApiModel(parent = LinkInfoRequest.class)
	private static class BiDirectionalLinkInfoRequest implements LinkInfoRequest {
		String clientIp;
		String serverIp;
		Integer port;
		String protocol;
		Long endTime;

		public BiDirectionalLinkInfoRequest() {

		}

		public String getClientIp() {
			return clientIp;
		}

		public String getServerIp() {
			return serverIp;
		}

		public Integer getPort() {
			return port;
		}

		public String getProtocol() {
			return protocol;
		}

		public Long getEndTime() {
			return endTime;
		}

		public void setClientIp(String clientIp) {
			this.clientIp = clientIp;
		}

		public void setServerIp(String serverIp) {
			this.serverIp = serverIp;
		}

		public void setPort(Integer port) {
			this.port = port;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public void setEndTime(Long endTime) {
			this.endTime = endTime;
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Gets a Omni devices with Peek cross launch link info", response = DevicesResponse.class, responseContainer = "List")
	public DevicesResponse getPeekDevices(@ApiParam(value = "The information for filtering down the results via serial or flex search, and for generating link info for Peek cross launch", required = false) PeekRequest peekRequest) {
		List<DeviceResponse> deviceResponses = new ArrayList<DeviceResponse>();

		// Fetched once per request and used for the search, the resource build and nothing else.
		HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

		// The search is scoped to what this user may see.
		String username = getUsername();

		final DeviceSearchFilerRequest filter;

		// A missing body or a body without a filter falls back to a default-constructed filter
		// instead of failing.
		if ((peekRequest != null) && (peekRequest.getFilter() != null)) {
			filter = peekRequest.getFilter();
		} else {
			filter = new DeviceSearchFilerRequest();
		}

		// Stays null without a body, so no device gets link info.
		LinkInfoRequest linkInfo = null;

		if(peekRequest != null) {
			linkInfo = peekRequest.getLinkInfo();
		}

		Set<DeviceSerial> deviceSerials = DevicesSearchControllerUtils.getDevices(username, remoteServerServices.getUserAccountManager(), historicalDeviceInfoService, configManager, deviceResolver, filter);

		// Only serials carrying the Omni tag survive; every other match from the search is dropped
		// here.
		Set<DeviceSerial> flexFilteredSerials = deviceSerials.stream().filter(deviceSerial -> OmniHelperUtils.isOmniTaggedDevice(deviceSerial, userDefinedEntityProperties)).collect(Collectors.toSet());

		// Built per request over the same user-defined properties, then passed to the resource
		// factory.
		CapacityService capacityService = new UDEPCapacityServiceImpl(userDefinedEntityProperties);
		// IGNORE_ALL_INTERFACES keeps interface data out of the resources, so only device-level
		// fields are copied below.
		List<DeviceResource> deviceResources = DeviceResourceFactory.generateBulkResources(configManager, historicalDeviceInfoService, userDefinedEntityProperties, hierarchyModel, capacityService,
				groupService, null, flexFilteredSerials, DeviceResourceFactory.IGNORE_ALL_INTERFACES, true);

		for (DeviceResource resource : deviceResources) {
			DeviceResponse deviceResponse = new DeviceResponse();
			deviceResponse.setSerial(resource.getSerial().getSerialString());
			// Each optional resource field maps to null rather than failing when it is absent.
			deviceResponse.setAddress((resource.getAddress() != null) ? resource.getAddress().format() : null);
			deviceResponse.setSystemName(resource.getSystemName());
			deviceResponse.setHostName(resource.getHostName());
			deviceResponse.setNodeId((resource.getNodeId() != null) ? resource.getNodeId().getUuid().toString() : null);
			deviceResponse.setSite((resource.getSite() != null) ? resource.getSite().getDisplayName() : null);
			deviceResponse.setTags(resource.getTags() != null ? FunctionUtils.map(resource.getTags(), EntityTag::getDisplayName) : null);
			// Link info needs the device address as its host, so a device without an address is
			// returned with no link info even when one was requested.
			if(linkInfo != null && resource.getAddress() != null) {
				deviceResponse.setLinkInfo(generateLinkInfo(resource.getAddress().format(), linkInfo));
			}
			deviceResponses.add(deviceResponse);
		}

		DevicesResponse response = new DevicesResponse(deviceResponses);
		return response;
	}

	/**
	 * Both arguments must be non-null. The end time becomes an Instant, for example 1000 ms gives
	 * one second after the epoch. The filter is built according to the concrete request class.
	 */
	private PacketInspectionSourceField generateLinkInfo(String host, LinkInfoRequest linkInfoRequest) {
		ValidationUtils.checkNull(host);
		ValidationUtils.checkNull(linkInfoRequest);
		Instant end = Instant.ofEpochMilli(linkInfoRequest.getEndTime());

		// Stays empty if the request is neither subtype, so the field still carries host and end
		// time.
		String filter = "";

		if (linkInfoRequest instanceof DirectionalLinkInfoRequest) {
			DirectionalLinkInfoRequest request = (DirectionalLinkInfoRequest) linkInfoRequest;
			Ipv4Address sourceAddress = parseIpAddressOrNull(request.getSourceIp());
			Ipv4Address destinationAddress = parseIpAddressOrNull(request.getDestinationIp());
			StandardIpProtocol protocol = parseProtocolOrNull(request.getProtocol());

			// Source and destination ports are passed separately, and the final flag is false for
			// the one-way case.
			filter = OmniHelperUtils.buildFilter(sourceAddress, destinationAddress, request.sourcePort, request.destinationPort, protocol, false);

		} else if (linkInfoRequest instanceof BiDirectionalLinkInfoRequest) {
			BiDirectionalLinkInfoRequest request = (BiDirectionalLinkInfoRequest) linkInfoRequest;
			Ipv4Address clientAddress = parseIpAddressOrNull(request.getClientIp());
			Ipv4Address serverAddress = parseIpAddressOrNull(request.getServerIp());
			StandardIpProtocol protocol = parseProtocolOrNull(request.getProtocol());

			// The single port goes in the first port slot with null in the second, and the final
			// flag is true for the two-way case.
			filter = OmniHelperUtils.buildFilter(clientAddress, serverAddress, request.port, null, protocol, true);
		}

		return new PacketInspectionSourceField(host, end, filter);
	}

	private static Ipv4Address parseIpAddressOrNull(String ipAddress) {
		// A null or blank string gives null without parsing; any other text goes to
		// Ipv4Address.tryParse.
		return (StringUtils.isNullOrBlankString(ipAddress)) ? null : Ipv4Address.tryParse(ipAddress);
	}

	private static StandardIpProtocol parseProtocolOrNull(String protocol) {
		// A null or blank protocol gives null; any other text is matched against protocol display
		// names.
		return (StringUtils.isNullOrBlankString(protocol)) ? null : StandardIpProtocol.getEnumOrNullForDisplayName(protocol, true);
	}

}
