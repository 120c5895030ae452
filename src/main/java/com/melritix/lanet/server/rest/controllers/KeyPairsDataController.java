/*
 * Serves site-to-site flow data for chord diagrams over REST. A GET describes which key, key-data
 * and pair-data info elements can be requested. A POST runs a synchronous top-aggregation report
 * over all historical devices for a time window and reshapes its flex entries into per-pair and
 * per-site data. Static tables built once at class load decide which element names are accepted,
 * and which direction each value comes from: outbound for the source site, inbound for the
 * destination site. Each POST passes several request-local maps through the helpers: a
 * template-field cache, a site capacity cache, per-pair data maps and per-site key data. A
 * running-reports ticket is registered around the report run so the DELETE endpoint can cancel it.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementSemantics;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.flow.ReportExecutionFlowSpec;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;
import com.melritix.lanet.server.rest.requests.KeyPairsDataRequest;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;
import com.melritix.lanet.server.rest.responses.KeyData;
import com.melritix.lanet.server.rest.responses.KeyPairReturnTypesResponse;
import com.melritix.lanet.server.rest.responses.KeyPairsData;
import com.melritix.lanet.server.rest.responses.KeyPairsDataResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The static tables below are read-only after class initialisation and shared by every request,
 * while all mutable maps are created inside each POST call.
 */
@Api(value = "/keyPairsData", description = "Provides data for use with chord diagrams.")
@Path("/keyPairsData")
public class KeyPairsDataController extends AuthenticatedController {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Window length used when the request has no start time or an unparsable one: 5 minutes, which
	 * is 300,000 ms before the end time.
	 */
	private static final int DEFAULT_INTERVAL_MINUTES = 5;
	/**
	 * Capacity assumed when no site can be resolved; after the /1000 scaling done by callers it
	 * becomes 1,000,000,000, which pushes a derived utilization toward zero.
	 */
	private static final long DEFAULT_UNKNOWN_SITE_CAPACITY = 1000000000000L;
	/**
	 * Capacity assumed for a site that exists but yields no WAN capacity; scaled by /1000 it
	 * becomes 10,000.
	 */
	private static final long DEFAULT_UNDEFINED_SITE_CAPACITY = 10000000L;
	/**
	 * Maps a key-pair type id to the elements that may be returned per individual key; only the
	 * combined-site id is present, with capacity as its single element.
	 */
	private static final Map<InfoElementId, List<InfoElement<?>>> KEY_DATA_INFO_ELEMENTS;
	/**
	 * Maps a combined key name to its two component names; the list order is relied on, since
	 * index 0 is read as the source site and index 1 as the destination site.
	 */
	private static final Map<String, List<String>> COMBINED_KEY_INFO_ELEMENTS;
	/**
	 * Name lookup for the combined-site element and its source and destination components.
	 */
	private static final Map<String, InfoElement<?>> KEY_INFO_ELEMENTS;
	/**
	 * Flattened name lookup over every key-data element; used both to accept requested key-data
	 * names and to filter which per-key entries are emitted.
	 */
	private static final Map<String, InfoElement<?>> KEY_DATA_INFO_ELEMENT_NAMES_MAP;
	/**
	 * Inbound elements; these are read for the destination site of each flow.
	 */
	private static final Map<String, InfoElement<?>> IN_INFO_ELEMENTS;
	/**
	 * Outbound elements; these are read for the source site of each flow.
	 */
	private static final Map<String, InfoElement<?>> OUT_INFO_ELEMENTS;
	/**
	 * Union of both directions, used by the GET to advertise pair-data types and by the POST to
	 * decide which pair-data entries reach the output; on a name clash the outbound element wins
	 * because it is added last.
	 */
	private static final Map<String, InfoElement<?>> IN_OUT_INFO_ELEMENTS;
	/**
	 * Maps an inbound derived element name to the names that must already be keys in a site's data
	 * map before it can be computed.
	 */
	private static final Map<String, Set<String>> IN_DERIVED_INFO_ELEMENTS;
	/**
	 * Outbound counterpart of IN_DERIVED_INFO_ELEMENTS.
	 */
	private static final Map<String, Set<String>> OUT_DERIVED_INFO_ELEMENTS;
	/**
	 * Inbound elements read straight from a flow entry, that is the inbound set minus anything
	 * derived; currently bytes and bit rate.
	 */
	private static final Map<String, InfoElement<?>> IN_NON_DERIVED_INFO_ELEMENTS;
	/**
	 * Outbound elements read straight from a flow entry; currently bytes and bit rate.
	 */
	private static final Map<String, InfoElement<?>> OUT_NON_DERIVED_INFO_ELEMENTS;

