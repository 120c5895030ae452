/*
 * Serves the REST endpoints under /status: a plain server-time probe, reachability checks for two
 * external URLs, data-disk free space, and two POST queries that report entity status over a time
 * window. Both queries follow the same path. They validate and convert the requested entity type,
 * turn the caller's filter into device serials limited to what the current user may view, and
 * build a time range. They then ask the entity status manager for results, filter those results
 * and shape them into a response. The private helpers and the inner resolver class do the
 * filter-to-serial step, and validation failures become REST exceptions built with the current
 * request's URI info.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.SystemUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.EntityStatusResultSummaryAggregator;
import com.melritix.lanet.common.core.status.FlexSearchStatusFilterResolver;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertIntegrations;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowIncidentManagerImpl;
import com.melritix.lanet.server.core.datamanagement.DiskSpaceStatsManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.requests.status.QueryEntityDetailsStatusRequest;
import com.melritix.lanet.server.rest.requests.status.QueryEntitySummaryStatusRequest;
import com.melritix.lanet.server.rest.responses.alerting.AlertDescriptionResponse;
import com.melritix.lanet.server.rest.responses.alerting.AlertResponse;
import com.melritix.lanet.server.rest.responses.status.DiskUsableSpaceStatus;
import com.melritix.lanet.server.rest.responses.status.EntityStatusDetailedResultResponse;
import com.melritix.lanet.server.rest.responses.status.ExternalUrlReachabilityStatus;
import com.melritix.lanet.server.rest.responses.status.MultipleEntityStatusDetailedResultsResponse;
import com.melritix.lanet.server.rest.responses.status.MultipleExternalUrlReachabilityStatus;
import com.melritix.lanet.server.rest.responses.status.SummaryEntityStatusResponse;
import com.melritix.lanet.server.rest.responses.status.TimeStampStatus;
import com.melritix.lanet.server.rest.status.StatusEntityIdConverter;
import com.melritix.lanet.server.rest.status.StatusEntityIdPojo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Authorization;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/status")
@Api(value = "/status", description = "A status endpoint to check that the API server is running and the provided API key is valid,and the status about the system ")
public class StatusController extends AuthenticatedController {

    /**
     * Source of the usable and total byte counts that the /disk endpoint turns into a percentage.
     */
    @Context
    private DiskSpaceStatsManager spaceManger;

    @Context
    private UriInfo uriInfo;

    @Context
    private ServerSettings serverSettings;

    @Context
    private EntityStatusManager entityStatusManager;

    @Context
    private AlertDisplayFormatterManager alertDisplayFormatterManager;

    @Context
    private ServiceNowIncidentManagerImpl serviceNowIncidentManager;

    @Context
    private AlertDefinitionManager alertDefinitionManager;

    @Context
    private SdfConfigManager configManager;

    @Context
    private UserDefinedEntityProperties userDefinedEntityProperties;

    @Context
    private RemoteServerServices remoteServerServices;

    @Context
    private SitesManager sitesManager;

    /**
     * Resolves flex-search strings to device serials; the summary query uses it to narrow serials,
     * and both queries hand it to the status filter resolver to filter results.
     */
    @Context
    private FlexSearchStringDeviceResolver deviceResolver;


    /**
     * Second fixed target probed by the reachability endpoint, checked after the license host URL.
     */
    private static final String AWS_CLOUD_URL = "https://cloud-bucket.example";

    /**
     * Reads the clock once and wraps the epoch milliseconds; it touches none of the injected
     * services.
     */
    @GET
    @ApiOperation(value = "Gets the current time of the server", notes = "This is mainly used as a test authentication point", authorizations = @Authorization("Bearer"), response = TimeStampStatus.class)
    @Produces(MediaType.APPLICATION_JSON)
    public TimeStampStatus getSystemCurrentTime() {
        long currentTimeMillis = System.currentTimeMillis();
        return new TimeStampStatus(currentTimeMillis);
    }

    /**
     * Probes two URLs in order: the license host, picked by whether the server uses the production
     * license setting, then the fixed cloud URL. Each entry pairs the URL string with what
     * SystemUtils reports for it, so the list has two entries in that order.
     */
    @GET
    @Path("/externalUrlReachability")
    @ApiOperation(value = "Gets the external urls reachability", notes = "This is mainly used to check the reachability of external url to the server system", response = MultipleExternalUrlReachabilityStatus.class)
    @Produces(MediaType.APPLICATION_JSON)
    public MultipleExternalUrlReachabilityStatus getExternalUrlReachability() {
        List<ExternalUrlReachabilityStatus> externalUrlReachabilityStatusList = new ArrayList<>();
        Arrays.asList(LicenseUtils.getLicenseHostUrl(serverSettings.isUsingProductionSlm()), AWS_CLOUD_URL).
                forEach(s -> externalUrlReachabilityStatusList.add(new ExternalUrlReachabilityStatus(s, SystemUtils.getExternalUrlReachability(s))));
        return new MultipleExternalUrlReachabilityStatus(externalUrlReachabilityStatusList);
    }

    /**
     * Computes the percentage as usable divided by total times 100, in double arithmetic so
     * integer division cannot truncate; for example 25 usable bytes of 100 total gives 25.0, and 1
     * of 3 gives about 33.33.
     */
    @GET
    @Path("/disk")
    @ApiOperation(value = "Gets the usable bytes and percentage of the data directory", notes = "Returns the usable bytes and the percentage (1 - 100) relative to the total space of the data directory", authorizations = @Authorization("Bearer"), response = DiskUsableSpaceStatus.class)
    @Produces(MediaType.APPLICATION_JSON)
    public DiskUsableSpaceStatus getUsableDiskSpaceStatus() {
        long usableSpace = spaceManger.getDiskUsableSpace();
        long totalSpace = spaceManger.getDiskTotalSpace();

        double usablePercent = (double) usableSpace / (double) totalSpace * 100D;

        return new DiskUsableSpaceStatus(usableSpace, usablePercent);
    }

    /**
     * Returns detailed status for each matching entity with its contributing alerts. Results come
     * from the user's viewable devices, or from the filter's devices cut to viewable ones, and are
     * then kept only if the filter names them directly or the resolver's predicate accepts them.
     */
    @POST
    @Path("/query")
    @ApiOperation(hidden = true, value = "Queries for the status of the entities requested, providing alert details", authorizations = @Authorization("Bearer"), response = MultipleEntityStatusDetailedResultsResponse.class)
    @Produces(MediaType.APPLICATION_JSON)
    public MultipleEntityStatusDetailedResultsResponse query(QueryEntityDetailsStatusRequest request) {
        // Checked here so convertType never sees a null type; a missing type is reported as a
        // client error.
        if (request.getType() == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Missing status type for query", uriInfo);
        }

        StatusEntityType<?> statusEntityType = convertType(request.getType());
        List<Pair<StatusEntityType<?>, StatusEntityId<?>>> filterEntities = convertFilterToEntityIds(request.getFilter());
        // An empty filter yields every serial the user can view; otherwise the union of the filter
        // entities' devices, cut down to viewable ones.
        Set<DeviceSerial> deviceSerials = translateFiltersToSerials(filterEntities);

        // Captured once so every alert in this response is built with the same reference time.
        Instant now = Instant.now();
        TimeRange timeRange = generateTimeRange(request.getStartTimeMillis(), request.getEndTimeMillis());
        MultipleEntityStatusResults<?> statusResults = entityStatusManager.query(statusEntityType, deviceSerials, timeRange);

        Set<StatusEntityId<?>> restrictedResultEntityIds = filterEntities.stream().map(Pair::getSecond).collect(Collectors.toSet());
        FlexSearchStatusFilterResolver statusFilterResolver = new FlexSearchStatusFilterResolver(deviceResolver, userDefinedEntityProperties, sitesManager);
        // An empty id set means no restriction, so the predicate accepts everything instead of
        // rejecting everything as contains would.
        Predicate<StatusEntityId<?>> containsFilter = restrictedResultEntityIds.isEmpty() ? (d) -> true : restrictedResultEntityIds::contains;
        Predicate<StatusEntityId<?>> isChildFilter = statusFilterResolver.createResultsFilter(statusEntityType, filterEntities, getViewableDeviceSerialsForCurrentUser());
        Long alertLimit = request.getAlertLimit();

        List<EntityStatusDetailedResultResponse> singleEntityResponses = new ArrayList<>();
        for (EntityStatusResult<?> entityStatusResult : statusResults.getResults()) {

            StatusEntityId<?> statusEntityId = entityStatusResult.getStatusEntityId();
            // Either test is enough to keep a result, so an entity the filter did not name
            // directly can still pass through the resolver's predicate.
            if (containsFilter.test(statusEntityId) || isChildFilter.test(statusEntityId)) {
                EntityStatusIndicator overallStatus = entityStatusResult.getOverallStatus();

                ImmutableList<AlertDto<?>> contributingAlerts = entityStatusResult.getContributingAlerts();
                // Sorts by the origin event's severity in natural ascending order before any
                // limit, so a limit keeps the alerts that come first in that order.
                Stream<AlertDto<?>> contributingAlertsStream = contributingAlerts.stream().sorted(Comparator.comparing(d -> d.getOriginEvent().getSeverity(), Comparator.naturalOrder()));
                // A null limit keeps all alerts; the limit applies per entity, not to the whole
                // response.
                if (alertLimit != null) {
                    contributingAlertsStream = contributingAlertsStream.limit(alertLimit);
                }

                // Each alert is enriched with its definition category, a formatted description and
                // its ServiceNow integration, looked up by alert type or id.
                List<AlertResponse> alerts = contributingAlertsStream
                        .map(alert -> new AlertResponse(alert, alertDefinitionManager.getAlertCategory(alert.getType()), alert.getUserStatus(),
                                now, new AlertDescriptionResponse(alertDisplayFormatterManager.createAlertDescription(alert)),
                                new AlertIntegrations(serviceNowIncidentManager.getServiceNowAlertIntegration(alert.getId()))))
                        .collect(Collectors.toList());

                try {

                    // The last argument is the full alert count taken before the limit, so clients
                    // can tell how many were left out; 7 alerts with a limit of 3 send 3 alerts
                    // and a count of 7.
                    singleEntityResponses.add(new EntityStatusDetailedResultResponse(StatusEntityIdConverter.STATUS_ENTITY_ID_POJO_CONVERTER.toPojo(statusEntityType, statusEntityId),
                            overallStatus.getDisplayName(), alerts, contributingAlerts.size()));
                } catch (ConversionException e) {
                    // A conversion failure on one entity aborts the whole response with a 500
                    // rather than skipping that entity.
                    throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to convert results into proper JSON format due to conversion: " + e.getMessage(), uriInfo);
                }
            }
        }

        return new MultipleEntityStatusDetailedResultsResponse(singleEntityResponses);
    }

    /**
     * Returns an aggregated summary of entity status, narrowed by an optional flex-search string.
     * Unlike query, it stops early with an exception when the user can view no devices, or when
     * the search matches none of them.
     */
    @POST
    @Path("/summaryQuery")
    @ApiOperation(hidden = true, value = "Queries for the status of the entities requested, providing a summary of information", authorizations = @Authorization("Bearer"), response = SummaryEntityStatusResponse.class)
    @Produces(MediaType.APPLICATION_JSON)
    public SummaryEntityStatusResponse summaryQuery(QueryEntitySummaryStatusRequest request) {
        if (request.getType() == null) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Missing status type for query", uriInfo);
        }

        StatusEntityType<?> statusEntityType = convertType(request.getType());
        Set<DeviceSerial> viewableDeviceSerials = getViewableDeviceSerialsForCurrentUser();
        //Stop immediately if there are no devices for the current user to view
        if (viewableDeviceSerials == null || viewableDeviceSerials.isEmpty()) {
            throw ApiUtils.createUserMessageException(Response.Status.NO_CONTENT, "No devices are visible for the current user.", uriInfo);
        }

        String flexSearch = request.getFlexSearch();
        // A blank search returns the viewable set itself; a non-blank one is resolved only within
        // that set, so serials outside the user's view never reach the status manager.
        Set<DeviceSerial> deviceSerials = translateFlexSearchFilterToSerials(viewableDeviceSerials, flexSearch);
        if (deviceSerials.isEmpty()) {
            // An empty result means the search matched nothing the user can see, reported as 400
            // rather than as an empty summary.
            throw ApiUtils.createUserMessageException(Response.Status.BAD_REQUEST, "No entities were found using the provided filter.", uriInfo);
        }

        TimeRange timeRange = generateTimeRange(request.getStartTimeMillis(), request.getEndTimeMillis());
        MultipleEntityStatusResults<?> statusResults = entityStatusManager.query(statusEntityType, deviceSerials, timeRange);

        FlexSearchStatusFilterResolver statusFilterResolver = new FlexSearchStatusFilterResolver(deviceResolver, userDefinedEntityProperties, sitesManager);
        Predicate<StatusEntityId<?>> resultsFilter;
        // A blank search accepts every result, matching the unfiltered serial set above; otherwise
        // the same search also filters the returned entities, fetching the viewable serials a
        // second time.
        if (flexSearch == null || flexSearch.trim().isEmpty()) {
            resultsFilter = (e) -> true;
        } else {
            resultsFilter = statusFilterResolver.createResultsFilter(statusEntityType, flexSearch, getViewableDeviceSerialsForCurrentUser());
        }

        Long entityLimit = request.getLimit();
        Boolean useSystemName = request.getUseSystemName();
        // A null useSystemName is treated as false.
        EntityStatusResultSummaryAggregator aggregator = new EntityStatusResultSummaryAggregator(remoteServerServices.getHistoricalDeviceInfoService(), configManager, sitesManager, useSystemName == null ? false : useSystemName);
        try {
            return aggregator.generate(statusEntityType, statusResults, resultsFilter, entityLimit);
        } catch (ConversionException e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Unable to convert results into proper JSON format due to conversion: " + e.getMessage(), uriInfo);
        } catch (Exception e) {
            throw ApiUtils.createRestApiException(Response.Status.INTERNAL_SERVER_ERROR, "Error during result generation: " + e.getMessage(), uriInfo);
        }
    }

    /**
     * Maps the type string to a status entity type; an unknown string becomes 400. Both endpoints
     * and the filter conversion reject a null type before calling this.
     */
    private StatusEntityType<?> convertType(String type) throws JsonRestApiException {
        ValidationUtils.checkNull(type);
        try {
            return StatusEntityIdConverter.STATUS_ENTITY_TYPE_STRINGER.fromString(type);
        } catch (ConversionException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid status type", uriInfo);
        }
    }

    /**
     * Converts one filter entry's pojo to a typed entity id; conversion failures become 400.
     */
    private StatusEntityId<?> convertId(StatusEntityIdPojo statusEntityIdPojo) throws JsonRestApiException {
        try {
            return StatusEntityIdConverter.STATUS_ENTITY_ID_POJO_CONVERTER.fromPojo(statusEntityIdPojo);
        } catch (ConversionException e) {
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid status type when creating the ", uriInfo);
        }
    }

    /**
     * Converts the filter list into type and id pairs taken from the same pojo, which keeps each
     * id matched with its type for the resolver's lookup later. A null or empty list gives an
     * empty list, which callers read as no filter. Null entries are skipped, so a list holding
     * only nulls also gives an empty list.
     */
    private List<Pair<StatusEntityType<?>, StatusEntityId<?>>> convertFilterToEntityIds(List<StatusEntityIdPojo> entityIds) throws JsonRestApiException {
        if (entityIds == null || entityIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<Pair<StatusEntityType<?>, StatusEntityId<?>>> convertedResults = new ArrayList<>();
        for (StatusEntityIdPojo entityId : entityIds) {
            //If an entry is null, skip it
            if (entityId == null) {
                continue;
            }

            //If the filter is there with no type specified, return an error
            if (entityId.getType() == null) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Missing status type for filter entry", uriInfo);
            }

            convertedResults.add(new ImmutablePair<>(convertType(entityId.getType()), convertId(entityId)));
        }
        return convertedResults;
    }

    /**
     * Asks the user device utilities which serials the current username may view, passing the user
     * account manager, historical device info and config; it is called again on each use, with no
     * caching.
     */
    private Set<DeviceSerial> getViewableDeviceSerialsForCurrentUser() {
        UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

        Set<DeviceSerial> viewableDeviceSerials = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, getUsername(), false);
        return viewableDeviceSerials;
    }

    /**
     * Unions the devices of each filter entity, then keeps only those the user can view. For
     * example, a site resolving to s1 and s2 plus device s3, with viewable s1, s3 and s4, gives s1
     * and s3. An empty filter skips resolving and returns the whole viewable set.
     */
    private Set<DeviceSerial> translateFiltersToSerials(List<Pair<StatusEntityType<?>, StatusEntityId<?>>> filterEntities) {
        ValidationUtils.checkNull(filterEntities);

        if (filterEntities.isEmpty()) {
            return getViewableDeviceSerialsForCurrentUser();
        }

        // A fresh resolver per call, so its functions see the current request's URI info and
        // username.
        final EntityIdToSerialsResolver resolver = new EntityIdToSerialsResolver();
        Set<DeviceSerial> filteringSerials = new HashSet<>();
        for (Pair<StatusEntityType<?>, StatusEntityId<?>> typeIdPair : filterEntities) {
            Set<DeviceSerial> devices = resolver.resolveDevices(typeIdPair.getFirst(), typeIdPair.getSecond());
            filteringSerials.addAll(devices);
        }
        // Intersecting after the union means a filter can only narrow the user's view, never widen
        // it.
        filteringSerials.retainAll(getViewableDeviceSerialsForCurrentUser());
        return filteringSerials;
    }

    /**
     * For a null or blank search this returns the same set object the caller passed in; otherwise
     * the search is resolved within that set.
     */
    private Set<DeviceSerial> translateFlexSearchFilterToSerials(Set<DeviceSerial> viewableDeviceSerials, String flexSearch) {
        ValidationUtils.checkNull(viewableDeviceSerials);

        //Okay, if you pass in blank junk, we'll just give you everything
        if (flexSearch == null || flexSearch.trim().isEmpty()) {
            return viewableDeviceSerials;
        } else {
            return deviceResolver.resolveDevices(flexSearch, viewableDeviceSerials);
        }
    }

    /**
     * Builds the query window in epoch milliseconds. Both values null gives the last 15 minutes
     * ending now. Both set gives that range, provided start is not after end. Exactly one set is
     * rejected with 400.
     */
    private TimeRange generateTimeRange(Long startTimeMillis, Long endTimeMillis) throws JsonRestApiException {
        if (startTimeMillis == null && endTimeMillis == null) {
            //If neither is passed in, then default to 15 minutes ago from now
            Instant endInstant = Instant.now();
            Instant startInstant = endInstant.minus(15, ChronoUnit.MINUTES);
            return new TimeRange(startInstant.toEpochMilli(), endInstant.toEpochMilli());
        } else if (startTimeMillis != null && endTimeMillis != null) {
            //If both are passed in, make sure startTime is not after endTime
            if (startTimeMillis > endTimeMillis) {
                // Equal start and end pass this check and give a zero-length range; start 2000
                // with end 1000 fails here.
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid time range provided start: " + startTimeMillis + " , end: " + endTimeMillis, uriInfo);
            } else {
                return new TimeRange(startTimeMillis, endTimeMillis);
            }
        } else {
            //If right now, only 1 is set, something is really wrong
            throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Invalid time range provided start: " + startTimeMillis + " , end: " + endTimeMillis, uriInfo);
        }
    }

    /**
     * Non-static so its resolver functions can use the controller's injected services, URI info
     * and current username.
     */
    private class EntityIdToSerialsResolver {
        private final Map<StatusEntityType<?>, Function<StatusEntityId<?>, Set<DeviceSerial>>> resolvers;

        /**
         * Registers three types; any other type in a filter makes resolveDevices answer 400. A
         * site id expands to the user's viewable devices at that site, a device id is its own
         * serial, and an interface id's first element is taken as its device serial.
         */
        public EntityIdToSerialsResolver() {
            this.resolvers = new HashMap<>();

            safeRegisterResolver(StatusEntityType.SITE, d -> determineDevices(d.getIdentifier()));
            safeRegisterResolver(StatusEntityType.DEVICE, d -> Collections.singleton(d.getIdentifier()));
            safeRegisterResolver(StatusEntityType.INTERFACE, d -> Collections.singleton(d.getIdentifier().getFirst()));
        }

        /**
         * Looks up the function by type and applies it to the id. The id has to be of the type it
         * was paired with, because the stored function was cast from one written for that specific
         * type.
         */
        public Set<DeviceSerial> resolveDevices(StatusEntityType<?> type, StatusEntityId<?> id) {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(id);
            Function<StatusEntityId<?>, Set<DeviceSerial>> resolver = resolvers.get(type);
            if (resolver == null) {
                throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to resolve the entity of type " + type + " to a set of serials to use for filtering", uriInfo);
            }
            return resolver.apply(id);
        }

        /**
         * The generic signature ties the function's input to the type's id class at registration;
         * the cast then widens it so all functions fit one map, and a second put for the same type
         * would replace the first.
         */
        private <T extends StatusEntityId<?>> void safeRegisterResolver(StatusEntityType<T> type, Function<T, Set<DeviceSerial>> conversionFunction) {
            ValidationUtils.checkNull(type);
            ValidationUtils.checkNull(conversionFunction);
            resolvers.put(type, (Function<StatusEntityId<?>, Set<DeviceSerial>>) conversionFunction);
        }

        /**
         * Resolves a site id to its site name, then asks for the devices at that named site which
         * the current user can view.
         */
        private Set<DeviceSerial> determineDevices(String siteId) {
            ValidationUtils.checkNull(siteId);
            UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
            HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();

            String siteName;
            // The unspecified site is taken from constants instead of being looked up in the sites
            // manager; any other id the manager cannot find is a 400.
            if (SiteConstants.UNSPECIFIED_SITE.getId().equals(siteId)) {
                siteName = SiteConstants.UNSPECIFIED_SITE.getSiteName();
            } else {
                //Get the site name
                Site site = sitesManager.getSiteById(siteId);
                if (site == null) {
                    throw ApiUtils.createRestApiException(Response.Status.BAD_REQUEST, "Unable to find site with id " + siteId, uriInfo);
                }
                siteName = site.getSiteName();

            }

            Set<DeviceSerial> viewableSerials = SiteHelperUtils.getViewableDevicesForSite(siteName, getUsername(), userAccountManager, historicalDeviceInfoService, userDefinedEntityProperties, configManager);
            return viewableSerials;
        }
    }
}
