package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.SdAccessDataRecordMerger;
import com.melritix.lanet.common.core.netflow.report.SdaSankeyProcessor;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.AutoSemanticUtils;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.NFConstants;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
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
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationPathFilter;
import com.melritix.lanet.server.core.sdaccess.SdAccessManager;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.topologymanager.TopologyManager;
import com.melritix.lanet.server.rest.controllers.TopologyFlowController;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Finds the path segments of a single flow, identified by a flowId string map, for the user named
 * at construction.
 */
public class FlowPathAnalysisSegmentsTask {
   private static final Logger LOGGER = LogManager.getLogger();

   // Required filters for non AVC flow ids.
   private static final ImmutableSet<String> SITE_PATH_REQUEST_FIELD_NAMES =
      CollectionUtils.toImmutableSet(
         "start",
         "end",
         "srcIp",
         "dstIp",
         "protocol");

   // Fields that mark a flow id as an AVC flow id; all of them are required for AVC flow ids.
   private static final ImmutableSet<String> AVC_FIELD_NAMES =
      CollectionUtils.toImmutableSet(
         "serverIp",
         "clientIp",
         "serverPort");
   /**
    * AVC ids need start, end and protocol plus all AVC fields, but not srcIp or dstIp, because the
    * server address takes the source role and the client address the destination role.
    */
   private static final ImmutableSet<String> AVC_SITE_PATH_REQUEST_FIELD_NAMES =
      Stream.concat(
         Stream.of(
            "start",
            "end",
            "protocol"),
         AVC_FIELD_NAMES.stream())
         .collect(ImmutableCollectors.toImmutableSet());

   private static final ImmutableSet<FlowTechnologyType> SUPPORTED_FLOW_TYPES =
      CollectionUtils.toImmutableSet(
         FlowTechnologyType.NETFLOW,
         FlowTechnologyType.MEDIANET,
         FlowTechnologyType.AVC
      );

   private static final ImmutableSet<String> FILTER_IGNORE_API_STRINGS =
      CollectionUtils.toImmutableSet(
         "protocol",
         "srcIp",
         "dstIp",
         "serverIp",
         "clientIp",
         "srcPort",
         "dstPort",
         "serverPort",
         "flowType",
         "useAlertingThresholds");

   private static final String PLACEHOLDER_ATTRIBUTE_ID = "";
   private static final int INVALID_INDEX = -1;

   private static final Extractor<DataRecord, UnsignedLong> FLOW_ID_EXTRACTOR =
      DataRecordExtractors.extractInfoElement(SnmpInfoElements.FLOW_ID);

   /**
    * Merges SDA records. The lambda keeps only records whose flow id differs from
    * NFConstants.INVALID_UNSIGNED_LONG, and the last predicate accepts a record carrying a VNI or
    * an SGT.
    */
   private static final SdAccessDataRecordMerger SDA_DATA_RECORD_MERGER = new SdAccessDataRecordMerger(
      CollectionUtils.toImmutableSet(
         SnmpInfoElements.LIVEACTION_VXLAN_VNI,
         SnmpInfoElements.VXLAN_SGT
      ),
      CollectionUtils.toImmutableList(
         SnmpInfoElements.EXPORTER_ID,
         SnmpInfoElements.INTERFACE_INDEX,
         SnmpInfoElements.OUTPUT_SNMP,
         SnmpInfoElements.DIRECTION,
         SnmpInfoElements.PROTOCOL,
         SnmpInfoElements.LIVEACTION_SOURCE_SITE,
         SnmpInfoElements.LIVEACTION_DESTINATION_SITE,
         SnmpInfoElements.IPV4_SRC_ADDR,
         SnmpInfoElements.L4_SRC_PORT,
         SnmpInfoElements.IPV4_DST_ADDR,
         SnmpInfoElements.L4_DST_PORT,
         SnmpInfoElements.APPLICATION_NAME,
         SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS,
         SnmpInfoElements.LIVEACTION_VXX_ID,
         SnmpInfoElements.LIVEACTION_VXLAN_GROUP_POLICY_ID,
         SnmpInfoElements.VXLAN_SGT,
         SnmpInfoElements.LIVEACTION_VXLAN_VNI,
         SnmpInfoElements.FLOW_ID
      ),
      SnmpInfoElements.FLOW_ID,
      dataRecord -> !FLOW_ID_EXTRACTOR.extract(dataRecord).equals(NFConstants.INVALID_UNSIGNED_LONG),
      SdaSankeyProcessor.VNI_EXISTENCE_PREDICATE.or(SdaSankeyProcessor.SGT_EXISTENCE_PREDICATE)
   );

