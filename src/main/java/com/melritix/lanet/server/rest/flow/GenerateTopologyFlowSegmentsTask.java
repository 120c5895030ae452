/*
 * Turns flow-report results into topology flow segments for the REST layer. Each public method
 * builds a filter string, time range and sort order, queues a top-aggregation report on the remote
 * NF service and, if the result has the expected type and no errors, hands its
 * FlexFlowOptionsManager to the extractors before processing. The site path sorts each record's
 * input and output interface against the site topology. It fills a segment map and a
 * flow-connector map, then turns both into segments and endpoints. The expanded paths group
 * records by a flow ID built from addresses, ports, protocol and application. The extractors and
 * location resolver are instance fields, so their state carries across calls.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.jung.graph.EdgeSpec;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.core.topology.UserDefinedEdge;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIndexIdConnection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.SiteTopologyRawSegmentsFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.SiteTopologyRawSegmentsFilterSegementEndpoint;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyLookupComponents;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyServiceProviderModel;
import com.melritix.lanet.server.core.topologymanager.TopologyAttributeFlows;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowEndpointModel;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowSiteEndpointModel;
import com.melritix.lanet.server.core.topologymanager.TopologyLookupComponents;
import com.melritix.lanet.server.core.topologymanager.TopologyManager;
import com.melritix.lanet.server.rest.controllers.TopologyFlowController;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.requests.ApplicationIdRequest;
import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;
import com.melritix.lanet.server.rest.responses.topology.application.TopologyFlowAttribute;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class GenerateTopologyFlowSegmentsTask {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fields read by getFlowId, in this order, to build the key that groups records in the
	 * expanded-segment views. An element is left out of a key when its API name or its value for
	 * the record is null, so two records that both lack a field still match on the rest.
	 */
	private static final ImmutableList<InfoElement<?>> FLOW_ID_INFO_ELEMENTS = CollectionUtils.toImmutableList(
			SnmpInfoElements.IPV4_SRC_ADDR,
			SnmpInfoElements.IPV4_DST_ADDR,
			SnmpInfoElements.APPLICATION_NAME,

			SnmpInfoElements.L4_SRC_PORT,
			SnmpInfoElements.L4_DST_PORT,
			SnmpInfoElements.PROTOCOL);

	/**
	 * Passed as the second argument of every flexIntervalDataInstanceFactory.makeNew call in this
	 * class, so all aggregations built here share one setting; every loop in this class adds
	 * records one at a time on the calling thread.
	 */
	@SuppressWarnings("all")
	private static final boolean USE_CONCURRENT_FLEX_INTERVAL_DATA = false;

	/**
	 * Passed with the site ID to topologyManager.getTopologyLookupComponents when the site path
	 * builds its topology lookups.
	 */
	private final String username;
	/**
	 * Supplies the report type for every request and the FlexIntervalData type for every
	 * aggregation created here, so all segments from one task share one data layout.
	 */
	private final ReportDefinition reportDefinition;
	/**
	 * Maps each record to the attribute that keys both site-path maps; a null result makes
	 * processSiteTopologyFlowDataRecord log the record at info level and skip it.
	 */
	private final Function<DataRecord, TopologyFlowAttribute> flowAttributeExtractor;
	/**
	 * Gives source and destination endpoint models for a record relative to an element ID; each
	 * public method resets its options manager from the latest report result before any record is
	 * processed.
	 */
	private final FlowEndpointExtractor flowEndpointExtractor;
	/**
	 * Collects endpoint locations through addLocation while site records are processed;
	 * createFlowEndpoints later asks it through hasLocation and getLocations, so it holds state
	 * that must stay in place until the whole result has been turned into segments.
	 */
	private final FlowIpAddressLocationResolver flowIpAddressLocationResolver;

	/**
	 * Source of WAN and service-provider tags for createWanAndServiceProvidersMap and of WAN
	 * interfaces for the site capacity lookups.
	 */
	private final UserDefinedEntityProperties entityProperties;
	private final SitesManager sitesManager;
	/**
	 * Supplies the generic network objects that getIpGnosFlowConnectorsMap filters to IP end
	 * points.
	 */
	private final SdfConfigManager configManager;
	/**
	 * Supplies the user-defined edges that link IP end points to interfaces or subnets.
	 */
	private final AnnotationManager annotationManager;

	/**
	 * Gives access to the NF service that queues and runs every report request.
	 */
	private final RemoteServerServices remoteServerServices;
	/**
	 * Builds the per-site topology lookups that decide how each record's interfaces are
	 * classified.
	 */
	private final TopologyManager topologyManager;
	/**
	 * Used to list all devices for the site query and to resolve device serials and interface
	 * names in getExpandedFlowSegments.
	 */
	private final HistoricalDeviceInfoService historicalDeviceInfoService;
	/**
	 * Passed to every field-value read and every AggregatedSegmentData so port values resolve the
	 * same way everywhere.
	 */
	private final PortAssignmentsManager portAssignmentsManager;
	/**
	 * Resolved once in the constructor for the "ALL" family; every template-field lookup in this
	 * class goes through it.
	 */
	private final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
	private final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory;
	/**
	 * Used for the WAN capacity totals in the site path and the per-interface capacity maps in the
	 * expanded paths.
	 */
	private final CapacityService capacityService;
	/**
	 * Handed to segment creation only when the caller asks for alerting-threshold colouring;
	 * otherwise null is passed instead.
	 */
	private final AlertingRegistrationManager alertingRegistrationManager;

	/**
	 * Every dependency goes through ValidationUtils.checkNull before any field is assigned. The
	 * template configuration manager is only used here, to fetch the configuration that every
	 * template-field lookup in this class then uses.
	 */
	public GenerateTopologyFlowSegmentsTask(String username, ReportDefinition reportDefinition,
			Function<DataRecord, TopologyFlowAttribute> flowAttributeExtractor,
			FlowEndpointExtractor flowEndpointExtractor, FlowIpAddressLocationResolver flowIpAddressLocationResolver,
			ReportConfigurationManager reportConfigurationManager, UserDefinedEntityProperties entityProperties,
			SitesManager sitesManager, SdfConfigManager configManager, AnnotationManager annotationManager,
			RemoteServerServices remoteServerServices, TopologyManager topologyManager,
			HistoricalDeviceInfoService historicalDeviceInfoService, PortAssignmentsManager portAssignmentsManager,
			FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager,
			FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory, CapacityService capacityService,
			AlertingRegistrationManager alertingRegistrationManager) {
		ValidationUtils.checkNull(username);
		ValidationUtils.checkNull(reportDefinition);
		ValidationUtils.checkNull(flowAttributeExtractor);
		ValidationUtils.checkNull(flowIpAddressLocationResolver);
		ValidationUtils.checkNull(flowEndpointExtractor);
		ValidationUtils.checkNull(reportConfigurationManager);
		ValidationUtils.checkNull(entityProperties);
		ValidationUtils.checkNull(sitesManager);
		ValidationUtils.checkNull(configManager);
		ValidationUtils.checkNull(annotationManager);
		ValidationUtils.checkNull(remoteServerServices);
		ValidationUtils.checkNull(topologyManager);
		ValidationUtils.checkNull(historicalDeviceInfoService);
		ValidationUtils.checkNull(portAssignmentsManager);
		ValidationUtils.checkNull(flexFlowTemplateConfigurationManager);
		ValidationUtils.checkNull(flexIntervalDataInstanceFactory);
		ValidationUtils.checkNull(capacityService);
		ValidationUtils.checkNull(alertingRegistrationManager);

		this.username = username;

		this.reportDefinition = reportDefinition;
		this.flowAttributeExtractor = flowAttributeExtractor;
		this.flowEndpointExtractor = flowEndpointExtractor;
		this.flowIpAddressLocationResolver = flowIpAddressLocationResolver;

		this.entityProperties = entityProperties;
		this.sitesManager = sitesManager;
		this.configManager = configManager;
		this.annotationManager = annotationManager;
		this.remoteServerServices = remoteServerServices;
		this.topologyManager = topologyManager;

		this.historicalDeviceInfoService = historicalDeviceInfoService;
		this.portAssignmentsManager = portAssignmentsManager;

		// TODO support multiple families
		this.flexFlowTemplateConfiguration = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");

		this.flexIntervalDataInstanceFactory = flexIntervalDataInstanceFactory;
		this.capacityService = capacityService;
		this.alertingRegistrationManager = alertingRegistrationManager;
	}

	/**
	 * @param siteId               specify the ID of the site to query
	 * @param request              includes the application IDs and start / end time
	 * @param useAlertingThreshold If true, color using alerting threshold
	 */
	public List<TopologyAttributeFlows> getSiteTopologyAttributeFlows(String siteId, ApplicationIdRequest request,
			FlowEndpointExtractor siteEndpointsExtractor, String sortBy, boolean useAlertingThreshold) throws
			Exception {
		// Runs one report for the given site and application IDs and returns one
		// TopologyAttributeFlows per flow attribute found. The same named display filter is used
		// by all three public methods.
		NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("empty");

		// TODO: Parameterize the FlowTechnologyTypes
		Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<>();
		// NetFlow, Medianet and AVC records are queried together; the set is a HashSet, so the
		// order of these adds has no effect.
		flowTechnologyTypes.add(FlowTechnologyType.NETFLOW);
		flowTechnologyTypes.add(FlowTechnologyType.MEDIANET);
		flowTechnologyTypes.add(FlowTechnologyType.AVC);

		// The device parameter uses the serial of the all-devices entry; the concrete device list
		// is passed separately as devicesForSystemQuery.
		DeviceInfoRequestParameters deviceInfoRequestParameters =
				new DeviceInfoRequestParameters(HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSerial());

		// A missing end means now. An end that Instant.parse cannot read as an ISO-8601 instant is
		// also replaced by now and logged, so a bad end value never fails the request.
		long endTime;
		try {
			if (request.getEnd() != null) {
				endTime = Instant.parse(request.getEnd()).toEpochMilli();
			} else {
				endTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			endTime = System.currentTimeMillis();
			LOGGER.warn("Unable to parse \"" + request.getEnd() + "\" into an end time. Using the current time.");
		}

		// The start is resolved after the end on purpose, because both fallbacks count back from
		// the final endTime. For example, an endTime of 1,000,000,000 ms gives 1,000,000,000 −
		// 900,000 = 999,100,000 ms, fifteen minutes earlier.
		long startTime;
		try {
			if (request.getStart() != null) {
				startTime = Instant.parse(request.getStart()).toEpochMilli();
			} else {
				startTime = endTime - TimeUnit.MINUTES.toMillis(15); // default
			}
		} catch (Exception e) {
			startTime = endTime - TimeUnit.MINUTES.toMillis(15); // default
			LOGGER.warn("Unable to parse \"" + request.getStart() + "\" into a start time. Using the current " +
					"time minus 15 minutes.");
		}

		// Enum.valueOf throws IllegalArgumentException for a name that is not a constant and
		// NullPointerException for null. Only PERFORMANCE changes the report's sort, to mean
		// jitter; every other value sorts by byte totals.
		TopologyFlowController.SortBy sortByEnum = TopologyFlowController.SortBy.valueOf(sortBy);
		TotalDataSortBy totalDataSortBy;
		switch (sortByEnum) {
			case PERFORMANCE:
				totalDataSortBy = TotalDataSortBy.JITTER_MEAN;
				break;
			default:
				totalDataSortBy = TotalDataSortBy.BYTE; // TODO: support other options
				break;
		}

		// These labels are passed to the report request as they stand and are the same in all
		// three public methods.
		String interfaceType = "All Interfaces";
		String directionType = "Inbound and Outbound Combined";

		// The search string filters on the quoted site name and, when IDs are given, on any of the
		// applications. For example, site Main with IDs A and B gives site="Main" & (flow.app=A |
		// flow.app=B); with no IDs it is just site="Main".
		Site site = sitesManager.getSiteById(siteId);
		StringBuilder flexSearchString = new StringBuilder("site=");
		flexSearchString.append("\"").append(site.getSiteName()).append("\"");
		if (!request.getIds().isEmpty()) {
			flexSearchString.append(" & (");
		}
		// The iterator lets the loop add the " | " separator only between IDs, never after the
		// last one.
		Iterator<String> iterator = request.getIds().iterator();
		while (iterator.hasNext()) {
			String appId = iterator.next();
			flexSearchString.append("flow.app=").append(appId);
			if (iterator.hasNext()) {
				flexSearchString.append(" | ");
			}
		}
		if (!request.getIds().isEmpty()) {
			flexSearchString.append(")");
		}

		// Every known historical device is queried; the site restriction comes from the search
		// string, not from this list.
		List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
		ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos =
				historicalDeviceInfoService.getAllHistoricalDevicesInfoMap();
		devicesForSystemQuery.addAll(historicalDeviceInfos.values());

		// This request has no top-N argument, unlike the two expanded methods, and it passes this
		// task as its first argument.
		NFReportGrabRequest reportRequest = new NFTopAggregationGrabRequest(this,
				NFCommands.GRAB_TOP_AGGREGATION_DATA,
				reportDefinition.getReportType(),
				reportDefinition,

				flowTechnologyTypes,
				deviceInfoRequestParameters,
				devicesForSystemQuery,
				startTime,
				endTime,
				FlowBinDuration.AUTO,
				BusinessHoursRange.NONE,
				totalDataSortBy,
				displayFilter,
				interfaceType,
				directionType,
				flexSearchString.toString()
		);

		NFService nfService = remoteServerServices.getNFService();

		// queue turns the request into a JobDetail, and startCancellable runs that job and returns
		// its CommandResult, so the two calls must happen in this order.
		JobDetail jobDetail = nfService.queue(reportRequest);
		CommandResult commandResult = nfService.startCancellable(jobDetail);

		// The WAN input and output capacity totals for the site are fetched only for a result of
		// the expected type, and they go to every segment and location the site path creates for
		// its direction.
		if (commandResult instanceof NFTopAggregationGrabResult) {
			Long inputCapacity = SiteHelperUtils.getInputCapacityForWanInterfaces(site.getSiteName(),
					sitesManager, entityProperties, capacityService);
			Long outputCapacity = SiteHelperUtils.getOutputCapacityForWanInterfaces(site.getSiteName(),
					sitesManager, entityProperties, capacityService);

			NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;

			// All error messages are joined into one exception, one message per line; errors "x"
			// and "y" give "x\ny\n". No partial result is returned.
			if (aggregationResult.isError()) {
				List<Throwable> errorList = aggregationResult.getErrorList();
				StringBuilder stringBuilder = new StringBuilder();
				for (Throwable throwable : errorList) {
					stringBuilder.append(throwable.getMessage()).append("\n");
				}
				throw new Exception(stringBuilder.toString());
			}

			// The options manager from this result must reach all three extractors before
			// processing, since endpoint and location lookups during processing read it; only this
			// method sets it on siteEndpointsExtractor.
			FlexFlowOptionsManager flexFlowOptionsManager = aggregationResult.getFlexFlowOptionsManager();
			flowEndpointExtractor.setFlowFlowOptionsManager(flexFlowOptionsManager);
			flowIpAddressLocationResolver.setFlowFlowOptionsManager(flexFlowOptionsManager);
			siteEndpointsExtractor.setFlowFlowOptionsManager(flexFlowOptionsManager);

			// Capacities and the site endpoint extractor are passed down explicitly, while the
			// other collaborators are read from fields.
			return processSiteTopologyQueryResults(startTime, endTime, siteId, aggregationResult, inputCapacity,
					outputCapacity,
					flexIntervalDataInstanceFactory, reportDefinition, siteEndpointsExtractor, useAlertingThreshold);
		} else {
			// Any other result type becomes an exception that names its simple class.
			throw new Exception("The results of the report were an unexpected type (" + commandResult.getClass()
					.getSimpleName() + ") and could not be parsed.");
		}

	}


	/**
	 * @param siteId               specify the ID of the site to query, null will result in any site
	 * @param useAlertingThreshold If true, color using alerting threshold
	 */
	//TODO refactor getExpandedWanFlowSegments and getExpandedFlowSegments
	public List<FlowSegment> getExpandedWanFlowSegments(String siteId, WanFlowSegmentsRequest request,
			boolean useAlertingThreshold) throws Exception {
		// Returns one segment per record whose interface, in the requested direction, is a WAN
		// interface. Unlike the site path, start and end are required here.
		NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("empty");

		// TODO: Parameterize the FlowTechnologyTypes
		Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<>();
		flowTechnologyTypes.add(FlowTechnologyType.NETFLOW);
		flowTechnologyTypes.add(FlowTechnologyType.MEDIANET);
		flowTechnologyTypes.add(FlowTechnologyType.AVC);

		DeviceInfoRequestParameters deviceInfoRequestParameters =
				new DeviceInfoRequestParameters(HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSerial());

		// These times are parsed with no fallback: a null or malformed value makes Instant.parse
		// throw, which ends the method.
		long startTime = Instant.parse(request.getStart()).toEpochMilli();
		long endTime = Instant.parse(request.getEnd()).toEpochMilli();

		// Only OUT selects outbound; IN and every other constant fall to the shared default and
		// select inbound.
		InterfaceDirection ifDirection = InterfaceDirection.getEnumFromDisplayName(request.getDirection());
		FlowSegmentDirection direction;
		switch (ifDirection) {
			case OUT:
				direction = FlowSegmentDirection.OUT;
				break;
			case IN:
			default:
				direction = FlowSegmentDirection.IN;
				break;
		}

		// getSortByEnum returns null when the sort value matches no known display name, and that
		// null goes into the request as it is.
		TotalDataSortBy totalDataSortBy = getSortByEnum(direction, request.getSortValue());

		String interfaceType = "All Interfaces";
		String directionType = "Inbound and Outbound Combined";

		// The device list stays empty here; records are selected only by the filter string.
		List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
		// The filter always starts with the WAN term. A site is added, unquoted, only when the ID
		// is given and resolves, and an application only when its name is non-empty. For example,
		// site Main and app web give "wan & site=Main & flow.app=web"; a null siteId covers every
		// site.
		StringBuilder flexFilterString = new StringBuilder("wan");
		if (siteId != null) {
			Site site = sitesManager.getSiteById(siteId);
			if (site != null) {
				flexFilterString.append(" & site=").append(site.getSiteName());
			}
		}
		if ((request.getApplicationName() != null) && !request.getApplicationName().isEmpty()) {
			flexFilterString.append(" & flow.app=").append(request.getApplicationName());
		}

		//TODO Support Filters
		Filter applicationPathFilter = null;

		// This form of the request adds the top-N count from the request and a trailing Filter,
		// which is null here.
		NFReportGrabRequest reportRequest = new NFTopAggregationGrabRequest(this,
				NFCommands.GRAB_TOP_AGGREGATION_DATA,
				reportDefinition.getReportType(),
				reportDefinition,

				flowTechnologyTypes,
				deviceInfoRequestParameters,
				devicesForSystemQuery,
				startTime, // Long        startDate,
				endTime, // Long        endDate,
				FlowBinDuration.AUTO, // FlowBinDuration binDuration,
				BusinessHoursRange.NONE, // BusinessHoursRange        businessHoursRange,
				totalDataSortBy, // TotalDataSortBy totalDataSortBy,
				request.getResultCount(), // Integer topN,
				displayFilter, // NFDisplayFilter displayFilter,
				interfaceType, // String        interfaceType,
				directionType, // String        directionType,
				flexFilterString.toString(),
				applicationPathFilter
		);

		NFService nfService = remoteServerServices.getNFService();

		JobDetail jobDetail = nfService.queue(reportRequest);
		CommandResult commandResult = nfService.startCancellable(jobDetail);

		// Same result handling as the site query: wrong type or reported errors end the call with
		// an exception.
		if (commandResult instanceof NFTopAggregationGrabResult) {
			NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;

			if (aggregationResult.isError()) {
				List<Throwable> errorList = aggregationResult.getErrorList();
				StringBuilder stringBuilder = new StringBuilder();
				for (Throwable throwable : errorList) {
					stringBuilder.append(throwable.getMessage()).append("\n");
				}
				throw new Exception(stringBuilder.toString());
			}

			// Only the two field-held extractors get the new options manager; no site extractor is
			// used on this path.
			FlexFlowOptionsManager flexFlowOptionsManager = aggregationResult.getFlexFlowOptionsManager();
			flowEndpointExtractor.setFlowFlowOptionsManager(flexFlowOptionsManager);
			flowIpAddressLocationResolver.setFlowFlowOptionsManager(flexFlowOptionsManager);

			return processWanExpandedSegmentsResults(direction, aggregationResult, useAlertingThreshold);
		} else {
			throw new Exception("The results of the report were an unexpected type (" + commandResult.getClass()
					.getSimpleName() + ") and could not be parsed.");
		}
	}

	/**
	 * @param request              filter use to get raw segments data
	 * @param useAlertingThreshold If true, color using alerting threshold
	 */
	//TODO refactor getExpandedWanFlowSegments and getExpandedFlowSegments
	public List<FlowSegment> getExpandedFlowSegments(RawFlowSegmentsRequest request, boolean useAlertingThreshold)
			throws Exception {
		// Queries one application's flows on the interfaces named in the request's sources and
		// returns them as segments between request.getId1() and request.getId2(), one per distinct
		// flow ID in each top-N group.
		NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("empty");

		// TODO: Parameterize the FlowTechnologyTypes
		Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<>();
		flowTechnologyTypes.add(FlowTechnologyType.NETFLOW);
		flowTechnologyTypes.add(FlowTechnologyType.MEDIANET);
		flowTechnologyTypes.add(FlowTechnologyType.AVC);

		DeviceInfoRequestParameters deviceInfoRequestParameters =
				new DeviceInfoRequestParameters(HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSerial());

		// Parsed strictly, as in getExpandedWanFlowSegments; a missing or bad value throws.
		long startTime = Instant.parse(request.getStart()).toEpochMilli();
		long endTime = Instant.parse(request.getEnd()).toEpochMilli();

		InterfaceDirection ifDirection = InterfaceDirection.getEnumFromDisplayName(request.getDirection());
		FlowSegmentDirection direction;
		switch (ifDirection) {
			case OUT:
				direction = FlowSegmentDirection.OUT;
				break;
			case IN:
			default:
				direction = FlowSegmentDirection.IN;
				break;
		}

		// The same direction picks both the sort column and the direction of every returned
		// segment.
		TotalDataSortBy totalDataSortBy = getSortByEnum(direction, request.getSortValue());

		String interfaceType = "All Interfaces";
		String directionType = "Inbound and Outbound Combined";

		// Filled only from the request's sources, so the query covers just the devices named
		// there.
		List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
		StringBuilder flexFilterString = new StringBuilder();

		// Each source whose device is known adds its device to the query and, if its interface
		// resolves to an index, one inbound or outbound interface endpoint. The set drops
		// duplicate endpoints, subject to the endpoint type's equality.
		Set<SiteTopologyRawSegmentsFilterSegementEndpoint> segmentEndpoints = new HashSet<>();
		Iterator<FlowSegmentDataSource> iterator = request.getSource().iterator();
		while (iterator.hasNext()) {
			FlowSegmentDataSource source = iterator.next();
			DeviceSerial deviceSerial = new DeviceSerial(source.getDeviceSerial());
			// A source with an unknown device serial is skipped without a log message.
			HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(
					deviceSerial);
			// The device is added before the interface is resolved, so a device stays in the query
			// even when its interface cannot be matched.
			if (historicalDeviceInfo != null) {
				devicesForSystemQuery.add(historicalDeviceInfo);

				try {
					String interfaceName = source.getInterfaceName();
					Long interfaceIndex;
					// "Local" and "Null0" have no interface-table entry, so they map straight to
					// the index values the site path also treats as Local and Null0; any other
					// name is looked up for the device.
					if ("Local".equals(interfaceName)) {
						interfaceIndex = 0x7fffffffL; // Integer.MAX_VALUE
					} else if ("Null0".equals(interfaceName)) {
						interfaceIndex = 0L;
					} else {
						interfaceIndex = historicalDeviceInfoService.getInterfaceIndex(deviceSerial, interfaceName);
					}
					// A name the lookup cannot resolve gives null, and that source adds no
					// endpoint.
					if (interfaceIndex != null) {
						// Only a direction equal to the IN display name marks an inbound
						// interface; any other text, including null, marks an outbound one.
						if (InterfaceDirection.IN.getDisplayName().equals(source.getDirection())) {
							segmentEndpoints.add(SiteTopologyRawSegmentsFilterSegementEndpoint.makeInboundInterface(
									ExporterId.fromDeviceSerial(deviceSerial),
									new UnsignedInteger(interfaceIndex.intValue())));
						} else {
							segmentEndpoints.add(SiteTopologyRawSegmentsFilterSegementEndpoint.makeOutboundInterface(
									ExporterId.fromDeviceSerial(deviceSerial),
									new UnsignedInteger(interfaceIndex.intValue())));
						}
					}
				} catch (Exception e) {
					LOGGER.error("An exception occurred while processing " + source, e);
				}
			}
		}

		// The application filter is always added, even when no source resolved to an endpoint.
		flexFilterString.append("flow.app=").append(request.getApplicationName());

		Filter siteTopologyRawSegmentsFilter = new SiteTopologyRawSegmentsFilter(segmentEndpoints);

		NFReportGrabRequest reportRequest = new NFTopAggregationGrabRequest(this,
				NFCommands.GRAB_TOP_AGGREGATION_DATA,
				reportDefinition.getReportType(),
				reportDefinition,

				flowTechnologyTypes,
				deviceInfoRequestParameters,
				devicesForSystemQuery,
				startTime, // Long        startDate,
				endTime, // Long        endDate,
				FlowBinDuration.AUTO, // FlowBinDuration binDuration,
				BusinessHoursRange.NONE, // BusinessHoursRange        businessHoursRange,
				totalDataSortBy, // TotalDataSortBy totalDataSortBy,
				request.getResultCount(), // Integer topN,
				displayFilter, // NFDisplayFilter displayFilter,
				interfaceType, // String        interfaceType,
				directionType, // String        directionType,
				flexFilterString.toString(),
				siteTopologyRawSegmentsFilter
		);

		NFService nfService = remoteServerServices.getNFService();
		JobDetail jobDetail = nfService.queue(reportRequest);
		CommandResult commandResult = nfService.startCancellable(jobDetail);

		if (commandResult instanceof NFTopAggregationGrabResult) {
			NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;

			if (aggregationResult.isError()) {
				List<Throwable> errorList = aggregationResult.getErrorList();
				StringBuilder stringBuilder = new StringBuilder();
				for (Throwable throwable : errorList) {
					stringBuilder.append(throwable.getMessage()).append("\n");
				}
				throw new Exception(stringBuilder.toString());
			}

			FlexFlowOptionsManager flexFlowOptionsManager = aggregationResult.getFlexFlowOptionsManager();
			flowEndpointExtractor.setFlowFlowOptionsManager(flexFlowOptionsManager);
			flowIpAddressLocationResolver.setFlowFlowOptionsManager(flexFlowOptionsManager);

			// All segments returned by this method share these two endpoints and the requested
			// direction; only the flow ID and aggregated data differ.
			DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(request.getId1(),
					request.getId2(), direction);
			return processExpandedSegmentsResult(endpoints, aggregationResult, flexIntervalDataInstanceFactory,
					reportDefinition, useAlertingThreshold);
		} else {
			throw new Exception("The results of the report were an unexpected type (" + commandResult.getClass()
					.getSimpleName() + ") and could not be parsed.");
		}

	}

	/**
	 * Groups each top-N group's entries by flow ID and makes one segment per distinct flow ID. The
	 * map is rebuilt for each group, so a flow ID seen in two groups gives two segments.
	 */
	private List<FlowSegment> processExpandedSegmentsResult(DirectionalSegmentEndpoints endpoints,
			NFTopAggregationGrabResult aggregationResult,
			FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
			ReportDefinition reportDefinition, boolean useAlertingThreshold) {
		// A null manager tells segment creation not to use alerting thresholds.
		AlertingRegistrationManager alertingRegistrationManager = (useAlertingThreshold ? this.alertingRegistrationManager
				: null);

		List<FlowSegment> expandedSegments = new ArrayList<>();

		Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = aggregationResult.getTopNFlexDataEntries();

		for (Map.Entry<Integer, List<FlexDataEntry>> entry : topNFlexDataEntries.entrySet()) {
			List<FlexDataEntry> flexDataSet = entry.getValue();

			// Aggregate into LinkedHashMap<StringsMap, AggregatedSegmentData>
			Map<StringsMap, AggregatedSegmentData> flowIdAggregatedSegmentDataMap = new LinkedHashMap<>();

			for (FlexDataEntry flexEntry : flexDataSet) {
				processExpandedSegmentDataRecord(
						flexIntervalDataInstanceFactory,
						aggregationResult.getFlexFlowOptionsManager(),
						reportDefinition,

						endpoints.getDirection(),
						flexEntry,
						flowIdAggregatedSegmentDataMap);
			}

			// createFlowSegment gets the flow ID and false here, while the site path's calls pass
			// true and no flow ID.
			for (Map.Entry<StringsMap, AggregatedSegmentData> flowEntry : flowIdAggregatedSegmentDataMap.entrySet()) {
				StringsMap flowId = flowEntry.getKey();
				AggregatedSegmentData aggregatedSegmentData = flowEntry.getValue();

				FlowSegmentDirection flowDirection = endpoints.getDirection();

				// Store the attribute flow
				FlowSegment attributeFlow = TopologyUtils.createFlowSegment(endpoints,
						flowDirection,
						flowId,
						aggregatedSegmentData,
						false,
						alertingRegistrationManager);
				expandedSegments.add(attributeFlow);
			}
		}

		return expandedSegments;
	}


	/**
	 * Finds or creates the aggregation for the record's flow ID and adds the record to it. The
	 * interface capacity map is fetched again on every call for the given direction.
	 */
	private void processExpandedSegmentDataRecord(FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
			FlexFlowOptionsManager flexFlowOptionsManager, ReportDefinition reportDefinition,
			FlowSegmentDirection direction, FlexDataEntry flexDataEntry,
			Map<StringsMap, AggregatedSegmentData> flowIdAggregatedSegmentDataMap) {
		Map<InterfaceEntityId, Long> ifCapacitiesMap = TopologyUtils.getInterfaceCapacitiesMapInKbps(direction,
				capacityService);

		// The lookup relies on StringsMap equality, so records with the same field names and
		// values after adjustFlowId share one aggregation.
		StringsMap flowId = getFlowId(flexDataEntry.getDataRecord(), flexFlowOptionsManager);
		AggregatedSegmentData aggregatedSegmentData = flowIdAggregatedSegmentDataMap.get(flowId);

		// Keyed by the flow ID only
		if (aggregatedSegmentData == null) {
			// A new aggregation gets the segment direction and the capacity map; later records
			// with the same flow ID only call add.
			FlexIntervalData flexIntervalData
					= flexIntervalDataInstanceFactory.makeNew(reportDefinition.getFlexIntervalDataType(),
					USE_CONCURRENT_FLEX_INTERVAL_DATA);
			aggregatedSegmentData =
					new AggregatedSegmentData(direction,
							flexIntervalData,
							flexFlowTemplateConfiguration,
							flexFlowOptionsManager,
							portAssignmentsManager,
							ifCapacitiesMap);
			flowIdAggregatedSegmentDataMap.put(flowId, aggregatedSegmentData);
		}

		// The one-argument add is used here; the site path uses the form that takes input and
		// output capacities.
		aggregatedSegmentData.add(flexDataEntry);
	}

	/**
	 * Builds the flow ID as a map from API field name to text value, reading each field through
	 * the shared template configuration. The DataRecord is wrapped in a FlexDataEntryImpl because
	 * FlexEntryUtil reads values from a FlexDataEntry.
	 */
	private StringsMap getFlowId(DataRecord dataRecord, FlexFlowOptionsManager flexFlowOptionsManager) {
		StringsMap flowId = new StringsMap();

		FlexDataEntry flexDataEntry = new FlexDataEntryImpl(dataRecord);

		for (InfoElement<?> infoElement : FLOW_ID_INFO_ELEMENTS) {
			FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
			Object value = FlexEntryUtil.getJsonValueAt(field, flexDataEntry, flexFlowOptionsManager,
					portAssignmentsManager);
			// A field is kept only when it has both an API name and a value for this record; its
			// value is stored as text via toString.
			String name = TopologyFlowStrings.getInfoElementApiString(infoElement.getId());
			if ((name != null) && (value != null)) {
				flowId.put(name, value.toString());
			}
		}

		// Post process for ports and protocol
		adjustFlowId(flowId);

		return flowId;
	}

	/**
	 * Cleans up port keys so that they only separate flows where ports mean something. For TCP or
	 * UDP, in any case, a port equal to "0" is removed. For any other protocol, or none, both
	 * ports are removed. For example, udp with ports 0 and 53 keeps only dstPort 53; ICMP with 0
	 * and 771 keeps neither.
	 */
	private void adjustFlowId(StringsMap flowId) {
		// The protocol is upper-cased only for the comparison below; the value stored in the map
		// is unchanged.
		String protocol = flowId.get("protocol");
		if (protocol != null) {
			protocol = protocol.toUpperCase();
		}

		if ("TCP".equals(protocol) || "UDP".equals(protocol)) {
			String sourcePort = flowId.get("srcPort");
			if ("0".equals(sourcePort)) {
				flowId.remove("srcPort");
			}
			String destinationPort = flowId.get("dstPort");
			if ("0".equals(destinationPort)) {
				flowId.remove("dstPort");
			}
		} else {
			flowId.remove("srcPort");
			flowId.remove("dstPort");
		}
	}

	/**
	 * Sends every record through processSiteTopologyFlowDataRecord into two shared maps, then
	 * builds one TopologyAttributeFlows per attribute in the order first seen. Only attributes
	 * with at least one segment in segmentsDataMap are reported; an attribute found only in
	 * flowEndpointsMap gives no output.
	 */
	private List<TopologyAttributeFlows> processSiteTopologyQueryResults(long startMillis, long endMillis,
			String siteId, NFTopAggregationGrabResult aggregationResult, Long inputCapacity, Long outputCapacity,
			FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory, ReportDefinition reportDefinition,
			FlowEndpointExtractor siteEndpointsExtractor, boolean useAlertingThreshold) {

		Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = aggregationResult.getTopNFlexDataEntries();

		// One lookup set is built per call and shared by every record and by
		// getIpGnosFlowConnectorsMap.
		TopologyLookupComponents siteTopologyLookupComponents =
				topologyManager.getTopologyLookupComponents(siteId, username);

		Site site = sitesManager.getSiteById(siteId);
		// When the site is not found, siteName stays null, and every site-to-site check that needs
		// it is skipped.
		String siteName = (site != null) ? site.getSiteName() : null;

		// Attribute to directional endpoints to aggregated data; filled by addOrMergeSegment, one
		// entry per distinct endpoints pair.
		Map<TopologyFlowAttribute, Map<DirectionalSegmentEndpoints, AggregatedSegmentData>> segmentsDataMap =
				new LinkedHashMap<>();

		// Built once per call from configuration and edges, then consulted for every subnet or
		// hidden-subnet match.
		Map<String, Set<FlowConnector>> ipGnosFlowConnectorsMap = getIpGnosFlowConnectorsMap(
				siteTopologyLookupComponents);

		// Attribute to connector key to direction to aggregated data; filled by
		// updateFlowEndpointsMap for records whose endpoint sits behind a subnet, device, Null0
		// interface or L2 connection.
		Map<TopologyFlowAttribute, Map<FlowConnectorId, Map<FlowSegmentDirection,
				AggregatedSegmentData>>> flowEndpointsMap = new LinkedHashMap<>();

		// Endpoint names seen on traffic to or from another site. It is keyed only by name and
		// shared by all attributes, so a name marked under one attribute is skipped by
		// createFlowEndpoints for every attribute.
		Map<String, Boolean> endpointNamesToOtherSitesMap = new HashMap<>();

		// The boolean returned per record is ignored; records outside the topology simply add
		// nothing.
		for (Map.Entry<Integer, List<FlexDataEntry>> entry : topNFlexDataEntries.entrySet()) {
			List<FlexDataEntry> flexDataSet = entry.getValue();
			for (FlexDataEntry flexEntry : flexDataSet) {
				processSiteTopologyFlowDataRecord(
						siteName,
						flexIntervalDataInstanceFactory,
						reportDefinition,

						flexEntry,
						aggregationResult.getFlexFlowOptionsManager(),

						inputCapacity,
						outputCapacity,

						siteEndpointsExtractor,
						siteTopologyLookupComponents,
						ipGnosFlowConnectorsMap,

						segmentsDataMap,
						flowEndpointsMap,
						endpointNamesToOtherSitesMap);
			}
		}

		List<TopologyAttributeFlows> attributeFlows = new ArrayList<>();

		for (Map.Entry<TopologyFlowAttribute, Map<DirectionalSegmentEndpoints,
				AggregatedSegmentData>> attributeEntry : segmentsDataMap.entrySet()) {
			TopologyFlowAttribute flowAttribute = attributeEntry.getKey();
			Map<DirectionalSegmentEndpoints, AggregatedSegmentData> segmentEndpointsDataMap =
					attributeEntry.getValue();

			// remove yields null when the attribute has no connector data; createFlowEndpoints
			// accepts null and then adds only the resolver's locations.
			Map<FlowConnectorId, Map<FlowSegmentDirection, AggregatedSegmentData>> flowConnectorDataMap =
					flowEndpointsMap.remove(flowAttribute);

			// A LinkedHashSet keeps endpoint models in the order added and drops ones added twice,
			// subject to the model's equality.
			Set<TopologyFlowEndpointModel> endpointsSet = new LinkedHashSet<>();
			List<FlowSegment> flowsList = createFlowSegmentsAndEndpoints(flowAttribute.getId(), segmentEndpointsDataMap,
					flowConnectorDataMap, endpointsSet, endpointNamesToOtherSitesMap, useAlertingThreshold);
			// Every attribute gets the same report window, rebuilt from the millisecond bounds.
			Instant start = Instant.ofEpochMilli(startMillis);
			Instant end = Instant.ofEpochMilli(endMillis);
			attributeFlows.add(new TopologyAttributeFlows(start, end, flowAttribute, endpointsSet,
					flowsList));
		}

		return attributeFlows;
	}


	/**
	 * Flattens all top-N groups into one list and makes one segment per record whose interface,
	 * for the requested direction, is a tagged WAN interface. No merging happens, so two records
	 * on one WAN interface give two segments.
	 */
	private List<FlowSegment> processWanExpandedSegmentsResults(FlowSegmentDirection direction,
			NFTopAggregationGrabResult aggregationResult, boolean useAlertingThreshold) {
		AlertingRegistrationManager alertingRegistrationManager = (useAlertingThreshold ? this.alertingRegistrationManager
				: null);
		List<FlowSegment> segments = new ArrayList<>();

		Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = aggregationResult.getTopNFlexDataEntries();

		List<FlexDataEntry> dataRecords = new ArrayList<>();
		for (List<FlexDataEntry> flexDataSet : topNFlexDataEntries.values()) {
			dataRecords.addAll(flexDataSet);
		}

		// Rebuilt on each call from the current WAN tags, so tag changes show up on the next
		// request.
		Map<InterfaceId, SiteTopologyServiceProviderModel> wanServiceProvidersMap = createWanAndServiceProvidersMap();

		// One capacity map for the requested direction is shared by all aggregations in this call.
		Map<InterfaceEntityId, Long> ifCapacitiesMap = TopologyUtils.getInterfaceCapacitiesMapInKbps(direction,
				capacityService);

		FlexFlowOptionsManager flexFlowOptionsManager = aggregationResult.getFlexFlowOptionsManager();
		for (FlexDataEntry flexDataEntry : dataRecords) {
			DeviceSerial deviceSerial = flexDataEntry.getDeviceSerial();
			InfoElement<?> infoElement = SnmpInfoElements.INTERFACE_INDEX;
			FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
			FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager,
					portAssignmentsManager);
			// The field value holds the index as its raw value and the interface name as its
			// object value; only the names are used for the WAN lookup below.
			Integer inInterfaceIndex = (Integer) value.getRawValue();
			String inInterfaceName = (String) value.getObjectValue();

			infoElement = SnmpInfoElements.OUTPUT_SNMP;
			field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
			value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager,
					portAssignmentsManager);
			Integer outInterfaceIndex = (Integer) value.getRawValue();
			String outInterfaceName = (String) value.getObjectValue();

			// Both names must be present even though only one is used; a record missing either is
			// skipped with a warning. When both are missing, only the input warning is logged.
			if ((inInterfaceName == null) || (outInterfaceName == null)) {
				if (inInterfaceName == null) {
					LOGGER.warn("inInterfaceName is null");
				} else if (outInterfaceName == null) {
					LOGGER.warn("outInterfaceName is null");
				}
				continue;
			}

			// IN looks up the input interface and OUT the output interface; the key is the device
			// serial with that name.
			String interfaceName = (direction == FlowSegmentDirection.IN) ? inInterfaceName : outInterfaceName;
			InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);

			SiteTopologyServiceProviderModel serviceProvider = wanServiceProvidersMap.get(interfaceId);
			if (serviceProvider != null) {
				// The provider is always the first endpoint and the device the second, whatever
				// the direction.
				DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(serviceProvider,
						deviceSerial,
						direction);
				// Each record gets its own fresh aggregation holding only that record.
				FlexIntervalData flexIntervalData
						= flexIntervalDataInstanceFactory.makeNew(reportDefinition.getFlexIntervalDataType(),
						USE_CONCURRENT_FLEX_INTERVAL_DATA);

				AggregatedSegmentData aggregatedSegmentData =
						new AggregatedSegmentData(direction,
								flexIntervalData,
								flexFlowTemplateConfiguration,
								flexFlowOptionsManager,
								portAssignmentsManager,
								ifCapacitiesMap);
				aggregatedSegmentData.add(flexDataEntry);

				// The flow ID is attached so records on the same WAN interface stay apart in the
				// output.
				StringsMap flowId = getFlowId(flexDataEntry.getDataRecord(), flexFlowOptionsManager);
				FlowSegment flowSegment = TopologyUtils.createFlowSegment(endpoints,
						direction,
						flowId,
						aggregatedSegmentData,
						false,
						alertingRegistrationManager);
				segments.add(flowSegment);
			}
		}


		return segments;
	}

	/**
	 * Turns one attribute's segment map into FlowSegments and adds site endpoint models to
	 * endpointsSet. Segments between two devices are held back and merged by direction; all other
	 * segments are emitted at once. The L2 segments follow, and createFlowEndpoints appends its
	 * connector and location segments last.
	 */
	private List<FlowSegment> createFlowSegmentsAndEndpoints(String attributeId,
			Map<DirectionalSegmentEndpoints, AggregatedSegmentData> segmentEndpointsDataMap,
			Map<FlowConnectorId, Map<FlowSegmentDirection, AggregatedSegmentData>>
					flowConnectorDataMap,
			Set<TopologyFlowEndpointModel> endpointsSet, Map<String, Boolean> endpointNamesToOtherSitesMap,
			boolean useAlertingThreshold) {
		// Null disables alerting-threshold colouring for every segment built in this call and in
		// createFlowEndpoints.
		AlertingRegistrationManager alertingRegistrationManager = (useAlertingThreshold ?
				this.alertingRegistrationManager : null);
		List<FlowSegment> flowSegments = new ArrayList<>();

		Map<DirectionalSegmentEndpoints, Map<FlowSegmentDirection, AggregatedSegmentData>> l2ConnectionFlowsMap =
				new LinkedHashMap<>();
		for (Map.Entry<DirectionalSegmentEndpoints, AggregatedSegmentData> entry : segmentEndpointsDataMap.entrySet()) {
			DirectionalSegmentEndpoints endpoints = entry.getKey();
			AggregatedSegmentData aggregatedSegmentData = entry.getValue();

			// Two device endpoints come only from the L2 branches of
			// processSiteTopologyFlowDataRecord, so these entries describe links between devices.
			if ((endpoints.getEndpoint1() instanceof DeviceSerial) && (endpoints.getEndpoint2()
					instanceof DeviceSerial)) {
				addToL2ConnectionFlowsMap(endpoints, aggregatedSegmentData, l2ConnectionFlowsMap);
			} else {
				FlowSegmentDirection flowDirection = endpoints.getDirection();
				// Store the attribute flow
				FlowSegment attributeFlow = TopologyUtils.createFlowSegment(endpoints, flowDirection,
						aggregatedSegmentData,
						true,
						alertingRegistrationManager);

				flowSegments.add(attributeFlow);

				// Only site endpoint models count as endpoints here; subnets, devices and service
				// providers are drawn from the topology itself.
				if (endpoints.getEndpoint1() instanceof TopologyFlowSiteEndpointModel) {
					endpointsSet.add((TopologyFlowSiteEndpointModel) endpoints.getEndpoint1());
				}
				if (endpoints.getEndpoint2() instanceof TopologyFlowSiteEndpointModel) {
					endpointsSet.add((TopologyFlowSiteEndpointModel) endpoints.getEndpoint2());
				}
			}
		}

		for (Map.Entry<DirectionalSegmentEndpoints, Map<FlowSegmentDirection, AggregatedSegmentData>> entry :
				l2ConnectionFlowsMap.entrySet()) {
			DirectionalSegmentEndpoints endpoints = entry.getKey();
			Map<FlowSegmentDirection, AggregatedSegmentData> l2FlowDirectionMap = entry.getValue();

			// With data in both directions for one key, a single OUT segment is drawn and the IN
			// data is dropped; with one direction, that direction is drawn. For example, a key
			// holding IN and OUT gives one OUT segment.
			if (l2FlowDirectionMap.size() >= 2) {
				//TODO: Don't always prefer outbound
				FlowSegmentDirection flowDirection = FlowSegmentDirection.OUT;
				AggregatedSegmentData aggregatedSegmentData = l2FlowDirectionMap.get(flowDirection);

				FlowSegment attributeFlow = TopologyUtils.createFlowSegment(endpoints,
						flowDirection, aggregatedSegmentData, true, alertingRegistrationManager);
				flowSegments.add(attributeFlow);
			} else {
				for (Map.Entry<FlowSegmentDirection, AggregatedSegmentData> directionalEntry
						: l2FlowDirectionMap.entrySet()) {
					FlowSegmentDirection flowDirection = directionalEntry.getKey();
					AggregatedSegmentData aggregatedSegmentData = directionalEntry.getValue();

					FlowSegment attributeFlow = TopologyUtils.createFlowSegment(endpoints,
							flowDirection, aggregatedSegmentData, true, alertingRegistrationManager);
					flowSegments.add(attributeFlow);
				}
			}
		}

		// create flow endpoints
		createFlowEndpoints(attributeId, flowConnectorDataMap, endpointNamesToOtherSitesMap, endpointsSet, flowSegments
				, useAlertingThreshold);

		// The list holds direct segments first, then L2 segments, then those from
		// createFlowEndpoints.
		return flowSegments;
	}

	/**
	 * Adds endpoint segments for the attribute's connector entries and for the resolver's located
	 * endpoints. A connector seen in one direction yields a segment to an unlocated IP endpoint,
	 * and an L2 connector also yields its device-to-device segment. A connector seen in both
	 * directions yields only the IN device-to-device segment of an L2 connector.
	 */
	private void createFlowEndpoints(
			String attributeId,
			Map<FlowConnectorId, Map<FlowSegmentDirection, AggregatedSegmentData>> flowConnectorDataMap,
			Map<String, Boolean> endpointNamesToOtherSitesMap,
			Set<TopologyFlowEndpointModel> endpointsSet,
			List<FlowSegment> flowsList,
			boolean useAlertingThreshold) {
		AlertingRegistrationManager alertingRegistrationManager = (useAlertingThreshold ?
				this.alertingRegistrationManager : null);

		// Null when the attribute produced no connector data.
		if (flowConnectorDataMap != null) {
			for (Map.Entry<FlowConnectorId, Map<FlowSegmentDirection, AggregatedSegmentData>> connectorEntry :
					flowConnectorDataMap.entrySet()) {
				FlowConnectorId flowConnectorId = connectorEntry.getKey();

				AttributeFlowId flowId = flowConnectorId.getFlowId();
				// The element the endpoint attaches to: a device serial, subnet, interface ID or
				// L2 connection, depending on the connector kind.
				Object associatedElement = flowConnectorId.getConnector().getConnector();

				Map<FlowSegmentDirection, AggregatedSegmentData> flowDirectionalDataMap = connectorEntry.getValue();

				// Each inner map gets data as soon as it is created in updateFlowEndpointsMap, so
				// it is never empty, and size 1 means exactly one direction.
				if (flowDirectionalDataMap.size() < 2) {
					for (Map.Entry<FlowSegmentDirection, AggregatedSegmentData> entry : flowDirectionalDataMap
							.entrySet()) {
						FlowSegmentDirection flowSegmentDirection = entry.getKey();

						// Inbound data is described by the flow's source name and outbound data by
						// its destination name.
						String endpointName = (flowSegmentDirection == FlowSegmentDirection.IN)
								? flowId.getSourceEndpoint()
								: flowId.getDestinationEndpoint();
						// Objects.equals treats a missing entry as not TRUE, so only names marked
						// as another site's endpoints are skipped.
						Boolean isOtherSiteEndpoint = endpointNamesToOtherSitesMap.get(endpointName);
						if (Objects.equals(isOtherSiteEndpoint, Boolean.TRUE)) {
							// The endpoint is associated with flow site to site connection
							continue;
						}

						AggregatedSegmentData aggregatedSegmentData = entry.getValue();

						// For an L2 connector the device-to-device segment is emitted, and the
						// endpoint is then attached to the source device for IN and the
						// destination device for OUT.
						if (flowConnectorId.getConnector() instanceof L2FlowConnector) {
							L2FlowConnector l2FlowConnector = (L2FlowConnector) flowConnectorId.getConnector();

							DirectionalSegmentEndpoints segmentsEndpoints = new
									DirectionalSegmentEndpoints(
									l2FlowConnector.getConnector().getSourceDevice(),
									l2FlowConnector.getConnector().getDestinationDevice(),
									flowSegmentDirection);

							FlowSegment attributeFlow = TopologyUtils.createFlowSegment(segmentsEndpoints,
									flowSegmentDirection,
									aggregatedSegmentData,
									true,
									alertingRegistrationManager);
							flowsList.add(attributeFlow);

							if (flowSegmentDirection == FlowSegmentDirection.IN) {
								associatedElement = l2FlowConnector.getConnector().getSourceDevice();
							} else {
								associatedElement = l2FlowConnector.getConnector().getDestinationDevice();
							}
						}

						// An endpoint segment is added only when the resolver has no location for
						// that name under this attribute, so located endpoints are drawn once,
						// from getLocations below. The endpoint ID joins "EP", the name, " | " and
						// the element ID; for name n and element ID e it is "EPn | e".
						if (flowSegmentDirection == FlowSegmentDirection.IN) {
							if (!flowIpAddressLocationResolver.hasLocation(flowId.getSourceEndpoint(), true,
									flowId.getAttributeId())) {
								String id = "EP" + flowId.getSourceEndpoint() + " | " + TopologyUtils.getEndpointId(
										associatedElement);
								TopologyFlowEndpointModel sourceEndpoint =
										new TopologyFlowEndpointModel(id, flowId.getSourceEndpoint());
								endpointsSet.add(sourceEndpoint);

								DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(
										sourceEndpoint,
										associatedElement,
										flowSegmentDirection);

								FlowSegment attributeFlow = TopologyUtils.createFlowSegment(segmentsEndpoints,
										flowSegmentDirection,
										aggregatedSegmentData,
										true,
										alertingRegistrationManager);
								flowsList.add(attributeFlow);
							}
						} else {
							// Mirror of the inbound case: the segment runs from the element to the
							// destination endpoint.
							if (!flowIpAddressLocationResolver.hasLocation(flowId.getDestinationEndpoint(), false,
									flowId.getAttributeId())) {
								String id = "EP" + flowId.getDestinationEndpoint() + " | " + TopologyUtils
										.getEndpointId(associatedElement);
								TopologyFlowEndpointModel destinationEndpoint = new TopologyFlowEndpointModel(id,
										flowId.getDestinationEndpoint());
								endpointsSet.add(destinationEndpoint);

								DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(
										associatedElement, destinationEndpoint,
										flowSegmentDirection);

								FlowSegment attributeFlow = TopologyUtils.createFlowSegment(segmentsEndpoints,
										flowSegmentDirection,
										aggregatedSegmentData,
										true,
										alertingRegistrationManager);
								flowsList.add(attributeFlow);
							}
						}
					}
				} else {
					// Non-L2 connectors seen in both directions add neither a segment nor an
					// endpoint here.
					if (flowConnectorId.getConnector() instanceof L2FlowConnector) {
						L2FlowConnector l2FlowConnector = (L2FlowConnector) flowConnectorId.getConnector();

						FlowSegmentDirection flowSegmentDirection = FlowSegmentDirection.IN;
						DirectionalSegmentEndpoints segmentsEndpoints = new
								DirectionalSegmentEndpoints(l2FlowConnector.getConnector().getSourceDevice(),
								l2FlowConnector.getConnector().getDestinationDevice(),
								flowSegmentDirection);

						// Only IN data is drawn; the get returns null if IN is missing, and then
						// nothing is added.
						AggregatedSegmentData aggregatedSegmentData = flowDirectionalDataMap.get(flowSegmentDirection);
						if (aggregatedSegmentData != null) {
							FlowSegment attributeFlow = TopologyUtils.createFlowSegment(segmentsEndpoints,
									flowSegmentDirection,
									aggregatedSegmentData,
									true,
									alertingRegistrationManager);
							flowsList.add(attributeFlow);
						}
					}
				}
			}
		}

		// Locations stored by addLocation during record processing become segments here: source
		// locations as IN and destination locations as OUT. Both endpoint models are added when
		// they are endpoint models.
		List<IpEndpointLocationData> locations = flowIpAddressLocationResolver.getLocations(attributeId);
		if (locations != null) {
			for (IpEndpointLocationData locationData : locations) {
				if (locationData.getSegmentEndpoints().getEndpoint1() instanceof TopologyFlowEndpointModel) {
					endpointsSet.add((TopologyFlowEndpointModel) locationData.getSegmentEndpoints().getEndpoint1());
				}
				if (locationData.getSegmentEndpoints().getEndpoint2() instanceof TopologyFlowEndpointModel) {
					endpointsSet.add((TopologyFlowEndpointModel) locationData.getSegmentEndpoints().getEndpoint2());
				}

				if (locationData.isSource()) {
					FlowSegmentDirection flowSegmentDirection = FlowSegmentDirection.IN;
					FlowSegment attributeFlow = TopologyUtils.createFlowSegment(locationData.getSegmentEndpoints(),
							flowSegmentDirection,
							locationData.getAggregatedSegmentData(),
							true,
							alertingRegistrationManager);
					flowsList.add(attributeFlow);
				} else { // Destination
					FlowSegmentDirection flowSegmentDirection = FlowSegmentDirection.OUT;
					FlowSegment attributeFlow = TopologyUtils.createFlowSegment(locationData.getSegmentEndpoints(),
							flowSegmentDirection,
							locationData.getAggregatedSegmentData(),
							true,
							alertingRegistrationManager);
					flowsList.add(attributeFlow);
				}
			}
		}
	}

	/**
	 * Finds or creates the direction map for these endpoints and stores the data under the
	 * endpoints' direction.
	 */
	private void addToL2ConnectionFlowsMap(DirectionalSegmentEndpoints endpoints,
			AggregatedSegmentData aggregatedSegmentData,
			Map<DirectionalSegmentEndpoints, Map<FlowSegmentDirection,
			AggregatedSegmentData>> l2ConnectionFlowsMap) {
		Map<FlowSegmentDirection, AggregatedSegmentData> l2FlowDirectionMap =
				l2ConnectionFlowsMap.get(endpoints);
		if (l2FlowDirectionMap == null) {
			l2FlowDirectionMap = new HashMap<>();
			l2ConnectionFlowsMap.put(endpoints, l2FlowDirectionMap);
		}

		// put returns the earlier value for the same direction; the newer data replaces it and the
		// overlap is logged.
		AggregatedSegmentData existingAggregatedSegmentData = l2FlowDirectionMap.put(endpoints.getDirection(),
				aggregatedSegmentData);
		if (existingAggregatedSegmentData != null) {
			LOGGER.warn("Encountered overlapping layer 2 data for " + endpoints
					+ ": previous=" + existingAggregatedSegmentData + ", current=" + aggregatedSegmentData);
		}
	}

	/**
	 * Classifies the inbound and outbound interfaces of a flow record and adds its data to the segment and
	 * flow endpoint maps.
	 *
	 * @return false if the record's device is not part of the site topology or the record is invalid
	 */
	private boolean processSiteTopologyFlowDataRecord(String siteName,
			FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory, ReportDefinition reportDefinition,
			FlexDataEntry flexDataEntry,
			FlexFlowOptionsManager flexFlowOptionsManager,

			Long inputCapacity, Long outputCapacity,

			FlowEndpointExtractor siteEndpointsExtractor, TopologyLookupComponents siteTopologyLookupComponents,
			Map<String, Set<FlowConnector>> ipGnosFlowConnectorsMap,

			Map<TopologyFlowAttribute, Map<DirectionalSegmentEndpoints, AggregatedSegmentData>> segmentsDataMap,
			Map<TopologyFlowAttribute, Map<FlowConnectorId, Map<FlowSegmentDirection,
					AggregatedSegmentData>>> flowEndpointsMap,
			Map<String, Boolean> endpointNamesToOtherSitesMap) {

		// The input interface is matched against at most one of Local, Null0, visible L3 subnet,
		// hidden subnet or L2 connection. Service-provider and access-port checks then run on
		// their own. The output interface repeats the same steps with OUT, so one record can feed
		// several segments, connectors and locations.
		try {
			ExporterId exporterId = flexDataEntry.getExporterId();
			DeviceSerial deviceSerial = exporterId.toDeviceSerial();

			// Records from devices outside the site topology are dropped before any field is read.
			if (!siteTopologyLookupComponents.hasDevice(deviceSerial)) {
				return false;
			}

			DataRecord dataRecord = flexDataEntry.getDataRecord();

			InfoElement<?> infoElement = SnmpInfoElements.INTERFACE_INDEX;
			FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
			FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager,
					portAssignmentsManager);
			// The raw value may be null when the record lacks the field; the check below rejects
			// such records.
			Integer inIfIndex = (Integer) value.getRawValue();

			infoElement = SnmpInfoElements.OUTPUT_SNMP;
			field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
			value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager,
					portAssignmentsManager);
			Integer outIfIndex = (Integer) value.getRawValue();

			TopologyFlowAttribute flowAttribute = flowAttributeExtractor.apply(dataRecord);

			// These checks also guard the == comparisons below, which unbox the Integers and would
			// throw on null. One matching interface is enough: with input 3 in the topology and
			// output 7 not, the record proceeds and each side takes only the branches its own
			// lookups match.
			if ((flowAttribute != null) &&
					(inIfIndex != null) && (outIfIndex != null) &&
					((siteTopologyLookupComponents.hasInterface(deviceSerial, inIfIndex)
							|| siteTopologyLookupComponents.hasInterface(deviceSerial, outIfIndex)))) {

				// Device-and-index IDs drive the service-provider, L2 and access-port lookups;
				// subnet lookups take the serial and index separately.
				InterfaceIndexId inInterfaceIndexId = new InterfaceIndexId(deviceSerial, inIfIndex);
				InterfaceIndexId outInterfaceIndexId = new InterfaceIndexId(deviceSerial, outIfIndex);

				SiteTopologyLookupComponents.ConnectionType inIfConnectionType = siteTopologyLookupComponents
						.getConnectionType(deviceSerial, inIfIndex);
				SiteTopologyLookupComponents.ConnectionType outIfConnectionType = siteTopologyLookupComponents
						.getConnectionType(deviceSerial, outIfIndex);


				// A named source becomes a DEVICE_LOCAL location attached to the device. An
				// "Other" source goes instead into the connector map under a device connector,
				// where createFlowEndpoints may draw it.
				if (inIfIndex == Integer.MAX_VALUE) {
					//If the inInterface is 0x7fffffff (i.e., 2147483647, meaning Local), then there is
					// a matching edge (endpointType: IP End Point) and the source represents the SNMP device.
					TopologyFlowEndpointModel sourceAddress =
							flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);

					if (sourceAddress != null) {
						if (!"Other".equals(sourceAddress.getName())) {
							DirectionalSegmentEndpoints segmentsEndpoints =
									new DirectionalSegmentEndpoints(sourceAddress,
											deviceSerial,
											FlowSegmentDirection.IN);
							flowIpAddressLocationResolver.addLocation(sourceAddress.getName(),
									true,
									LocationType.DEVICE_LOCAL,
									segmentsEndpoints,
									inputCapacity,
									flowAttribute.getId(),
									flexDataEntry);
						} else {
							DeviceFlowConnector flowConnector = FlowConnectorFactory.newDeviceFlowConnector(
									deviceSerial);

							updateFlowEndpointsMap(
									siteName,
									flowAttribute,
									FlowSegmentDirection.IN,
									flowConnector,

									inputCapacity,

									flexDataEntry,
									endpointNamesToOtherSitesMap,
									flowEndpointsMap,
									siteEndpointsExtractor,
									flexFlowOptionsManager);
						}
					}
				} else if (inIfIndex == 0) {
					//there is a matching edge (endpointType: Interface) and the source represents the
					// Null0 interface at source side
					InterfaceFlowConnector flowConnector =
							FlowConnectorFactory.newInterfaceFlowConnector(
									new InterfaceId(deviceSerial, "Null0"));

					// Null0 input traffic adds no segment; it only feeds the connector map under
					// an interface connector named "Null0" for this device.
					updateFlowEndpointsMap(
							siteName,
							flowAttribute,
							FlowSegmentDirection.IN,
							flowConnector,

							inputCapacity,

							flexDataEntry,
							endpointNamesToOtherSitesMap,
							flowEndpointsMap,
							siteEndpointsExtractor,
							flexFlowOptionsManager);
				} else if (
						siteTopologyLookupComponents.hasSubnet(deviceSerial, inIfIndex) &&
								(inIfConnectionType == SiteTopologyLookupComponents.ConnectionType.L3) &&
								!siteTopologyLookupComponents
										.hasServiceProvider(inInterfaceIndexId)) {
					// This branch needs a subnet on the interface, an L3 connection and no service
					// provider there, so WAN interfaces fall to the provider block below instead.
					// It adds a subnet-to-device segment, a connector entry, and possible
					// locations for the source address.
					Ipv4Subnet subnet = siteTopologyLookupComponents.getSubnet(deviceSerial, inIfIndex);

					DirectionalSegmentEndpoints segmentsEndpoints =
							new DirectionalSegmentEndpoints(subnet,
									deviceSerial,
									FlowSegmentDirection.IN);
					// Inbound flow (out to in)
					addOrMergeSegment(
							flexIntervalDataInstanceFactory,
							reportDefinition,

							flexFlowOptionsManager,
							segmentsEndpoints,
							segmentsDataMap,
							flowAttribute,

							inputCapacity, flexDataEntry);

					SubnetFlowConnector flowConnector =
							FlowConnectorFactory.newSubnetFlowConnector(subnet);

					updateFlowEndpointsMap(
							siteName,
							flowAttribute,
							FlowSegmentDirection.IN,
							flowConnector,

							inputCapacity,

							flexDataEntry,
							endpointNamesToOtherSitesMap,
							flowEndpointsMap,
							siteEndpointsExtractor,
							flexFlowOptionsManager);

					// The source endpoint is taken relative to the subnet, and an "Other" source
					// gets no location.
					TopologyFlowEndpointModel sourceAddress =
							flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(subnet), flexDataEntry);

					if ((sourceAddress != null) && !"Other".equals(sourceAddress.getName())) {
						segmentsEndpoints = new DirectionalSegmentEndpoints(sourceAddress, subnet,
								FlowSegmentDirection.IN);
						if (ipGnosFlowConnectorsMap.containsKey(sourceAddress.getName())) {
							Set<FlowConnector> ipGnoFlowConnectors = ipGnosFlowConnectorsMap.get(
									sourceAddress.getName());
							// The address gets a generic-network-object location only when a
							// user-defined edge links it to this same subnet; the check relies on
							// connector equality with the connectors getIpGnosFlowConnectorsMap
							// made through the same factory.
							if (ipGnoFlowConnectors.contains(flowConnector)) {
								flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true,
										LocationType.GENERIC_NETWORK_OBJECT, segmentsEndpoints, inputCapacity,
										flowAttribute.getId(),
										flexDataEntry);
							}
						}

						// Separately, an address that parses and falls inside the subnet's range
						// gets a SUBNET location, so one address can get both kinds. A name that
						// fails to parse is logged and skipped.
						try {
							IpAddressRange subnetIpRange = IpAddressRange.newIpSubnetInstance(
									subnet.getNetworkAddress(), (short) subnet.getSubnetMaskBitCount()
							);
							IpAddressRange ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6,
									sourceAddress.getName());

							if (subnetIpRange.contains((ValueRange) ipRange)) {
								flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true,
										LocationType.SUBNET, segmentsEndpoints, inputCapacity, flowAttribute.getId(),
										flexDataEntry);
							}
						} catch (ParseException pe) {
							LOGGER.error("Unable to parse " + sourceAddress.getName(), pe);
						}
					}
				} else if (siteTopologyLookupComponents.hasHiddenSubnet(deviceSerial, inIfIndex) &&
						!siteTopologyLookupComponents.hasServiceProvider(inInterfaceIndexId)) {
					// A hidden subnet adds no segment: the source attaches to the device through a
					// device connector, and the same two location checks use the hidden subnet's
					// range.
					Ipv4Subnet hiddenSubnet = siteTopologyLookupComponents.getHiddenSubnet(deviceSerial, inIfIndex);

					TopologyFlowEndpointModel sourceAddress =
							flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);

					if ((sourceAddress != null) && !"Other".equals(sourceAddress.getName())) {
						DirectionalSegmentEndpoints segmentsEndpoints =
								new DirectionalSegmentEndpoints(sourceAddress,
										deviceSerial,
										FlowSegmentDirection.IN);

						DeviceFlowConnector flowConnector = FlowConnectorFactory.newDeviceFlowConnector(deviceSerial);

						updateFlowEndpointsMap(
								siteName,
								flowAttribute,
								FlowSegmentDirection.IN,
								flowConnector,

								inputCapacity,

								flexDataEntry,
								endpointNamesToOtherSitesMap,
								flowEndpointsMap,
								siteEndpointsExtractor,
								flexFlowOptionsManager);

						if (ipGnosFlowConnectorsMap.containsKey(sourceAddress.getName())) {
							Set<FlowConnector> ipGnoFlowConnectors = ipGnosFlowConnectorsMap.get(
									sourceAddress.getName());

							if (ipGnoFlowConnectors.contains(flowConnector)) {
								flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true,
										LocationType.GENERIC_NETWORK_OBJECT, segmentsEndpoints, inputCapacity,
										flowAttribute.getId(),
										flexDataEntry);
							}
						}

						try {
							IpAddressRange subnetIpRange = IpAddressRange.newIpSubnetInstance(
									hiddenSubnet.getNetworkAddress(), (short) hiddenSubnet.getSubnetMaskBitCount()
							);
							IpAddressRange ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6,
									sourceAddress.getName());

							if (subnetIpRange.contains((ValueRange) ipRange)) {
								flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true,
										LocationType.SUBNET, segmentsEndpoints, inputCapacity,
										flowAttribute.getId(),
										flexDataEntry);
							}
						} catch (ParseException pe) {
							LOGGER.error("Unable to parse " + sourceAddress.getName(), pe);
						}
					}
				} else if (siteTopologyLookupComponents.hasL2Connection(inInterfaceIndexId)) {

					// The connection is stored with two ends; whichever end is not this device is
					// the neighbour the inbound traffic came from.
					InterDeviceInterfaceIndexIdConnection l2Connection =
							siteTopologyLookupComponents
									.getL2Connection(inInterfaceIndexId);
					DeviceSerial otherDevice;
					if (l2Connection.getInterfaceIndexId1().getDeviceSerial().equals(deviceSerial)) {
						otherDevice = l2Connection.getInterfaceIndexId2().getDeviceSerial();
					} else {
						otherDevice = l2Connection.getInterfaceIndexId1().getDeviceSerial();
					}

					// Inbound L2 traffic runs from the neighbour to this device, and the connector
					// records the neighbour as source device.
					DirectionalSegmentEndpoints segmentsEndpoints =
							new DirectionalSegmentEndpoints(otherDevice,
									deviceSerial,
									FlowSegmentDirection.IN);

					addOrMergeSegment(flexIntervalDataInstanceFactory,
							reportDefinition,

							flexFlowOptionsManager,
							segmentsEndpoints,
							segmentsDataMap,
							flowAttribute,

							inputCapacity, flexDataEntry);

					// Data between recognized L2 devices
					L2DeviceConnection l2DeviceConnection = new L2DeviceConnection(otherDevice,
							deviceSerial);
					L2FlowConnector flowConnector = FlowConnectorFactory.newL2FlowConnector(l2DeviceConnection);


					updateFlowEndpointsMap(
							siteName,
							flowAttribute,
							FlowSegmentDirection.IN,
							flowConnector,

							inputCapacity,

							flexDataEntry,
							endpointNamesToOtherSitesMap,
							flowEndpointsMap,
							siteEndpointsExtractor,
							flexFlowOptionsManager);
				}

				// Runs whatever branch matched above. It adds a provider-to-device segment and,
				// when the site extractor names a source site other than this site, a
				// site-to-provider segment plus an ANOTHER_SITE location for the source address.
				if (siteTopologyLookupComponents.hasServiceProvider(inInterfaceIndexId)) {
					SiteTopologyServiceProviderModel serviceProvider =
							siteTopologyLookupComponents
									.getServiceProvider(inInterfaceIndexId);

					// Inbound flow (out to in)
					DirectionalSegmentEndpoints segmentsEndpoints =
							new DirectionalSegmentEndpoints(serviceProvider,
									deviceSerial,
									FlowSegmentDirection.IN);
					addOrMergeSegment(
							flexIntervalDataInstanceFactory,
							reportDefinition,

							flexFlowOptionsManager,
							segmentsEndpoints,
							segmentsDataMap,
							flowAttribute,

							inputCapacity, flexDataEntry);

					if (siteEndpointsExtractor.hasSourceEndpoint(flexDataEntry)) {
						TopologyFlowEndpointModel sourceSiteEndpoint =
								siteEndpointsExtractor.getSourceEndpoint(serviceProvider.getName(), flexDataEntry);

						// A null siteName, or a source site equal to this site, stops after the
						// provider segment.
						if (siteName != null && !siteName.equals(sourceSiteEndpoint.getName())) {
							segmentsEndpoints = new DirectionalSegmentEndpoints(sourceSiteEndpoint,
									serviceProvider, FlowSegmentDirection.IN);
							addOrMergeSegment(
									flexIntervalDataInstanceFactory,
									reportDefinition,

									flexFlowOptionsManager,
									segmentsEndpoints,
									segmentsDataMap,
									flowAttribute,

									inputCapacity, flexDataEntry);

							TopologyFlowEndpointModel sourceAddress =
									flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(serviceProvider),
											flexDataEntry);

							if (sourceAddress != null) {
								// An "Other" address is stored under the name "Internet", so
								// unnamed remote traffic is located as Internet.
								String addressString =
										("Other".equals(sourceAddress.getName())) ? "Internet" : sourceAddress.getName();
								flowIpAddressLocationResolver.addLocation(addressString,
										true,
										LocationType.ANOTHER_SITE,
										segmentsEndpoints,
										inputCapacity,
										flowAttribute.getId(),
										flexDataEntry);
							}
						}
					}
				}

				// Checked on its own as well: any non-null source on an access port, "Other"
				// included, becomes an ACCESS_PORT location attached to the device.
				if (siteTopologyLookupComponents.isAccessPort(inInterfaceIndexId)) {
					TopologyFlowEndpointModel sourceAddress =
							flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(inInterfaceIndexId.getDeviceSerial()),
									flexDataEntry);

					if (sourceAddress != null) {
						// Inbound flow (out to in)
						DirectionalSegmentEndpoints segmentsEndpoints =
								new DirectionalSegmentEndpoints(sourceAddress,
										deviceSerial,
										FlowSegmentDirection.IN);
						flowIpAddressLocationResolver.addLocation(sourceAddress.getName(),
								true,
								LocationType.ACCESS_PORT,
								segmentsEndpoints,
								inputCapacity,
								flowAttribute.getId(),
								flexDataEntry);
					}
				}


				// From here the output interface mirrors the input steps, with OUT direction,
				// outputCapacity and endpoints running from the device towards the destination.
				if (outIfIndex == Integer.MAX_VALUE) {
					//If the outInterface is 0x7fffffff (i.e., 2147483647, meaning Local), then there is
					// a matching edge (endpointType: IP End Point) and the destination represents the SNMP device.
					TopologyFlowEndpointModel destinationAddress =
							flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);

					// A named destination becomes a DEVICE_LOCAL location; "Other" goes to the
					// connector map under a device connector.
					if (destinationAddress != null) {
						if (!"Other".equals(destinationAddress.getName())) {
							DirectionalSegmentEndpoints segmentsEndpoints =
									new DirectionalSegmentEndpoints(deviceSerial, destinationAddress,
											FlowSegmentDirection.OUT);
							flowIpAddressLocationResolver.addLocation(destinationAddress.getName(),
									false,
									LocationType.DEVICE_LOCAL,
									segmentsEndpoints,
									outputCapacity,
									flowAttribute.getId(),
									flexDataEntry);
						} else {
							DeviceFlowConnector flowConnector = FlowConnectorFactory.newDeviceFlowConnector(
									deviceSerial);

							updateFlowEndpointsMap(
									siteName,
									flowAttribute,
									FlowSegmentDirection.OUT,
									flowConnector,

									outputCapacity,

									flexDataEntry,
									endpointNamesToOtherSitesMap,
									flowEndpointsMap,
									siteEndpointsExtractor,
									flexFlowOptionsManager);
						}
					}
				} else if (outIfIndex == 0) {
					//there is a matching edge (endpointType: Interface) and the destination represents the
					// Null0 interface at destination side
					InterfaceFlowConnector flowConnector =
							FlowConnectorFactory.newInterfaceFlowConnector(
									new InterfaceId(deviceSerial, "Null0"));

					// Null0 output traffic only feeds the connector map under the device's "Null0"
					// interface connector.
					updateFlowEndpointsMap(
							siteName,
							flowAttribute,
							FlowSegmentDirection.OUT,
							flowConnector,

							outputCapacity,

							flexDataEntry,
							endpointNamesToOtherSitesMap,
							flowEndpointsMap,
							siteEndpointsExtractor,
							flexFlowOptionsManager);
				} else if (
						siteTopologyLookupComponents.hasSubnet(deviceSerial, outIfIndex) &&
								(outIfConnectionType == SiteTopologyLookupComponents.ConnectionType.L3) &&
								!siteTopologyLookupComponents.hasServiceProvider(outInterfaceIndexId)) {
					// Same conditions as the inbound subnet branch; the segment runs from the
					// device to the subnet.
					Ipv4Subnet subnet =
							siteTopologyLookupComponents.getSubnet(deviceSerial, outIfIndex);

					// Outbound flow (in to out)
					DirectionalSegmentEndpoints segmentsEndpoints =
							new DirectionalSegmentEndpoints(deviceSerial,
									subnet,
									FlowSegmentDirection.OUT);
					addOrMergeSegment(
							flexIntervalDataInstanceFactory,
							reportDefinition,

							flexFlowOptionsManager,
							segmentsEndpoints,
							segmentsDataMap,
							flowAttribute,

							outputCapacity, flexDataEntry);

					SubnetFlowConnector flowConnector =
							FlowConnectorFactory.newSubnetFlowConnector(subnet);

					updateFlowEndpointsMap(
							siteName,
							flowAttribute,
							FlowSegmentDirection.OUT,
							flowConnector,

							outputCapacity,

							flexDataEntry,
							endpointNamesToOtherSitesMap,
							flowEndpointsMap,
							siteEndpointsExtractor,
							flexFlowOptionsManager);

					TopologyFlowEndpointModel destinationAddress =
							flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(subnet), flexDataEntry);

					// The destination is taken relative to the subnet; the generic-network-object
					// and SUBNET location checks mirror the inbound ones.
					if ((destinationAddress != null) && !"Other".equals(destinationAddress.getName())) {
						segmentsEndpoints = new DirectionalSegmentEndpoints(subnet, destinationAddress,
								FlowSegmentDirection.OUT);
						if (ipGnosFlowConnectorsMap.containsKey(destinationAddress.getName())) {
							Set<FlowConnector> ipGnoFlowConnectors = ipGnosFlowConnectorsMap.get(
									destinationAddress.getName());
							if (ipGnoFlowConnectors.contains(flowConnector)) {
								flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false,
										LocationType.GENERIC_NETWORK_OBJECT, segmentsEndpoints, outputCapacity,
										flowAttribute.getId(), flexDataEntry);
							}
						}

						try {
							IpAddressRange subnetIpRange = IpAddressRange.newIpSubnetInstance(
									subnet.getNetworkAddress(), (short) subnet.getSubnetMaskBitCount()
							);
							IpAddressRange ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6,
									destinationAddress.getName());

							if (subnetIpRange.contains((ValueRange) ipRange)) {
								flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false,
										LocationType.SUBNET, segmentsEndpoints, outputCapacity, flowAttribute.getId(),
										flexDataEntry);
							}
						} catch (ParseException pe) {
							LOGGER.error("Unable to parse " + destinationAddress.getName(), pe);
						}
					}
				} else if (siteTopologyLookupComponents.hasHiddenSubnet(deviceSerial, outIfIndex) &&
						!siteTopologyLookupComponents.hasServiceProvider(outInterfaceIndexId)) {
					// Hidden-subnet output: no segment, a device connector, and location checks
					// against the hidden subnet's range.
					Ipv4Subnet hiddenSubnet = siteTopologyLookupComponents.getHiddenSubnet(deviceSerial, outIfIndex);

					TopologyFlowEndpointModel destinationAddress =
							flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);

					if ((destinationAddress != null) && !"Other".equals(destinationAddress.getName())) {
						DirectionalSegmentEndpoints segmentsEndpoints =
								new DirectionalSegmentEndpoints(deviceSerial,
										destinationAddress,
										FlowSegmentDirection.OUT);
						DeviceFlowConnector flowConnector = FlowConnectorFactory.newDeviceFlowConnector(deviceSerial);

						updateFlowEndpointsMap(
								siteName,
								flowAttribute,
								FlowSegmentDirection.OUT,
								flowConnector,

								outputCapacity,

								flexDataEntry,
								endpointNamesToOtherSitesMap,
								flowEndpointsMap,
								siteEndpointsExtractor,
								flexFlowOptionsManager);

						if (ipGnosFlowConnectorsMap.containsKey(destinationAddress.getName())) {
							Set<FlowConnector> ipGnoFlowConnectors = ipGnosFlowConnectorsMap.get(
									destinationAddress.getName());
							if (ipGnoFlowConnectors.contains(flowConnector)) {
								flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false,
										LocationType.GENERIC_NETWORK_OBJECT, segmentsEndpoints, outputCapacity,
										flowAttribute.getId(),
										flexDataEntry);
							}
						}

						try {
							IpAddressRange subnetIpRange = IpAddressRange.newIpSubnetInstance(
									hiddenSubnet.getNetworkAddress(), (short) hiddenSubnet.getSubnetMaskBitCount()
							);
							IpAddressRange ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6,
									destinationAddress.getName());

							if (subnetIpRange.contains((ValueRange) ipRange)) {
								flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false,
										LocationType.SUBNET, segmentsEndpoints, outputCapacity, flowAttribute.getId(),
										flexDataEntry);
							}
						} catch (ParseException pe) {
							LOGGER.error("Unable to parse " + destinationAddress.getName(), pe);
						}
					}
				} else if (siteTopologyLookupComponents.hasL2Connection(outInterfaceIndexId)) {

					// The neighbour is the connection end that is not this device, as in the
					// inbound case.
					InterDeviceInterfaceIndexIdConnection l2Connection =
							siteTopologyLookupComponents
									.getL2Connection(outInterfaceIndexId);
					DeviceSerial otherDevice;
					if (l2Connection.getInterfaceIndexId1().getDeviceSerial().equals(deviceSerial)) {
						otherDevice = l2Connection.getInterfaceIndexId2().getDeviceSerial();
					} else {
						otherDevice = l2Connection.getInterfaceIndexId1().getDeviceSerial();
					}

					// Outbound flow (in to out)
					DirectionalSegmentEndpoints segmentsEndpoints =
							new DirectionalSegmentEndpoints(deviceSerial, otherDevice, FlowSegmentDirection.OUT);
					// Outbound L2 traffic runs from this device to the neighbour, so the
					// connector's source device is this device, the reverse of the inbound case.
					addOrMergeSegment(
							flexIntervalDataInstanceFactory,
							reportDefinition,

							flexFlowOptionsManager,
							segmentsEndpoints,
							segmentsDataMap,
							flowAttribute,

							outputCapacity, flexDataEntry);

					L2DeviceConnection l2DeviceConnection = new L2DeviceConnection(deviceSerial, otherDevice);
					L2FlowConnector flowConnector = FlowConnectorFactory.newL2FlowConnector(l2DeviceConnection);

					updateFlowEndpointsMap(
							siteName,
							flowAttribute,
							FlowSegmentDirection.OUT,
							flowConnector,

							outputCapacity,

							flexDataEntry,
							endpointNamesToOtherSitesMap,
							flowEndpointsMap,
							siteEndpointsExtractor,
							flexFlowOptionsManager);
				}

				// Outbound provider traffic gives a device-to-provider segment, plus a
				// provider-to-site segment and an ANOTHER_SITE location when the destination site
				// differs from this site.
				if (siteTopologyLookupComponents.hasServiceProvider(outInterfaceIndexId)) {
					SiteTopologyServiceProviderModel serviceProvider =
							siteTopologyLookupComponents
									.getServiceProvider(outInterfaceIndexId);

					// Outbound flow (in to out)
					DirectionalSegmentEndpoints segmentsEndpoints =
							new DirectionalSegmentEndpoints(deviceSerial,
									serviceProvider,
									FlowSegmentDirection.OUT);
					addOrMergeSegment(
							flexIntervalDataInstanceFactory,
							reportDefinition,

							flexFlowOptionsManager,
							segmentsEndpoints,
							segmentsDataMap,
							flowAttribute,

							outputCapacity, flexDataEntry);

					if (siteEndpointsExtractor.hasDestinationEndpoint(flexDataEntry)) {
						TopologyFlowEndpointModel destinationSiteEndpoint =
								siteEndpointsExtractor.getDestinationEndpoint(serviceProvider.getName(),
										flexDataEntry);

						// As on input, a null siteName or a destination site equal to this site
						// stops after the provider segment.
						if (siteName != null && !siteName.equals(destinationSiteEndpoint.getName())) {
							segmentsEndpoints = new DirectionalSegmentEndpoints(serviceProvider,
									destinationSiteEndpoint,
									FlowSegmentDirection.OUT);
							addOrMergeSegment(
									flexIntervalDataInstanceFactory,
									reportDefinition,

									flexFlowOptionsManager,
									segmentsEndpoints,
									segmentsDataMap,
									flowAttribute,

									outputCapacity, flexDataEntry);

							TopologyFlowEndpointModel destinationAddress =
									flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(serviceProvider),
											flexDataEntry);
							if (destinationAddress != null) {
								String addressString =
										("Other".equals(destinationAddress.getName())) ? "Internet" : destinationAddress
												.getName();
								flowIpAddressLocationResolver.addLocation(addressString,
										false,
										LocationType.ANOTHER_SITE,
										segmentsEndpoints,
										outputCapacity,
										flowAttribute.getId(),
										flexDataEntry);
							}
						}
					}
				}

				// Any non-null destination on an access port becomes an ACCESS_PORT location,
				// "Other" included.
				if (siteTopologyLookupComponents.isAccessPort(outInterfaceIndexId)) {
					TopologyFlowEndpointModel destinationAddress =
							flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(outInterfaceIndexId.getDeviceSerial()),
									flexDataEntry);

					if (destinationAddress != null) {
						// Outbound flow (in to out)
						DirectionalSegmentEndpoints segmentsEndpoints =
								new DirectionalSegmentEndpoints(deviceSerial,
										destinationAddress,
										FlowSegmentDirection.OUT);
						flowIpAddressLocationResolver.addLocation(destinationAddress.getName(),
								false,
								LocationType.ACCESS_PORT,
								segmentsEndpoints,
								outputCapacity,
								flowAttribute.getId(),
								flexDataEntry);
					}
				}
			} else {
				// Records with no attribute, a missing index or no interface in the topology are
				// only logged at info level.
				LOGGER.info("Attribute " + flowAttribute + " flow not drawn for " + deviceSerial
						+ " interfaces inIfIndex=" + inIfIndex + ", outIfIndex=" + outIfIndex);
			}
		} catch (InvalidDataException e) {
			// Map and resolver updates made for this record before the exception stay in place.
			LOGGER.error("", e);
			return false;
		}

		return true;
	}

	/**
	 * Finds or creates the attribute's segment map and then the aggregation for these endpoints,
	 * so repeated records on the same endpoints merge; map keys rely on the endpoints' equality.
	 * For example, two records on the same subnet-to-device IN segment under one attribute add
	 * into one aggregation.
	 */
	private void addOrMergeSegment(FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
			ReportDefinition reportDefinition,

			FlexFlowOptionsManager flexFlowOptionsManager, DirectionalSegmentEndpoints segmentsEndpoints,
			Map<TopologyFlowAttribute, Map<DirectionalSegmentEndpoints,
					AggregatedSegmentData>> segmentsDataMap, TopologyFlowAttribute flowAttribute, Long capacity,
			FlexDataEntry flexDataEntry) {
		Map<DirectionalSegmentEndpoints, AggregatedSegmentData> segmentsToDataMap = segmentsDataMap.get(
				flowAttribute);
		if (segmentsToDataMap == null) {
			segmentsToDataMap = new LinkedHashMap<>();
			segmentsDataMap.put(flowAttribute, segmentsToDataMap);
		}

		AggregatedSegmentData aggregatedSegmentData = segmentsToDataMap.get(segmentsEndpoints);
		if (aggregatedSegmentData == null) {
			FlexIntervalData flexIntervalData
					= flexIntervalDataInstanceFactory.makeNew(reportDefinition.getFlexIntervalDataType(),
					USE_CONCURRENT_FLEX_INTERVAL_DATA);

			// New segment aggregations take the endpoints' direction and no per-interface capacity
			// map; capacity comes with each add instead.
			aggregatedSegmentData =
					new AggregatedSegmentData(segmentsEndpoints.getDirection(),
							flexIntervalData, flexFlowTemplateConfiguration,
							flexFlowOptionsManager,
							portAssignmentsManager,
							null);
			segmentsToDataMap.put(segmentsEndpoints, aggregatedSegmentData);
		}

		// The one capacity for the record's direction is passed as both the input and the output
		// capacity.
		aggregatedSegmentData.add(capacity, capacity, flexDataEntry);
	}

	/**
	 * Adds a record to the connector map when endpoint models can be found for both ends. Their
	 * IDs come from the connector's element, and for an L2 connection from its source device for
	 * the source and its destination device for the destination. It also marks endpoint names seen
	 * on another site.
	 */
	private void updateFlowEndpointsMap(String siteName, TopologyFlowAttribute flowAttribute,
			FlowSegmentDirection flowDirection, FlowConnector flowConnector,
			Long capacity, FlexDataEntry flexDataEntry, Map<String, Boolean> endpointNamesToOtherSitesMap, Map<TopologyFlowAttribute, Map<FlowConnectorId, Map<FlowSegmentDirection, AggregatedSegmentData>>> flowEndpointsMap,
			FlowEndpointExtractor siteEndpointsExtractor, FlexFlowOptionsManager flexFlowOptionsManager) {

		Map<FlowConnectorId, Map<FlowSegmentDirection, AggregatedSegmentData>> flowConnectorDataMap =
				flowEndpointsMap.get(flowAttribute);
		if (flowConnectorDataMap == null) {
			flowConnectorDataMap = new LinkedHashMap<>();
			flowEndpointsMap.put(flowAttribute, flowConnectorDataMap);
		}

		Object associatedElement = flowConnector.getConnector();
		if (associatedElement instanceof L2DeviceConnection) {
			L2DeviceConnection l2Connection = (L2DeviceConnection) associatedElement;
			associatedElement = l2Connection.getSourceDevice();
		}

		TopologyFlowEndpointModel sourceEndpoint = flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(associatedElement), flexDataEntry);

		associatedElement = flowConnector.getConnector();
		if (associatedElement instanceof L2DeviceConnection) {
			L2DeviceConnection l2Connection = (L2DeviceConnection) associatedElement;
			associatedElement = l2Connection.getDestinationDevice();
		}

		TopologyFlowEndpointModel destinationEndpoint = flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(associatedElement), flexDataEntry);

		// A record missing either endpoint model adds nothing to the connector map.
		if ((sourceEndpoint != null) && (destinationEndpoint != null)) {
			// With a known site, the site extractor checks the connector's site for this
			// direction. If that site differs from this one, the source name (for IN) or
			// destination name (for OUT) is marked, unless it is "Other" or "Internet". For
			// example, this site A and source site B on IN marks the source name.
			if (siteName != null) {
				TopologyFlowEndpointModel siteEndpoint = (flowDirection == FlowSegmentDirection.IN)
						? siteEndpointsExtractor.getSourceEndpoint(flowConnector.getId(), flexDataEntry)
						: siteEndpointsExtractor.getDestinationEndpoint(flowConnector.getId(), flexDataEntry);
				if (siteEndpoint != null) {
					if (!siteName.equals(siteEndpoint.getName())) {
						String endpointName = (flowDirection == FlowSegmentDirection.IN)
								? sourceEndpoint.getName()
								: destinationEndpoint.getName();
						if (!"Other".equals(endpointName) && !"Internet".equals(endpointName)) {
							endpointNamesToOtherSitesMap.put(endpointName, Boolean.TRUE);
						}
					}
				}
			}

			// The key holds endpoint names rather than models, so records with the same source,
			// destination and attribute merge.
			AttributeFlowId flowId = new AttributeFlowId(sourceEndpoint.getName(),
					destinationEndpoint.getName(),
					flowAttribute.getId());

			// Pairing the flow ID with the connector keeps the same endpoints reached through
			// different connectors apart.
			FlowConnectorId flowConnectorId = new FlowConnectorId(flowId, flowConnector);
			Map<FlowSegmentDirection, AggregatedSegmentData> flowDirectionalDataMap =
					flowConnectorDataMap.get(flowConnectorId);
			if (flowDirectionalDataMap == null) {
				flowDirectionalDataMap = new LinkedHashMap<>();
				flowConnectorDataMap.put(flowConnectorId, flowDirectionalDataMap);
			}

			// Each direction gets its own aggregation with no capacity map; capacity comes with
			// each add.
			AggregatedSegmentData aggregatedSegmentData = flowDirectionalDataMap.get(flowDirection);
			if (aggregatedSegmentData == null) {
				FlexIntervalData flexIntervalData =
						flexIntervalDataInstanceFactory.makeNew(reportDefinition.getFlexIntervalDataType(),
								USE_CONCURRENT_FLEX_INTERVAL_DATA);
				aggregatedSegmentData = new AggregatedSegmentData(flowDirection,
						flexIntervalData,
						flexFlowTemplateConfiguration,
						flexFlowOptionsManager,
						portAssignmentsManager,
						null);
				flowDirectionalDataMap.put(flowDirection, aggregatedSegmentData);
			}

			aggregatedSegmentData.add(capacity, capacity, flexDataEntry);
		}
	}

	/**
	 * Strings become plain endpoint models whose ID is "EP" followed by the name, and sites become
	 * site endpoint models with the site's ID. Any other type throws IllegalArgumentException, and
	 * null throws NullPointerException at getClass.
	 */
	private TopologyFlowEndpointModel getFlowEndpoint(Object object) {
		if (object instanceof String) {
			return new TopologyFlowEndpointModel("EP" + (String) object, (String) object);
		} else if (object instanceof Site) {
			Site site = (Site) object;

			String id = TopologyUtils.getEndpointId(site);
			return new TopologyFlowSiteEndpointModel(id, site.getSiteName(), site.getId());
		} else {
			throw new IllegalArgumentException("Endpoint of type " + object.getClass().getSimpleName()
					+ " is not currently supported.");
		}
	}

	/**
	 * Maps each IP end point's address string to the connectors it is linked to in this site: a
	 * device connector for an edge to one of the site's interfaces, a subnet connector for an edge
	 * to one of its subnets. Edges are read in both orientations.
	 */
	private Map<String, Set<FlowConnector>> getIpGnosFlowConnectorsMap(
			TopologyLookupComponents siteTopologyLookupComponents) {
		List<GenericNetworkObject> genericNetworkObjects = configManager.getGenericNetworkObjects();
		List<EdgeSpec<Object, UserDefinedEdge>> userDefinedEdges = annotationManager.getUserDefinedEdges();

		// Without both lists no links can be found, so an empty map is returned and the
		// generic-network-object location checks never match.
		if ((genericNetworkObjects == null) || (userDefinedEdges == null)) {
			return Collections.emptyMap();
		}

		Map<String, Set<FlowConnector>> addressStringToFlowConnectorMap = new LinkedHashMap<>();

		Map<GenericNetworkObjectId, GenericNetworkObject> gnoEndPoints = new HashMap<>();
		for (GenericNetworkObject gno : genericNetworkObjects) {
			// Only IP end points with an address can be matched to flow addresses.
			if ((gno.getType() == GenericNetworkObjectType.IP_END_POINT) && (gno.getAddress() != null)) {
				gnoEndPoints.put(gno.getId(), gno);
			}
		}

		for (EdgeSpec<Object, UserDefinedEdge> edgeSpec : userDefinedEdges) {
			// An edge is handled by at most one branch; edges between other vertex types are
			// ignored.
			if ((edgeSpec.getFromVertex() instanceof GenericNetworkObjectId) &&
					gnoEndPoints.containsKey((GenericNetworkObjectId) edgeSpec.getFromVertex()) &&
					((edgeSpec.getToVertex() instanceof InterfaceId) ||
							(edgeSpec.getToVertex() instanceof Ipv4Subnet))
			) {
				GenericNetworkObjectId gnoId = (GenericNetworkObjectId) edgeSpec.getFromVertex();
				GenericNetworkObject gno = gnoEndPoints.get(gnoId);
				if (edgeSpec.getToVertex() instanceof InterfaceId) {
					InterfaceId interfaceId = (InterfaceId) edgeSpec.getToVertex();
					DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
					if (siteTopologyLookupComponents.hasDevice(deviceSerial)) {
						// The interface must resolve to an index in the site topology, but the
						// connector made is device-level, so any record the device handles later
						// matches it.
						Integer ifIndex = siteTopologyLookupComponents.getInterfaceIndex(interfaceId);
						if (ifIndex != null) {
							addGnoToMap(gno.getAddressString(), FlowConnectorFactory.newDeviceFlowConnector(deviceSerial),
									addressStringToFlowConnectorMap);
						}
					}
				} else {
					Ipv4Subnet subnet = (Ipv4Subnet) edgeSpec.getToVertex();
					if (siteTopologyLookupComponents.hasSubnet(subnet)) {
						addGnoToMap(gno.getAddressString(), FlowConnectorFactory.newSubnetFlowConnector(subnet),
								addressStringToFlowConnectorMap);
					}
				}
			} else if ((edgeSpec.getToVertex() instanceof GenericNetworkObjectId) &&
					gnoEndPoints.containsKey((GenericNetworkObjectId) edgeSpec.getToVertex()) &&
					((edgeSpec.getFromVertex() instanceof InterfaceId) ||
							(edgeSpec.getFromVertex() instanceof Ipv4Subnet))
			) {
				GenericNetworkObjectId gnoId = (GenericNetworkObjectId) edgeSpec.getToVertex();
				GenericNetworkObject gno = gnoEndPoints.get(gnoId);
				if (edgeSpec.getFromVertex() instanceof InterfaceId) {
					InterfaceId interfaceId = (InterfaceId) edgeSpec.getFromVertex();
					DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
					if (siteTopologyLookupComponents.hasDevice(deviceSerial)) {
						Integer ifIndex = siteTopologyLookupComponents.getInterfaceIndex(interfaceId);
						if (ifIndex != null) {
							addGnoToMap(gno.getAddressString(), FlowConnectorFactory.newDeviceFlowConnector(deviceSerial),
									addressStringToFlowConnectorMap);
						}
					}
				} else {
					Ipv4Subnet subnet = (Ipv4Subnet) edgeSpec.getFromVertex();
					if (siteTopologyLookupComponents.hasSubnet(subnet)) {
						addGnoToMap(gno.getAddressString(), FlowConnectorFactory.newSubnetFlowConnector(subnet),
								addressStringToFlowConnectorMap);
					}
				}
			}
		}

		return addressStringToFlowConnectorMap;
	}

	/**
	 * Finds or creates the address's connector set; adding the same connector twice keeps one
	 * entry, subject to connector equality.
	 */
	private void addGnoToMap(String gnoIpAddressString, FlowConnector flowConnector,
			Map<String, Set<FlowConnector>> addressStringToGnoFlowConnectorMap) {
		Set<FlowConnector> gnoIpFlowConnectors =
				addressStringToGnoFlowConnectorMap.get(gnoIpAddressString);
		if (gnoIpFlowConnectors == null) {
			gnoIpFlowConnectors = new HashSet<>();
			addressStringToGnoFlowConnectorMap.put(gnoIpAddressString, gnoIpFlowConnectors);
		}

		gnoIpFlowConnectors.add(flowConnector);
	}


	/**
	 * Maps every interface carrying any WAN tag to a service-provider model. The provider name
	 * comes from the first SERVICE_PROVIDER tag in the set's iteration order, or is empty when
	 * there is none. An interface under several WAN tags is put again with the same inputs.
	 */
	private Map<InterfaceId, SiteTopologyServiceProviderModel> createWanAndServiceProvidersMap() {
		Map<InterfaceId, SiteTopologyServiceProviderModel> wanServiceProvidersMap = new HashMap<>();
		Set<EntityTag> wanTags = entityProperties.getAllTags(EntityTag.EntityTagType.WAN);
		for (EntityTag wanTag : wanTags) {
			Set<EntityId> entityIds = entityProperties.getEntityIdsForTag(wanTag);
			for (EntityId entityId : entityIds) {
				if (entityId instanceof InterfaceEntityId) {
					Set<EntityTag> spTags =
							entityProperties.getTagsForEntityId(entityId,
									EntityTag.EntityTagType.SERVICE_PROVIDER);
					InterfaceEntityId ifEntityId = (InterfaceEntityId) entityId;
					InterfaceId interfaceId = new InterfaceId(ifEntityId.getDeviceSerial(),
							ifEntityId.getInterfaceName());
					if (!spTags.isEmpty()) {
						EntityTag spTag = spTags.iterator().next();
						String serviceProvider = spTag.getDisplayName();
						wanServiceProvidersMap.put(interfaceId,
								TopologyManager.createSiteServiceProviderModelOrUnknown(serviceProvider,
										interfaceId.getDeviceSerial(), interfaceId.getInterfaceName()));
					} else {
						wanServiceProvidersMap.put(interfaceId,
								TopologyManager.createSiteServiceProviderModelOrUnknown("",
										interfaceId.getDeviceSerial(), interfaceId.getInterfaceName()));
					}
				}
			}
		}

		return wanServiceProvidersMap;
	}

	/**
	 * Maps a sort display name to a report column, choosing the input or output column by
	 * direction where one exists. For example, byte count with OUT gives OUT_BYTE, and jitter with
	 * OUT gives JITTER_MEAN. Utilization, the two delays and retransmissions ignore direction.
	 */
	private TotalDataSortBy getSortByEnum(FlowSegmentDirection direction, String sortValue) {
		OrderBy orderByEnum = OrderBy.getEnumFromDisplayName(sortValue);

		if (orderByEnum != null) {
			switch (orderByEnum) {
				case BYTE_COUNT:
					return direction == FlowSegmentDirection.IN ? TotalDataSortBy.IN_BYTE : TotalDataSortBy.OUT_BYTE;
				case BIT_RATE:
					return direction == FlowSegmentDirection.IN ? TotalDataSortBy.IN_BIT_RATE
							: TotalDataSortBy.OUT_BIT_RATE;
				case UTILIZATION:
					return TotalDataSortBy.CAPACITY_UTILIZATION;
				case JITTER_MEAN:
					return direction == FlowSegmentDirection.IN ? TotalDataSortBy.IN_JITTER_MEAN
							: TotalDataSortBy.JITTER_MEAN;
				case PACKET_LOSS:
					return direction == FlowSegmentDirection.IN ? TotalDataSortBy.IN_PACKET_LOST
							: TotalDataSortBy.PACKET_LOST;
				case NETWORK_DELAY:
					return TotalDataSortBy.AVC_NETWORK_DELAY;
				case APPLICATION_DELAY:
					return TotalDataSortBy.AVC_APP_DELAY;
				case RETRANSMISSIONS:
					return TotalDataSortBy.AVC_RETRANS;
				// Any other known order value is refused rather than mapped to some default.
				default:
					throw new IllegalArgumentException("Type " + orderByEnum + " is not currently supported.");
			}
		} else {
			// An unknown display name yields null and no exception.
			return null;
		}
	}

	/**
	 * Value key of source name, destination name and attribute ID, used inside FlowConnectorId;
	 * the constructor runs each through ValidationUtils.checkNull.
	 */
	private static class AttributeFlowId {
		private final String sourceEndpoint;
		private final String destinationEndpoint;
		private final String attributeId;
		/**
		 * Caches the hash, with 0 meaning not yet computed; a hash that really is 0 is recomputed
		 * each call, which gives the same value.
		 */
		private volatile int hashCode = 0;

		public AttributeFlowId(String sourceEndpoint, String destinationEndpoint, String attributeId) {
			ValidationUtils.checkNull(sourceEndpoint);
			ValidationUtils.checkNull(destinationEndpoint);
			ValidationUtils.checkNull(attributeId);
			this.sourceEndpoint = sourceEndpoint;
			this.destinationEndpoint = destinationEndpoint;
			this.attributeId = attributeId;
		}

		public String getSourceEndpoint() {
			return sourceEndpoint;
		}

		public String getDestinationEndpoint() {
			return destinationEndpoint;
		}

		public String getAttributeId() {
			return attributeId;
		}

		@Override
		public int hashCode() {
			// With h1, h2 and h3 as the field hashes, the result is 24565 + 289·h1 + 17·h2 + h3,
			// with int overflow wrapping. For example, 5·17 = 85, then (85 + h1)·17 + h2, then ·17
			// + h3.
			if (hashCode == 0) {
				int hash = 5;
				hash = 17 * hash + Objects.hashCode(this.sourceEndpoint);
				hash = 17 * hash + Objects.hashCode(this.destinationEndpoint);
				hash = 17 * hash + Objects.hashCode(this.attributeId);
				hashCode = hash;
			}

			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			// Exact class match, so a subclass instance never equals an AttributeFlowId.
			if (getClass() != obj.getClass()) {
				return false;
			}
			final AttributeFlowId other = (AttributeFlowId) obj;
			if (!Objects.equals(this.sourceEndpoint, other.sourceEndpoint)) {
				return false;
			}
			if (!Objects.equals(this.destinationEndpoint, other.destinationEndpoint)) {
				return false;
			}
			if (!Objects.equals(this.attributeId, other.attributeId)) {
				return false;
			}
			return true;
		}

		/**
		 * The labels say address, but they print the endpoint names.
		 */
		@Override
		public String toString() {
			return getClass().getSimpleName() + "[sourceAddress=" + getSourceEndpoint() + ", destinationAddress=" +
					getDestinationEndpoint() + ", attributeId=" + getAttributeId() + "]";
		}
	}

	/**
	 * Connector-map key pairing a flow ID with the connector it was seen through; two keys match
	 * only when both parts are equal.
	 */
	private static class FlowConnectorId {
		private final AttributeFlowId flowId;
		private final FlowConnector connector;

		public FlowConnectorId(AttributeFlowId flowId, FlowConnector connector) {
			ValidationUtils.checkNull(flowId);
			ValidationUtils.checkNull(connector);
			this.flowId = flowId;
			this.connector = connector;
		}

		public AttributeFlowId getFlowId() {
			return flowId;
		}

		public FlowConnector getConnector() {
			return this.connector;
		}

		@Override
		public int hashCode() {
			// Computed on every call, unlike AttributeFlowId's cached hash; with flow-ID hash hf
			// and connector hash hc it is 19663 + 53·hf + hc, from (7·53 + hf)·53 + hc.
			int hash = 7;
			hash = 53 * hash + Objects.hashCode(this.flowId);
			hash = 53 * hash + Objects.hashCode(this.connector);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			// Exact class match, as in AttributeFlowId.
			if (getClass() != obj.getClass()) {
				return false;
			}
			final FlowConnectorId other = (FlowConnectorId) obj;
			if (!Objects.equals(this.flowId, other.flowId)) {
				return false;
			}
			if (!Objects.equals(this.connector, other.connector)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[flowId=" + getFlowId() + ", connector=" + getConnector() + "]";
		}
	}
}
