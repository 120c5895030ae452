/*
 * Serves the REST endpoints under /topology: WAN application summaries, application flows between
 * sites and inside one site, expanded raw and WAN flow segments, and the data for drawing one
 * flow's full path. Each endpoint turns its query or body into a time window in milliseconds,
 * builds a task object from the injected services, runs it, and wraps the result in a response
 * type. The site-to-site path builds a flex search string itself, queues a top-aggregation job on
 * the NF service, and groups the returned data records into flow segments per application. Errors
 * become JsonRestApiException through createException, and every endpoint logs its duration in a
 * finally block. Three nested FlowEndpointExtractor classes turn a flex data entry into endpoint
 * models, using site IP mapping fields, IPv4 addresses or site names.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.core.topologymanager.TopologyAttributeFlows;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowEndpointModel;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowSiteEndpointModel;
import com.melritix.lanet.server.core.topologymanager.TopologyManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.flow.ApplicationFlowAttributeExtractor;
import com.melritix.lanet.server.rest.flow.ExpandFlowSegmentsResponse;
import com.melritix.lanet.server.rest.flow.FlowEndpointExtractor;
import com.melritix.lanet.server.rest.flow.FlowIpAddressLocationResolverImpl;
import com.melritix.lanet.server.rest.flow.FlowPathAnalysisSegmentsTask;
import com.melritix.lanet.server.rest.flow.FlowPathSegmentsResult;
import com.melritix.lanet.server.rest.flow.GenerateTopologyFlowSegmentsTask;
import com.melritix.lanet.server.rest.flow.RawFlowSegmentsRequest;
import com.melritix.lanet.server.rest.flow.StringsMap;
import com.melritix.lanet.server.rest.flow.TopWanApplicationsTask;
import com.melritix.lanet.server.rest.flow.WanFlowSegmentsRequest;
import com.melritix.lanet.server.rest.flow.WanFlowSegmentsResponse;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;
import com.melritix.lanet.server.rest.requests.ApplicationIdRequest;
import com.melritix.lanet.server.rest.responses.SiteFlowPathSegmentsResponse;
import com.melritix.lanet.server.rest.responses.TopologyApplicationFlowResponse;
import com.melritix.lanet.server.rest.responses.TopologyApplicationResponse;
import com.melritix.lanet.server.rest.responses.topology.application.FlowData;
import com.melritix.lanet.server.rest.responses.topology.application.FlowDirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowNondirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;
import com.melritix.lanet.server.rest.responses.topology.application.TopologyApplicationFlows;
import com.melritix.lanet.server.rest.responses.topology.application.TopologyFlowAttribute;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * getUsername and getUser are not declared in this class; they are inherited through
 * AuthenticatedController and tie every query to the calling user.
 */
@Api(value = "/topology", description = "The different topology")
@Path("/topology")
public class TopologyFlowController extends AuthenticatedController {
    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private ReportConfigurationManager reportConfigurationManager;
    @Context
    private UserDefinedEntityProperties entityProperties;
    @Context
    private SitesManager sitesManager;
    @Context
    private SdfConfigManager configManager;
    @Context
    private HierarchyMonitorModel hierarchyModel;
    @Context
    private AnnotationManager annotationManager;
    @Context
    private RemoteServerServices remoteServerServices;
    /**
     * Request-scoped URI details. Each finally block uses them to log the request path, and
     * createException uses them to build the base URI of the error link.
     */
    @Context
    private UriInfo uriInfo;
    @Context
    private TopologyManager topologyManager;
    @Context
    private ApplicationGroupPropertiesImpl appGroupProperties;
    @Context
    private HistoricalDeviceInfoService historicalDeviceInfoService;
    @Context
    private PortAssignmentsManager portAssignmentsManager;
    @Context
    private CustomApplicationResolver customApplicationResolver;
    @Context
    private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager;
    @Context
    private CapacityService capacityService;
    @Context
    private ServerAlertingRegistrationManager alertingRegistrationManager;
    @Context
    private UserAccountManager userAccountManager;
    @Context
    private WanService wanService;
    @Context
    private ReportCacheManager reportCacheManager;
    @Context
    private VnNameResolver vnNameResolver;

