/*
 * Serves the alert REST endpoints: listing alerts with optional time, category, severity and
 * flex-search filters, counting active alerts per severity, and setting the user status of one
 * alert. Listing first turns the query parameters into a time window. It then merges flex-search
 * results and the category parameter into an AlertQuery, which the retrieval manager runs. Each
 * listed alert, and the alert changed by a status update, goes through createResponse, which adds
 * its category, display description and ServiceNow integration details. Bad input is reported as
 * 400 responses, and unexpected failures while listing become 500 responses.
 */
package com.melritix.lanet.server.rest.controllers.alerting;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntityUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertIntegrations;
import com.melritix.lanet.server.core.alerts2.AlertQuery;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.ServerAlertRetrievalAndUserStatusManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.filters.FlexAlertFilters;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowAlertIntegration;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowIncidentManagerImpl;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.controllers.AuthenticatedController;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AlertCategoryTypeMismatchException;
import com.melritix.lanet.server.rest.reports.AlertReportUtils;
import com.melritix.lanet.server.rest.requests.alerting.AlertingUpdateUserStatusRequest;
import com.melritix.lanet.server.rest.responses.alerting.AlertDescriptionResponse;
import com.melritix.lanet.server.rest.responses.alerting.AlertResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "Alerts", description = "View and update the status of alerts")
@Path("/alerting/alerts")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AlertingController extends AuthenticatedController {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Passed to each ApiUtils.createRestApiException call in this class.
     */
    @Context
    UriInfo uriInfo;
    @Context
    ServerAlertingRegistrationManager serverAlertingRegistrationManager;
    @Context
    AlertDisplayFormatterManager alertDisplayFormatterManager;
    /**
     * Used twice: to resolve flex searches into alert filters, and in createResponse to look up
     * the category of each alert type.
     */
    @Context
    AlertDefinitionManager alertDefinitionManager;
    /**
     * Runs alert queries, active counts and user status updates; every endpoint here reads or
     * writes alerts through it.
     */
    @Context
    ServerAlertRetrievalAndUserStatusManager alertingStorageAndStatusManager;
    /**
     * Queried per alert id in createResponse to attach ServiceNow integration details to each
     * response.
     */
    @Context
    ServiceNowIncidentManagerImpl serviceNowIncidentManager;
    @Context
    SdfConfigManager sdfConfigManager;
    @Context
    HistoricalDeviceInfoService historicalDeviceInfoService;
    @Context
    UserDefinedEntityProperties userDefinedEntityProperties;
    @Context
    GroupService groupService;
    /**
     * Evaluates the flex search string when getAlerts receives one.
     */
    @Context
    FlexFilterEvaluator flexFilterEvaluator;

    @GET
    @ApiOperation(
            value = "Gets alerts",
            notes = "Gets alerts that have been identified by the system. "
                    + "If no time parameters are provided, this list will be truncated to the most recent 100 results. If a " +
                    "time range is provided, all values within that time range will be returned. If a start time is provided but " +
                    "no end time is provided, all alerts from that time going forward will be returned.",
            response = AlertResponse.class
    )
    public List<AlertResponse> getAlerts(
            @ApiParam(value = "Whether or not to include only active alerts", required = false, defaultValue = "false") @DefaultValue("false") @QueryParam("allActiveOnly") boolean allActiveOnly,
            @ApiParam(value = "Whether or not to include ony inactive alert", required = false, defaultValue = "false") @DefaultValue("false") @QueryParam("allInactiveOnly") boolean allInactiveOnly,
            @ApiParam(value = "The start time to use for filtering results, in epoch millis", required = false) @QueryParam("startTime") Long startTime,
            @ApiParam(value = "The end time to use for filtering results, in epoch millis", required = false) @QueryParam("endTime") Long endTime,
            @ApiParam(value = "The alert category to use for filtering results", required = false) @QueryParam("category") String category,
            @ApiParam(value = "The severity to use for filtering results", required = false) @QueryParam("severity") String severity,
            @ApiParam(value = "The flex search to use for filtering results", required = false) @QueryParam("flexSearch") String flexSearch,
            @ApiParam(value = "The maximum results to return from this query", required = false) @QueryParam("limit") Integer limit
    ) {
        // Captured once so that the open-ended end of the time window and the time stamped on
        // every response share the same instant.
        Instant currentInstant = Instant.now();
        // Runs before the try block, so a bad time range surfaces as the 400 built in
        // getStartEndInstantsOrThrow instead of going through the catch clauses below. Both
        // instants are null when no start time is given.
        Pair<Instant, Instant> startEndTimePair = getStartEndInstantsOrThrow(currentInstant, startTime, endTime);
        Instant startInstant = startEndTimePair.getFirst();
        Instant endInstant = startEndTimePair.getSecond();

        try {
            // Without a flex search the filter stays null, and the branch below substitutes empty
            // collections, so the query always receives non-null entity, category and identifier
            // type sets.
            FlexAlertFilters flexAlertFilters = null;
            if (flexSearch != null) {
                flexAlertFilters = AlertReportUtils.resolveFlexSearch(flexSearch, flexFilterEvaluator, alertDefinitionManager);
            }

            List<FlexFilterEntity> entityList;
            Set<AlertCategory> alertCategories;
            Set<AlertIdentifierType> alertIdentifierTypes;
            if (flexAlertFilters == null) {
                entityList = Collections.emptyList();
                alertCategories = Collections.emptySet();
                alertIdentifierTypes = Collections.emptySet();
            } else {
                entityList = flexAlertFilters.getFlexFilterEntities();
                alertCategories = flexAlertFilters.getAlertCategories();
                alertIdentifierTypes = flexAlertFilters.getAlertIdentifierTypes();
            }
            // The category parameter is an enum constant name, as the responses give it
            if (category != null) {
                try {
                    // The parsed category is added to any categories that came from the flex
                    // search rather than replacing them; a name that matches no constant makes
                    // valueOf throw and becomes a user-facing error.
                    alertCategories = CollectionUtils.immutableAdd(alertCategories, AlertCategory.valueOf(category));
                } catch (IllegalArgumentException e) {
                    throw ReportExceptionUtils.createUserFacingException("Invalid value for category: " + category);
                }
            }

            // Flex entities are split: interface entities are kept as entities, the rest are
            // resolved down to device serials, and the two sets reach the query separately.
            Set<FlexFilterEntity> interfaces = FlexFilterEntityUtils.filterInterfaceEntities(entityList);
            Set<DeviceSerial> deviceSerials = FlexFilterEntityUtils.resolveNoInterfaceEntitiesToDeviceSerials(entityList);
            // Severity is still the raw query string here, so its parsing happens inside this
            // call, together with assembling all the other filters.
            AlertQuery alertQuery = AlertReportUtils.getAlertQueryOrThrow(allActiveOnly, allInactiveOnly, deviceSerials, interfaces,
                    alertCategories, alertIdentifierTypes, severity, startInstant, endInstant, limit);
            List<AlertDto<?>> alerts = alertingStorageAndStatusManager.getAlerts(alertQuery);
            // Each alert is answered with its own stored user status and the shared request
            // instant.
            return alerts.stream()
                    .map(alert -> createResponse(alert, alert.getUserStatus(), currentInstant))
                    .collect(Collectors.toList());
        } catch (ConversionException | InvalidFlexExpressionException | AlertCategoryTypeMismatchException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        } catch (JsonRestApiException e) {
            throw e;
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), uriInfo);
        }
    }

    @Path("/activeCount")
    @GET
    @ApiOperation(
            value = "Gets the count of active alerts grouped by severity",
            notes = "If a count is missing from the response for a given severity it should be assumed to be 0"
    )
    public Response getAlertCountsBySeverity() {
        // The query is built with no builder settings, so the counts cover whatever the builder's
        // defaults select. The map is returned as the body unchanged, so a severity absent from
        // the map produces no entry at all.
        Map<DefaultAlertLabel, Integer> activeCountByStatusMap = alertingStorageAndStatusManager
                .getActiveCountsPerSeverity(AlertQuery.AlertQueryBuilder.builder().build());
        return Response.ok(activeCountByStatusMap).build();
    }

    @Path("{id}/userStatus")
    @PUT
    @ApiOperation(
            value = "Updates the status of an alert",
            notes = "Updates the status of an alert to prevent further notifications or to consider the alert resolved.",
            response = AlertResponse.class
    )
    public AlertResponse updateUserStatus(@PathParam("id") UUID id, AlertingUpdateUserStatusRequest request) {
        AlertUserStatus parsedUserStatus;
        try {
            // Enum.valueOf matches the exact constant name. An unknown name throws
            // IllegalArgumentException, a missing status throws NullPointerException, and both
            // become 400.
            parsedUserStatus = AlertUserStatus.valueOf(request.getUserStatus());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to parse the provided user status " + request.getUserStatus(), uriInfo);
        }

        AlertDto<?> foundAlert;
        try {
            // The manager's IllegalArgumentException message is passed to the client as a 400.
            foundAlert = alertingStorageAndStatusManager.setAlertUserStatus(id, parsedUserStatus);
        } catch (IllegalArgumentException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), uriInfo);
        }

        // A null result means no alert has this id; it is logged at info level and reported as
        // 400, not 404.
        if (foundAlert == null) {
            String errorMessage = "Unable to update user status to " + parsedUserStatus + " because alert with id " + id + " was not found.";
            LOGGER.info(errorMessage);
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, errorMessage, uriInfo);
        }
        // The response uses the status read back from the updated alert rather than the parsed
        // request value, and is stamped with the current time.
        return createResponse(foundAlert, foundAlert.getUserStatus(), Instant.now());
    }

    /**
     * Turns the optional epoch-millisecond bounds into a window. If both are given they are used
     * as is, and a start alone runs to currentInstant. An end alone is rejected, and neither
     * yields a pair of nulls, meaning no time bounds. For example, start 5000 with end 1000 fails
     * the check below with 400, while start 1000 with end 1000 passes because isAfter is strict.
     */
    private Pair<Instant, Instant> getStartEndInstantsOrThrow(Instant currentInstant, Long startTime, Long endTime) {
        Instant startInstant;
        Instant endInstant;

        if (startTime != null && endTime != null) {
            startInstant = Instant.ofEpochMilli(startTime);
            endInstant = Instant.ofEpochMilli(endTime);
        } else if (startTime != null) {
            startInstant = Instant.ofEpochMilli(startTime);
            endInstant = currentInstant;
        } else if (endTime != null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "End time provided without a start time", uriInfo);
        } else {
            startInstant = null;
            endInstant = null;
        }

        // The null checks only matter for the case where neither bound was given; every other case
        // that reaches this point has both instants set.
        if (startInstant != null && endInstant != null && startInstant.isAfter(endInstant)) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Provided start time " + startTime + " is after the end time " + endTime, uriInfo);
        }

        return new ImmutablePair<>(startInstant, endInstant);
    }

    /**
     * Builds one API response by looking up the alert's category from its type, formatting its
     * description, and fetching its ServiceNow integration by alert id. All three arguments must
     * be non-null and are checked before any lookup.
     */
    private AlertResponse createResponse(AlertDto<?> alertDto, AlertUserStatus alertUserStatus, Instant time) {
        ValidationUtils.checkNull(alertDto);
        ValidationUtils.checkNull(alertUserStatus);
        ValidationUtils.checkNull(time);
        AlertCategory category = alertDefinitionManager.getAlertCategory(alertDto.getType());
        AlertDisplayFormatter.AlertDescription alertDescription = alertDisplayFormatterManager.createAlertDescription(alertDto);
        AlertDescriptionResponse descriptionResponse = new AlertDescriptionResponse(alertDescription);
        ServiceNowAlertIntegration serviceNowAlertIntegration = serviceNowIncidentManager.getServiceNowAlertIntegration(alertDto.getId());
        return new AlertResponse(alertDto, category, alertUserStatus, time, descriptionResponse, new AlertIntegrations(serviceNowAlertIntegration));
    }
}