	static {
		Map<InfoElementId, List<InfoElement<?>>> keyDataInfoElementsMap = new HashMap<>();
		List<InfoElement<?>> keyDataInfoElements = Arrays.asList(SnmpInfoElements.LIVEACTION_CAPACITY);
		keyDataInfoElementsMap.put(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId(), keyDataInfoElements);
		KEY_DATA_INFO_ELEMENTS = Collections.unmodifiableMap(keyDataInfoElementsMap);

		List<InfoElement<?>> combinedKeyInfoElementsList = Arrays.asList(SnmpInfoElements.LIVEACTION_SITE_COMBINED);
		Map<String, List<String>> combinedKeyInfoElements = new HashMap<>();
		// Only the combined-site element gets an entry; another element added to the list above
		// would be ignored unless it got its own branch here.
		combinedKeyInfoElementsList.forEach((combinedKeyInfoElement) -> {
			if (SnmpInfoElements.LIVEACTION_SITE_COMBINED.equals(combinedKeyInfoElement)) {
				List<String> combinedDerivedInfoElementNames = new ArrayList<>();
				combinedDerivedInfoElementNames.add(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getName());
				combinedDerivedInfoElementNames.add(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getName());
				combinedKeyInfoElements.put(combinedKeyInfoElement.getName(), combinedDerivedInfoElementNames);
			}
		});
		COMBINED_KEY_INFO_ELEMENTS = Collections.unmodifiableMap(combinedKeyInfoElements);

		List<InfoElement<?>> keyInfoElementsList = Arrays.asList(SnmpInfoElements.LIVEACTION_SITE_COMBINED, SnmpInfoElements.LIVEACTION_SOURCE_SITE, SnmpInfoElements.LIVEACTION_DESTINATION_SITE);
		// Collectors.toMap throws on a duplicate key, so adding an element whose name collides
		// with an existing one would make class initialisation fail.
		Map<String, InfoElement<?>> keyInfoElements = keyInfoElementsList.stream().collect(Collectors.toMap(infoElement -> infoElement.getName(), Function.identity()));
		KEY_INFO_ELEMENTS = Collections.unmodifiableMap(keyInfoElements);

		Map<String, InfoElement<?>> keyDataInfoElementNamesMap = KEY_DATA_INFO_ELEMENTS.values().stream().flatMap(values -> values.stream()).collect(Collectors.toMap(infoElement -> infoElement.getName(), Function.identity()));
		KEY_DATA_INFO_ELEMENT_NAMES_MAP = Collections.unmodifiableMap(keyDataInfoElementNamesMap);

		List<InfoElement<?>> inInfoElements = Arrays.asList(SnmpInfoElements.IN_BYTES, SnmpInfoElements.LIVEACTION_IN_BIT_RATE, SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_IN);
		Map<String, InfoElement<?>> inInfoElementsMap = inInfoElements.stream().collect(Collectors.toMap(infoElement -> infoElement.getName(), Function.identity()));
		IN_INFO_ELEMENTS = Collections.unmodifiableMap(inInfoElementsMap);

		List<InfoElement<?>> outInfoElements = Arrays.asList(SnmpInfoElements.OUT_BYTES, SnmpInfoElements.LIVEACTION_BIT_RATE, SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_OUT);
		Map<String, InfoElement<?>> outInfoElementsMap = outInfoElements.stream().collect(Collectors.toMap(infoElement -> infoElement.getName(), Function.identity()));
		OUT_INFO_ELEMENTS = Collections.unmodifiableMap(outInfoElementsMap);

		Map<String, InfoElement<?>> inOutInfoElementsMap = new HashMap<>();
		// Inbound entries go in first, so any outbound element with the same name replaces them.
		inOutInfoElementsMap.putAll(IN_INFO_ELEMENTS);
		inOutInfoElementsMap.putAll(OUT_INFO_ELEMENTS);
		IN_OUT_INFO_ELEMENTS = Collections.unmodifiableMap(inOutInfoElementsMap);

		Map<String, Set<String>> derivedInfoElements = new HashMap<>();
		InfoElement<?> derivedInfoElement = SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_IN;
		// Inbound utilization needs the destination site, to look up its inbound capacity, and the
		// inbound bit rate; both must be present in the destination's data map.
		List<InfoElement<?>> derivedInfoElementDependenciesList = Arrays.asList(SnmpInfoElements.LIVEACTION_DESTINATION_SITE, SnmpInfoElements.LIVEACTION_IN_BIT_RATE);
		Set<String> derivedInfoElementDependenciesNames = derivedInfoElementDependenciesList.stream().map(infoElement -> infoElement.getName()).collect(Collectors.toSet());
		derivedInfoElements.put(derivedInfoElement.getName(), Collections.unmodifiableSet(derivedInfoElementDependenciesNames));
		IN_DERIVED_INFO_ELEMENTS = Collections.unmodifiableMap(derivedInfoElements);

		derivedInfoElements = new HashMap<>();
		derivedInfoElement = SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_OUT;
		// Outbound utilization needs the source site, to look up its outbound capacity, and the
		// outbound bit rate.
		derivedInfoElementDependenciesList = Arrays.asList(SnmpInfoElements.LIVEACTION_SOURCE_SITE, SnmpInfoElements.LIVEACTION_BIT_RATE);
		derivedInfoElementDependenciesNames = derivedInfoElementDependenciesList.stream().map(infoElement -> infoElement.getName()).collect(Collectors.toSet());
		derivedInfoElements.put(derivedInfoElement.getName(), Collections.unmodifiableSet(derivedInfoElementDependenciesNames));
		OUT_DERIVED_INFO_ELEMENTS = Collections.unmodifiableMap(derivedInfoElements);

		// A copy is needed because IN_INFO_ELEMENTS is unmodifiable; what remains is what
		// populateDataMapList reads directly from a flex entry.
		Map<String, InfoElement<?>> inNonDerivedInfoElements = new HashMap<>(IN_INFO_ELEMENTS);
		IN_DERIVED_INFO_ELEMENTS.keySet().stream().forEach((infoElementName) -> {
			inNonDerivedInfoElements.remove(infoElementName);
		});
		IN_NON_DERIVED_INFO_ELEMENTS = Collections.unmodifiableMap(inNonDerivedInfoElements);

		Map<String, InfoElement<?>> outNonDerivedInfoElements = new HashMap<>(OUT_INFO_ELEMENTS);
		OUT_DERIVED_INFO_ELEMENTS.keySet().stream().forEach((infoElementName) -> {
			outNonDerivedInfoElements.remove(infoElementName);
		});
		OUT_NON_DERIVED_INFO_ELEMENTS = Collections.unmodifiableMap(outNonDerivedInfoElements);
	}


	/**
	 * Fields injected by the JAX-RS runtime. sitesManager, entityProperties and capacityService
	 * together feed the site capacity lookups, and portAssignmentsManager is passed along to flex
	 * value extraction.
	 */
	@Context
	private UserDefinedEntityProperties entityProperties;
	@Context
	private SitesManager sitesManager;
	@Context
	private UriInfo uriInfo;
	@Context
	private RemoteServerServices remoteServerServices;
	@Context
	private HistoricalDeviceInfoService historicalDeviceInfoService;
	@Context
	private PortAssignmentsManager portAssignmentsManager;
	@Context
	private CustomApplicationResolver customApplicationResolver;
	@Context
	private FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager;
	@Context
	private ReportConfigurationManager reportConfigurationManager;
	@Context
	private ReportExecutionManager reportExecutionManager;
	/**
	 * Holds the ticket-to-execution link for the duration of a POST so cancelJob can reach the
	 * running report.
	 */
	@Context
	private RunningReportsManager runningReportsManager;
	@Context
	private CapacityService capacityService;