   private static final boolean USE_CONCURRENT_FLEX_INTERVAL_DATA = false;

   private final String username;
   private final ReportDefinition reportDefinition;
   private final SdfConfigManager configManager;
   private final HierarchyMonitorModel monitorModel;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   private final QosQueryEngine qosQueryEngine;
   private final NFService nfService;
   private final FlexFlowTemplateConfiguration flexFlowTemplateConfiguration;
   private final FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory;
   private final AlertingRegistrationManager alertingRegistrationManager;
   private final TopologyManager topologyManager;
   private final PortAssignmentsManager portAssignmentsManager;
   private final UserDefinedEntityProperties entityProperties;
   private final WanService wanService;
   private final CapacityService capacityService;
   private final SitesManager sitesManager;
   private final UserAccountManager userAccountManager;
   private final FlowEndpointExtractor flowEndpointExtractor;
   private final FlowIpAddressLocationResolver flowIpAddressLocationResolver;
   private final ReportCacheManager reportCacheManager;
   private final VnNameResolver vnNameResolver;

   public FlowPathAnalysisSegmentsTask(
      String username,
      ReportDefinition reportDefinition,
      SdfConfigManager configManager,
      HierarchyMonitorModel monitorModel,
      HistoricalDeviceInfoService historicalDeviceInfoService,
      QosQueryEngine qosQueryEngine,
      NFService nfService,
      FlexFlowTemplateConfiguration flexFlowTemplateConfiguration,
      FlexIntervalDataInstanceFactory flexIntervalDataInstanceFactory,
      AlertingRegistrationManager alertingRegistrationManager,
      TopologyManager topologyManager,
      PortAssignmentsManager portAssignmentsManager,
      UserDefinedEntityProperties entityProperties,
      WanService wanService,
      CapacityService capacityService,
      SitesManager sitesManager,
      UserAccountManager userAccountManager,
      ReportCacheManager reportCacheManager,
      VnNameResolver vnNameResolver) {
      // Every argument is checked before any field is assigned.
      checkNull(username);
      checkNull(reportDefinition);
      checkNull(configManager);
      checkNull(monitorModel);
      checkNull(historicalDeviceInfoService);
      checkNull(qosQueryEngine);
      checkNull(nfService);
      checkNull(flexFlowTemplateConfiguration);
      checkNull(flexIntervalDataInstanceFactory);
      checkNull(alertingRegistrationManager);
      checkNull(topologyManager);
      checkNull(portAssignmentsManager);
      checkNull(entityProperties);
      checkNull(wanService);
      checkNull(capacityService);
      checkNull(sitesManager);
      checkNull(userAccountManager);
      checkNull(reportCacheManager);
      checkNull(vnNameResolver);

      this.username = username;
      this.reportDefinition = reportDefinition;
      this.configManager = configManager;
      this.monitorModel = monitorModel;
      this.historicalDeviceInfoService = historicalDeviceInfoService;
      this.qosQueryEngine = qosQueryEngine;
      this.nfService = nfService;
      this.flexFlowTemplateConfiguration = flexFlowTemplateConfiguration;
      this.flexIntervalDataInstanceFactory = flexIntervalDataInstanceFactory;
      this.alertingRegistrationManager = alertingRegistrationManager;
      this.topologyManager = topologyManager;
      this.portAssignmentsManager = portAssignmentsManager;
      this.entityProperties = entityProperties;
      this.wanService = wanService;
      this.capacityService = capacityService;
      this.sitesManager = sitesManager;
      this.userAccountManager = userAccountManager;

      // These two helpers are built here from the injected collaborators rather than being passed
      // in. Each receives its options manager per query in getFlowPath.
      this.flowEndpointExtractor = new TopologyFlowController.IpAddressEndpointExtractor(
         flexFlowTemplateConfiguration,
         portAssignmentsManager);
      this.flowIpAddressLocationResolver = new FlowIpAddressLocationResolverImpl(
         reportDefinition,
         flexIntervalDataInstanceFactory,
         flexFlowTemplateConfiguration,
         portAssignmentsManager);

      this.reportCacheManager = reportCacheManager;

      this.vnNameResolver = vnNameResolver;
   }

