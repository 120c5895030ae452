/*
 * Serves a JSON REST resource under /reports/favorites that lets the calling user list, fetch,
 * create and delete report favorites. Storage is delegated to the injected favorite service, and
 * each call passes the authenticated user's name. Path IDs arrive as strings and are parsed into
 * UUIDs. An empty ID, an unparsable ID and a service-level favorite error each become a
 * bad-request error built through ApiUtils with the request URI info, while a store write failure
 * on create becomes an internal server error.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.favorite.FavoriteReportException;
import com.melritix.lanet.server.core.favorite.ReportFavorite;
import com.melritix.lanet.server.core.favorite.ReportFavoriteService;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.requests.ReportFavoriteRequest;
import com.melritix.lanet.server.rest.responses.MultipleReportFavoritesResponse;
import com.melritix.lanet.server.rest.responses.ReportFavoriteResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

@Api(value = "/reports/favorites", description = "Report Favorites")
@Path("/reports/favorites")
@Produces("application/json")
@Consumes("application/json")
public class ReportFavoriteController extends AuthenticatedController{

	/**
	 * Used when UUID.fromString rejects a path ID that is not in the standard 8-4-4-4-12 hex UUID
	 * form.
	 */
	private static final String ID_CONVERSION_ERROR_MSG = "Report favorite ID not formatted properly and could not be converted";
	private static final String EMPTY_ID_MSG = "Report favorite ID cannot be empty";

	@Context
	ReportFavoriteService reportFavoriteService;

	/**
	 * Passed into every error that ApiUtils builds in this class.
	 */
	@Context
	private UriInfo uriInfo;

	@GET
	@ApiOperation(value = "Get all report favorites Ids ",
			notes = "This will return all report favorites  Ids marked as favorites",
			response = MultipleReportFavoritesResponse.class)
	public MultipleReportFavoritesResponse getFavoriteReports() {

		// The service is queried with the authenticated user's name, and each favorite is wrapped
		// in list order; an empty list gives an empty wrapper, not an error.
		List<ReportFavorite> reportFavorites = reportFavoriteService.getReportFavorites(getUsername());
		List<ReportFavoriteResponse> results  = reportFavorites.stream().map(ReportFavoriteResponse::new).collect(Collectors.toList());


		return new MultipleReportFavoritesResponse(results);
	}

	@GET
	@ApiOperation(value = "Get a particular report favorite Id ",
			notes = "This will return a particular report favoriteId",
			response = ReportFavoriteResponse.class)
	@Path("/{reportFavoriteId}")
	public ReportFavoriteResponse getFavoriteReports(@PathParam("reportFavoriteId") String reportFavoriteId) {

		// isEmpty is true for both null and "", so a missing ID fails before UUID parsing; a blank
		// " " is not empty and ends in the conversion error instead.
		if (StringUtils.isEmpty(reportFavoriteId)){
			throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, EMPTY_ID_MSG, uriInfo);
		}
		try {
			// Any IllegalArgumentException from this block, including a malformed ID rejected by
			// UUID.fromString, maps to the fixed conversion message, while a
			// FavoriteReportException keeps the service's own message.
			ReportFavorite reportFavorite = reportFavoriteService.getReportFavorite(getUsername(), UUID.fromString(reportFavoriteId));
			return new ReportFavoriteResponse(reportFavorite);
		} catch(FavoriteReportException fre) {
			throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, fre.getMessage(), uriInfo);
		} catch(IllegalArgumentException iae) {
			throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, ID_CONVERSION_ERROR_MSG, uriInfo);
		}
	}

	@POST
	@ApiOperation(value = "Creates a report favorite Id",
			notes = "This will persist a report Id marked as favorite ",
			response = ReportFavoriteResponse.class)
	public ReportFavoriteResponse createReportFavorite(
			@ApiParam(value = "The report favorite  request parameters", required = true) ReportFavoriteRequest reportFavoriteRequest) {
		// A null body, an empty report ID and an empty category are all rejected by
		// ValidationUtils before the service is touched.
		ValidationUtils.checkNull(reportFavoriteRequest);

		String reportId = reportFavoriteRequest.getReportId();

		String reportCategory = reportFavoriteRequest.getReportCategory();

		ValidationUtils.checkEmptyString(reportId);

		ValidationUtils.checkEmptyString(reportCategory);

		String username = getUser().getUsername();

		try {
				// A favorite-level rejection is a client error carrying the service's message,
				// while a store failure is a server error naming the report ID.
				ReportFavorite reportFavorite = reportFavoriteService.writeReportFavorite(username, reportId, reportCategory);
				return new ReportFavoriteResponse(reportFavorite);
		} catch(FavoriteReportException fre) {
				throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, fre.getMessage(), uriInfo);
		} catch(PropNodeStoreException pnse) {
				throw ApiUtils.createUserMessageException(Response.Status.INTERNAL_SERVER_ERROR,
										"Favorite report with ID: " + reportId + " could not be written to disk", uriInfo);
		}
	}

	@DELETE
	@ApiOperation(value = "Delete a report favorite Id",
		notes = "This will delete a report favorite Id marked as favorite ",
		response = ReportFavoriteResponse.class)
	@Path("/{reportFavoriteId}")
	public ReportFavoriteResponse deleteReportFavorites(@PathParam("reportFavoriteId") String reportFavoriteId) {

		// Same guard and order as the single-favorite GET: the empty check comes first, then UUID
		// parsing inside the try so malformed IDs map to the conversion message.
		if (StringUtils.isEmpty(reportFavoriteId)){
							throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, EMPTY_ID_MSG, uriInfo);
							}
		try {
					UUID reportFavoriteUUID = UUID.fromString(reportFavoriteId);
					String username = getUsername();
					// The favorite the service returns is wrapped as the response body.
					ReportFavorite reportFavorite = reportFavoriteService.deleteReportsFavorite(username, reportFavoriteUUID);
					return new ReportFavoriteResponse(reportFavorite);
		} catch(FavoriteReportException fre) {
					throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, fre.getMessage(), uriInfo);
		} catch(IllegalArgumentException iae) {
					throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, ID_CONVERSION_ERROR_MSG, uriInfo);
		}
	}
}