	/**
	 * Describes the one supported key-pair type: its own element descriptor, the elements
	 * available per key, and the elements available per key pair.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Gets the type of data that can be returned for different kinds of key pair types.", notes = "An endpoint that describes the kinds of data that can be retrieved for different kinds of key pair types")
	public KeyPairReturnTypesResponse getSupportedKeyValueDataTypes(@Context UriInfo uriInfo) {

		// Start time for the duration logged in the finally block.
		long executionStartTime = System.currentTimeMillis();
		boolean failed = false;

		try {
			// Create the JSON to describe the supported info element types that can be returned as data associated with a key pair
			List<InfoElementResource> supportedInfoElementsList = new ArrayList<>();
			// Lists every inbound and outbound element, derived ones included, as data that may be
			// requested per key pair; HashMap iteration means the order is not fixed.
			IN_OUT_INFO_ELEMENTS.values().stream().forEach((infoElement) -> {
				supportedInfoElementsList.add(InfoElementsController.generateInfoElementResourceWithHref(infoElement.getId(), this.uriInfo));
			});

			// Get the default key type info element type and create the JSON to describe the key data type info elements
			InfoElementId keyPairType = SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId();
			// With the current table this yields the capacity element; the empty-list branch keeps
			// the response well formed if the mapping were absent.
			List<InfoElement<?>> supportedKeyInfoElementsList = KEY_DATA_INFO_ELEMENTS.get(keyPairType);
			List<InfoElementResource> supportedKeyInfoElementsResourceList;
			if (supportedKeyInfoElementsList != null && !supportedKeyInfoElementsList.isEmpty()) {
				supportedKeyInfoElementsResourceList = supportedKeyInfoElementsList.stream().map((infoElement) -> {
					return InfoElementsController.generateInfoElementResourceWithHref(infoElement.getId(), this.uriInfo);
				}).collect(Collectors.toList());
			} else {
				supportedKeyInfoElementsResourceList = Collections.emptyList();
			}

			// Create the key pair type info associated with the info element type of the supported key pair types.  Also add in the supported key info elements and data namely the 
			// supported info elements list we computed earlier in this method.
			KeyPairReturnTypesResponse.KeyPairTypeValueType supportedKeyTypes = new KeyPairReturnTypesResponse.KeyPairTypeValueType(new InfoElementResponse(InfoElementsController.generateInfoElementResourceWithHref(keyPairType, this.uriInfo)),
					supportedKeyInfoElementsResourceList, supportedInfoElementsList);

			// Return the JSON that describes the key data types returned by the KeyPairsDataController REST API
			return new KeyPairReturnTypesResponse(Collections.singletonList(supportedKeyTypes));
		} catch (Exception e) {
			// Any failure is reported as 400 with the exception message; throwException only
			// builds the exception, so it is thrown here.
			failed = true;
			LOGGER.error("", e);
			throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
		} finally {
			// Runs on success and failure alike; the logged path comes from the method parameter,
			// not from the injected field used to build the resources.
			long duration = System.currentTimeMillis() - executionStartTime;
			URI baseUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
			LOGGER.info((failed ? "Failed " : "") + baseUri.toString() + " GET request completed in " + duration + " ms");
		}
	}


	/**
	 * Resolves the time window, runs the site-to-site report synchronously, then turns each flex
	 * entry into source and destination data for an ordered site pair, plus optional capacity per
	 * site.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(
			value = "Gets data that are associated with a set of key pairs.",
			notes = "An endpoint that enables various kinds of data to be retrieved for a set of key pairs")
	public KeyPairsDataResponse getKeyPairsData(@Context UriInfo uriInfo, @ApiParam(value = "The request", required = true) KeyPairsDataRequest request) {

		long executionStartTime = System.currentTimeMillis();
		boolean failed = false;

		try {
			// Only names present in COMBINED_KEY_INFO_ELEMENTS pass, which today means only the
			// combined-site element; the returned list supplies the source and destination
			// component names used in the loop below.
			List<String> combinedKeyInfoElementNames = COMBINED_KEY_INFO_ELEMENTS.get(request.getKeyPairTypeInfoElementName());
			if (combinedKeyInfoElementNames == null) {
				throw new Exception("Unsupported key info element type: " + request.getKeyPairTypeInfoElementName());
			}

			// Convert the end time value to a long type.  Fall back to the current time if the time can't be defaulted from the request
			long endTime;
			try {
				if (request.getEndTime() != null) {
					// Instant.parse expects ISO-8601 instant text with a zone designator; any
					// other text falls into the catch and the current time is used.
					endTime = Instant.parse(request.getEndTime()).toEpochMilli();
				} else {
					endTime = System.currentTimeMillis();
				}
			} catch (Exception e) {
				// Ignore the exception and fall back to the current time
				endTime = System.currentTimeMillis();
				LOGGER.warn("Unable to parse \"" + request.getEndTime() + "\" into an end time. Using the current time.");
			}

			// Convert the start time value to a long type.  Fall back to five minutes prior to the end time if the time can't be defaulted from the request
			long startTime;
			try {
				if (request.getStartTime() != null) {
					startTime = Instant.parse(request.getStartTime()).toEpochMilli();
				} else {
					// Example: with endTime T, startTime becomes T minus 300,000 ms. A parsed
					// start time is not checked against the end time.
					startTime = endTime - TimeUnit.MINUTES.toMillis(DEFAULT_INTERVAL_MINUTES);
				}
			} catch (Exception e) {
				// Ignore the exception and fall back to the end time minus five minutes
				startTime = endTime - TimeUnit.MINUTES.toMillis(DEFAULT_INTERVAL_MINUTES);
				LOGGER.warn("Unable to parse \"" + request.getStartTime() + "\" into a start time. Using the current time minus 5 minutes.");
			}

			// Get the information about the key data type info element
			InfoElement<?> keyInfoElementType = KEY_INFO_ELEMENTS.get(request.getKeyPairTypeInfoElementName());
			// keyInfoElementType is non-null here because every name accepted by the check above
			// is also a KEY_INFO_ELEMENTS key.
			InfoElementResource keyPairTypeInfo = InfoElementsController.generateInfoElementResourceWithHref(keyInfoElementType.getId(), uriInfo);

			// Get the information about the key data type info elements
			Map<InfoElementId, InfoElement<?>> keyDataInfoElementMap = new HashMap<>();
			// Besides returning descriptors, this fills keyDataInfoElementMap, which
			// populateKeyDataMap later checks to decide whether capacity is reported per site.
			List<InfoElementResource> keyDataTypeInfo = getKeyDataTypeInfoList(request.getKeyDataTypeInfoElementNames(), keyDataInfoElementMap);

			/**
			 * At this point, we have validated the key info element type.  Now all
			 * that is left to do, is determine the most recent site to site flows and
			 * return the requested data associated with those site to site flows.
			 */
			List<KeyPairsData> keyPairs = new ArrayList<>();