   /**
    * Builds flow path segments for one flowId. It parses the id, runs a top-aggregation query over
    * the devices this user may view, adds SDA flows when SDA is enabled, and then processes the
    * entries. A query error or an unexpected result type is thrown as an Exception.
    */
   public FlowPathSegmentsResult getFlowPath(StringsMap flowId) throws Exception {
      checkNull(flowId);

      final FlowPathParameters flowPathParameters = createFlowPathParametersFromFlowId(flowId, sitesManager);

      // These report options are fixed: all devices, sorted by bytes, all interfaces, and both
      // directions combined. The flowId cannot change them.
      final NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("empty");
      final DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(ReportingConstants.ALL_DEVICES_SERIAL);
      final TotalDataSortBy totalDataSortBy = TotalDataSortBy.BYTE;
      final String interfaceType = "All Interfaces";
      final String directionType = "Inbound and Outbound Combined";

      // Every historical device is read first and then cut down below to those the user may view.
      final ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos =
         historicalDeviceInfoService.getAllHistoricalDevicesInfoMap();

      // Filter out devices the user cannot access.
      final Set<DeviceSerial> viewableDeviceSerials =
         UserDeviceUtils.getViewableDeviceSerials(
            userAccountManager,
            historicalDeviceInfoService,
            configManager,
            username,
            true);

      // Do not include devices the user can't access.
      final List<HistoricalDeviceInfo2> devicesForSystemQuery =
         historicalDeviceInfos.values()
            .stream()
            .filter(historicalDeviceInfo ->
               viewableDeviceSerials.contains(historicalDeviceInfo.getDeviceSerial()))
            .collect(Collectors.toList());

      // Create something to process the request.
      final NFReportGrabRequest request = new NFTopAggregationGrabRequest(
         this,
         NFCommands.GRAB_TOP_AGGREGATION_DATA,
         reportDefinition.getReportType(),
         reportDefinition,
         flowPathParameters.getFlowTechnologyTypes(),
         deviceInfoRequestParameters,
         devicesForSystemQuery,
         flowPathParameters.getStartTime(),
         flowPathParameters.getEndTime(),
         FlowBinDuration.AUTO,
         BusinessHoursRange.NONE,
         totalDataSortBy,
         1000,
         displayFilter,
         interfaceType,
         directionType,
         flowPathParameters.getFlexSearchString(),
         flowPathParameters.getApplicationPathFilter());

      final JobDetail jobDetail = nfService.queue(request);
      final CommandResult commandResult = nfService.startCancellable(jobDetail);

      // Only a top-aggregation result is handled here. Any other result type falls through to the
      // exception below.
      if (commandResult instanceof NFTopAggregationGrabResult) {
         final NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;

         // The error messages are joined with one message per line. A throwable with no message
         // adds the text "null".
         if (aggregationResult.isError()) {
            final List<Throwable> errorList = aggregationResult.getErrorList();
            final StringBuilder stringBuilder = new StringBuilder();

            for (final Throwable throwable : errorList) {
               stringBuilder.append(throwable.getMessage())
                  .append("\n");
            }

            throw new Exception(stringBuilder.toString());
         }

         // Both helpers must hold this result's options manager before its entries are processed,
         // because the options manager is not known until the query has returned.
         final FlexFlowOptionsManager flexFlowOptionsManager = aggregationResult.getFlexFlowOptionsManager();
         flowEndpointExtractor.setFlowFlowOptionsManager(flexFlowOptionsManager);
         flowIpAddressLocationResolver.setFlowFlowOptionsManager(flexFlowOptionsManager);

         // All top-N groups are flattened into one list. When SDA is enabled, this same list is
         // extended below.
         final List<FlexDataEntry> flexDataEntries =
            aggregationResult.getTopNFlexDataEntries()
               .values()
               .stream()
               .flatMap(Collection::stream)
               .collect(Collectors.toList());

         // SDA flows are queried separately with the same parameters and are appended after the
         // top-N entries.
         if (SdAccessManager.isSdaEnabled()) {
            final List<FlexDataEntry> sdaFlows = getSdaFlows(flowPathParameters);
            flexDataEntries.addAll(sdaFlows);
         }

         return processPathQueryResults(
            flowPathParameters,
            flexDataEntries,
            aggregationResult.getFlexFlowOptionsManager());
      }

      throw new Exception("The results of the report were an unexpected type ("
         + commandResult.getClass().getSimpleName()
         + ") and could not be parsed.");
   }