    /**
     * Timestamps are epoch seconds and are multiplied by 1000. The window is resolved in this
     * order: explicit startTime, then endTime minus timeLate seconds, then endTime minus 15
     * minutes. Example: endTime=1000 and timeLate=300 give an end of 1,000,000 ms and a start of
     * 700,000 ms. Values that cannot be parsed fall back to these defaults and never fail the
     * request.
     */
    @GET
    @Path("/application/summary")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets top wan applications for a site",
            notes = "This will get all wan applications for all sites",
            response = TopologyApplicationResponse.class
    )
    public TopologyApplicationResponse getTopWanApplications(
            @ApiParam(value = "start time of the query", required = false) @QueryParam("startTime") String startTime,
            @ApiParam(value = "start time of the query", required = false) @QueryParam("timeLate") String timeLate,
            @ApiParam(value = "end time of the query", required = false) @QueryParam("endTime") String endTime
    ) {
        // Captured before any parsing, so the logged duration covers the whole request, including
        // the fallbacks.
        long executionStartTime = System.currentTimeMillis();
        long endTimeMillis;
        // A NumberFormatException from a non-numeric endTime is caught below and replaced by the
        // current time, so a bad endTime never yields a 400.
        try {
            if (endTime != null) {
                endTimeMillis = Long.parseLong(endTime) * 1000;
            } else {
                endTimeMillis = System.currentTimeMillis();
            }
        } catch (Exception e) {
            endTimeMillis = System.currentTimeMillis();
            LOGGER.warn("Unable to parse \"" + endTime + "\" into an end time. Using the current time.");
        }

        long startTimeMillis;
        try {
            // startTime wins when both it and timeLate are given; timeLate is read only when
            // startTime is absent.
            if (startTime != null) {
                startTimeMillis = Long.parseLong(startTime) * 1000;
            } else if (timeLate != null) {
                // timeLate counts seconds back from the already resolved end, so it also works
                // when endTime itself fell back to the current time.
                startTimeMillis = endTimeMillis - (Long.parseLong(timeLate) * 1000);
            } else {
                startTimeMillis = endTimeMillis - TimeUnit.MINUTES.toMillis(15);
            }
        } catch (Exception e) {
            // The fallback is measured from endTimeMillis, which is resolved above. Example: a bad
            // startTime with endTime=1000 gives 1,000,000 − 900,000 = 100,000 ms.
            startTimeMillis = endTimeMillis - TimeUnit.MINUTES.toMillis(15);
            LOGGER.warn("Unable to parse \"" + startTime + "\" into a start time. Using the current time minus 15 minutes.");
        }

        // Set only in the catch blocks, so the finally log line can prefix the message with
        // Failed.
        boolean failed = false;
        try {
            // A null site ID asks the helper for applications across all sites. The sort is always
            // VOLUME, which parseSortByField maps to TotalDataSortBy.BYTE.
            List<TopologyFlowAttribute> applications = getTopWanApplications(SortBy.VOLUME.name(), null, startTimeMillis, endTimeMillis);
            return new TopologyApplicationResponse(applications);
        } catch (JsonRestApiException e) {
            failed = true;
            throw e;
        } catch (Exception e) {
            failed = true;
            LOGGER.error("Unrecoverable issue when trying to get overall top wan applications", e);
            throw createException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            long duration = System.currentTimeMillis() - executionStartTime;
            URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseAggregationsUri.toString() + " GET request completed in " + duration + " ms");
        }
    }

    /**
     * Uses the same window rules as the all-sites summary. The differences are the required id
     * path parameter, which scopes the query to one site, and the site ID in the error log.
     */
    @GET
    @Path("/site/{id}/application/summary")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets top wan applications for a site",
            notes = "This will get all wan applications for a site",
            response = TopologyApplicationResponse.class
    )
    public TopologyApplicationResponse getTopSiteWanApplications(
            @ApiParam(value = "ID of site to query", required = true) @PathParam("id") String id,
            @ApiParam(value = "start time of the query", required = false) @QueryParam("startTime") String startTime,
            @ApiParam(value = "start time of the query", required = false) @QueryParam("timeLate") String timeLate,
            @ApiParam(value = "end time of the query", required = false) @QueryParam("endTime") String endTime
    ) {
        long executionStart = System.currentTimeMillis();
        boolean failed = false;

        // This is the only check on the ID here. An ID that names no site is not rejected by this
        // method and goes on to the task unchanged.
        if (id == null) {
            throw createException(Response.Status.BAD_REQUEST, "ID is null");
        }

        long endTimeMillis;
        try {
            if (endTime != null) {
                endTimeMillis = Long.parseLong(endTime) * 1000;
            } else {
                endTimeMillis = System.currentTimeMillis();
            }
        } catch (Exception e) {
            endTimeMillis = System.currentTimeMillis();
            LOGGER.warn("Unable to parse \"" + endTime + "\" into an end time. Using the current time.");
        }

        long startTimeMillis;
        try {
            if (startTime != null) {
                startTimeMillis = Long.parseLong(startTime) * 1000;
            } else if (timeLate != null) {
                startTimeMillis = endTimeMillis - (Long.parseLong(timeLate) * 1000);
            } else {
                startTimeMillis = endTimeMillis - TimeUnit.MINUTES.toMillis(15);
            }
        } catch (Exception e) {
            startTimeMillis = endTimeMillis - TimeUnit.MINUTES.toMillis(15);
            LOGGER.warn("Unable to parse \"" + startTime + "\" into a start time. Using the current time minus 15 minutes.");
        }

        try {
            // Passing the site ID narrows the same TopWanApplicationsTask query that the all-sites
            // endpoint runs with null.
            List<TopologyFlowAttribute> applications = getTopWanApplications(SortBy.VOLUME.name(), id, startTimeMillis, endTimeMillis);
            return new TopologyApplicationResponse(applications);
        } catch (JsonRestApiException e) {
            failed = true;
            throw e;
        } catch (Exception e) {
            failed = true;
            LOGGER.error("Unrecoverable issue when trying to get top wan applications for site with id " + id, e);
            throw createException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            long duration = System.currentTimeMillis() - executionStart;
            URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseAggregationsUri.toString() + " GET request completed in " + duration + " ms");
        }
    }

    /**
     * Returns application flows between sites for the listed application IDs across the whole
     * topology, since the site ID passed down is null. The optional start and end fields are
     * ISO-8601 instants parsed in getSiteToSiteApplicationFlows, not epoch seconds as in the GET
     * summaries.
     */
    @POST
    @Path("/application")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets site-to-site application flows",
            notes = "This will get flows for all sites for the list of applications",
            response = TopologyApplicationFlowResponse.class
    )
    public TopologyApplicationFlowResponse getApplicationFlows(
            @ApiParam(value = "List of application IDs. The start and end times in ISO 8601 format are optional.", required = true)
                    ApplicationIdRequest ids
    ) {
        long start = System.currentTimeMillis();
        boolean failed = false;
        TopologyApplicationFlowResponse response;

        try {
            List<String> appIds = ids.getIds();
            // An empty ID list returns an empty response without running any query. Because failed
            // is set first, the finally log line still carries the Failed prefix for this case.
            if (appIds.isEmpty()) {
                failed = true;
                response = new TopologyApplicationFlowResponse();
                // Returning from inside the try still runs the finally, so the timing line is
                // logged for this early exit too.
                return response;
            }

            try {
                // false turns alerting thresholds off, so processFlowDataRecord builds every
                // metric object with a null alerting manager.
                List<TopologyApplicationFlows> applications = getSiteToSiteApplicationFlows(ids, null, false);

                response = new TopologyApplicationFlowResponse(applications);
            } catch (JsonRestApiException e) {
                failed = true;
                throw e;
            } catch (Exception e) {
                failed = true;
                throw createException(Response.Status.BAD_REQUEST, e.getMessage());
            }
        } finally {
            long duration = System.currentTimeMillis() - start;
            URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseAggregationsUri.toString() + " POST request completed in " + duration + " ms");
        }
        // Reached only when the inner try assigned response; every other path returns or throws
        // inside the outer try.
        return response;
    }

    /**
     * Expands one flow segment into its top N raw flows. The RAW_APPLICATION_FLOW report
     * definition drives both the aggregation factory and the task. Endpoints are resolved by the
     * site IP mapping extractor, and IP locations by FlowIpAddressLocationResolverImpl.
     */
    @POST
    @Path("/application/rawsegments")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets the top N raw flows for flow segment",
            notes = "This will get the top N flows for an application flow segment",
            response = ExpandFlowSegmentsResponse.class
    )
    public ExpandFlowSegmentsResponse getRawFlows(
            @ApiParam(value = "The request parameters", required = true) RawFlowSegmentsRequest request
    ) {
        long start = System.currentTimeMillis();
        boolean failed = false;
        String username = getUsername();

        // The lookups and the task construction run before the try, so an exception here skips
        // both the 400 mapping and the timing log.
        ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.RAW_APPLICATION_FLOW);
        FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties,
                reportDefinition.getFlexAggregationDefinition(), reportDefinition.useFastAggregation());
        // The ALL template configuration is used by every endpoint in this controller. The same
        // instance is shared by the endpoint extractor and the location resolver, so both read
        // fields through one configuration.
        FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");

        // The task takes nearly every injected service positionally, so the argument order must
        // match its constructor. It is given the same ApplicationFlowAttributeExtractor type that
        // processFlowDataRecord uses to name a record's application.
        GenerateTopologyFlowSegmentsTask task = new GenerateTopologyFlowSegmentsTask(username, reportDefinition,
                new ApplicationFlowAttributeExtractor(),
                new SiteIpEndpointExtractor(flexFlowTemplateConfiguration, portAssignmentsManager),
                new FlowIpAddressLocationResolverImpl(reportDefinition, flexIntervalDataInstanceFactory, flexFlowTemplateConfiguration, portAssignmentsManager),
                reportConfigurationManager, entityProperties, sitesManager, configManager, annotationManager, remoteServerServices, topologyManager, historicalDeviceInfoService, portAssignmentsManager, flexFlowTemplateConfigurationManager, flexIntervalDataInstanceFactory, capacityService, alertingRegistrationManager);

        try {
            List<FlowSegment> expandedSegments = task.getExpandedFlowSegments(request, false);
            return new ExpandFlowSegmentsResponse(request, expandedSegments);
        } catch (Exception e) {
            failed = true;
            // Logged with an empty message but the full stack trace, so the cause is kept in the
            // log even though the client only sees the message.
            LOGGER.error("", e);
            throw createException(Response.Status.BAD_REQUEST, e.getMessage());
        } finally {
            long duration = System.currentTimeMillis() - start;
            URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseAggregationsUri.toString() + " POST request completed in " + duration + " ms");
        }
    }

    /**
     * Returns device-to-device application flows inside one site. Unlike the site-to-site
     * endpoint, it goes through GenerateTopologyFlowSegmentsTask with the
     * TOP_WAN_APPLICATION_TOPOLOGY report, ranks by VOLUME, and converts each
     * TopologyAttributeFlows into a TopologyApplicationFlows.
     */
    @POST
    @Path("/site/{id}/application")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets device-to-device application flows within a site",
            notes = "This will get flows for a site for the list of applications",
            response = TopologyApplicationFlowResponse.class
    )
    public TopologyApplicationFlowResponse getApplicationFlows(
            @ApiParam(value = "ID of site to query", required = true) @PathParam("id") String id,
            @ApiParam(value = "List of application IDs. The start and end times in ISO 8601 format are optional.", required = true)
                    ApplicationIdRequest ids
    ) {
        long start = System.currentTimeMillis();
        boolean failed = false;
        TopologyApplicationFlowResponse response;

        try {
            // An empty list returns before the site lookup, so even an unknown site ID gets an
            // empty, non-failed response here.
            if (ids.getIds().isEmpty()) {
                response = new TopologyApplicationFlowResponse();
                return response;
            }
            String username = getUsername();

            ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.TOP_WAN_APPLICATION_TOPOLOGY);
            // A null result is treated as an unknown ID and rejected with 400 before any template
            // or task is built.
            Site site = sitesManager.getSiteById(id);

            if (site == null) {
                failed = true;
                LOGGER.error("Bad Request: Invalid Site ID: " + id);
                throw createException(Response.Status.BAD_REQUEST, "Invalid Site ID: " + id);
            }

            FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");
            // Two extractors are in play. This SitesEndpointExtractor is passed to
            // getSiteTopologyAttributeFlows and maps site-name fields to site endpoints, while the
            // SiteIpEndpointExtractor given to the task constructor reads the site IP mapping
            // fields.
            FlowEndpointExtractor sitesEndpointExtractor = new SitesEndpointExtractor(flexFlowTemplateConfiguration, portAssignmentsManager, sitesManager);
            FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties,
                    reportDefinition.getFlexAggregationDefinition(), reportDefinition.useFastAggregation());

            GenerateTopologyFlowSegmentsTask task = new GenerateTopologyFlowSegmentsTask(username, reportDefinition,
                    new ApplicationFlowAttributeExtractor(),
                    new SiteIpEndpointExtractor(flexFlowTemplateConfiguration, portAssignmentsManager),
                    new FlowIpAddressLocationResolverImpl(reportDefinition, flexIntervalDataInstanceFactory, flexFlowTemplateConfiguration, portAssignmentsManager),
                    reportConfigurationManager, entityProperties, sitesManager, configManager, annotationManager, remoteServerServices, topologyManager, historicalDeviceInfoService, portAssignmentsManager, flexFlowTemplateConfigurationManager, flexIntervalDataInstanceFactory, capacityService, alertingRegistrationManager);

            try {
                List<TopologyAttributeFlows> attributeFlows = task.getSiteTopologyAttributeFlows(id, ids, sitesEndpointExtractor, SortBy.VOLUME.name(), false);
                // Each attribute-flows object is wrapped one-to-one, keeping the order the task
                // returned.
                List<TopologyApplicationFlows> applicationFlows = attributeFlows.stream().map(TopologyApplicationFlows::new).collect(Collectors.toList());
                response = new TopologyApplicationFlowResponse(applicationFlows);
            } catch (Exception e) {
                failed = true;
                LOGGER.error("", e);
                throw createException(Response.Status.BAD_REQUEST, e.getMessage());
            }
        } finally {
            long duration = System.currentTimeMillis() - start;
            URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseAggregationsUri.toString() + " POST request completed in " + duration + " ms");
        }
        return response;
    }

    /**
     * Expands the flows for the WAN devices of the site named in the path. The setup is the same
     * RAW_APPLICATION_FLOW setup as getRawFlows; only the task method differs,
     * getExpandedWanFlowSegments, which also takes the site ID.
     */
    @POST
    @Path("/site/{id}/wansegments")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets expanded flows for the WAN devices",
            notes = "This will get flows for the WAN devices in a site.",
            response = WanFlowSegmentsResponse.class
    )
    public WanFlowSegmentsResponse getExpandedWanSegments(
            @ApiParam(value = "ID of site to query", required = true) @PathParam("id") String id,
            @ApiParam(value = "The request for the top N WAN flows.", required = true) WanFlowSegmentsRequest request
    ) {
        long start = System.currentTimeMillis();
        boolean failed = false;
        String username = getUsername();

        // As in getRawFlows, this setup runs before the try, so failures here skip the 400 mapping
        // and the timing log.
        ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.RAW_APPLICATION_FLOW);
        FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties,
                reportDefinition.getFlexAggregationDefinition(), reportDefinition.useFastAggregation());
        FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");

        GenerateTopologyFlowSegmentsTask task = new GenerateTopologyFlowSegmentsTask(username, reportDefinition,
                new ApplicationFlowAttributeExtractor(),
                new SiteIpEndpointExtractor(flexFlowTemplateConfiguration, portAssignmentsManager),
                new FlowIpAddressLocationResolverImpl(reportDefinition, flexIntervalDataInstanceFactory, flexFlowTemplateConfiguration, portAssignmentsManager),
                reportConfigurationManager, entityProperties, sitesManager, configManager, annotationManager, remoteServerServices, topologyManager, historicalDeviceInfoService, portAssignmentsManager, flexFlowTemplateConfigurationManager, flexIntervalDataInstanceFactory, capacityService, alertingRegistrationManager);

        try {
            // Any exception from the expansion, typed or not, is reported below as 400 with its
            // message.
            List<FlowSegment> expandedSegments = task.getExpandedWanFlowSegments(id, request, false);
            return new WanFlowSegmentsResponse(request, expandedSegments);
        } catch (Exception e) {
            failed = true;
            LOGGER.error("", e);
            throw createException(Response.Status.BAD_REQUEST, e.getMessage());
        } finally {
            long duration = System.currentTimeMillis() - start;
            URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseAggregationsUri.toString() + " POST request completed in " + duration + " ms");
        }
    }

    /**
     * Builds the segments and entities needed to draw one flow's full path. The body is a string
     * map that identifies the flow. validateRequest checks it first, then
     * FlowPathAnalysisSegmentsTask resolves the path using the RAW_APPLICATION_FLOW_PATH report.
     * Parse and argument errors become 400; anything else becomes 500.
     */
    @POST
    @Path("/path")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(
            value = "Gets the data required to draw the full path for a flow",
            notes = "This will get flow segments and entities to draw the full path for a flow from the perspective " +
                    "of a particular site.",
            response = SiteFlowPathSegmentsResponse.class
    )
    public SiteFlowPathSegmentsResponse getPathFlows(
            @ApiParam(value = "The criteria to identify a particular flow", required = true) StringsMap flowPathRequest
    ) {
        long start = System.currentTimeMillis();

        boolean failed = false;

        // Rejected before the try, so a null body gets a 400 without the timing log line.
        if (flowPathRequest == null) {
            throw createException(Response.Status.BAD_REQUEST, "The request is null.");
        }

        try {
            // Validation runs before any report or task setup, so a malformed flow identifier
            // fails fast with 400 without building the task.
            validateRequest(flowPathRequest);

            String username = getUsername();
            ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.RAW_APPLICATION_FLOW_PATH);

            FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory = FlexIntervalDataInstanceFactory.makeFactory(appGroupProperties,
                    reportDefinition.getFlexAggregationDefinition(), reportDefinition.useFastAggregation());
            FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");

            // Unlike the segment tasks, this one takes the QoS query engine and the NF service
            // straight from remoteServerServices, along with the user, WAN, cache and VN name
            // services.
            FlowPathAnalysisSegmentsTask task = new FlowPathAnalysisSegmentsTask(username, reportDefinition, configManager,
                    hierarchyModel, historicalDeviceInfoService, remoteServerServices.getQosQueryEngine(),
                    remoteServerServices.getNFService(), flexFlowTemplateConfiguration, flexIntervalDataInstanceFactory, alertingRegistrationManager, topologyManager, portAssignmentsManager, entityProperties, wanService, capacityService, sitesManager, userAccountManager, reportCacheManager, vnNameResolver);
            FlowPathSegmentsResult result = task.getFlowPath(flowPathRequest);
            return new SiteFlowPathSegmentsResponse(flowPathRequest, result);
        } catch (IllegalArgumentException | ParseException e) {
            failed = true;
            LOGGER.warn("Invalid Flow Path Request: {}", e.getMessage());
            throw createException(Response.Status.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            // Everything else is logged at warn with its stack trace and returned as 500 carrying
            // the exception's message.
            failed = true;
            LOGGER.warn("Unexpected exception when processing the flow path request", e);
            throw createException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            long duration = System.currentTimeMillis() - start;
            URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
            LOGGER.info((failed ? "Failed " : "") + baseAggregationsUri.toString() + " POST request completed in " + duration + " ms");
        }
    }

    /**
     * Runs the same parameter factory the task uses, only for the exceptions it throws; the
     * parameters it builds are discarded. ParseException and IllegalArgumentException reach
     * getPathFlows, which turns them into 400.
     */
    private void validateRequest(StringsMap flowPathRequest) throws ParseException, IllegalArgumentException {
        ValidationUtils.checkNull(flowPathRequest);
        FlowPathAnalysisSegmentsTask.createFlowPathParametersFromFlowId(flowPathRequest, sitesManager);
    }

    /**
     * Maps the sort name to a TotalDataSortBy, then runs a new TopWanApplicationsTask for the
     * calling user between startTime and endTime, given in milliseconds. An
     * IllegalArgumentException from the task becomes 400. Other exceptions propagate, and the
     * public endpoints turn them into 500. A bad sort name is rejected by parseSortByField before
     * the task is built.
     */
    private List<TopologyFlowAttribute> getTopWanApplications(String sortBy, String siteId, long startTime, long endTime) throws Exception {
        TotalDataSortBy totalDataSortBy = parseSortByField(sortBy);
        TopWanApplicationsTask task = new TopWanApplicationsTask(remoteServerServices, sitesManager, entityProperties, capacityService);
        try {
            return task.getTopWanApplications(getUser(), totalDataSortBy, siteId, null, startTime, endTime, true);
        } catch (IllegalArgumentException e) {
            throw createException(Response.Status.BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * Runs a top-aggregation query on the NF service over every known device, all three flow
     * technologies and all interfaces, filtered only by the flex search string built from siteId
     * and the application IDs. Start and end follow the same fallbacks as the GET endpoints: a
     * missing or bad end means now, and a missing or bad start means end minus 15 minutes. The
     * result's data records become flow segments per application.
     */
    private List<TopologyApplicationFlows> getSiteToSiteApplicationFlows(ApplicationIdRequest ids, String siteId, boolean useAlertingThresholds) {
        ValidationUtils.checkNull(ids);

        ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(ReportTypeDto.SITE_TO_SITE_APPLICATION);
        // Do not filter by interface.
        NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("empty");
        // NETFLOW, MEDIANET and AVC are all added so that no flow technology is left out of the
        // query.
        Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<>();
        // Query all technology types.
        flowTechnologyTypes.add(FlowTechnologyType.NETFLOW);
        flowTechnologyTypes.add(FlowTechnologyType.MEDIANET);
        flowTechnologyTypes.add(FlowTechnologyType.AVC);
        // The device parameters carry the serial of HistoricalDeviceInfo2.ALL_DEVICE_INFO, while
        // the explicit list of historical devices is gathered separately below.
        DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSerial());

        long endTime;
        try {
            if (ids.getEnd() != null) {
                // Instant.parse yields epoch milliseconds directly, so unlike the GET summaries
                // there is no ×1000 scaling.
                endTime = Instant.parse(ids.getEnd()).toEpochMilli();
            } else {
                endTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            endTime = System.currentTimeMillis();
            LOGGER.warn("Unable to parse \"" + ids.getEnd() + "\" into an end time. Using the current time.");
        }
        long startTime;
        try {

            if (ids.getStart() != null) {
                startTime = Instant.parse(ids.getStart()).toEpochMilli();
            } else {
                startTime = endTime - TimeUnit.MINUTES.toMillis(15);
            }
        } catch (Exception e) {
            startTime = endTime - TimeUnit.MINUTES.toMillis(15);
            LOGGER.warn("Unable to parse \"" + ids.getStart() + "\" into a start time. Using the current time minus 15 minutes.");
        }

        // sortByEnum is fixed to PERFORMANCE, so this switch always selects JITTER_MEAN; the
        // VOLUME branch is reached only if that constant is changed.
        SortBy sortByEnum = SortBy.PERFORMANCE;
        TotalDataSortBy totalDataSortBy;
        switch (sortByEnum) {
            case PERFORMANCE:
                totalDataSortBy = TotalDataSortBy.JITTER_MEAN;
                break;
            case VOLUME:
            default:
                totalDataSortBy = TotalDataSortBy.BYTE;
                break;
        }

        // Passed as the interface and direction labels of the request, alongside the empty display
        // filter above.
        String interfaceType = "All Interfaces";
        String directionType = "Inbound and Outbound Combined";
        // Throws NOT_FOUND when siteId names no site. The shown caller passes null, so its search
        // covers every site.
        String flexSearchString = getFlexSearchString(siteId, ids.getIds());

        List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
        // Every known historical device is put into a new mutable list and handed to the request
        // as the device set for the system-wide query.
        ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = historicalDeviceInfoService.getAllHistoricalDevicesInfoMap();
        devicesForSystemQuery.addAll(historicalDeviceInfos.values());

        // The request takes this controller as its first argument, FlowBinDuration.AUTO for
        // binning, no business-hours range, and the sort chosen above. The argument order must
        // match the NFTopAggregationGrabRequest constructor.
        NFReportGrabRequest request = new NFTopAggregationGrabRequest(this, NFCommands.GRAB_TOP_AGGREGATION_DATA,
                reportDefinition.getReportType(), reportDefinition, flowTechnologyTypes, deviceInfoRequestParameters,
                devicesForSystemQuery, startTime, endTime, FlowBinDuration.AUTO, BusinessHoursRange.NONE,
                totalDataSortBy, displayFilter, interfaceType, directionType, flexSearchString);
        NFService nfService = remoteServerServices.getNFService();
        // The job is queued first and then started with startCancellable. This order is required,
        // because startCancellable needs the JobDetail that queue returns, and the call hands back
        // the command result inspected below.
        JobDetail jobDetail = nfService.queue(request);
        CommandResult commandResult = nfService.startCancellable(jobDetail);
        // Only an NFTopAggregationGrabResult can be processed; any other result type yields 404.
        if (commandResult instanceof NFTopAggregationGrabResult) {
            NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;
            // All error messages are joined with newlines into one 400 message. If any of the
            // errors is an invalid or unsupported flex expression, the four-argument
            // JsonRestApiException form is used and the joined text is passed twice; otherwise the
            // three-argument form is used.
            if (aggregationResult.isError()) {
                List<Throwable> errorList = aggregationResult.getErrorList();
                StringBuilder stringBuilder = new StringBuilder();
                boolean flexSearchProblem = false;
                for (Throwable throwable : errorList) {
                    stringBuilder.append(throwable.getMessage()).append("\n");
                    if (throwable instanceof InvalidFlexExpressionException
                            || throwable instanceof UnsupportedFlexAttributeException) {
                        flexSearchProblem = true;
                    }
                }
                if (flexSearchProblem) {
                    throw new JsonRestApiException(Response.Status.BAD_REQUEST, stringBuilder.toString(), stringBuilder.toString(), HttpRestApiBundleActivator.getSwaggerPath());
                }
                throw new JsonRestApiException(Response.Status.BAD_REQUEST, stringBuilder.toString(), HttpRestApiBundleActivator.getSwaggerPath());
            }

            // The threshold flag from the caller decides whether the metric objects get the
            // alerting manager.
            return processFlowResults(aggregationResult, useAlertingThresholds);
        } else {
            throw createException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and could not be parsed. Please contact ExampleVendor");
        }
    }

    /**
     * Builds the flex filter for the aggregation query. It always contains wan, is prefixed by the
     * site name when a site ID is given, and ends with an OR of flow.app terms. Example: site HQ
     * and IDs [http, (1:80), dns] give site="HQ" & wan & (flow.app="http"||flow.app="dns"),
     * because (1:80) is dropped by isValidAppId. With no site and no usable IDs the result is just
     * wan.
     */
    private String getFlexSearchString(String siteId, List<String> appIds) throws JsonRestApiException {
        ValidationUtils.checkNull(appIds);
        String flexSearchString = "wan";

        if (siteId != null && !siteId.isEmpty()) {
            Site site = sitesManager.getSiteById(siteId);
            // A missing site is reported here as 404, whereas the in-site application endpoint
            // reports an unknown site as 400.
            if (site == null) {
                throw createException(Response.Status.NOT_FOUND, "No site found with ID " + siteId);
            } else {
                flexSearchString = "site=\"" + site.getSiteName() + "\" & " + flexSearchString;
            }
        }

        String appFlexString = "";
        for (String id : appIds) {
            if (isValidAppId(id)) {
                // The || separator goes only between terms, so a single ID gives one term with no
                // leading operator.
                if (!appFlexString.isEmpty()) {
                    appFlexString += "||";
                }
                appFlexString += "flow.app=\"" + id + "\"";
            }
        }

        // The parentheses keep the OR terms grouped as one operand of the & that joins them to the
        // site and wan terms.
        if (!appFlexString.isEmpty()) {
            appFlexString = " & (" + appFlexString + ")";
        }

        return flexSearchString + appFlexString;
    }

    /**
     * Returns false for IDs shaped like a parenthesised pair of digit runs, such as (12:34), and
     * true for everything else, including an empty string. String.matches must cover the whole ID,
     * so (12:34)x counts as valid and is added to the filter.
     */
    private boolean isValidAppId(String appId) {
        String pattern = "\\(\\d+\\:\\d+\\)";
        boolean matches = appId.matches(pattern);
        return !matches;
    }

    /**
     * Flattens every ranked list in the result into FlowSegment lists per application, then wraps
     * each list as a TopologyApplicationFlows whose attribute uses the application name as both ID
     * and name. The output order follows HashMap key iteration, not the aggregation ranking.
     * Records whose application cannot be extracted are skipped inside processFlowDataRecord.
     */
    private List<TopologyApplicationFlows> processFlowResults(NFTopAggregationGrabResult aggregationResult, boolean useAlertingThresholds) {
        List<TopologyApplicationFlows> applicationFlows = new ArrayList<>();
        Map<String, List<FlowSegment>> applicationFlowMap = new HashMap<>();
        Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = aggregationResult.getTopNFlexDataEntries();

        // The Integer keys are not read; entries from every group are merged into the same
        // application map.
        for (Map.Entry<Integer, List<FlexDataEntry>> entry : topNFlexDataEntries.entrySet()) {
            List<FlexDataEntry> flexDataSet = entry.getValue();

            for (FlexDataEntry flexEntry : flexDataSet) {
                DataRecord dr = flexEntry.getDataRecord();
                processFlowDataRecord(dr, applicationFlowMap, useAlertingThresholds);
            }
        }

        for (String applicationName : applicationFlowMap.keySet()) {
            TopologyFlowAttribute application = new TopologyFlowAttribute(applicationName, applicationName);
            TopologyApplicationFlows applicationFlow = new TopologyApplicationFlows(application);
            applicationFlow.setFlows(applicationFlowMap.get(applicationName));

            applicationFlows.add(applicationFlow);
        }

        return applicationFlows;
    }

    /**
     * Turns one data record into a FlowSegment between its source and destination sites and
     * appends it to the list for the record's application name. The metrics are split into
     * inbound, outbound and non-directional groups, and the worst status across them becomes the
     * segment's status.
     */
    private void processFlowDataRecord(DataRecord dataRecord, Map<String, List<FlowSegment>> applicationFlowMap, boolean useAlertingThresholds) {
        TopologyFlowAttribute flowApplication = new ApplicationFlowAttributeExtractor().apply(dataRecord);

        AlertingRegistrationManager alertingRegistrationManagerToUse;
        // With thresholds off, the metric objects receive a null alerting manager.
        if (useAlertingThresholds) {
            alertingRegistrationManagerToUse = alertingRegistrationManager;
        } else {
            alertingRegistrationManagerToUse = null;
        }

        // A record with no application attribute adds nothing to the map.
        if (flowApplication != null) {
            try {
                String sourceSiteName = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_SOURCE_SITE);
                String destinationSiteName = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_DESTINATION_SITE);
                UnsignedLong inBytes = dataRecord.readFieldValueOrNull(SnmpInfoElements.IN_BYTES);
                UnsignedLong outBytes = dataRecord.readFieldValueOrNull(SnmpInfoElements.OUT_BYTES);
                UnsignedInteger networkDelay = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG);
                UnsignedInteger applicationDelay = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG);
                UnsignedInteger inJitter = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERARRIVAL_JITTER_MEAN_INGRESS);
                UnsignedInteger outJitter = dataRecord.readFieldValueOrNull(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN);
                UnsignedInteger inPacketLossRate = dataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_FRACTION_LOST_INGRESS);
                UnsignedInteger outPacketLossRate = dataRecord.readFieldValueOrNull(SnmpInfoElements.FRACTION_LOST);
                UnsignedInteger retransmissions = dataRecord.readFieldValueOrNull(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS);
                // The flow duration in milliseconds is the divisor context for both bit-rate
                // calculations below.
                Long duration = DataRecordExtractors.FLOW_DURATION_MILLIS.extract(dataRecord);

                String srcSiteId = null;
                try {
                    // A site name that is not found raises NoSuchObjectException. The ID then
                    // stays null, and the segment falls back to the raw site name further down.
                    Site srcSite = sitesManager.getSiteByName(sourceSiteName);
                    srcSiteId = srcSite.getId();
                } catch (NoSuchObjectException e) {
                    LOGGER.warn("Could not find site '" + sourceSiteName + "' by name: " + e.getMessage());
                }

                String dstSiteId = null;
                try {
                    Site dstSite = sitesManager.getSiteByName(destinationSiteName);
                    dstSiteId = dstSite.getId();
                } catch (NoSuchObjectException e) {
                    LOGGER.warn("Could not find site '" + destinationSiteName + "' by name" + e.getMessage());
                }

                // Both the input and output capacity come from the WAN interfaces of the source
                // site, looked up by srcSiteId, which may be null at this point.
                Long inputCapacity = SiteHelperUtils.getInputCapacityForWanInterfaces(
                        srcSiteId, sitesManager, entityProperties, capacityService);

                Long outputCapacity = SiteHelperUtils.getOutputCapacityForWanInterfaces(
                        srcSiteId, sitesManager, entityProperties, capacityService);

                // A byte count is kept only when it is present and its longValue is non-negative;
                // otherwise it is null. Utilization is null whenever the bit rate or the capacity
                // is null. Example: a bit rate of 5,000,000 against a capacity value of
                // 100,000,000 gives 5.0.
                Long inBytesValue = inBytes != null && inBytes.longValue() >= 0L ? inBytes.longValue() : null;
                Double inBitRateValue = NFUtils.computeBitsPerSecond(inBytesValue, duration);
                Double inUtilization = inputCapacity != null && inBitRateValue != null ? inBitRateValue * 100.0 / inputCapacity : null;

                Long outBytesValue = outBytes != null && outBytes.longValue() >= 0L ? outBytes.longValue() : null;
                Double outBitRateValue = NFUtils.computeBitsPerSecond(outBytesValue, duration);
                Double outUtilization =
                        outputCapacity != null && outBitRateValue != null ?
                                outBitRateValue * 100.0 / outputCapacity : null;

                // Unsigned counters are widened to Long through NFUtils, so values above
                // Integer.MAX_VALUE keep their magnitude.
                Long inJitterValue = NFUtils.getLongFromUnsignedInteger(inJitter);
                Long outJitterValue = NFUtils.getLongFromUnsignedInteger(outJitter);

                // The raw loss fractions go through NFUtils.computePacketLossRatePercent, so the
                // stored values are percentages rather than the raw field values.
                Float inPacketLossRateValue = NFUtils.computePacketLossRatePercent(inPacketLossRate);
                Float outPacketLossRateValue = NFUtils.computePacketLossRatePercent(outPacketLossRate);

                Long networkDelayValue = NFUtils.getLongFromUnsignedInteger(networkDelay);
                Long applicationDelayValue = NFUtils.getLongFromUnsignedInteger(applicationDelay);
                Long retransmissionValue = NFUtils.getLongFromUnsignedInteger(retransmissions);

                // Jitter is divided by 1,000 as a double before it is stored, so 2,500 becomes
                // 2.5; a null jitter stays null.
                FlowDirectionalMetrics in = new FlowDirectionalMetrics(inBytesValue,
                        inBitRateValue,
                        inUtilization,
                        inJitterValue != null ? inJitterValue / 1_000.0 : null,
                        inPacketLossRateValue,
                        alertingRegistrationManagerToUse);
                FlowDirectionalMetrics out = new FlowDirectionalMetrics(outBytesValue,
                        outBitRateValue,
                        outUtilization,
                        outJitterValue != null ? outJitterValue / 1_000.0 : null,
                        outPacketLossRateValue,
                        alertingRegistrationManagerToUse);
                // Network delay, application delay and retransmissions have no direction, so they
                // are stored once for the segment instead of in the in and out groups.
                FlowNondirectionalMetrics biDir = new FlowNondirectionalMetrics(networkDelayValue,
                        applicationDelayValue,
                        retransmissionValue,
                        alertingRegistrationManagerToUse);

                // Use site name instead of site id if id is unknown
                FlowSegment applicationFlow = new FlowSegment(srcSiteId == null ? sourceSiteName : srcSiteId, dstSiteId == null ? destinationSiteName : dstSiteId);
                // getWorstStatus reduces the in, out and non-directional metrics to one
                // FlowStatus, which is assigned to the segment as a whole.
                FlowData data = new FlowData(in, out, biDir);
                FlowStatus status = data.getWorstStatus();
                applicationFlow.setStatus(status);
                applicationFlow.setData(data);

                String applicationName = flowApplication.getName();
                // The list is created on first use. Later records with the same name append to it,
                // so repeated site pairs produce separate segments and are not merged.
                List<FlowSegment> applicationFlows = applicationFlowMap.get(applicationName);
                if (applicationFlows == null) {
                    applicationFlows = new ArrayList<>();
                }
                applicationFlows.add(applicationFlow);
                applicationFlowMap.put(applicationName, applicationFlows);
            } catch (InvalidDataException e) {
                LOGGER.error("An exception occurred while extacting a value from a data record.", e);
            }
        }

    }

    /**
     * Builds but does not throw a JsonRestApiException, so callers must write throw
     * createException(...). The link is the base URI plus the path declared on TopologyController,
     * not on this class.
     */
    private JsonRestApiException createException(Response.Status status, String message) {
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(TopologyController.class).build().getPath()).build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }

    /**
     * Resolves endpoints from the source and destination site IP mapping fields. A null name means
     * no endpoint, and unknown in any letter case is shown as Other. IDs take the form EP<name> |
     * <associatedElementId>; for example, Branch with R1 gives EPBranch | R1, and unknown with R1
     * gives EPOther | R1. Any exception during lookup is logged and yields null.
     */
    private static class SiteIpEndpointExtractor implements FlowEndpointExtractor {
        private final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
        private final PortAssignmentsManager portAssignmentsManager;
        /**
         * Not set by the constructor. It stays null until setFlowFlowOptionsManager is called, and
         * whatever it holds is passed to FlexEntryUtil.getValueAt on every lookup.
         */
        private FlexFlowOptionsManager flexFlowOptionsManager;

        public SiteIpEndpointExtractor(FlexFlowTemplateConfiguration flexFlowTemplateConfiguration,
                                       PortAssignmentsManager portAssignmentsManager) {
            ValidationUtils.checkNull(flexFlowTemplateConfiguration);
            ValidationUtils.checkNull(portAssignmentsManager);
            this.flexFlowTemplateConfiguration = flexFlowTemplateConfiguration;
            this.portAssignmentsManager = portAssignmentsManager;
        }

        @Override
        public void setFlowFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager) {
            ValidationUtils.checkNull(flexFlowOptionsManager);
            this.flexFlowOptionsManager = flexFlowOptionsManager;
        }

        /**
         * Runs the full extraction with an empty associated ID, so it costs as much as a get call.
         * It returns true exactly when that get would return an endpoint for the entry.
         */
        @Override
        public boolean hasSourceEndpoint(FlexDataEntry flexDataEntry) {
            TopologyFlowEndpointModel endpoint = getSourceEndpoint("", flexDataEntry);
            return endpoint != null;
        }

        @Override
        public TopologyFlowEndpointModel getSourceEndpoint(String associatedElementId, FlexDataEntry flexDataEntry) {
            if (flexDataEntry != null) {
                try {
                    FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_SOURCE_SITE_IP_MAPPING_ENTITY.getId());
                    FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
                    // The cast expects a String. Any other value type throws ClassCastException,
                    // which the catch below logs before the method returns null.
                    String endpointName = (String) value.getObjectValue();

                    if (endpointName == null) {
                        return null;
                    } else if ("unknown".equals(endpointName.toLowerCase())) {
                        endpointName = "Other";
                    }

                    String id = "EP" + endpointName + " | " + associatedElementId;
                    return new TopologyFlowEndpointModel(id, endpointName);
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while attempting to extract the source flow endpoint value from a data record.", e);
                }
            }
            return null;
        }

        @Override
        public boolean hasDestinationEndpoint(FlexDataEntry flexDataEntry) {
            // Same approach as the source check: a full extraction with an empty associated ID,
            // tested for null.
            TopologyFlowEndpointModel endpoint = getDestinationEndpoint("", flexDataEntry);
            return endpoint != null;
        }

        @Override
        public TopologyFlowEndpointModel getDestinationEndpoint(String associatedElementId, FlexDataEntry flexDataEntry) {
            if (flexDataEntry != null) {
                try {
                    InfoElement<?> infoElement = SnmpInfoElements.LIVEACTION_DESTINATION_SITE_IP_MAPPING_ENTITY;
                    FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
                    FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
                    String endpointName = (String) value.getObjectValue();

                    if (endpointName == null) {
                        return null;
                    } else if ("unknown".equals(endpointName.toLowerCase())) {
                        endpointName = "Other";
                    }

                    String id = "EP" + endpointName + " | " + associatedElementId;
                    return new TopologyFlowEndpointModel(id, endpointName);
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while attempting to extract the destination flow endpoint value from a data record.", e);
                }
            }
            return null;
        }
    }

    /**
     * Uses the IPv4 source and destination address fields as endpoints, formatting each address as
     * text with compressed zeros. IDs follow EP<address> | <associatedElementId>. It is public,
     * unlike SiteIpEndpointExtractor, so it can be constructed outside this controller.
     */
    public static class IpAddressEndpointExtractor implements FlowEndpointExtractor {

        private final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
        private final PortAssignmentsManager portAssignmentsManager;
        private FlexFlowOptionsManager flexFlowOptionsManager;

        public IpAddressEndpointExtractor(FlexFlowTemplateConfiguration flexFlowTemplateConfiguration,
                                          PortAssignmentsManager portAssignmentsManager) {
            ValidationUtils.checkNull(flexFlowTemplateConfiguration);
            ValidationUtils.checkNull(portAssignmentsManager);
            this.flexFlowTemplateConfiguration = flexFlowTemplateConfiguration;
            this.portAssignmentsManager = portAssignmentsManager;
        }

        @Override
        public void setFlowFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager) {
            ValidationUtils.checkNull(flexFlowOptionsManager);
            this.flexFlowOptionsManager = flexFlowOptionsManager;
        }

        @Override
        public boolean hasSourceEndpoint(FlexDataEntry flexDataEntry) {
            TopologyFlowEndpointModel endpoint = getSourceEndpoint("", flexDataEntry);
            return endpoint != null;
        }

        @Override
        public TopologyFlowEndpointModel getSourceEndpoint(String associatedElementId, FlexDataEntry flexDataEntry) {
            if (flexDataEntry != null) {
                try {

                    InfoElement<?> infoElement = SnmpInfoElements.IPV4_SRC_ADDR;
                    FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
                    FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
                    // The cast and the formatting both run inside the try, so a missing or
                    // non-address value is logged and the method returns null instead of throwing.
                    IpAddress ipAddress = (IpAddress) value.getObjectValue();
                    String endpointName = ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);

                    if (endpointName == null) {
                        return null;
                    }

                    String id = "EP" + endpointName + " | " + associatedElementId;
                    return new TopologyFlowEndpointModel(id, endpointName);
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while attempting to extract the source flow endpoint value from a data record.", e);
                }
            }
            return null;
        }

        @Override
        public boolean hasDestinationEndpoint(FlexDataEntry flexDataEntry) {
            TopologyFlowEndpointModel endpoint = getDestinationEndpoint("", flexDataEntry);
            return endpoint != null;
        }

        @Override
        public TopologyFlowEndpointModel getDestinationEndpoint(String associatedElementId, FlexDataEntry flexDataEntry) {
            if (flexDataEntry != null) {
                try {

                    InfoElement<?> infoElement = SnmpInfoElements.IPV4_DST_ADDR;
                    FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
                    FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
                    // Mirrors the source path, but reads the destination address field; failures
                    // are handled the same way.
                    IpAddress ipAddress = (IpAddress) value.getObjectValue();
                    String endpointName = ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);

                    if (endpointName == null) {
                        return null;
                    }

                    String id = "EP" + endpointName + " | " + associatedElementId;
                    return new TopologyFlowEndpointModel(id, endpointName);
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while attempting to extract the destination flow endpoint value from a data record.", e);
                }
            }
            return null;

        }
    }

    /**
     * Maps the source and destination site-name fields to endpoints. Null or exactly Unknown gives
     * no endpoint; this match is case-sensitive, unlike in SiteIpEndpointExtractor. Internet
     * becomes a plain endpoint with ID EPInternet<associatedElementId>. Any other name must
     * resolve to a Site and becomes a TopologyFlowSiteEndpointModel with ID
     * ST<name><associatedElementId>, for example STHQR1 for HQ with R1, carrying that site's own
     * ID. These IDs have no separator.
     */
    public static class SitesEndpointExtractor implements FlowEndpointExtractor {
        private final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
        private final PortAssignmentsManager portAssignmentsManager;
        private final SitesManager sitesManager;
        /**
         * Null until setFlowFlowOptionsManager is called; the stored value is passed to every
         * FlexEntryUtil.getValueAt call below.
         */
        private FlexFlowOptionsManager flexFlowOptionsManager;

        public SitesEndpointExtractor(FlexFlowTemplateConfiguration flexFlowTemplateConfiguration,
                                      PortAssignmentsManager portAssignmentsManager,
                                      SitesManager sitesManager) {
            ValidationUtils.checkNull(sitesManager);
            ValidationUtils.checkNull(flexFlowTemplateConfiguration);
            ValidationUtils.checkNull(portAssignmentsManager);
            ValidationUtils.checkNull(sitesManager);
            this.flexFlowTemplateConfiguration = flexFlowTemplateConfiguration;
            this.portAssignmentsManager = portAssignmentsManager;
            this.sitesManager = sitesManager;
        }

        @Override
        public void setFlowFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager) {
            ValidationUtils.checkNull(flexFlowOptionsManager);
            this.flexFlowOptionsManager = flexFlowOptionsManager;
        }

        @Override
        public boolean hasSourceEndpoint(FlexDataEntry flexDataEntry) {
            TopologyFlowEndpointModel endpoint = getSourceEndpoint("", flexDataEntry);
            return endpoint != null;
        }

        @Override
        public TopologyFlowEndpointModel getSourceEndpoint(String associatedElementId, FlexDataEntry flexDataEntry) {
            if (flexDataEntry != null) {
                try {
                    InfoElement<?> infoElement = SnmpInfoElements.LIVEACTION_SOURCE_SITE;
                    FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
                    FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
                    String endpointName = (String) value.getObjectValue();

                    if (endpointName == null || "Unknown".equals(endpointName)) {
                        return null;
                    } else if ("Internet".equals(endpointName)) {
                        String id = "EP" + endpointName + associatedElementId;
                        return new TopologyFlowEndpointModel(id, endpointName);
                    }

                    // A name that matches no site is logged at warn and returns null, so callers
                    // never receive a site endpoint without a site ID.
                    try {
                        Site site = this.sitesManager.getSiteByName(endpointName);
                        String id = "ST" + endpointName + associatedElementId;
                        return new TopologyFlowSiteEndpointModel(id, endpointName, site.getId());
                    } catch (Exception e) {
                        LOGGER.warn("Site " + endpointName + " does not exist", e);
                        return null;
                    }
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while attempting to extract the source flow endpoint value from a data record.", e);
                }
            }
            return null;

        }

        @Override
        public boolean hasDestinationEndpoint(FlexDataEntry flexDataEntry) {
            TopologyFlowEndpointModel endpoint = getDestinationEndpoint("", flexDataEntry);
            return endpoint != null;
        }

        @Override
        public TopologyFlowEndpointModel getDestinationEndpoint(String associatedElementId, FlexDataEntry flexDataEntry) {
            if (flexDataEntry != null) {
                try {
                    InfoElement<?> infoElement = SnmpInfoElements.LIVEACTION_DESTINATION_SITE;
                    FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
                    FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
                    String endpointName = (String) value.getObjectValue();

                    if (endpointName == null || "Unknown".equals(endpointName)) {
                        return null;
                    } else if ("Internet".equals(endpointName)) {
                        String id = "EP" + endpointName + associatedElementId;
                        return new TopologyFlowEndpointModel(id, endpointName);
                    }

                    // Same resolution as for the source: an unresolvable site name yields null
                    // after a warning, never a partial endpoint.
                    try {
                        Site site = this.sitesManager.getSiteByName(endpointName);
                        String id = "ST" + endpointName + associatedElementId;
                        return new TopologyFlowSiteEndpointModel(id, endpointName, site.getId());
                    } catch (Exception e) {
                        LOGGER.warn("Site " + endpointName + " does not exist", e);
                        return null;
                    }
                } catch (Exception e) {
                    LOGGER.error("An exception occurred while attempting to extract the destination flow endpoint value from a data record.", e);
                }
            }
            return null;

        }
    }

    /**
     * Converts a SortBy name into the aggregation sort: PERFORMANCE gives JITTER_MEAN and VOLUME
     * gives BYTE. Enum.valueOf is exact and case-sensitive, so volume or any unknown name is
     * answered with 400.
     */
    private TotalDataSortBy parseSortByField(String sortByString) throws JsonRestApiException {
        SortBy sortByEnum;
        try {
            sortByEnum = SortBy.valueOf(sortByString);
        } catch (IllegalArgumentException e) {
            throw createException(Response.Status.BAD_REQUEST, "Unable to parse the sort by field " + sortByString);
        }

        switch (sortByEnum) {
            case PERFORMANCE:
                return TotalDataSortBy.JITTER_MEAN;
            case VOLUME:
            // Both constants are already listed, so default is reached by no current value; it
            // maps any other constant to BYTE.
            default:
                return TotalDataSortBy.BYTE;
        }
    }

    /**
     * The sort choices used by these endpoints. The shown endpoints pass VOLUME, and
     * getSiteToSiteApplicationFlows fixes PERFORMANCE internally.
     */
    public enum SortBy {PERFORMANCE, VOLUME}
}