			/**
			 * Execute the flex report by building a specification for executing the report.
			 * Then, pass the spec to performSync
			 */
			if (SnmpInfoElements.LIVEACTION_SITE_COMBINED.getName().equals(request.getKeyPairTypeInfoElementName())) {
				// pairsDataMap maps an ordered pair to a per-site map of element name to value.
				// keyDataMap holds each site's key data. keyPairDataTypeInfo collects descriptors
				// of elements actually returned, in first-seen order. siteCapacityMap caches
				// inbound (first) and outbound (second) capacity per site id.
				Map<KeyValuePair, Map<Object, Map<String, Object>>> pairsDataMap = new LinkedHashMap<>();
				Map<Object, Map<String, Object>> keyDataMap = new LinkedHashMap<>();
				Set<InfoElementResource> keyPairDataTypeInfo = new LinkedHashSet<>();
				Map<String, MutablePair<Long, Long>> siteCapacityMap = new HashMap<>();
				// Apart from the time window and the business-hours flag, every report parameter
				// below is fixed: all-device scope, the site-to-site applications report, NetFlow
				// only, a display filter created from "empty", sorting by bit rate, all interfaces
				// with combined direction, and flex search text "wan".
				DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSerial());
				ReportDefinition reportDefinition = reportConfigurationManager.getReport(ReportGroup.APPLICATIONS, ReportTypeDto.SITE_TO_SITE);
				Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<>();
				flowTechnologyTypes.add(FlowTechnologyType.NETFLOW);
				NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("empty");
				TotalDataSortBy totalDataSortBy = TotalDataSortBy.BIT_RATE;
				String interfaceType = "All Interfaces";
				String directionType = "Inbound and Outbound Combined";
				String flexSearchString = "wan";
				List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
				// Every device in the historical store is passed, so the report spans the whole
				// system.
				ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = historicalDeviceInfoService.getAllHistoricalDevicesInfoMap();
				devicesForSystemQuery.addAll(historicalDeviceInfos.values());
				// The request uses five-minute flow bins between startTime and endTime.
				NFReportGrabRequest reportRequest = new NFTopAggregationGrabRequest(this.getClass().getSimpleName(), NFCommands.GRAB_TOP_AGGREGATION_DATA, reportDefinition.getReportType(), reportDefinition,
						flowTechnologyTypes, deviceInfoRequestParameters, devicesForSystemQuery, startTime, endTime, FlowBinDuration.FIVE_MINUTES, request.getBusinessHours(), totalDataSortBy, displayFilter,
						interfaceType, directionType, flexSearchString);
				ReportExecutionId id = ReportExecutionId.newId();
				ReportExecutionFlowSpec spec = new ReportExecutionFlowSpec(reportRequest, null);

				// A ticket supplied by the caller lets the client cancel through the DELETE
				// endpoint; otherwise a random one is generated.
				String ticket = request.getTicket();
				if (ticket == null) {
					ticket = runningReportsManager.generateRandomTicket();
				}
				// Registration must come before performSync so that a cancel for this ticket can
				// find the execution while it runs; the finally block removes it whether the run
				// returns or throws.
				runningReportsManager.add(getUser(), ticket, id);
				CommandResult commandResult = null;
				try {
					// Blocks until the report completes; its result is the only source of flow
					// data for the rest of this method.
					commandResult = reportExecutionManager.performSync(ReportExecutionClassification.REST_API_SITE_TO_SITE_CHORD, getUser(), id, spec);
				} finally {
					runningReportsManager.remove(getUser(), ticket);
				}

				// Without a result, return an empty response
				if (commandResult == null) {
					// Echoes the request's raw start and end strings, not the parsed or defaulted
					// values.
					return new KeyPairsDataResponse(request, request.getStartTime(), request.getEndTime(), keyPairTypeInfo, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
							Collections.emptyList());
				}

				// Build the keyPairsData response list and keys data response list processing the commandResult list
				if (!(commandResult instanceof NFTopAggregationGrabResult)) {
					// Only a top-aggregation result carries the flex entries read below, so any
					// other type fails the request with 400.
					throw new Exception("The results of the report were an unexpected type (" +
							commandResult.getClass().getSimpleName() + ") and could not be parsed.");
				}
				NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;
				if (aggregationResult.isError()) {
					// All error messages are joined into one exception, each followed by a
					// newline, and the outer catch turns it into a 400 response.
					List<Throwable> errorList = aggregationResult.getErrorList();
					StringBuilder stringBuilder = new StringBuilder();
					for (Throwable throwable : errorList) {
						stringBuilder.append(throwable.getMessage()).append("\n");
					}
					throw new Exception(stringBuilder.toString());
				}
				// The "ALL" template configuration maps info element ids to flex fields; each
				// field is resolved once per id and cached in infoElementIdToFieldsMap for the
				// rest of the request.
				FlexFlowTemplateConfiguration flexFlowTemplateConfiguration = flexFlowTemplateConfigurationManager.getFlexFlowTemplateConfiguration("ALL");
				FlexFlowOptionsManager flexFlowOptionsManager = aggregationResult.getFlexFlowOptionsManager();
				Map<InfoElementId, FlexFlowTemplateField> infoElementIdToFieldsMap = new HashMap<>();
				// Entries from every top-N group go through one pass; a pair seen in several
				// entries accumulates into the same maps, with later values replacing earlier ones
				// for the same element.
				for (List<FlexDataEntry> dataEntries : aggregationResult.getTopNFlexDataEntries().values()) {
					for (FlexDataEntry flexDataEntry : dataEntries) {
						// Resolved per entry although constant for the request; a missing mapping
						// aborts the whole request rather than skipping the entry.
						String sourceKeyInfoElementName = combinedKeyInfoElementNames.get(0);
						InfoElement<?> sourceKeyInfoElement = KEY_INFO_ELEMENTS.get(sourceKeyInfoElementName);
						if (sourceKeyInfoElement == null) {
							throw new Exception("Unable to resolve source key info element name: " + sourceKeyInfoElementName);
						}
						String destinationKeyInfoElementName = combinedKeyInfoElementNames.get(1);
						InfoElement<?> destinationKeyInfoElement = KEY_INFO_ELEMENTS.get(destinationKeyInfoElementName);
						if (destinationKeyInfoElement == null) {
							throw new Exception("Unable to resolve destination key info element name: " + destinationKeyInfoElementName);
						}

						// extractValue returns null on any failure, so an unreadable key makes the
						// entry be skipped below rather than raise an error.
						Object sourceKeyValue = extractValue(flexDataEntry, sourceKeyInfoElement.getId(), infoElementIdToFieldsMap, flexFlowTemplateConfiguration, flexFlowOptionsManager);
						Object destinationKeyValue = extractValue(flexDataEntry, destinationKeyInfoElement.getId(), infoElementIdToFieldsMap, flexFlowTemplateConfiguration, flexFlowOptionsManager);

						// If the "key pair" being looked at doesn't actually consist of a pair of unique values (e.g., the source site is Site A and the destination site is Site A), then don't include
						// the site to site flow information in the results.  We will only report data for site to site flows between different sites.
						if (sourceKeyValue == null || destinationKeyValue == null || Objects.equals(sourceKeyValue, destinationKeyValue)) {
							// Skipping here is also required because KeyValuePair throws on null
							// or equal values.
							continue;
						}

						// Source sites take their outbound capacity (input=false) and destination
						// sites their inbound capacity; a site that appears in both roles keeps
						// whichever capacity was written last.
						populateKeyDataMap(keyInfoElementType.getId(), sourceKeyValue, keyDataInfoElementMap, keyDataMap, siteCapacityMap, false);
						populateKeyDataMap(keyInfoElementType.getId(), destinationKeyValue, keyDataInfoElementMap, keyDataMap, siteCapacityMap, true);

						// KeyValuePair orders its two values, so flows from SiteA to SiteB and
						// from SiteB to SiteA land in the same pair entry. Each site then holds
						// its outbound values from one direction and its inbound values from the
						// other.
						KeyValuePair keyValuePair = new KeyValuePair(sourceKeyValue, destinationKeyValue);
						Map<Object, Map<String, Object>> keyValuesDataMap = getKeyPairDataMap(keyValuePair, pairsDataMap);
						Map<String, Object> sourceDataMap = getKeyValueDataMap(sourceKeyValue, keyValuesDataMap);
						// The site name is stored before populateDataMapList because outbound
						// utilization lists the source site as a dependency; it is left out of the
						// output later, since it is not in IN_OUT_INFO_ELEMENTS.
						sourceDataMap.put(sourceKeyInfoElementName, sourceKeyValue);
						// The source side receives outbound elements, and the destination side
						// below receives inbound ones.
						populateDataMapList(flexDataEntry, request.getKeyPairDataTypeInfoElementNames(), OUT_NON_DERIVED_INFO_ELEMENTS, OUT_DERIVED_INFO_ELEMENTS, sourceDataMap, keyPairDataTypeInfo,
								siteCapacityMap, infoElementIdToFieldsMap, flexFlowTemplateConfiguration, flexFlowOptionsManager);
						Map<String, Object> destinationDataMap = getKeyValueDataMap(destinationKeyValue, keyValuesDataMap);
						// Stored first for the same reason as the source name: inbound utilization
						// depends on the destination site.
						destinationDataMap.put(destinationKeyInfoElementName, destinationKeyValue);
						populateDataMapList(flexDataEntry, request.getKeyPairDataTypeInfoElementNames(), IN_NON_DERIVED_INFO_ELEMENTS, IN_DERIVED_INFO_ELEMENTS, destinationDataMap, keyPairDataTypeInfo,
								siteCapacityMap, infoElementIdToFieldsMap, flexFlowTemplateConfiguration, flexFlowOptionsManager);
					}
				}

