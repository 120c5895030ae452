/*
 * Lets clients turn on, inspect and clear maintenance mode, which is a set of muted device serials
 * and interface ids held by the maintenance mode manager. A PUT converts the JSON body into a
 * definition and validates it against the config manager and historical device info. It then hands
 * the definition to the manager and answers with whatever definition the manager holds afterwards.
 * GET returns the current definition, with a host name added to each muted device, and DELETE
 * clears it. The PUT and DELETE endpoints require the maintenance mode capability; GET carries no
 * capability annotation of its own.
 */
package com.melritix.lanet.server.rest.controllers;

import static com.melritix.commons.collection.ImmutableCollectors.toImmutableList;
import static com.melritix.commons.collection.ImmutableCollectors.toImmutableSet;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeDefinition;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeManager;
import com.melritix.lanet.server.core.maintenancemode.validation.InvalidMaintenanceModeException;
import com.melritix.lanet.server.core.maintenancemode.validation.MaintenanceModeDefinitionValidator;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.requests.MaintenanceModeRequest;
import com.melritix.lanet.server.rest.responses.DeviceSerialAndHostResponse;
import com.melritix.lanet.server.rest.responses.InterfaceEntityIdResponse;
import com.melritix.lanet.server.rest.responses.MaintenanceModeStateResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Api(value = "/maintenanceMode", description = "Controls what parts of the network will be considered under maintenance")
@Path("/maintenanceMode")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class MaintenanceModeController extends AuthenticatedController {

	/**
	 * Passed to ApiUtils so error responses can be built for a missing body or a failed
	 * validation.
	 */
	@Context
	private UriInfo uriInfo;

	/**
	 * Used in two places: by the validator during PUT, and to look up host names when building any
	 * response.
	 */
	@Context
	private HistoricalDeviceInfoService historicalDeviceInfoService;

	@Context
	private SdfConfigManager sdfConfigManager;

	@Context
	private MaintenanceModeManager maintenanceModeManager;

	@PUT
	@ApiOperation("Turns on maintenance mode")
	@CapabilitiesAllowed(Capability.MAINTENANCE_MODE)
	public MaintenanceModeStateResponse setMaintenanceModeOn(@ApiParam("maintenanceModeRequest") MaintenanceModeRequest maintenanceModeRequest) {
		// Conversion runs first, so a missing body fails with 400 before any validation work.
		MaintenanceModeDefinition maintenanceModeDefinition = convertRequestToDefinition(maintenanceModeRequest);
		// A new validator is built per request from the injected config manager and device info
		// service, so it holds no state between calls.
		MaintenanceModeDefinitionValidator maintenanceModeDefinitionValidator = new MaintenanceModeDefinitionValidator(sdfConfigManager, historicalDeviceInfoService);
		try {
			maintenanceModeDefinitionValidator.validate(maintenanceModeDefinition);
		} catch (InvalidMaintenanceModeException e) {
			// The validator's message becomes the body of the 400 response, so its wording reaches
			// the client unchanged.
			throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
		}
		// Reached only after validation passes, so the manager never receives a definition the
		// validator rejected.
		maintenanceModeManager.setMaintenanceMode(maintenanceModeDefinition);

		// The reply comes from the manager's current definition rather than from the request, so
		// the client sees the state the manager actually holds.
		return convertDefinitionToResponse(maintenanceModeManager.getCurrentMaintenanceModeDefinition());
	}

	@GET
	@ApiOperation("See what's currently under maintenance")
	public MaintenanceModeStateResponse getMaintenanceModeState() {
		return convertDefinitionToResponse(maintenanceModeManager.getCurrentMaintenanceModeDefinition());
	}

	@DELETE
	@ApiOperation("Clears all devices/interfaces under maintenance")
	@CapabilitiesAllowed(Capability.MAINTENANCE_MODE)
	public Response clearMaintenanceMode() {
		maintenanceModeManager.clearMaintenanceMode();
		// Answers 200 with an empty body; no state is echoed back.
		return Response.ok().build();
	}

	private MaintenanceModeDefinition convertRequestToDefinition(MaintenanceModeRequest maintenanceModeRequest) {
		if (maintenanceModeRequest == null) {
			throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Missing request body", uriInfo);
		}

		// Both lists are collected into immutable sets, so repeated entries that compare equal
		// collapse into one. Each interface id pairs a device serial with an interface name.
		return new MaintenanceModeDefinition(maintenanceModeRequest.getDevices().stream()
				.map(request -> new DeviceSerial(request.getSerial())).collect(toImmutableSet()),
				maintenanceModeRequest.getInterfaces().stream()
						.map(request -> new InterfaceEntityId(new DeviceSerial(request.getSerial()), request.getInterfaceName()))
						.collect(toImmutableSet()));
	}

	private MaintenanceModeStateResponse convertDefinitionToResponse(MaintenanceModeDefinition definition) {
		ValidationUtils.checkNull(definition);
		return new MaintenanceModeStateResponse(
				definition.getMutedDevices().stream()
				.map(serial -> {
					// The host name stays an empty string when the device has no historical info,
					// so an unknown serial still appears in the response.
					String hostname = "";
					HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(serial);
					if (deviceInfo != null) {
						hostname = deviceInfo.getDeviceHostName();
					}
					return new DeviceSerialAndHostResponse(serial, hostname);
				})
				.collect(toImmutableList()),
				definition.getMutedInterfaces().stream()
				.map(InterfaceEntityIdResponse::new).collect(toImmutableList())
				);
	}
}
