/*
 * Exposes REST endpoints under /reports/longTermReports that list, read and toggle whether each
 * long-term report is enabled, and the class-level capability limits every endpoint to users
 * allowed to manage long-term reports. Reads go through the server flow long-term report config
 * service. A write resolves the report type from the static key map, saves a new config built from
 * it, and then reads it back, so the response shows the stored state. Every outgoing config passes
 * through one converter, which maps the report type back to its key and looks up the report's
 * display name.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportUserConfig;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowLongTermReportConfigServiceImpl;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.requests.LongTermReportUserConfigRequest;
import com.melritix.lanet.server.rest.responses.CollectionResponseWrapper;
import com.melritix.lanet.server.rest.responses.LongTermReportUserConfigResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

@Api(value = "Long Term Reports", description = "View and configure the long term reports")
@Path("/reports/longTermReports")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@CapabilitiesAllowed(Capability.MANAGE_LONG_TERM_REPORTS)
public class LongTermReportsController extends AuthenticatedController {

	/**
	 * Gives access to the long-term report config service that every endpoint reads from or writes
	 * to.
	 */
	@Context
	private RemoteServerServices serverServices;

	/**
	 * Used only by the converter to look up each report type's display name.
	 */
	@Context
	private ReportConfigurationManager reportConfigurationManager;

	/**
	 * Passed to ApiUtils when building 400 error responses.
	 */
	@Context
	private UriInfo uriInfo;

	@GET
	@ApiOperation("Get all the long term report user configurations")
	public CollectionResponseWrapper<LongTermReportUserConfigResponse> getAllLongTermReportUserConfigs() {
		// Mapping happens before sorting, so the order is by display name ascending and not by key
		// or by the order the service returns.
		List<LongTermReportUserConfigResponse> userConfigResponses = serverServices.getServerFlowLongTermReportConfigService().getLongTermReportUserConfigs().stream()
				.map(this::toLongTermReportUserConfigResponse).sorted(Comparator.comparing(LongTermReportUserConfigResponse::getReportName)).collect(Collectors.toList());
		return new CollectionResponseWrapper<>(userConfigResponses, "identifiers");
	}

	@GET
	@ApiOperation("Get a particular long term report user configuration")
	@Path("/{reportKey}")
	public LongTermReportUserConfigResponse getLongTermReportUserConfig(@PathParam("reportKey") String reportKey) {
		// commons-lang isEmpty is true for both null and "", so either is rejected before the
		// service is queried.
		if (StringUtils.isEmpty(reportKey)) {
			throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Report key cannot be empty", uriInfo);
		}
		LongTermReportUserConfig userConfig = serverServices.getServerFlowLongTermReportConfigService().getLongTermReportUserConfig(reportKey);
		// An unknown key is reported as a bad request, not as not-found.
		if (userConfig == null) {
			throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid report key", uriInfo);
		}
		return toLongTermReportUserConfigResponse(userConfig);
	}

	@PUT
	@ApiOperation("Update a long term report user configuration")
	@Path("/{reportKey}")
	public LongTermReportUserConfigResponse updateLongTermReportUserConfig(@PathParam("reportKey") String reportKey,
	        @ApiParam(value = "the long term report user configuration", required = true) LongTermReportUserConfigRequest userConfigRequest) {
		// Validity here comes from the static key map rather than from the service, so only keys
		// present in that map can be updated.
		ReportTypeDto reportType = ServerFlowLongTermReportConfigServiceImpl.USER_CONFIG_LONG_TERM_REPORTS.get(reportKey);
		if (reportType == null) {
			throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid report key", uriInfo);
		}
		// Only the enabled flag comes from the request body; the report type always comes from the
		// map entry for the path key.
		LongTermReportUserConfig userConfig = new LongTermReportUserConfig(reportType, userConfigRequest.isLongTermEnabled());
		serverServices.getServerFlowLongTermReportConfigService().updateLongTermReportUserConfigAndSave(userConfig);

		// Return the result to the user
		LongTermReportUserConfig newUserConfig = serverServices.getServerFlowLongTermReportConfigService().getLongTermReportUserConfig(reportKey);
		return toLongTermReportUserConfigResponse(newUserConfig);
	}


	/**
	 * Looks the key up in the inverse of the same map that the PUT endpoint uses, so a key sent to
	 * PUT comes back unchanged in the response. checkNull rejects a null config before any lookup.
	 */
	private LongTermReportUserConfigResponse toLongTermReportUserConfigResponse(LongTermReportUserConfig userConfig) {
		ValidationUtils.checkNull(userConfig);

		return new LongTermReportUserConfigResponse(
		        ServerFlowLongTermReportConfigServiceImpl.USER_CONFIG_LONG_TERM_REPORTS.inverse().get(userConfig.getReportType()),
		        reportConfigurationManager.getReportDefinition(userConfig.getReportType()).getReportName(), userConfig.isEnabled());
	}
}