				// Both per-site maps exist for every pair, because a pair entry is only created
				// together with its source and destination maps above.
				pairsDataMap.entrySet().stream().forEach((entry) -> {
					KeyValuePair keyValuePair = entry.getKey();
					Map<Object, Map<String, Object>> keyPairDataMap = entry.getValue();

					// key1 is the smaller value under compareTo, so the output orientation follows
					// value order, not flow direction.
					Map<String, Object> keyValueDataMap = keyPairDataMap.get(keyValuePair.getKeyValue1());
					List<Map<String, Object>> key1AssociatedDataMapList = createKeyAssociatedDataMapList(keyValueDataMap, IN_OUT_INFO_ELEMENTS);
					KeyData key1Data = new KeyData(keyValuePair.getKeyValue1(), key1AssociatedDataMapList);

					keyValueDataMap = keyPairDataMap.get(keyValuePair.getKeyValue2());
					List<Map<String, Object>> key2AssociatedDataMapList = createKeyAssociatedDataMapList(keyValueDataMap, IN_OUT_INFO_ELEMENTS);
					KeyData key2Data = new KeyData(keyValuePair.getKeyValue2(), key2AssociatedDataMapList);

					keyPairs.add(new KeyPairsData(key1Data, key2Data));
				});

				// Lists sites in order of first appearance; each site's entries are empty unless
				// capacity was requested as key data.
				List<KeyData> keyData = convertKeyDataMapToKeyDataList(keyDataMap);

