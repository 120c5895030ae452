/*
 * REST endpoints under /telemetry to read and toggle whether telemetry collects metrics, and to
 * trigger an immediate send. The class does not extend AuthenticatedController. GET status has no
 * @AuthenticationRequired annotation, while the two POST endpoints do. Replies report the
 * manager's enabled state as read after the action, not the value the caller requested.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.responses.telemetry.TelemetryStatus;
import com.melritix.lanet.server.rest.responses.telemetry.TelemetryStatusError;
import com.melritix.lanet.server.telemetry.TelemetryManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;

@Path("/telemetry")
@Api(value = "/telemetry", description = "Whether to collect metrics / send them to cloud")
public class TelemetryController {

	private static final Logger LOGGER = LogManager.getLogger();

	@Context
	private TelemetryManager telemetryManager;
	
	@GET
	@Path("status")
	@Produces("application/json")
	@ApiOperation(value = "Get telemetry status such as if it is enabled", notes = "Telemetry only actively collects metrics when enabled", response = TelemetryStatus.class)
	public TelemetryStatus getStatus() {
		
		// Read from the manager on each call; nothing is cached in the controller.
		return new TelemetryStatus(telemetryManager.isEnabled());
	}
	
	@POST
	@Path("status")
	@Produces("application/json")
	@ApiOperation(value = "Set the telemetry status to be enabled (true) or disabled (false)", notes = "Telemetry only actively collects metrics when enabled", authorizations = @Authorization("Bearer"), response=Response.class)
	@AuthenticationRequired
	public Response setStatus(@ApiParam(value = "The telemetry status.  True to enable telemetry, false to diable", required = true) TelemetryStatus status) {

		try {
			// If setEnabled throws, the reply is a 500 whose body holds the enabled state re-read
			// afterwards plus the exception message, so the caller sees the state that is actually
			// in effect.
			telemetryManager.setEnabled(status.isEnabled());
		}
		catch (Exception e) {

			return Response.serverError()
                           .entity(new TelemetryStatusError(telemetryManager.isEnabled(), e.getMessage()))
                           .build();
		}
		
		// The state is re-read rather than echoing the request, so the reply reflects what the
		// manager holds after the change.
		return Response.ok()
 				       .entity(new TelemetryStatus(telemetryManager.isEnabled()))
 				       .build();
	}
	
	@POST
	@Path("flush")
	@Produces("application/json")
	@ApiOperation(value = "Flushes telemetry data, deleting caches and sending it to the cloud", notes = "Telemetry data is removed regardless if the data successfully sends", authorizations = @Authorization("Bearer"), response=Response.class)
	@AuthenticationRequired
	public Response flush() {
		try {
			telemetryManager.sendTelemetry();
		}
		catch (SchedulerException e) {

			LOGGER.error("Unable to schedule telemetry job", e);

			// A scheduling failure is logged and answered with 406, the error in the body. Other
			// exceptions from sendTelemetry are not caught here.
			return Response.status(Response.Status.NOT_ACCEPTABLE)
                    .entity(new TelemetryStatusError(telemetryManager.isEnabled(), e.getMessage()))
                    .build();
		}


		// On success the reply is a 200 with no body, unlike setStatus, which returns a status
		// entity.
		return Response.ok().build();
	}
}
