/*
 * Exposes REST endpoints under /aaa to read, replace and test the configuration of TACACS+ or
 * RADIUS authentication. Each endpoint first maps the aaaServerType query string to one of two
 * injected authentication managers, then reads from or writes to that manager. Writes validate the
 * general settings (socket timeout, retry count) and the server list (count, case-insensitive
 * duplicate host names, port range) before building an AAAServerConfig. They hand it to the
 * manager only after every check passes. Errors are raised as BAD_REQUEST user-message exceptions
 * built with the request's UriInfo.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.security.aaa.AAAServerAuthenticationManager;
import com.melritix.lanet.server.core.security.aaa.AAAServerConfig;
import com.melritix.lanet.server.core.security.aaa.AAAServerGeneralConfig;
import com.melritix.lanet.server.core.security.aaa.AAAServerProviderConfig;
import com.melritix.lanet.server.core.security.aaa.AAAServerType;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.AAAServerTestConnectionRequest;
import com.melritix.lanet.server.rest.responses.AAAGeneralConfigResponse;
import com.melritix.lanet.server.rest.responses.AAAServerConfigResponse;
import com.melritix.lanet.server.rest.responses.AAAServerResponse;
import com.melritix.lanet.server.rest.responses.AAAServerTestConnectionResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

@Api(value = "/aaa", description = "The AAA controller used by LiveNX")
@Path("/aaa")
public class AAAServerController extends AuthenticatedController
{

	/**
	 * Holds the string form of every AAAServerType constant, so the type parameter can be checked
	 * before AAAServerType.valueOf would throw on an unknown name.
	 */
	private static final Set<String> AAA_SERVER_TYPES = CollectionUtils
			.toImmutableSet(
					Stream.of(AAAServerType.values())
							.map(serverType -> serverType.toString())
							.collect(Collectors.toSet()));

	/**
	 * At most two servers are accepted per update; a list of three is rejected.
	 */
	private static final int MAX_AAA_SERVER_LIMIT = 2;

	private static final int MAX_RETRY_COUNT = 5;

	private static final int MIN_RETRY_COUNT = 1;

	/**
	 * Lower bound in milliseconds; the upper bound of 60,000 comes from one minute converted with
	 * Duration in validateAndGetGeneralConfig.
	 */
	private static final int MIN_SOCKET_TIMEOUT = 10;

	private static final int MIN_AUTH_PORT_VALUE = 1;

	private static final int MAX_AUTH_PORT_VALUE = 65_535;

	/**
	 * Injected by the JAX-RS runtime; returned for the TACACS server type.
	 */
	@Context
	private TacacsServerAuthenticationManagerImpl tacacsServerAuthenticationManager;

	@Context
	private RadiusAuthenticationManagerImpl radiusAuthenticationManager;

	/**
	 * Passed to every user-message exception built in this controller.
	 */
	@Context
	private UriInfo uriInfo;


	@GET
	@Path("config")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(
			value = "Gets all the AAA Server(TACACS+ or RADIUS) servers",
			notes = "This will return all the AAA Server(TACACS+ or RADIUS) servers",
			response = AAAServerConfigResponse.class
	)
	@CapabilitiesAllowed(Capability.MANAGE_AAA_AUTHENTICATION)
	public AAAServerConfigResponse getAAAServersConfig(
			@ApiParam(value = "The AAA server type", required = true)
			@QueryParam("aaaServerType") String aaaServerType)
	{
		// The read path goes type string, then manager, then its current config. The general
		// settings and each provider entry are copied into response objects.
		AAAServerAuthenticationManager serverAuthenticationManager = validateAndGetAAAServerAuthenticationManager(aaaServerType);
		AAAServerConfig aaaServerConfig = serverAuthenticationManager.getAAAServerConfig();
		AAAServerGeneralConfig aaaGeneralConfig = aaaServerConfig.getAaaGeneralConfig();
		ImmutableMap<String, AAAServerProviderConfig> aaaProviderConfigMap = aaaServerConfig.getAaaProviderConfigMap();
		AAAGeneralConfigResponse generalConfigResponse = createGeneralConfigResponse(aaaGeneralConfig);
		// Servers are listed in the value iteration order of the provider map.
		List<AAAServerResponse> aaaServerResponses = aaaProviderConfigMap
						.values()
						.stream()
						.map(this::createAAAServerResponse)
						.collect(Collectors.toList());
		return new AAAServerConfigResponse(aaaServerResponses, generalConfigResponse);
	}

	@PUT
	@Path("config")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(
			value = "Add or Update all the AAA Server(TACACS+ or RADIUS) servers and general configuration",
			notes = "This will return all the AAA Server(TACACS+ or RADIUS) servers",
			response = AAAServerConfigResponse.class
	)
	@CapabilitiesAllowed(Capability.MANAGE_AAA_AUTHENTICATION)
	public AAAServerConfigResponse updateAAAServersConfig(
			@ApiParam(value = "The AAA server type", required = true)
			@QueryParam("aaaServerType") String aaaServerType,
			@ApiParam(value = "The AAA server config request", required = true)
					AAAServerConfigResponse aaaServerConfigRequest
	)
	{
		// The body is checked before the server type, so a missing body is reported even when the
		// type is also invalid.
		if (aaaServerConfigRequest == null)
		{
			throw ApiUtils.createUserMessageException(Status.BAD_REQUEST, "request is null.",
					uriInfo);
		}
		AAAServerAuthenticationManager serverAuthenticationManager = validateAndGetAAAServerAuthenticationManager(aaaServerType);
		AAAGeneralConfigResponse generalConfigRequest = aaaServerConfigRequest.getGeneralConfig();
		List<AAAServerResponse> servers =  aaaServerConfigRequest.getServers();
		// General settings are validated before the server list, so a request failing both reports
		// the timeout or retry error first; nothing reaches the manager until both pass.
		AAAServerGeneralConfig aaaServerGeneralConfig = validateAndGetGeneralConfig(generalConfigRequest);
		Map<String, AAAServerProviderConfig> aaaServerProviderConfigs
				= validateAndGetAAAServers(servers);
		AAAServerConfig aaaServerConfig = new AAAServerConfig(aaaServerGeneralConfig, aaaServerProviderConfigs);
		// The whole configuration, general settings plus all servers, is passed in one call.
		serverAuthenticationManager.updateAAAServerConfig(aaaServerConfig);
		// The response is the request object itself, not a re-read of the stored configuration.
		return aaaServerConfigRequest;
	}

	@POST
	@Path("servers/testConnection")
	@Produces({MediaType.APPLICATION_JSON})
	@ApiOperation(
			value = "Test connection with All AAA Servers(TACACS+ or RADIUS) servers",
			notes = "This will return the AAA Server(TACACS+ or RADIUS) server with the provided ID",
			response = AAAServerResponse.class
	)
	@CapabilitiesAllowed(Capability.MANAGE_AAA_AUTHENTICATION)
	public AAAServerTestConnectionResponse testAAAServerConnection(
			@ApiParam(value = "The AAA server type", required = true)
			@QueryParam("aaaServerType") String aaaServerType,
			@ApiParam(value = "The AAA Servers (TACACS+ or RADIUS) Test Connection Request", required = true)
					AAAServerTestConnectionRequest request
	)
	{
		if (request == null)
		{
			throw ApiUtils.createUserMessageException(Status.BAD_REQUEST, "request is null", uriInfo);
		}
		AAAServerAuthenticationManager serverAuthenticationManager = validateAndGetAAAServerAuthenticationManager(aaaServerType);
		// The manager's result is returned directly; only the type and the presence of the body
		// are checked here.
		return serverAuthenticationManager.testConnection(request.getUserName(), request.getPassword());

	}

	private AAAServerAuthenticationManager validateAndGetAAAServerAuthenticationManager(String aaaServerType)
	{
		// A null type and a type absent from AAA_SERVER_TYPES both yield BAD_REQUEST, with
		// different messages.
		if (aaaServerType == null)
		{
			throw ApiUtils.createUserMessageException(Status.BAD_REQUEST, "Server Type is null.",
					uriInfo);
		}
		else if (!AAA_SERVER_TYPES.contains(aaaServerType))
		{
			throw ApiUtils
					.createUserMessageException(Status.BAD_REQUEST, "Invalid Server Type",
							uriInfo);
		}
		else
		{
			// Safe to convert here because membership in AAA_SERVER_TYPES was checked above; only
			// TACACS and RADIUS map to a manager.
			AAAServerType serverType = AAAServerType.valueOf(aaaServerType);
			if (serverType == AAAServerType.TACACS)
			{
				return tacacsServerAuthenticationManager;
			}
			else if (serverType == AAAServerType.RADIUS)
			{
				return radiusAuthenticationManager;
			}
			else
			{
				throw ApiUtils
						.createUserMessageException(Status.BAD_REQUEST, "Invalid Server Type",
								uriInfo);
			}
		}
	}

	private AAAServerGeneralConfig validateAndGetGeneralConfig(AAAGeneralConfigResponse generalConfigRequest) throws JsonRestApiException
	{
		ValidationUtils.checkNull(generalConfigRequest);
		int socketTimeout = generalConfigRequest.getSocketTimeout();
		// Duration.ofMinutes(1).toMillis() is 60,000, so the accepted range is 10 to 60,000
		// inclusive: 10 and 60,000 pass, 9 and 60,001 fail.
		if (socketTimeout > Duration.ofMinutes(1).toMillis() || socketTimeout < MIN_SOCKET_TIMEOUT)
		{
			throw ApiUtils
					.createUserMessageException(Status.BAD_REQUEST,
							"Socket Time out should be between 10 milliseconds to 60,000 milliseconds. ",
							uriInfo);
		}
		int retryCount = generalConfigRequest.getRetryCount();
		// Accepted range is 1 to 5 inclusive; 0 or 6 fails.
		if (retryCount > MAX_RETRY_COUNT || retryCount < MIN_RETRY_COUNT)
		{
			throw ApiUtils
					.createUserMessageException(Status.BAD_REQUEST,
							"Retry Count should be between 1 to 5.",
							uriInfo);
		}
		// The constructor takes the retry count before the socket timeout.
		return new AAAServerGeneralConfig(retryCount, socketTimeout);
	}

	private ImmutableMap<String, AAAServerProviderConfig> validateAndGetAAAServers(List<AAAServerResponse> servers) throws JsonRestApiException
	{
		ValidationUtils.checkNull(servers);
		// The size check runs before any per-server check, so an oversized list is rejected
		// regardless of its contents.
		if (servers.size() > MAX_AAA_SERVER_LIMIT)
		{
			throw ApiUtils
					.createUserMessageException(Status.BAD_REQUEST,
							String.format("The total number of servers can not be more than %s.",
									MAX_AAA_SERVER_LIMIT),
							uriInfo);
		}
		List<String> hostNameList = servers.stream()
				.map(AAAServerResponse::getHostName)
				.collect(Collectors.toList());
		// host names are compared case-insensitively
		boolean isAnyDuplicateHostName = hostNameList.stream()
				.map(String::toLowerCase)
				.distinct()
				.count() < hostNameList.size();
		// For host names "Alpha" and "alpha" the lowered distinct count is 1 against a list size
		// of 2, so the request is rejected.
		if (isAnyDuplicateHostName)
		{
			throw ApiUtils.createUserMessageException(Status.BAD_REQUEST, "Please remove duplicate hostname.", uriInfo);
		}
		// Entries are keyed by server id.
		ImmutableMapBuilder<String, AAAServerProviderConfig> aaaProviderConfigMap
				= new ImmutableMapBuilder<>(true);

		for (AAAServerResponse server : servers)
		{
			Integer authenticationPort = server.getAuthenticationPort();
			// A null port is allowed and stored as null; any given port must lie in 1 to 65,535
			// inclusive, so 0 or 65,536 fails and names the offending host.
			if (authenticationPort != null && (authenticationPort < MIN_AUTH_PORT_VALUE || authenticationPort > MAX_AUTH_PORT_VALUE))
			{
				throw ApiUtils
						.createUserMessageException(Status.BAD_REQUEST,
								String.format("Invalid authentication port for %s Server",
										server.getHostName()),
								uriInfo);
			}
			// Validation and insertion happen in one pass, so a bad port on the second server
			// stops the method before the map is returned.
			aaaProviderConfigMap.put(server.getId(),
					new AAAServerProviderConfig(server.getId(), server.getHostName(),
							server.getSharedSecret(), server.getAuthenticationPort()));
		}
		// The frozen map is what AAAServerConfig receives.
		return aaaProviderConfigMap.freeze();
	}

	private AAAGeneralConfigResponse createGeneralConfigResponse(
			AAAServerGeneralConfig aaaGeneralConfig)
	{
		// Maps stored general settings to the response shape used by both GET and PUT bodies.
		ValidationUtils.checkNull(aaaGeneralConfig);
		return new AAAGeneralConfigResponse(aaaGeneralConfig.getRetryCount(),
				aaaGeneralConfig.getSocketTimeout());
	}

	private AAAServerResponse createAAAServerResponse(
			AAAServerProviderConfig aaaServerProviderConfig)
	{
		// Copies id, host name, shared secret and port one-to-one. These are the same four fields
		// validateAndGetAAAServers reads back on update.
		ValidationUtils.checkNull(aaaServerProviderConfig);
		return new AAAServerResponse(aaaServerProviderConfig.getId(),
				aaaServerProviderConfig.getHostName(),
				aaaServerProviderConfig.getSharedSecret(),
				aaaServerProviderConfig.getPort());
	}
}