				// keyPairDataTypeInfo is copied into a list that keeps first-seen order.
				return new KeyPairsDataResponse(request, request.getStartTime(), request.getEndTime(), keyPairTypeInfo, keyDataTypeInfo, new ArrayList(keyPairDataTypeInfo), keyData, keyPairs);

			} else {
				throw new Exception("Unsupported key info element type: " + request.getKeyPairTypeInfoElementName());
			}

		} catch (JsonRestApiException e) {
			// Already a REST error with its own status; it is rethrown unchanged so it is not
			// rewrapped as 400, and failed stays false for the log line.
			throw e;
		} catch (Exception e) {
			failed = true;
			LOGGER.error("", e);
			// Any other failure, including the Exceptions thrown above for unsupported types or
			// report errors, becomes a 400 carrying its message.
			throw throwException(Response.Status.BAD_REQUEST, e.getMessage());
		} finally {
			long duration = System.currentTimeMillis() - executionStartTime;
			URI baseUri = uriInfo.getBaseUriBuilder().path(uriInfo.getPath()).build();
			LOGGER.info((failed ? "Failed " : "") + baseUri.toString() + " POST request completed in " + duration + " ms");
		}
	}

	/**
	 * The path id is the same ticket that the POST registered with runningReportsManager.
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Cancels the key pairs operation",
			notes = "Returns an OK if the task was cancelled or did not exist")
	@Path("cancel/{id}")
	public Response cancelJob(@PathParam("id") String id) {
		return cancel(id);
	}

	private Response cancel(String ticket) {
		// A null ticket is rejected before any cancel is attempted; a 200 is returned once
		// runningReportsManager.cancel returns without throwing.
		ValidationUtils.checkNull(ticket);
		LiveActionUser user = getUser();
		runningReportsManager.cancel(user, ticket);
		return Response.ok().build();
	}

	/**
	 * Returns a site's inbound (input=true) or outbound capacity, caching each direction
	 * separately in the pair for that id. Example: the first inbound call for id s creates an
	 * empty pair, computes the capacity and stores it as first; a later outbound call finds the
	 * pair with a null second, so it computes and stores that too; repeat calls return the cached
	 * value. A null id returns DEFAULT_UNKNOWN_SITE_CAPACITY without caching.
	 */
	private long getSiteCapacity(String siteId, Map<String, MutablePair<Long, Long>> siteCapacityMap, boolean input) {
		Long capacity = null;
		if (siteId != null) {
			Pair<Long, Long> capacityPair = siteCapacityMap.get(siteId);
			if (capacityPair != null) {
				capacity = input ? capacityPair.getFirst() : capacityPair.getSecond();
			} else {
				// An empty pair is created so the setFirst or setSecond below always has a target.
				siteCapacityMap.put(siteId, new MutablePair<Long, Long>());
			}

			if (capacity == null) {
				// A site with no WAN capacity gets DEFAULT_UNDEFINED_SITE_CAPACITY, and an id that
				// resolves to no site gets DEFAULT_UNKNOWN_SITE_CAPACITY; both defaults are cached
				// like real values.
				Site site = sitesManager.getSiteById(siteId);
				if (site != null) {
					if (input) {
						capacity = SiteHelperUtils.getInputCapacityForWanInterfaces(siteId, sitesManager, entityProperties, capacityService);
					} else {
						capacity = SiteHelperUtils.getOutputCapacityForWanInterfaces(siteId, sitesManager, entityProperties, capacityService);
					}
					if (capacity == null) { // If we have a site but we can't get its capacity, provide a default value
						capacity = DEFAULT_UNDEFINED_SITE_CAPACITY;
					}
				} else {
					capacity = DEFAULT_UNKNOWN_SITE_CAPACITY;
				}

				if (input) {
					siteCapacityMap.get(siteId).setFirst(capacity);
				} else {
					siteCapacityMap.get(siteId).setSecond(capacity);
				}
			}
			return capacity;
		} else {
			return DEFAULT_UNKNOWN_SITE_CAPACITY;
		}
	}

	/**
	 * Reads one element from a flex entry through the cached template field. Any exception,
	 * including the NullPointerException raised when getValueAt returns null, is logged and turned
	 * into null so callers can treat the value as missing.
	 */
	private Object extractValue(FlexDataEntry flexDataEntry, InfoElementId infoElementId, Map<InfoElementId, FlexFlowTemplateField> infoElementIdToFieldsMap, FlexFlowTemplateConfiguration flexFlowTemplateConfiguration, FlexFlowOptionsManager flexFlowOptionsManager) {
		try {
			FlexFlowTemplateField field = getTemplateFieldForInfoElementId(infoElementId, infoElementIdToFieldsMap, flexFlowTemplateConfiguration);
			FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
			return value.getObjectValue();
		} catch (Exception e) {
			LOGGER.error("", e);
			return null;
		}
	}

	/**
	 * Get-or-create of a pair's per-site map; LinkedHashMap keeps the first flow's source site
	 * ahead of its destination site.
	 */
	private Map<Object, Map<String, Object>> getKeyPairDataMap(KeyValuePair keyValuePair, Map<KeyValuePair, Map<Object, Map<String, Object>>> pairsDataMap) {
		Map<Object, Map<String, Object>> keyValuePairDataMap = pairsDataMap.get(keyValuePair);
		if (keyValuePairDataMap == null) {
			keyValuePairDataMap = new LinkedHashMap<>();
			pairsDataMap.put(keyValuePair, keyValuePairDataMap);
		}
		return keyValuePairDataMap;
	}

	/**
	 * Get-or-create of one site's data map within a pair; it is a plain HashMap, so element order
	 * in the output is not fixed.
	 */
	private Map<String, Object> getKeyValueDataMap(Object keyValue, Map<Object, Map<String, Object>> keyPairDataMap) {
		Map<String, Object> keyDataMap = keyPairDataMap.get(keyValue);
		if (keyDataMap == null) {
			keyDataMap = new HashMap<>();
			keyPairDataMap.put(keyValue, keyDataMap);
		}
		return keyDataMap;
	}

	/**
	 * Caches template-field lookups per element id across all entries of the request; a null
	 * result is stored too, but because get then returns null again, that id is looked up every
	 * time.
	 */
	private FlexFlowTemplateField getTemplateFieldForInfoElementId(InfoElementId infoElementId, Map<InfoElementId, FlexFlowTemplateField> infoElementIdToFieldsMap,
	                                                               FlexFlowTemplateConfiguration flexFlowTemplateConfiguration) {
		FlexFlowTemplateField field = infoElementIdToFieldsMap.get(infoElementId);
		if (field == null) {
			field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElementId);
			infoElementIdToFieldsMap.put(infoElementId, field);
		}
		return field;
	}

	/**
	 * Turns requested key-data names into descriptors; unknown names are dropped silently, and an
	 * empty list yields an empty list. Each accepted element is also recorded by id in
	 * keyDataInfoElementMap. Example: a list holding the capacity name and one unknown name gives
	 * one descriptor and one map entry.
	 */
	private List<InfoElementResource> getKeyDataTypeInfoList(List<String> keyDataTypeInfoElementNames, Map<InfoElementId, InfoElement<?>> keyDataInfoElementMap) {
		if (!keyDataTypeInfoElementNames.isEmpty()) {
			return keyDataTypeInfoElementNames.stream().map(infoElementName -> {
				InfoElement<?> infoElement = KEY_DATA_INFO_ELEMENT_NAMES_MAP.get(infoElementName);
				if (infoElement != null) {
					keyDataInfoElementMap.put(infoElement.getId(), infoElement);
					return InfoElementsController.generateInfoElementResourceWithHref(infoElement.getId(), uriInfo);
				}
				return null;
			}).filter(infoElement -> infoElement != null).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Builds the per-site response objects in keyDataMap order; only names in
	 * KEY_DATA_INFO_ELEMENT_NAMES_MAP pass the filter in createKeyAssociatedDataMapList.
	 */
	private List<KeyData> convertKeyDataMapToKeyDataList(Map<Object, Map<String, Object>> keyDataMap) {
		List<KeyData> keyData = new ArrayList<>();
		keyDataMap.entrySet().stream().forEach((entry) -> {
			Object keyValue = entry.getKey();
			Map<String, Object> keyValueDataMap = entry.getValue();
			List<Map<String, Object>> keyAssociatedDataMapList = createKeyAssociatedDataMapList(keyValueDataMap, KEY_DATA_INFO_ELEMENT_NAMES_MAP);
			keyData.add(new KeyData(keyValue, keyAssociatedDataMapList));
		});
		return keyData;
	}

	/**
	 * Fills one site's data map for a flow entry. Requested non-derived elements of one direction
	 * are read directly, then requested derived ones are computed from what the map now holds. The
	 * caller picks the direction by passing either the outbound or the inbound pair of tables.
	 */
	private void populateDataMapList(FlexDataEntry flexDataEntry, List<String> keyPairDataTypeInfoElementNames, Map<String, InfoElement<?>> infoElementNamesToElementsMap,
	                                 Map<String, Set<String>> derivedInfoElementNamesToDependencyNamesMap, Map<String, Object> dataMap, Set<InfoElementResource> keyPairDataTypeInfo,
	                                 Map<String, MutablePair<Long, Long>> siteCapacityMap, Map<InfoElementId, FlexFlowTemplateField> infoElementIdToFieldsMap,
	                                 FlexFlowTemplateConfiguration flexFlowTemplateConfiguration, FlexFlowOptionsManager flexFlowOptionsManager) {
		// Names that were not requested, or that belong to the other direction, drop out here;
		// derived names are absent from the non-derived table, so they are never read from the
		// entry.
		Set<String> infoElementNames = CollectionUtils.setIntersection(keyPairDataTypeInfoElementNames, infoElementNamesToElementsMap.keySet());
		for (String infoElementName : infoElementNames) {
			InfoElement<?> infoElement = infoElementNamesToElementsMap.get(infoElementName);
			FlexFlowTemplateField field = getTemplateFieldForInfoElementId(infoElement.getId(), infoElementIdToFieldsMap, flexFlowTemplateConfiguration);
			FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
			// A missing value leaves that name out of the map unless an earlier entry stored it,
			// and its absence then fails the dependency check for any derived element that needs
			// it.
			if (value != null) {
				dataMap.put(infoElementName, value.getObjectValue());
				// A descriptor is added only when a value was produced, so the response lists only
				// types that were actually returned.
				keyPairDataTypeInfo.add(InfoElementsController.generateInfoElementResourceWithHref(infoElement.getId(), uriInfo));
			} else {
				LOGGER.warn("Missing value for info element " + infoElementName);
			}
		}
		populateDataMapListWithDerivedValues(keyPairDataTypeInfoElementNames, derivedInfoElementNamesToDependencyNamesMap, dataMap, keyPairDataTypeInfo, siteCapacityMap);
	}

	/**
	 * Computes derived utilization percentages for one site's data map. A derived element is
	 * computed only if it was requested and all of its dependency names are keys in dataMap;
	 * otherwise a warning is logged and it is left out.
	 */
	private void populateDataMapListWithDerivedValues(List<String> keyPairDataTypeInfoElementNames, Map<String, Set<String>> derivedInfoElementNamesToDependencyNamesMap, Map<String, Object> dataMap,
	                                                  Set<InfoElementResource> keyPairDataTypeInfo, Map<String, MutablePair<Long, Long>> siteCapacityMap) {
		Set<String> derivedInfoElementNames = CollectionUtils.setIntersection(keyPairDataTypeInfoElementNames, derivedInfoElementNamesToDependencyNamesMap.keySet());
		for (String derivedInfoElementName : derivedInfoElementNames) {
			Set<String> derivedInfoElementDependencyNames = derivedInfoElementNamesToDependencyNamesMap.get(derivedInfoElementName);
			if (dataMap.keySet().containsAll(derivedInfoElementDependencyNames)) {
				// The direction is chosen by checking the whole derived-name set against the
				// inbound or outbound table; with the current tables that set holds at most one
				// name, taken from the table passed in.
				if (IN_INFO_ELEMENTS.keySet().containsAll(derivedInfoElementNames)) {
					if (SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_IN.getName().equals(derivedInfoElementName)) {
						// Expects the bit rate to have been stored as a Double by
						// populateDataMapList; a null value skips the computation without a
						// warning.
						Double avgInBitsPerMillisecond = (Double) dataMap.get(SnmpInfoElements.LIVEACTION_IN_BIT_RATE.getName());
						if (avgInBitsPerMillisecond != null) {
							String destinationSiteName = (String) dataMap.get(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getName());
							Long destinationSiteCapacity = null;
							try {
								// A lookup that throws NoSuchObjectException or returns null
								// leaves the capacity null, so the unknown-site default applies.
								Site destinationSite = sitesManager.getSiteByName(destinationSiteName);
								if (destinationSite != null) {
									destinationSiteCapacity = getSiteCapacity(destinationSite.getId(), siteCapacityMap, true);
								}
							} catch (NoSuchObjectException e) {
								// don't do anything in the case of a missing site.  Just use the default if a site isn't found
							}
							if (destinationSiteCapacity == null) {
								destinationSiteCapacity = DEFAULT_UNKNOWN_SITE_CAPACITY;
							}
							// Divide by 1000 to factor in milliseconds versus seconds and return a percentage number by factoring in 100. NOTE: No need to divide by 1024 because bits are being used not bytes
							dataMap.put(derivedInfoElementName, calculateSiteUtilization(avgInBitsPerMillisecond, destinationSiteCapacity / 1000));
							keyPairDataTypeInfo.add(InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_IN.getId(), uriInfo));
						}
					}
				} else if (OUT_INFO_ELEMENTS.keySet().containsAll(derivedInfoElementNames)) {
					if (SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_OUT.getName().equals(derivedInfoElementName)) {
						// Mirrors the inbound branch, using the outbound bit rate and the source
						// site's outbound capacity.
						Double avgOutBitsPerMillisecond = (Double) dataMap.get(SnmpInfoElements.LIVEACTION_BIT_RATE.getName());
						if (avgOutBitsPerMillisecond != null) {
							String sourceSiteName = (String) dataMap.get(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getName());
							Long sourceSiteCapacity = null;
							try {
								Site sourceSite = sitesManager.getSiteByName(sourceSiteName);
								if (sourceSite != null) {
									sourceSiteCapacity = getSiteCapacity(sourceSite.getId(), siteCapacityMap, false);
								}
							} catch (NoSuchObjectException e) {
								// don't do anything in the case of a missing site.  Just use the default if a site isn't found
							}
							if (sourceSiteCapacity == null) {
								sourceSiteCapacity = DEFAULT_UNKNOWN_SITE_CAPACITY;
							}
							// Divide by 1000 to factor in milliseconds versus seconds and return a percentage number by factoring in 100. NOTE: No need to divide by 1024 because bits are being used not bytes
							dataMap.put(derivedInfoElementName, calculateSiteUtilization(avgOutBitsPerMillisecond, sourceSiteCapacity / 1000));
							keyPairDataTypeInfo.add(InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.LIVEACTION_AVG_UTILIZATION_PERC_OUT.getId(), uriInfo));
						}
					}
				}
			} else {
				// Reached when a site's map lacks a dependency, for example a site name missing or
				// a bit rate not read from the entry.
				LOGGER.warn("Dependencies for info element \"" + derivedInfoElementName + "\" are missing or incomplete. The value will not be included in the results.");
			}
		}
	}

	/**
	 * Records a site's capacity as key data, but only for the combined-site key type and only when
	 * capacity was among the requested key-data names.
	 */
	private void populateKeyDataMap(InfoElementId keyInfoElementTypeId, Object keyValue, Map<InfoElementId, InfoElement<?>> keyDataInfoElementMap, Map<Object, Map<String, Object>> keyDataMap,
	                                Map<String, MutablePair<Long, Long>> siteCapacityMap, boolean input) {
		if (keyInfoElementTypeId == SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId()) {
			if (keyDataInfoElementMap.containsKey(SnmpInfoElements.LIVEACTION_CAPACITY.getId())) {
				// Get-or-create of the site's key-data map, keyed by the site value taken from the
				// flow.
				Map<String, Object> keyValueDataMap = keyDataMap.get(keyValue);
				if (keyValueDataMap == null) {
					keyValueDataMap = new LinkedHashMap<>();
					keyDataMap.put(keyValue, keyValueDataMap);
				}
				String siteId;
				try {
					// A name that is not a site raises NoSuchObjectException and gives a null id,
					// for which getSiteCapacity returns the unknown-site default without caching.
					Site site = sitesManager.getSiteByName((String) keyValue);
					siteId = site.getId();
				} catch (NoSuchObjectException nsoe) {
					siteId = null;
				}
				// Scaled by integer division by 1000, so a capacity of 10,000,000 is reported as
				// 10,000. The value is written on every call, so the last role seen for a site
				// decides which direction's capacity is shown.
				long siteCapacity = getSiteCapacity(siteId, siteCapacityMap, input) / 1000;
				keyValueDataMap.put(SnmpInfoElements.LIVEACTION_CAPACITY.getName(), siteCapacity);
			}
		}

	}

	/**
	 * Turns one data map into a list of maps with three keys in fixed order: infoElementId,
	 * infoElementName and value. It keeps only names present in the supplied table whose semantics
	 * are not IDENTIFIER. Names outside the table, such as the site names stored next to pair
	 * data, are skipped, and output order follows dataMap's iteration order.
	 */
	private List<Map<String, Object>> createKeyAssociatedDataMapList(Map<String, Object> dataMap, Map<String, InfoElement<?>> infoElementNameToElementMap) {
		List<Map<String, Object>> keyAssociatedDataMapList = new ArrayList<>();
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			String infoElementName = entry.getKey();
			InfoElement<?> infoElement = infoElementNameToElementMap.get(infoElementName);
			if (infoElement != null && !InfoElementSemantics.IDENTIFIER.equals(infoElement.getSemantics())) { // Do not include identifier info elements in the key data or key pair data output
				Map<String, Object> infoElementIdStringToValueMap = new LinkedHashMap<>();
				infoElementIdStringToValueMap.put("infoElementId", InfoElementsController.getResourceIdFromInfoElementId(infoElement.getId()));
				infoElementIdStringToValueMap.put("infoElementName", infoElement.getName());
				infoElementIdStringToValueMap.put("value", entry.getValue());
				keyAssociatedDataMapList.add(infoElementIdStringToValueMap);
			}
		}
		return keyAssociatedDataMapList;
	}

	/**
	 * Returns rate / capacity * 100, or 0.0 when either value is null or the capacity is 0, which
	 * avoids dividing by zero. Example: 500.0 and 2000 give 25.0.
	 */
	private static Double calculateSiteUtilization(Double kilobitsPerSecond, Long siteCapacityKbps) {
		if (kilobitsPerSecond != null && siteCapacityKbps != null && !siteCapacityKbps.equals(0L)) {
			return kilobitsPerSecond / siteCapacityKbps * 100;
		} else {
			return 0.0;
		}
	}

	/**
	 * Builds the REST exception without throwing it, so callers write throw throwException(...)
	 * and the compiler sees the method exit. The attached URI is the base URI plus
	 * TopologyController's resource path.
	 */
	private JsonRestApiException throwException(Response.Status status, String message) {
		URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(
				UriBuilder.fromResource(TopologyController.class).build().getPath()
		).build();
		return new JsonRestApiException(status, message, baseAggregationsUri.toString());
	}


	/**
	 * Unordered pair of two distinct, non-null, same-class Comparable values, normalised so that
	 * keyValue1 is not greater than keyValue2 under compareTo. This makes pairs built from either
	 * flow direction equal and hash alike. Example: new KeyValuePair("SiteB", "SiteA") stores
	 * SiteA first and equals new KeyValuePair("SiteA", "SiteB").
	 */
	@Immutable
	private static class KeyValuePair {
		private final Object keyValue1;
		private final Object keyValue2;

		public KeyValuePair(Object keyValue1, Object keyValue2) {
			ValidationUtils.checkNull(keyValue1);
			ValidationUtils.checkNull(keyValue2);
			// Equal values are rejected here; getKeyPairsData filters them out before
			// construction.
			if (Objects.equals(keyValue1, keyValue2)) {
				throw new IllegalArgumentException("keyValue1 and keyValue2 cannot be the same value");
			}
			// Both values must be of the same class for compareTo between them to be meaningful.
			if (!keyValue1.getClass().equals(keyValue2.getClass())) {
				throw new IllegalArgumentException("keyValue1 and keyValue2 must be of the same type");
			}
			// The key values must be comparable so that the pair can be stored in a fixed order
			if (!(keyValue1 instanceof Comparable)) {
				throw new IllegalArgumentException("keyValue1 and keyValue2 must implement Comparable");
			}
			// The unchecked cast relies on the instanceof check above; the greater value is moved
			// to the second slot.
			if (((Comparable<Object>) keyValue1).compareTo(keyValue2) > 0) {
				this.keyValue1 = keyValue2;
				this.keyValue2 = keyValue1;
			} else {
				this.keyValue1 = keyValue1;
				this.keyValue2 = keyValue2;
			}
		}

		public Object getKeyValue1() {
			return keyValue1;
		}

		public Object getKeyValue2() {
			return keyValue2;
		}

		@Override
		public int hashCode() {
			// Combines both slots in order; since the constructor normalises the order, equal
			// pairs hash the same.
			int hash = 7;
			hash = 89 * hash + Objects.hashCode(this.keyValue1);
			hash = 89 * hash + Objects.hashCode(this.keyValue2);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Exact class match, so equality holds only between KeyValuePair instances with the
			// same two ordered values.
			if (getClass() != obj.getClass()) {
				return false;
			}
			final KeyValuePair other = (KeyValuePair) obj;
			if (!Objects.equals(this.keyValue1, other.keyValue1)) {
				return false;
			}
			if (!Objects.equals(this.keyValue2, other.keyValue2)) {
				return false;
			}
			return true;
		}
	}
}