   /**
    * Turns the string map of a flow id into query parameters. It throws IllegalArgumentException
    * for missing fields and ParseException for values that cannot be parsed.
    */
   public static FlowPathParameters createFlowPathParametersFromFlowId(
      StringsMap flowId,
      SitesManager sitesManager
   ) throws ParseException, IllegalArgumentException {
      checkNull(flowId);
      checkNull(sitesManager);

      // An id counts as AVC as soon as any one of serverIp, clientIp or serverPort is present, and
      // then all three become required; a partial AVC id fails the missing-field check instead of
      // being read as a plain id.
      final boolean isAvcFlowId = CollectionUtils.setIntersects(flowId.keySet(), AVC_FIELD_NAMES);

      // biDir is true only for AVC ids.
      boolean biDir = isAvcFlowId;
      final ImmutableSet<String> requiredFieldNames = isAvcFlowId
         ? AVC_SITE_PATH_REQUEST_FIELD_NAMES
         : SITE_PATH_REQUEST_FIELD_NAMES;

      // Every missing field is reported in one exception, joined by ", ". A plain id carrying only
      // start, end and srcIp reports both dstIp and protocol.
      final Set<String> missingFields = CollectionUtils.setDifference(requiredFieldNames, flowId.keySet());

      if (!missingFields.isEmpty()) {
         final String missingFieldsString = String.join(", ", missingFields);
         throw new IllegalArgumentException("The flowId is missing the following fields: " + missingFieldsString);
      }

      final long startTime = parseInstantStringToEpochMillisOrThrowException(
         flowId.get("start"),
         "start");
      final long endTime = parseInstantStringToEpochMillisOrThrowException(
         flowId.get("end"),
         "end");
      // For AVC ids the server address fills the source role and the client address fills the
      // destination role throughout.
      final String sourceOrServerAddressIdString = (!isAvcFlowId)
         ? "srcIp"
         : "serverIp";
      final String destinationOrClientAddressIdString = (!isAvcFlowId)
         ? "dstIp"
         : "clientIp";
      final String sourceOrServerAddressString = flowId.get(sourceOrServerAddressIdString);
      final String destinationOrClientAddressString = flowId.get(destinationOrClientAddressIdString);
      // Site names are looked up from the raw address strings before those strings are parsed, so
      // an unparsable address still fails at the parse step that follows.
      final String sourceIpSiteName = AutoSemanticUtils.getMatchingSiteNameFromIpStringOrUnspecified(sourceOrServerAddressString, sitesManager);
      final String destinationIpSiteName = AutoSemanticUtils.getMatchingSiteNameFromIpStringOrUnspecified(destinationOrClientAddressString, sitesManager);
      final Ipv4Address srcOrServerIpv4Address = parseIpv4StringOrThrowException(
         sourceOrServerAddressString,
         sourceOrServerAddressIdString);
      final Ipv4Address dstOrClientIpv4Address = parseIpv4StringOrThrowException(
         destinationOrClientAddressString,
         destinationOrClientAddressIdString);
      final StandardIpProtocol protocolEnum = parseProtocolStringOrThrowException(flowId.get("protocol"));
      // Narrowing to byte keeps protocol numbers up to 127 as they are, while higher numbers turn
      // negative: 17 stays 17, but 132 becomes -124.
      final byte protocol = (byte) protocolEnum.getValue();

      // Ports are not required fields, so either port may be null. An AVC id reads its first port
      // from serverPort, but both kinds read the second port from dstPort, since there is no
      // client port key.
      final String sourceOrServerPortIdString = (!isAvcFlowId)
         ? "srcPort"
         : "serverPort";
      final Integer srcOrServerPort = parsePortStringOrThrowException(
         flowId.get(sourceOrServerPortIdString),
         sourceOrServerPortIdString);
      final Integer dstPort = parsePortStringOrThrowException(flowId.get("dstPort"), "dstPort");
      // Ports are narrowed to short for this filter, so values above 32767 wrap: 443 stays 443,
      // while 50000 becomes -15536. A port that parsed to null stays null.
      final ApplicationPathFilter applicationPathFilter = new ApplicationPathFilter(
         protocol,
         srcOrServerIpv4Address,
         dstOrClientIpv4Address,
         (srcOrServerPort != null) ? srcOrServerPort.shortValue() : null,
         (dstPort != null) ? dstPort.shortValue() : null);
      // Unlike the path filter, this filter receives the ports as unnarrowed Integers, and it is
      // the only place that receives biDir.
      final String omniLinkFilter = OmniHelperUtils.buildFilter(
         srcOrServerIpv4Address,
         dstOrClientIpv4Address,
         srcOrServerPort,
         dstPort,
         protocolEnum,
         biDir);

      final String flexSearchString = getPathFilterString(flowId, sitesManager);
      // This key is optional. If it is absent, or holds anything other than "true" in any letter
      // case, the result is false.
      final String useAlertingThresholdsString = flowId.get("useAlertingThresholds");
      final boolean useAlertingThresholds = Boolean.parseBoolean(useAlertingThresholdsString);

      final ImmutableSet<FlowTechnologyType> flowTechnologyTypes = getFlowTechnologyTypes(flowId);

      return new FlowPathParameters(
         startTime,
         endTime,
         sourceOrServerAddressString,
         sourceIpSiteName,
         destinationOrClientAddressString,
         destinationIpSiteName,
         flexSearchString,
         applicationPathFilter,
         omniLinkFilter,
         useAlertingThresholds,
         flowTechnologyTypes);
   }

   /**
    * A null or empty value is rejected with a message that names the parameter. Text that cannot
    * be parsed is turned into a ParseException that quotes the bad value.
    */
   private static long parseInstantStringToEpochMillisOrThrowException(String instantString, String parameterName) throws IllegalArgumentException, ParseException {
      checkEmptyString(instantString, String.format("Invalid \"%s\" Parameter: The parameter cannot be null or empty", parameterName));
      checkEmptyString(parameterName);

      try {
         // Instant.parse accepts only the ISO_INSTANT form. The result is milliseconds since the
         // epoch, so an instant one second after the epoch gives 1000.
         return Instant.parse(instantString).toEpochMilli();
      } catch (final DateTimeParseException e) {
         throw new ParseException(String.format("Invalid \"%s\" Parameter: Unable to parse \"%s\" as an ISO-8601 string",
            parameterName,
            instantString));
      }
   }
}
