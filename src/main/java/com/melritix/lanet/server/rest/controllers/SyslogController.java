/*
 * Exposes REST endpoints under /syslog/config to read, replace and reset the syslog notifier
 * configuration held by AlertsServerConfigManager. The PUT and DELETE handlers store a config and
 * then re-register the syslog alert courier through ServerAlertingRegistrationManager. The GET
 * handler only reads. In every handler, any exception becomes a REST API exception with
 * BAD_REQUEST status that carries the exception's message.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.requests.syslog.SyslogConnectionInfoRequest;
import com.melritix.lanet.server.rest.responses.syslog.SyslogConnectionInfoResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/syslog")
@Api(value = "Syslog", description = "View and Update the connection of Syslog")
public class SyslogController extends AuthenticatedController {

	/**
	 * Fixed courier id. updateSyslogServer builds a fresh courier config from it on each call, so
	 * every update targets the same courier rather than adding a new one.
	 */
	private static final String SYSLOG_COURIER_UUID_STRING = "185e5952-cb8f-4b1b-bfb8-768eb8f74b1e";

    @Context
	private UriInfo uriInfo;

	@Context
	AlertsServerConfigManager alertsServerConfigManager;

	@Context
	ServerAlertingRegistrationManager serverAlertingRegistrationManager;
	
	@PUT
	@Produces("application/json")
	@Consumes("application/json")
	@Path("config")
	@ApiOperation(value = "Update the syslog connection info", response = SyslogConnectionInfoResponse.class)
	public SyslogConnectionInfoResponse updateSyslogConnectionInfo(
			@ApiParam(value = "the syslog connection info", required = true) SyslogConnectionInfoRequest syslogConnectionInfo) {

		try {
			// The parsed result is discarded; the call only validates the address. If parsing
			// throws, nothing is stored and the catch below answers 400.
			IpAddress.parse(syslogConnectionInfo.getSyslogAddress());

			SyslogNotifierConfig config = SyslogControllerUtils.covertToSyslogConfig(syslogConnectionInfo);
			alertsServerConfigManager.setSyslogNotifierConfig(config);

			// The courier is refreshed only after the new config has been stored. If this call
			// throws, the request still ends in 400, but the new config is already saved.
			updateSyslogServer();
			// Built from the config object just created, not re-read from the manager, so the
			// reply echoes what was submitted.
			return SyslogControllerUtils.convertToResponse(config);
		} catch (Exception e) {
			throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
		}
	}

	@GET
	@Produces("application/json")
	@Path("config")
	@ApiOperation(value = "Get Syslog Connection Info", response = SyslogConnectionInfoResponse.class)
	public SyslogConnectionInfoResponse getSyslogConnectionInfo() {

		try {
			// No null check here: if the manager returns null, the conversion fails and the catch
			// turns that into a 400.
			return SyslogControllerUtils.convertToResponse(alertsServerConfigManager.getSyslogNotifierConfig());
		} catch (Exception e) {
			throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
		}
	}

	@DELETE
	@Path("config")
	@Produces("application/json")
	@ApiOperation(value = "Reset the existing syslog connection info to default", response = SyslogConnectionInfoResponse.class)
	public SyslogConnectionInfoResponse resetConfigToDefault() {
		try {
			// Storing the default and re-registering the courier follow the same two steps as the
			// PUT path.
			alertsServerConfigManager.setSyslogNotifierConfig(SyslogNotifierConfig.DEFAULT_SYSLOG_CONFIG);
			updateSyslogServer();
			// Unlike the PUT path, the reply is re-read from the manager after storing the
			// default, so it shows what the manager actually holds.
			return SyslogControllerUtils.convertToResponse(alertsServerConfigManager.getSyslogNotifierConfig());
		} catch (Exception e) {
			throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
		}
	}
	
	/**
	 * Re-registers the syslog courier under the fixed UUID with type SYSLOG, passing null and true
	 * for the remaining constructor arguments. Both mutating handlers call it after storing
	 * config.
	 */
	private void updateSyslogServer() {
    		AlertCourierConfig courierConfig = new AlertCourierConfig(
    				UUID.fromString(SYSLOG_COURIER_UUID_STRING),
    				AlertCourierType.SYSLOG,
    				null,
    				true
    				);
    	serverAlertingRegistrationManager.updateAlertCourier(courierConfig);
	}
}
