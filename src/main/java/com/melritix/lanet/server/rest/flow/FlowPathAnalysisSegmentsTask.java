/*
 * Answers a flow path request: a map of string parameters describing one conversation (time range,
 * addresses, protocol, optional ports and sites, extra filters) is parsed into FlowPathParameters,
 * and a top-aggregation flow report is queued through NFService for every device the user may
 * view, with SDA rows from the report cache added when SDA is enabled. The returned records are
 * grouped per exporting device into IN and OUT aggregates, and connectors (subnet, merged cloud or
 * physical link) are found between devices. The devices are then chained into fragments, merged
 * and ordered by site. That order yields the flow segments, including WAN service provider hops,
 * and the ordered topology entities. The endpoint extractor and location resolver are stateful
 * helpers: they must get the result's options manager before records are processed, and locations
 * must be registered before interface attributes are computed.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.ValueRange;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.FlowDeviceInterfaceIds;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.SdAccessDataRecordMerger;
import com.melritix.lanet.common.core.netflow.report.SdaSankeyProcessor;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.AutoSemanticUtils;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTree;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.NFConstants;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.domain.device.DirectionalInterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.InterDeviceConnectionUtils;
import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIdConnection;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.PacketInspectionSourceField;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexIntervalDataInstanceFactory;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationPathFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.sdaccess.SdAccessManager;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.tech.netflow.job.NFJobUtils;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyDeviceModel;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyServiceProviderModel;
import com.melritix.lanet.server.core.topologymanager.TopologyEntityModel;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowEndpointModel;
import com.melritix.lanet.server.core.topologymanager.TopologyManager;
import com.melritix.lanet.server.rest.controllers.TopologyFlowController;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.FlowTypeParameter;
import com.melritix.lanet.server.rest.reports.cachestore.FlowReportCacheKey;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;
import com.melritix.lanet.server.rest.responses.topology.application.AnalysisFlowData;
import com.melritix.lanet.server.rest.responses.topology.application.DeviceFlowData;
import com.melritix.lanet.server.rest.responses.topology.application.FlowDirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowNondirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowSegment;
import com.melritix.lanet.server.rest.responses.topology.application.QosNumberMetric;
import com.melritix.lanet.server.rest.responses.topology.application.QosStringAttribute.QosStringAttributeCategory;
import com.melritix.lanet.server.rest.responses.topology.application.QosStringAttribute;
import com.melritix.lanet.server.rest.responses.topology.application.SnmpMetric;
import com.melritix.lanet.server.rest.responses.topology.application.SnmpMetricCategory;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * One instance serves one user and one report definition, and getFlowPath is its entry point. The
 * static helpers from setupFlowPathSegmentsAndOrder onwards work only from their arguments, so the
 * ordering and segment logic never touches the injected services. The instance helpers read the
 * monitor model, the topology manager, the QoS engine and the entity properties. The endpoint
 * extractor and the location resolver are the only fields whose state changes during a call.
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
    * A flow id that carries any AVC field must carry all six of these keys: start, end and
    * protocol, plus every AVC field. srcIp and dstIp are not required in this mode, because
    * serverIp and clientIp take their place as the source and destination addresses.
    */
   private static final ImmutableSet<String> AVC_SITE_PATH_REQUEST_FIELD_NAMES =
      Stream.concat(
         Stream.of(
            "start",
            "end",
            "protocol"),
         AVC_FIELD_NAMES.stream())
         .collect(ImmutableCollectors.toImmutableSet());

   /**
    * The flow technology types accepted in the optional flowType parameter. When flowType is
    * absent, all three of them are queried, and the set is handed to the report request.
    */
   private static final ImmutableSet<FlowTechnologyType> SUPPORTED_FLOW_TYPES =
      CollectionUtils.toImmutableSet(
         FlowTechnologyType.NETFLOW,
         FlowTechnologyType.MEDIANET,
         FlowTechnologyType.AVC
      );

   /**
    * Keys that createFlowPathParametersFromFlowId reads directly into the ApplicationPathFilter,
    * the port values, the technology types or the alerting flag. getPathFilterString skips them,
    * so they are not also turned into flex search terms. Any other key in the flow id must
    * translate into a filter term, or the request fails.
    */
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

   /**
    * Reads the FLOW_ID element from a data record. The merger predicate below uses it to tell
    * whether a record carries a usable flow id.
    */
   private static final Extractor<DataRecord, UnsignedLong> FLOW_ID_EXTRACTOR =
      DataRecordExtractors.extractInfoElement(SnmpInfoElements.FLOW_ID);

   /**
    * Merger applied to cached SDA report rows. In argument order it gets: the VNI and SGT elements
    * as a set; an ordered list of elements that includes exporter, interfaces, direction,
    * addresses, ports, application, DSCP, VXLAN ids and FLOW_ID; FLOW_ID as the key element; a
    * predicate that rejects records whose flow id equals NFConstants.INVALID_UNSIGNED_LONG; and a
    * predicate that accepts a record when either a VNI or an SGT value exists.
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
   /**
    * Turns a flow record into source and destination endpoint models for a given device. It is
    * handed the options manager of each query result before any record is passed to it.
    */
   private final FlowEndpointExtractor flowEndpointExtractor;
   /**
    * Collects where the flow's source and destination addresses were seen as records are
    * processed: device-local, behind a subnet or on an access port. Later it answers which device
    * sits next to each address, through hasLocation and getLocation.
    */
   private final FlowIpAddressLocationResolver flowIpAddressLocationResolver;
   private final ReportCacheManager reportCacheManager;
   private final VnNameResolver vnNameResolver;

   /**
    * All nineteen arguments pass through checkNull before any field is assigned. The two helpers
    * below are then built from the template configuration, the port assignments and the report
    * definition.
    */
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

      // The endpoint extractor and the location resolver are built here rather than injected, so
      // each task owns its own instances together with their per-query state.
      this.flowEndpointExtractor = new TopologyFlowController.IpAddressEndpointExtractor(
         flexFlowTemplateConfiguration,
         portAssignmentsManager);
      // The resolver receives the report definition and the interval data factory, so the
      // locations it records are based on the same report type and interval data type as the
      // query.
      this.flowIpAddressLocationResolver = new FlowIpAddressLocationResolverImpl(
         reportDefinition,
         flexIntervalDataInstanceFactory,
         flexFlowTemplateConfiguration,
         portAssignmentsManager);

      this.reportCacheManager = reportCacheManager;

      this.vnNameResolver = vnNameResolver;
   }

   /**
    * Returns the segments and ordered entities for one flow. A missing or malformed key in flowId
    * fails in createFlowPathParametersFromFlowId before anything is queued. A report whose result
    * reports errors becomes a plain Exception joining every error message. A result of any class
    * other than NFTopAggregationGrabResult ends in an Exception naming that class.
    */
   public FlowPathSegmentsResult getFlowPath(StringsMap flowId) throws Exception {
      checkNull(flowId);

      final FlowPathParameters flowPathParameters = createFlowPathParametersFromFlowId(flowId, sitesManager);

      // These five values are fixed. The path query always asks for combined inbound and outbound
      // traffic on all interfaces, sorted by bytes, and is narrowed only by the flex search string
      // and the ApplicationPathFilter built from the flow id.
      final NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("empty");
      final DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(ReportingConstants.ALL_DEVICES_SERIAL);
      final TotalDataSortBy totalDataSortBy = TotalDataSortBy.BYTE;
      final String interfaceType = "All Interfaces";
      final String directionType = "Inbound and Outbound Combined";

      // One map of every historical device is loaded per call. It is then narrowed to the serials
      // the user may view, so the report never runs against devices the user cannot access.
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

      // queue turns the request into a JobDetail, which is what startCancellable takes. The
      // CommandResult it returns is inspected right away on the next line, so this method waits
      // for the report before it goes on.
      final JobDetail jobDetail = nfService.queue(request);
      final CommandResult commandResult = nfService.startCancellable(jobDetail);

      if (commandResult instanceof NFTopAggregationGrabResult) {
         final NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;

         // Every error contributes its message followed by a newline, so two failures give a
         // two-line message. A throwable without a message adds the text null, because
         // StringBuilder.append writes null for a null String.
         if (aggregationResult.isError()) {
            final List<Throwable> errorList = aggregationResult.getErrorList();
            final StringBuilder stringBuilder = new StringBuilder();

            for (final Throwable throwable : errorList) {
               stringBuilder.append(throwable.getMessage())
                  .append("\n");
            }

            throw new Exception(stringBuilder.toString());
         }

         // The options manager of this result must reach the extractor and the resolver before
         // processPathQueryResults runs. registerPotentialEndpointLocations reads each record's
         // endpoints through both helpers, and they would otherwise decode fields with no options
         // manager, or with one from a previous query.
         final FlexFlowOptionsManager flexFlowOptionsManager = aggregationResult.getFlexFlowOptionsManager();
         flowEndpointExtractor.setFlowFlowOptionsManager(flexFlowOptionsManager);
         flowIpAddressLocationResolver.setFlowFlowOptionsManager(flexFlowOptionsManager);

         // The top-N map holds one list per key. The lists are concatenated, in the map's
         // iteration order, into one list, so every row is processed by the same per-device
         // grouping whichever key it came under.
         final List<FlexDataEntry> flexDataEntries =
            aggregationResult.getTopNFlexDataEntries()
               .values()
               .stream()
               .flatMap(Collection::stream)
               .collect(Collectors.toList());

         // SDA rows come from the report cache, not from the query above, and are appended after
         // the regular rows. When SDA is disabled, only the queried rows are processed.
         if (SdAccessManager.isSdaEnabled()) {
            final List<FlexDataEntry> sdaFlows = getSdaFlows(flowPathParameters);
            flexDataEntries.addAll(sdaFlows);
         }

         // The options manager passed here is the same one already given to the extractor and the
         // resolver, so the template field lookups and the endpoint extraction decode values
         // consistently.
         return processPathQueryResults(
            flowPathParameters,
            flexDataEntries,
            aggregationResult.getFlexFlowOptionsManager());
      }

      // Reached only when the result has another class; its simple class name is put in the
      // message to show what came back instead.
      throw new Exception("The results of the report were an unexpected type ("
         + commandResult.getClass().getSimpleName()
         + ") and could not be parsed.");
   }

   /**
    * Parses and validates flowId; besides parsing, only sitesManager is consulted, to name sites
    * and to check site filters. Missing required keys raise IllegalArgumentException listing them,
    * separated by a comma and space. Unparsable times, addresses, protocol or ports raise
    * ParseException, and an out-of-range port raises IllegalArgumentException. For example, a flow
    * id with only start, end, srcIp, dstIp and protocol, all valid, gives non-AVC parameters with
    * null ports, an empty flex search when no site key is given, and all three supported
    * technology types.
    */
   public static FlowPathParameters createFlowPathParametersFromFlowId(
      StringsMap flowId,
      SitesManager sitesManager
   ) throws ParseException, IllegalArgumentException {
      checkNull(flowId);
      checkNull(sitesManager);

      // Any one of serverIp, clientIp or serverPort is enough to treat the whole flow id as AVC. A
      // flow id with srcIp, dstIp and serverIp is therefore checked against the AVC key set, and
      // it then also needs clientIp and serverPort.
      final boolean isAvcFlowId = CollectionUtils.setIntersects(flowId.keySet(), AVC_FIELD_NAMES);

      // The AVC flag also makes the omni link filter below bidirectional; non-AVC flow ids get a
      // one-way filter.
      boolean biDir = isAvcFlowId;
      final ImmutableSet<String> requiredFieldNames = isAvcFlowId
         ? AVC_SITE_PATH_REQUEST_FIELD_NAMES
         : SITE_PATH_REQUEST_FIELD_NAMES;

      // Every required key absent from flowId is collected, and all of them are reported together
      // rather than one at a time. For a non-AVC flow id holding only start and end, the message
      // names srcIp, dstIp and protocol.
      final Set<String> missingFields = CollectionUtils.setDifference(requiredFieldNames, flowId.keySet());

      if (!missingFields.isEmpty()) {
         final String missingFieldsString = String.join(", ", missingFields);
         throw new IllegalArgumentException("The flowId is missing the following fields: " + missingFieldsString);
      }

      // Both times become epoch milliseconds, the unit that FlowPathParameters, the report request
      // and the cache key all carry.
      final long startTime = parseInstantStringToEpochMillisOrThrowException(
         flowId.get("start"),
         "start");
      final long endTime = parseInstantStringToEpochMillisOrThrowException(
         flowId.get("end"),
         "end");
      // In AVC mode the server plays the role of the source and the client that of the
      // destination. Every later step that uses the source address therefore uses serverIp,
      // including the site lookup, the filters and the endpoint device lookup.
      final String sourceOrServerAddressIdString = (!isAvcFlowId)
         ? "srcIp"
         : "serverIp";
      final String destinationOrClientAddressIdString = (!isAvcFlowId)
         ? "dstIp"
         : "clientIp";
      final String sourceOrServerAddressString = flowId.get(sourceOrServerAddressIdString);
      final String destinationOrClientAddressString = flowId.get(destinationOrClientAddressIdString);
      // The site lookups run on the raw text, before the addresses are parsed. FlowPathParameters
      // later requires both site names to be non-empty, and createFlowPathSegments compares them
      // with the sites of the first and last devices.
      final String sourceIpSiteName = AutoSemanticUtils.getMatchingSiteNameFromIpStringOrUnspecified(sourceOrServerAddressString, sitesManager);
      final String destinationIpSiteName = AutoSemanticUtils.getMatchingSiteNameFromIpStringOrUnspecified(destinationOrClientAddressString, sitesManager);
      // The parameter name passed in is the key actually read, so error messages name srcIp or
      // serverIp to match the flow id.
      final Ipv4Address srcOrServerIpv4Address = parseIpv4StringOrThrowException(
         sourceOrServerAddressString,
         sourceOrServerAddressIdString);
      final Ipv4Address dstOrClientIpv4Address = parseIpv4StringOrThrowException(
         destinationOrClientAddressString,
         destinationOrClientAddressIdString);
      // The protocol display name is matched to a StandardIpProtocol, and its numeric value is
      // narrowed to a byte for the ApplicationPathFilter. Values above 127 keep their bit pattern
      // as negative bytes, so 200 becomes -56.
      final StandardIpProtocol protocolEnum = parseProtocolStringOrThrowException(flowId.get("protocol"));
      final byte protocol = (byte) protocolEnum.getValue();

      // In AVC mode the source-side port comes from serverPort, which the key check has already
      // required. srcPort is optional in the other mode. dstPort is read under its own name in
      // both modes and is always optional.
      final String sourceOrServerPortIdString = (!isAvcFlowId)
         ? "srcPort"
         : "serverPort";
      final Integer srcOrServerPort = parsePortStringOrThrowException(
         flowId.get(sourceOrServerPortIdString),
         sourceOrServerPortIdString);
      final Integer dstPort = parsePortStringOrThrowException(flowId.get("dstPort"), "dstPort");
      // Ports are narrowed to short for the filter, keeping the 16-bit pattern: port 65535 is
      // passed as -1 and 443 stays 443. Absent ports stay null.
      final ApplicationPathFilter applicationPathFilter = new ApplicationPathFilter(
         protocol,
         srcOrServerIpv4Address,
         dstOrClientIpv4Address,
         (srcOrServerPort != null) ? srcOrServerPort.shortValue() : null,
         (dstPort != null) ? dstPort.shortValue() : null);
      // The omni link filter uses the same addresses, ports and protocol as the
      // ApplicationPathFilter. createEntityModelMap attaches it to omni-tagged devices as packet
      // inspection link info.
      final String omniLinkFilter = OmniHelperUtils.buildFilter(
         srcOrServerIpv4Address,
         dstOrClientIpv4Address,
         srcOrServerPort,
         dstPort,
         protocolEnum,
         biDir);

      // Every key not consumed above is translated into flex search terms here, so a single
      // unsupported extra key makes the whole request fail with IllegalArgumentException.
      final String flexSearchString = getPathFilterString(flowId, sitesManager);
      final String useAlertingThresholdsString = flowId.get("useAlertingThresholds");
      // Boolean.parseBoolean gives true only for the text true, in any letter case. An absent key
      // or any other value gives false, and segments and metrics are then built without an
      // alerting manager.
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
    * The instant string must be non-empty. Only a DateTimeParseException from Instant.parse is
    * mapped to ParseException, whose message names the parameter and the rejected text. The
    * accepted form is whatever ISO-8601 instant text Instant.parse accepts.
    */
   private static long parseInstantStringToEpochMillisOrThrowException(String instantString, String parameterName) throws IllegalArgumentException, ParseException {
      checkEmptyString(instantString, String.format("Invalid \"%s\" Parameter: The parameter cannot be null or empty", parameterName));
      checkEmptyString(parameterName);

      try {
         return Instant.parse(instantString).toEpochMilli();
      } catch (final DateTimeParseException e) {
         throw new ParseException(String.format("Invalid \"%s\" Parameter: Unable to parse \"%s\" as an ISO-8601 string",
            parameterName,
            instantString));
      }
   }

    /**
     * Holds the two lookups that getMonitorModelLookups builds once per request: the interfaces
     * configured as access ports, and the IPv4 subnet of every interface that has one. Both are
     * read while endpoint locations are registered and again when connectors are chosen.
     */
    @Immutable
    private static final class MonitorModelLookups {
        private final ImmutableSet<InterfaceId> accessPortInterfaces;
        private final ImmutableMap<InterfaceId, Ipv4Subnet> interfaceSubnetsMap;

        public MonitorModelLookups(ImmutableSet<InterfaceId> accessPortInterfaces, ImmutableMap<InterfaceId, Ipv4Subnet> interfaceSubnetsMap) {
            ValidationUtils.checkNull(accessPortInterfaces);
            ValidationUtils.checkNull(interfaceSubnetsMap);
            this.accessPortInterfaces = accessPortInterfaces;
            this.interfaceSubnetsMap = interfaceSubnetsMap;
        }

        public ImmutableSet<InterfaceId> getAccessPortInterfaces() {
            return accessPortInterfaces;
        }

        public ImmutableMap<InterfaceId, Ipv4Subnet> getInterfaceSubnetsMap() {
            return interfaceSubnetsMap;
        }
    }

    /**
     * Rethrows a failure from the parse as a ParseException whose message names the parameter and
     * the rejected text.
     */
    private static Ipv4Address parseIpv4StringOrThrowException(String ipAddressString, String parameterName) throws IllegalArgumentException, ParseException {
        // A null or empty address is rejected here, with a message naming the parameter, before
        // any parse is tried. Any exception from the parse itself is then reported as a
        // ParseException.
        ValidationUtils.checkEmptyString(ipAddressString, String.format("Invalid \"%s\" Parameter: The parameter cannot be null or empty", parameterName));
        ValidationUtils.checkEmptyString(parameterName);

        try {
            return Ipv4Address.parse(ipAddressString);
        } catch (Exception e) {
            throw new ParseException(String.format("Invalid \"%s\" Parameter: Unable to parse \"%s\" as an IPv4 address", parameterName, ipAddressString));
        }
    }

    /**
     * The protocol name must be non-empty. The lookup is called with true as its second argument.
     * An IllegalArgumentException from the lookup becomes a ParseException naming the protocol
     * parameter and the rejected text.
     */
    private static StandardIpProtocol parseProtocolStringOrThrowException(String protocolString) throws IllegalArgumentException, ParseException {
        ValidationUtils.checkEmptyString(protocolString,
                String.format("Invalid \"%s\" Parameter: The parameter cannot be null or empty", "protocol"));

        try {
            return StandardIpProtocol.getEnumForDisplayName(protocolString, true);
        } catch (IllegalArgumentException e) {
            throw new ParseException(String.format("Invalid \"%s\" Parameter: Unable to parse \"%s\" as a protocol", "protocol",
                    protocolString));
        }
    }

    /**
     * A null port string means the port was not supplied, and gives null. Text that is not an
     * integer, such as http, becomes a ParseException. An integer outside 0-65535, such as 70000,
     * becomes an IllegalArgumentException that leaves this method as is, because the catch only
     * takes NumberFormatException.
     */
    private static Integer parsePortStringOrThrowException(String portString, String parameterName) throws IllegalArgumentException, ParseException {
        ValidationUtils.checkEmptyString(parameterName);

        try {
            Integer port = (portString == null) ? null : Integer.parseInt(portString);

            if ((port != null) && !isValidPort(port)) {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: \"%s\" is not in the range 0-65535", parameterName, portString));
            }

            return port;
        } catch (NumberFormatException e) {
            throw new ParseException(String.format("Invalid \"%s\" Parameter: Unable to parse \"%s\" parameter as port", parameterName, portString));
        }
    }

    /**
     * Both bounds are inclusive: 0 and 65535 are valid, -1 and 65536 are not.
     */
    private static boolean isValidPort(int port) {
        return (port >= 0) && (port <= 65535);
    }

    /**
     * Builds the flex search string: the site clause first, unless performFullQuery is true, then
     * one filterPath=value term per remaining key, all joined with an ampersand. Keys in
     * FILTER_IGNORE_API_STRINGS are skipped. A null value, a key whose info element has no
     * preferred path, and a key that is neither an info element nor a known non-info-element key
     * each throw IllegalArgumentException. Terms follow flowId's entry iteration order.
     */
    private static String getPathFilterString(StringsMap flowId, SitesManager sitesManager) throws IllegalArgumentException {
        ValidationUtils.checkNull(flowId);
        ValidationUtils.checkNull(sitesManager);

        FlexNamingTree flexNamingTree = FlexNamingTrees.FLOW;
        String performFullQueryString = flowId.get("performFullQuery");
        // With performFullQuery true, srcSite and dstSite are neither checked against sitesManager
        // nor turned into a site clause, so the query is not limited to those sites.
        boolean performFullQuery = Boolean.parseBoolean(performFullQueryString);
        StringBuilder pathFilterString = new StringBuilder();

        if (!performFullQuery) {
            pathFilterString.append(getSiteFilterStringFromFlowId(flowId, sitesManager));
        }

        for (Map.Entry<String, String> entry : flowId.entrySet()) {
            String apiString = entry.getKey();

            if (FILTER_IGNORE_API_STRINGS.contains(apiString)) {
                continue;
            }

            String value = entry.getValue();

            if (value != null) {
                InfoElement<?> infoElement = TopologyFlowStrings.getInfoElementFromApiString(apiString);

                if (infoElement != null) {
                    String filterPath = flexNamingTree.getPreferredPathForInfoElement(infoElement);

                    if (filterPath != null) {
                        // The separator is added only when something precedes the term, so a
                        // string with no site clause starts directly with its first term, and a
                        // single term has no separator at all.
                        if (pathFilterString.length() > 0) {
                            pathFilterString.append(" & ");
                        }

                        // Values go through getQuotedStringIfContainsWhitespace before being
                        // appended, the same treatment the site names receive in
                        // getSiteFilterStringFromFlowId.
                        value = StringUtils.getQuotedStringIfContainsWhitespace(value);
                        pathFilterString.append(filterPath).append("=").append(value);
                    } else {
                        throw new IllegalArgumentException(String.format("Unsupported \"%s\" Parameter: Unable to create filter", apiString));
                    }
                } else if (!TopologyFlowStrings.isNonInfoElementApiString(apiString)) {
                    throw new IllegalArgumentException(String.format("Unsupported \"%s\" Parameter: Unable to create filter", apiString));
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: No value assigned", apiString));
            }
        }

        return pathFilterString.toString();
    }

    /**
     * Validates the optional srcSite and dstSite names against sitesManager and builds the site
     * clause. Both present gives (site=A | site=B), which matches either site. One present gives
     * site=A, and neither gives an empty clause. Empty strings count as absent. An unknown name
     * throws IllegalArgumentException naming the key and the value.
     */
    private static String getSiteFilterStringFromFlowId(StringsMap flowId, SitesManager sitesManager) throws IllegalArgumentException {
        ValidationUtils.checkNull(flowId);
        boolean hasSourceSiteName = false;
        String sourceSiteName = flowId.get("srcSite");

        if (!StringUtils.isNullOrEmptyString(sourceSiteName)) {
            if (!sitesManager.hasSiteByName(sourceSiteName)) {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: Non-existent site \"%s\".", "srcSite",
                        sourceSiteName));
            }

            hasSourceSiteName = true;
            sourceSiteName = StringUtils.getQuotedStringIfContainsWhitespace(sourceSiteName);
        }

        boolean hasDestinationSiteName = false;
        String destinationSiteName = flowId.get("dstSite");

        if (!StringUtils.isNullOrEmptyString(destinationSiteName)) {
            if (!sitesManager.hasSiteByName(destinationSiteName)) {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: Non-existent site \"%s\".", "dstSite",
                        destinationSiteName));
            }

            hasDestinationSiteName = true;
            destinationSiteName = StringUtils.getQuotedStringIfContainsWhitespace(destinationSiteName);
        }

        if (hasSourceSiteName && hasDestinationSiteName) {
            return "(site=" + sourceSiteName + " | site=" + destinationSiteName + ")";
        } else if (hasSourceSiteName) {
            return "site=" + sourceSiteName;
        } else if (hasDestinationSiteName) {
            return "site=" + destinationSiteName;
        } else {
            return "";
        }
    }

    /**
     * Without flowType, every supported type is returned. With it, the converter's result must be
     * one of SUPPORTED_FLOW_TYPES; a null result or any other type throws IllegalArgumentException
     * naming the rejected text. The result is always a frozen set holding either one type or all
     * of them.
     */
    private static ImmutableSet<FlowTechnologyType> getFlowTechnologyTypes(StringsMap flowId) throws IllegalArgumentException {
        ValidationUtils.checkNull(flowId);

        ImmutableSetBuilder<FlowTechnologyType> flowTechTypes = new ImmutableSetBuilder<>();
        String flowTechTypeOptionalParameterString = flowId.get("flowType");

        if (flowTechTypeOptionalParameterString != null) {
            FlowTypeParameter.FlowTypeNameConverter flowTypeConverter = new FlowTypeParameter.FlowTypeNameConverter();
            FlowTechnologyType flowTechTypeOptionalParameter = flowTypeConverter.convertInputToOutput(flowTechTypeOptionalParameterString);

            if ((flowTechTypeOptionalParameter == null) || !SUPPORTED_FLOW_TYPES.contains(flowTechTypeOptionalParameter)) {
                throw new IllegalArgumentException(String.format("Invalid \"%s\" Parameter: The \"%s\" type is invalid or unsupported",
                        "flowType", flowTechTypeOptionalParameterString));
            }

            flowTechTypes.add(flowTechTypeOptionalParameter);
        } else {
            flowTechTypes.addAll(SUPPORTED_FLOW_TYPES);
        }

        return flowTechTypes.freeze();
    }

    /**
     * Runs the per-device aggregation first. Only when at least one device produced data does it
     * fetch topology models, QoS usage, merged clouds, physical links and site names, and pass
     * everything to setupFlowPathSegmentsAndOrder. When there is nothing usable, for example
     * because every record lacked an interface name, the result has empty entity and segment
     * lists. The alerting manager is passed only when the request asked for thresholds; otherwise
     * null is passed.
     */
    private FlowPathSegmentsResult processPathQueryResults(FlowPathParameters flowPathParameters, List<FlexDataEntry> dataRecords,
                                                           FlexFlowOptionsManager flexFlowOptionsManager) {
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(dataRecords);
        ValidationUtils.checkNull(flexFlowOptionsManager);

        MonitorModelLookups mmLookups = getMonitorModelLookups();
        ImmutableSet<InterfaceId> accessPortInterfaces = mmLookups.getAccessPortInterfaces();
        ImmutableMap<InterfaceId, Ipv4Subnet> ifSubnetsMap = mmLookups.getInterfaceSubnetsMap();
        ImmutableMap<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap = processFlowPathDataRecords(dataRecords, flowPathParameters,
                flexFlowOptionsManager,
                accessPortInterfaces, ifSubnetsMap);

        if (!devicesFlowPathDataMap.isEmpty()) {
            List<DeviceSerial> deviceSerials = new ArrayList<>(devicesFlowPathDataMap.keySet());
            // Topology models are requested only for the devices that carried flow data, and the
            // username is passed to the lookup.
            List<SiteTopologyDeviceModel> deviceModels = topologyManager.getSiteTopologyDeviceModels(username, deviceSerials);
            ImmutableMap<DeviceSerial, TopologyEntityModel> deviceTopologyModelsMap = createEntityModelMap(flowPathParameters, deviceModels, devicesFlowPathDataMap);
            // Built here rather than in setupFlowPathSegmentsAndOrder, so that the static path
            // logic receives plain maps and never needs the config manager.
            ImmutableMap<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap = createMergedCloudSubnetMap();
            ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap = createInterfaceIdConnectionPairsMap();
            // Every configured site name is needed later, so that the renamed keys of repeated
            // site runs never equal the name of a real site.
            ImmutableSet<String> allSiteNames = sitesManager.getSites().stream().map(Site::getSiteName).collect(ImmutableCollectors.toImmutableSet());
            AlertingRegistrationManager alertingRegistrationManager = (flowPathParameters.isUseAlertingThresholds()) ? this.alertingRegistrationManager : null;

            return setupFlowPathSegmentsAndOrder(flowPathParameters, deviceTopologyModelsMap, devicesFlowPathDataMap, ifSubnetsMap, subnetMergedCloudsMap,
                    interfaceIdConnectionPairsMap, allSiteNames, alertingRegistrationManager);
        } else {
            return new FlowPathSegmentsResult(CollectionUtils.emptyImmutableList(), CollectionUtils.emptyImmutableList());
        }
    }

    /**
     * Looks up a cached SDA path-analysis report for this user and the request's time range
     * instead of querying devices. The flex search is tag=sda, extended with an ampersand and the
     * request's search when that is not blank, for example tag=sda & site=A. Rows under key 0 of
     * the cached top-N map are post-processed, given VN names, filtered by the
     * ApplicationPathFilter and rewrapped as entries. A cache miss, an empty map or any exception
     * gives an empty list; exceptions are logged as warnings.
     */
    private List<FlexDataEntry> getSdaFlows(FlowPathParameters pathParameters) {
        ValidationUtils.checkNull(pathParameters);

        Filter applicationPathFilter = pathParameters.getApplicationPathFilter();
        String flexSearchString = pathParameters.getFlexSearchString();
        String sdaFlexSearch = "tag=sda";

        if (!flexSearchString.isBlank()) {
            sdaFlexSearch += " & " + flexSearchString;
        }

        // The key fixes the user, all devices, all interfaces, byte sorting, combined direction,
        // the NETFLOW technology, no business hours, five-minute bins and the aggregation chart,
        // so only a report cached under exactly these values is found.
        FlowReportCacheKey sdaCacheKey = new FlowReportCacheKey(username, CollectionUtils.emptyImmutableSet(), ReportTypeDto.PATH_ANALYSIS_SDA,
                ReportingConstants.ALL_DEVICES_SERIAL, "All Interfaces", TotalDataSortBy.BYTE, "Inbound and Outbound Combined", pathParameters.getStartTime(),
                pathParameters.getEndTime(), sdaFlexSearch, FlowTechnologyType.NETFLOW, BusinessHoursRange.NONE, FlowBinDuration.FIVE_MINUTES,
                ChartType.AGGREGATION);

        try {
            NFTopAggregationGrabResult nfTopAggregationGrabResult = reportCacheManager.get(sdaCacheKey);

            if (nfTopAggregationGrabResult != null) {
                Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = nfTopAggregationGrabResult.getTopNFlexDataEntries();

                if (!topNFlexDataEntries.isEmpty()) {
                    List<FlexDataEntry> sankeyResult = topNFlexDataEntries.get(0);
                    List<FlexDataEntry> postProcessedResults = SdaSankeyProcessor.postProcessSankeyReportData(reportDefinition, SDA_DATA_RECORD_MERGER, sankeyResult);
                    // setVnName receives the records themselves, and the next stream reads those
                    // same records again, before the ApplicationPathFilter keeps only those of
                    // this conversation.
                    NFJobUtils.setVnName(postProcessedResults.stream().map(FlexDataEntry::getFlexDataRecord).collect(Collectors.toList()), vnNameResolver);

                    return postProcessedResults.stream().map(FlexDataEntry::getFlexDataRecord).filter(applicationPathFilter::accept).map(FlexDataEntryImpl::new)
                            .collect(Collectors.toList());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Error retrieving SDA data from cache manager.", e);
        }

        return Collections.emptyList();
    }

    /**
     * Walks every router in the monitor model that has an interface configuration. An interface is
     * an access port when its ifIndex, found by name in the router's interface map, is among the
     * configuration's access-port indexes; an interface without an index never counts as one. Each
     * interface whose subnet can be derived is mapped to that subnet. Routers without a
     * configuration contribute nothing.
     */
    private MonitorModelLookups getMonitorModelLookups() {
        ImmutableSetBuilder<InterfaceId> accessPortInterfaces = new ImmutableSetBuilder<>();
        ImmutableMapBuilder<InterfaceId, Ipv4Subnet> interfaceSubnetsMap = new ImmutableMapBuilder<>();
        // One settings object, built with true and no second value, serves the subnet lookup of
        // every interface below.
        SubnetOverrideSettings subnetOverrideSettings = new ImmutableSubnetOverrideSettings(true, null);

        for (RouterMonitorModel router : monitorModel.getRouters()) {
            InterfaceConfiguration ifConfig = router.getInterfaceConfiguration();

            if (ifConfig != null) {
                Set<Integer> accessPortIfIndexes = ifConfig.getAccessPortIndexes();
                InterfaceInfoMap ifInfoMap = router.getInterfaceInfoMap();

                for (InterfaceInfo ifInfo : ifInfoMap.values()) {
                    String interfaceName = ifInfo.getInterfaceName();
                    InterfaceId interfaceId = new InterfaceId(router.getSerial(), interfaceName);
                    Integer ifIndex = ifInfoMap.getIndexFromInterfaceName(interfaceName);

                    if ((ifIndex != null) && accessPortIfIndexes.contains(ifIndex)) {
                        accessPortInterfaces.add(interfaceId);
                    }

                    // The client-side TopologyUtils is named in full because an unqualified
                    // TopologyUtils in this class resolves to a class of this package, the one
                    // used for capacities, endpoint ids and segments.
                    Ipv4Subnet subnet = com.melritix.lanet.client.ui.topology.TopologyUtils.getSubnet(interfaceId, ifConfig, subnetOverrideSettings);

                    if (subnet != null) {
                        interfaceSubnetsMap.put(interfaceId, subnet);
                    }
                }
            }
        }

        return new MonitorModelLookups(accessPortInterfaces.freeze(), interfaceSubnetsMap.freeze());
    }

    /**
     * For one connector, the device interfaces attached to it, filled by
     * createFlowConnectorsDataMap. The inbound list holds the out interfaces of devices sending
     * into the connector; the outbound list holds the in interfaces of devices receiving from it.
     * The names describe the connector's side, which is why createConnectedFlowPathDataList reads
     * them crossed.
     */
    private static final class ConnectorInterfaces {
        private final List<InterfaceId> inboundInterfaceIds = new ArrayList<>();

        private final List<InterfaceId> outboundInterfaceIds = new ArrayList<>();

        public List<InterfaceId> getInboundInterfaceIds() {
            return inboundInterfaceIds;
        }

        public List<InterfaceId> getOutboundInterfaceIds() {
            return outboundInterfaceIds;
        }
    }

    /**
     * Works in two passes. The first groups records by exporting device: each record's in and out
     * interface names come from the INTERFACE_INDEX and OUTPUT_SNMP template fields, its endpoint
     * locations are registered, and it is added to both aggregates of its device. The second pass
     * sets interface attributes only after every location is known, because the endpoint-location
     * check needs the source and destination devices that registration produces. Records lacking
     * either interface name are skipped with a warning and affect nothing.
     */
    private ImmutableMap<DeviceSerial, DeviceAggregatedFlowPathData> processFlowPathDataRecords(List<FlexDataEntry> dataRecords,
                                                                                                FlowPathParameters flowPathParameters,
                                                                                                FlexFlowOptionsManager flexFlowOptionsManager,
                                                                                                Set<InterfaceId> accessPortInterfaces,
                                                                                                Map<InterfaceId, Ipv4Subnet> ifSubnetsMap) {

        ValidationUtils.checkNull(dataRecords);
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(flexFlowOptionsManager);
        ValidationUtils.checkNull(accessPortInterfaces);
        ValidationUtils.checkNull(ifSubnetsMap);

        // Map of: key = device, value = flows in/out info for each device
        final ImmutableMapBuilder<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap = new ImmutableMapBuilder<>();

        // Capacities map for INCOMING, computed once
        final Map<InterfaceEntityId, Long> ifInCapacitiesMap = TopologyUtils.getInterfaceCapacitiesMapInKbps(
                FlowSegmentDirection.IN, capacityService);

        // Capacities map for OUTGOING, computed once
        final Map<InterfaceEntityId, Long> ifOutCapacitiesMap = TopologyUtils.getInterfaceCapacitiesMapInKbps(
                FlowSegmentDirection.OUT, capacityService);

        // Gather the flow records associated to each device for the "IN" (upstream) and "OUT" (downstream) interfaces.
        for (FlexDataEntry flexDataEntry : dataRecords) {

            // Device
            DeviceSerial deviceSerial = flexDataEntry.getDeviceSerial();

            // Incoming interface index in the flow.
            InfoElement<?> infoElement = SnmpInfoElements.INTERFACE_INDEX;
            // Each field value carries the interface index as its raw value and the resolved
            // interface name as its object value; the casts below expect an Integer and a String
            // respectively.
            FlexFlowTemplateField field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
            FlexFlowFieldValue<?, ?> value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager,
                    portAssignmentsManager);
            Integer inInterfaceIndex = value != null ? (Integer) value.getRawValue() : null;
            String inInterfaceName = value != null ? (String) value.getObjectValue() : null;

            // Outgoing interface index in the flow.
            infoElement = SnmpInfoElements.OUTPUT_SNMP;
            field = flexFlowTemplateConfiguration.getFlexFlowTemplateField(infoElement.getId());
            value = FlexEntryUtil.getValueAt(field, flexDataEntry, flexFlowOptionsManager, portAssignmentsManager);
            Integer outInterfaceIndex = value != null ? (Integer) value.getRawValue() : null;
            String outInterfaceName = value != null ? (String) value.getObjectValue() : null;

            // Sanity
            if (inInterfaceName == null || outInterfaceName == null) {

                if (inInterfaceName == null) {
                    LOGGER.warn("Unable to get interface name for deviceSerial={}, ifIndex={}",
                            deviceSerial.getSerialString(), inInterfaceIndex);
                }

                if (outInterfaceName == null) {
                    LOGGER.warn("Unable to get interface name for deviceSerial={}, ifIndex={}",
                            deviceSerial.getSerialString(), outInterfaceIndex);
                }

                // A record with only one resolved interface is dropped entirely, including its
                // endpoint registration, because both InterfaceIds are needed for grouping.
                continue;
            }
            // Interfaces are identified by device and name, not by index, so the same interface
            // name on two devices gives two distinct ids.
            InterfaceId inInterfaceId = new InterfaceId(deviceSerial, inInterfaceName);
            InterfaceId outInterfaceId = new InterfaceId(deviceSerial, outInterfaceName);

            // Register potential endpoint locations.
            registerPotentialEndpointLocations(deviceSerial, inInterfaceIndex, outInterfaceIndex, inInterfaceId,
                    outInterfaceId, flexDataEntry, accessPortInterfaces, ifSubnetsMap);

            // Gather the flow records associated to each device for the "IN" and "OUT" interfaces.
            DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.computeIfAbsent(
                    deviceSerial, ds -> {

                        // Runs only for a device's first record: that record's in and out
                        // interfaces become the device's interfaces for the rest of the analysis.
                        // Later records with other interfaces are still added to the same
                        // aggregates. The live-wire flag and the site come from the device's
                        // user-defined entity properties.
                        boolean isLiveWire = OmniHelperUtils.isOmniTaggedDevice(ds, entityProperties);
                        String siteName = SiteHelperUtils.getSiteForDevice(ds, entityProperties);

                        return new DeviceAggregatedFlowPathData(inInterfaceId,
                                createAggregatedSegmentData(FlowSegmentDirection.IN, flexFlowOptionsManager,
                                        ifInCapacitiesMap, ifOutCapacitiesMap),
                                outInterfaceId,
                                createAggregatedSegmentData(FlowSegmentDirection.OUT, flexFlowOptionsManager,
                                        ifInCapacitiesMap, ifOutCapacitiesMap),
                                isLiveWire, siteName);
                    });

            // Every record feeds both aggregates. The two differ only in direction and in the
            // capacity map each was built with, so they summarize the same rows from the IN side
            // and the OUT side.
            deviceAggregatedFlowPathData.getInAggregatedSegmentData().add(flexDataEntry);
            deviceAggregatedFlowPathData.getOutAggregatedSegmentData().add(flexDataEntry);
        }

        // Provision interface attributes on each interface.
        DeviceSerial sourceIpDevice = getSourceIpDeviceSerial(flowPathParameters);
        // Both lookups use locations registered during the first pass. Either device is null when
        // its address was never seen at a device-local, subnet or access-port interface.
        DeviceSerial destinationIpDevice = getDestinationIpDeviceSerial(flowPathParameters);

        for (DeviceAggregatedFlowPathData deviceAggregatedFlowPathData : devicesFlowPathDataMap.values()) {

            // IN:
            InterfaceId inInterfaceId = deviceAggregatedFlowPathData.getInInterfaceId();
            // The IN interface counts as an endpoint location only on the source device, and the
            // OUT interface only on the destination device.
            InterfaceAttributes inInterfaceAttributes = getInterfaceAttributes(inInterfaceId, InterfaceDirection.IN,
                    sourceIpDevice,
                    destinationIpDevice,
                    deviceAggregatedFlowPathData.isLiveWire(),
                    deviceAggregatedFlowPathData.getSiteName());

            deviceAggregatedFlowPathData.setInInterfaceAttributes(inInterfaceAttributes);

            // OUT:
            InterfaceId outInterfaceId = deviceAggregatedFlowPathData.getOutInterfaceId();
            InterfaceAttributes outInterfaceAttributes = getInterfaceAttributes(outInterfaceId, InterfaceDirection.OUT,
                    sourceIpDevice,
                    destinationIpDevice,
                    deviceAggregatedFlowPathData.isLiveWire(),
                    deviceAggregatedFlowPathData.getSiteName());

            deviceAggregatedFlowPathData.setOutInterfaceAttributes(outInterfaceAttributes);
        }

        return devicesFlowPathDataMap.freeze();
    }

    /**
     * Each call makes a new FlexIntervalData of the report definition's type, so the IN and OUT
     * aggregates of one device never share interval state. Only the capacity map depends on the
     * direction: inbound capacities for IN, outbound for OUT.
     */
    private AggregatedSegmentData createAggregatedSegmentData(FlowSegmentDirection flowSegmentDirection,
                                                              FlexFlowOptionsManager flexFlowOptionsManager,
                                                              Map<InterfaceEntityId, Long> ifInCapacitiesMap,
                                                              Map<InterfaceEntityId, Long> ifOutCapacitiesMap) {

        ValidationUtils.checkNull(flowSegmentDirection);
        ValidationUtils.checkNull(flexFlowOptionsManager);
        ValidationUtils.checkNull(ifInCapacitiesMap);
        ValidationUtils.checkNull(ifOutCapacitiesMap);

        FlexIntervalData flexIntervalData =
                flexIntervalDataInstanceFactory.makeNew(reportDefinition.getFlexIntervalDataType(), false);

        Map<InterfaceEntityId, Long> ifCapacitiesMap = (flowSegmentDirection == FlowSegmentDirection.IN)
                ? ifInCapacitiesMap
                : ifOutCapacitiesMap;

        return new AggregatedSegmentData(flowSegmentDirection, flexIntervalData, flexFlowTemplateConfiguration,
                flexFlowOptionsManager, portAssignmentsManager, ifCapacitiesMap);
    }

    /**
     * Looks up the INPUT service policy of the device's in interface; the result is null when the
     * monitor model has none for it.
     */
    private QosStringAttribute getInQoSPolicy(FlowDeviceInterfaceIds flowDeviceInterfaceIds) {
        ValidationUtils.checkNull(flowDeviceInterfaceIds);

        return getQoSPolicyName(flowDeviceInterfaceIds.getInInterfaceId(),
                com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT);
    }

    /**
     * Looks up the OUTPUT service policy of the device's out interface; the result is null when
     * there is none.
     */
    private QosStringAttribute getOutQoSPolicy(FlowDeviceInterfaceIds flowDeviceInterfaceIds) {
        return getQoSPolicyName(flowDeviceInterfaceIds.getOutInterfaceId(),
                com.melritix.lanet.commons.domain.device.InterfaceDirection.OUTPUT);
    }

    /**
     * The category follows the direction: INPUT gives IN_QOS_POLICY and any other direction gives
     * OUT_QOS_POLICY. A null interface, or an interface with no service policy in the monitor
     * model, gives null rather than an attribute, and createEntityModelMap stores that null as is.
     */
    private QosStringAttribute getQoSPolicyName(InterfaceId interfaceId,
                                                com.melritix.lanet.commons.domain.device.InterfaceDirection interfaceDirection) {
        ValidationUtils.checkNull(interfaceDirection);

        QosStringAttribute.QosStringAttributeCategory category = interfaceDirection.equals(
                com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT)
                ? QosStringAttribute.QosStringAttributeCategory.IN_QOS_POLICY
                : QosStringAttribute.QosStringAttributeCategory.OUT_QOS_POLICY;

        if (interfaceId != null) {

            ServicePolicyMonitorModel servicePolicy
                    = monitorModel.getServicePolicy(interfaceId.getDeviceSerial(), interfaceId.getInterfaceName(),
                    interfaceDirection);

            if (servicePolicy != null) {
                String policyName = servicePolicy.getName();
                return new QosStringAttribute(category, policyName);
            }
        }

        return null;
    }

    /**
     * Sets up the flow path segments and the ordered entities along the path.
     */
    protected static FlowPathSegmentsResult setupFlowPathSegmentsAndOrder(FlowPathParameters flowPathParameters,
                                                                          ImmutableMap<DeviceSerial, TopologyEntityModel> deviceTopologyModelsMap,
                                                                          ImmutableMap<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
                                                                          ImmutableMap<InterfaceId, Ipv4Subnet> ifSubnetsMap,
                                                                          ImmutableMap<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
                                                                          ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap,
                                                                          ImmutableSet<String> allSiteNames,
                                                                          AlertingRegistrationManager alertingRegistrationManager) {

        // alertingRegistrationManager is the only argument allowed to be null; it is just passed
        // on to segment creation. The steps depend on their order: connector paths feed the device
        // ordering, the ordering feeds site mapping, and the provider manager starts empty and is
        // filled only inside createFlowPathSegments. createOrderedEntities must therefore come
        // after it, or no provider entities would appear.
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(deviceTopologyModelsMap);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        ValidationUtils.checkNull(allSiteNames);

        //
        // Create the connected flow paths.
        //

        List<FlowConnectorPath> connectedFlowPathDataList = createConnectedFlowPathDataList(flowPathParameters,
                devicesFlowPathDataMap, ifSubnetsMap, subnetMergedCloudsMap, interfaceIdConnectionPairsMap);

        //
        // Create the ordered device connections.
        //
        // Note: also merge the disconnected data paths using the site names.

        List<DeviceConnectedAggregatedFlowPathsData> orderedDeviceConnections
                = createOrderedDeviceConnections(connectedFlowPathDataList, devicesFlowPathDataMap,
                interfaceIdConnectionPairsMap, allSiteNames);

        // Manager for site's service providers.
        SitesServiceProviderInstanceManager sitesServiceProviderInstanceManager
                = new SitesServiceProviderInstanceManager();

        // Create site mapping information.
        SiteMappingInfo siteMappingInfo = createSiteMappingInfo(orderedDeviceConnections);

        //
        // Create the flow path segments.
        //

        List<FlowSegment> flowSegments = createFlowPathSegments(flowPathParameters, deviceTopologyModelsMap,
                devicesFlowPathDataMap, orderedDeviceConnections, connectedFlowPathDataList, alertingRegistrationManager,
                sitesServiceProviderInstanceManager, siteMappingInfo);

        //
        // Create the list of ordered entities.
        //

        ImmutableList<TopologyEntityModel> entities = createOrderedEntities(deviceTopologyModelsMap,
                orderedDeviceConnections, sitesServiceProviderInstanceManager, siteMappingInfo);

        return new FlowPathSegmentsResult(entities, flowSegments);
    }

    /**
     * Turns the per-connector interface lists into FlowConnectorPath records. Each path is
     * directed from a device's OUT interface, through one connector, into another device's IN
     * interface, with a null end when only one side is known. With senders S1 and S2, receivers R1
     * and R2, and no shared interface, all four pairs S1-R1, S1-R2, S2-R1 and S2-R2 are produced.
     * A connector seen from one side gives one half-open path per interface; one with no
     * interfaces gives none.
     */
    private static List<FlowConnectorPath> createConnectedFlowPathDataList(FlowPathParameters flowPathParameters,
                                                                           Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
                                                                           Map<InterfaceId, Ipv4Subnet> ifSubnetsMap,
                                                                           Map<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
                                                                           Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {

        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);

        //
        // Step #1: Create the flow connectors data map.
        //

        Map<FlowConnector<?>, ConnectorInterfaces> flowConnectorsDataMap
                = createFlowConnectorsDataMap(devicesFlowPathDataMap, ifSubnetsMap, subnetMergedCloudsMap,
                interfaceIdConnectionPairsMap);

        //
        // Step #2: Create the connected flow paths.
        //

        List<FlowConnectorPath> flowConnectorPaths = new ArrayList<>();

        for (Map.Entry<FlowConnector<?>, ConnectorInterfaces> entry : flowConnectorsDataMap.entrySet()) {

            FlowConnector<?> flowConnector = entry.getKey();
            ConnectorInterfaces connectorInterfaces = entry.getValue();

            // Extract the interfaces (either incoming or outgoing).
            List<InterfaceId> inInterfaceIds = connectorInterfaces.getOutboundInterfaceIds();
            List<InterfaceId> outInterfaceIds = connectorInterfaces.getInboundInterfaceIds();

            //
            // Multiple possibilities below: pick intersection of IN and OUT interfaces, or just IN, or just OUT...
            //

            if ((!inInterfaceIds.isEmpty()) && (!outInterfaceIds.isEmpty())) {

                // Extract intersection
                List<InterfaceId> inAndOutInterfaceIds = new ArrayList<>(CollectionUtils.setIntersection(
                        inInterfaceIds, outInterfaceIds));

                // Create the flow paths for the connector and classify them (in/out).
                if (!inAndOutInterfaceIds.isEmpty()) {

                    List<InterfaceId> inAndOutInterfaceIdsList = new ArrayList<>(inAndOutInterfaceIds);

                    // Create connector paths.
                    for (int index = 0; index + 1 < inAndOutInterfaceIdsList.size(); ++index) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector,
                                inAndOutInterfaceIdsList.get(index), inAndOutInterfaceIdsList.get(index + 1)));
                    }

                    // Remaining

                    InterfaceId inInAndOutInterfaceId = inAndOutInterfaceIdsList.get(0);
                    // The first shared interface receives from every sender that is not shared,
                    // and the last shared interface feeds every receiver that is not shared. With
                    // one shared interface X, a sender S and a receiver R, this gives S-X and X-R.
                    InterfaceId outInAndOutInterfaceId = inAndOutInterfaceIdsList.get(inAndOutInterfaceIdsList.size()
                            - 1);

                    Set<InterfaceId> remainingOutInterfaceIds = CollectionUtils.setDifference(outInterfaceIds,
                            inAndOutInterfaceIds);

                    for (InterfaceId outInterfaceId : remainingOutInterfaceIds) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector, outInterfaceId,
                                inInAndOutInterfaceId));
                    }

                    Set<InterfaceId> remainingInInterfaceIds = CollectionUtils.setDifference(inInterfaceIds,
                            inAndOutInterfaceIds);

                    for (InterfaceId inInterfaceId : remainingInInterfaceIds) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector, outInAndOutInterfaceId,
                                inInterfaceId));
                    }
                } else {
                    // Create all the combinations of the (out, in) flow paths.
                    for (InterfaceId inInterfaceId : inInterfaceIds) {
                        for (InterfaceId outInterfaceId : outInterfaceIds) {
                            flowConnectorPaths.add(new FlowConnectorPath(flowConnector, outInterfaceId, inInterfaceId));
                        }
                    }
                }
            } else {
                //
                // Either inbound or outbound, or both empty.
                //

                if (!inInterfaceIds.isEmpty()) {

                    for (InterfaceId inInterfaceId : inInterfaceIds) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector, null, inInterfaceId));
                    }
                } else if (!outInterfaceIds.isEmpty()) {

                    for (InterfaceId outInterfaceId : outInterfaceIds) {
                        flowConnectorPaths.add(new FlowConnectorPath(flowConnector, outInterfaceId, null));
                    }
                }

                // If both empty, don't create path.

            }
        }

        return flowConnectorPaths;
    }

    /**
     * Builds the one ordered device list for the flow in four stages: per-device connection
     * records, connected fragments, fragments merged through their next or previous device, and
     * finally site-grouped merging. Devices that no path touches still appear, as one-device
     * fragments.
     */
    private static List<DeviceConnectedAggregatedFlowPathsData> createOrderedDeviceConnections(
            List<FlowConnectorPath> flowConnectorPathList,
            Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap,
            ImmutableSet<String> allSiteNames) {

        ValidationUtils.checkNull(flowConnectorPathList);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        ValidationUtils.checkNull(allSiteNames);

        // Map holding the (multiple) connections that each flow device has.

        Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData> deviceConnectedMap
                = createDeviceConnectedMap(flowConnectorPathList, devicesFlowPathDataMap, interfaceIdConnectionPairsMap);

        // Create the list of list of device flow connections that are connected.

        List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsList
                = createConnectedPathsList(deviceConnectedMap, interfaceIdConnectionPairsMap);

        //
        // Merge disconnected device paths using the site names
        //

        connectedPathsList = mergeDisconnectedPaths(connectedPathsList, allSiteNames);

        // The site-merged list returned here is the device order used for site mapping, for
        // segments and for the entity list.
        return createdOrderedDeviceConnectionsAfterMergingSiteDevices(connectedPathsList, allSiteNames);

    }

    
    /**
     * Indexes every complete path on both of its devices. The sender records it under the
     * receiver's serial and the receiver's in interface; the receiver records it under the
     * sender's serial and the sender's out interface. A half-open path only creates the builder of
     * its known device. Every device in devicesFlowPathDataMap ends up with an entry, and
     * unconnected ones have empty maps. The lambdas can count on devicesFlowPathDataMap.get
     * finding the device, since every interface in the paths came from that map's entries.
     */
    private static Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData> createDeviceConnectedMap(
            List<FlowConnectorPath> flowConnectorPathList, Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {

        ValidationUtils.checkNull(flowConnectorPathList);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);

        final Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder> deviceConnectedMapBuilder = new HashMap<>();
        // One set serves every builder, so each entry can tell whether the far end of a known
        // physical link is itself a device on the path.
        final ImmutableSet<DeviceSerial> allPathDeviceSerials = CollectionUtils.toImmutableSet(devicesFlowPathDataMap.keySet());

        for (final FlowConnectorPath flowConnectorPath : flowConnectorPathList) {

            // outInterfaceId is the 'from' (source)
            final InterfaceId outInterfaceId = flowConnectorPath.getOutInterfaceId();
            final InterfaceId inInterfaceId = flowConnectorPath.getInInterfaceId();

            if (outInterfaceId != null) {

                // If it doesn't exist in a map, create it associated with the device serial
                final DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder outDeviceConnectedAggregatedFlowPathsData = deviceConnectedMapBuilder.computeIfAbsent(
                        outInterfaceId.getDeviceSerial(), (outDeviceSerial) -> {

                            final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.get(outDeviceSerial);

                            return new DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder(
                                    deviceAggregatedFlowPathData,
                                    allPathDeviceSerials,
                                    interfaceIdConnectionPairsMap
                            );
                        });

                // The connection maps are filled only for complete paths, so every stored path has
                // both interfaces set. compareTo and createConnectedPathsList rely on this when
                // they read both ends without null checks.
                if (inInterfaceId != null) {
                    outDeviceConnectedAggregatedFlowPathsData
                            .getDeviceConnectionsMap().put(inInterfaceId.getDeviceSerial(), flowConnectorPath);
                    outDeviceConnectedAggregatedFlowPathsData
                            .getOutInterfacesConnectedMap().put(inInterfaceId, flowConnectorPath);
                }
            }

            if (inInterfaceId != null) {

                final DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder inDeviceConnectedAggregatedFlowPathsData = deviceConnectedMapBuilder.computeIfAbsent(
                        inInterfaceId.getDeviceSerial(), (inDeviceSerial) -> {

                            final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.get(inDeviceSerial);

                            return new DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder(
                                    deviceAggregatedFlowPathData,
                                    allPathDeviceSerials,
                                    interfaceIdConnectionPairsMap
                            );
                        });

                if (outInterfaceId != null) {
                    inDeviceConnectedAggregatedFlowPathsData
                            .getDeviceConnectionsMap().put(outInterfaceId.getDeviceSerial(), flowConnectorPath);
                    inDeviceConnectedAggregatedFlowPathsData
                            .getInInterfacesConnectedMap().put(outInterfaceId, flowConnectorPath);
                }
            }
        }

        // map the remaining devices, disconnected in this map
        final Set<DeviceSerial> disconnectedDevices = CollectionUtils.setDifference(devicesFlowPathDataMap.keySet(), deviceConnectedMapBuilder.keySet());
        // Devices with no path still need an entry, or createConnectedPathsList, which seeds only
        // from this map's keys, would leave them out of the ordered result and the entity list.
        for (DeviceSerial disconnectedDevice : disconnectedDevices) {

            final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.get(disconnectedDevice);
            final DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder deviceConnectedAggregatedFlowPathsData = new DeviceConnectedAggregatedFlowPathsData.DeviceConnectedAggregatedFlowPathsDataBuilder(
                            deviceAggregatedFlowPathData,
                            allPathDeviceSerials,
                            interfaceIdConnectionPairsMap
                    );

            deviceConnectedMapBuilder.put(disconnectedDevice, deviceConnectedAggregatedFlowPathsData);
        }

        // transform builders to objects
        Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData> deviceConnectedMap = deviceConnectedMapBuilder.entrySet().stream()
                .collect(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                entry -> entry.getValue().build()
                        )
                );

        return deviceConnectedMap;
    }

    /**
     * Partitions all devices into chains. Each pass takes an unprocessed seed, walks backwards to
     * the devices that feed it and forwards to the devices it feeds, prepending and appending as
     * it goes. Every device reached is marked processed, so each device lands in exactly one
     * chain. A direct path from the connection maps is preferred; only when none leads to an
     * unprocessed device is the physical link on the current device's in or out interface tried.
     * Example: paths A-B and B-C with seed B give the chain A, B, C.
     */
    private static List<ConnectedDeviceConnectedAggregatedFlowPathsData> createConnectedPathsList(Map<DeviceSerial, DeviceConnectedAggregatedFlowPathsData> deviceConnectedMap,
                                                                       ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {

        ValidationUtils.checkNull(deviceConnectedMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);

        final List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsList = new ArrayList<>();

        final List<DeviceSerial> deviceSerials = new ArrayList<>(deviceConnectedMap.keySet());
        Set<DeviceSerial> processedDevices = new HashSet<>();
        // the iterator is recreated on each pass because linked devices are removed from the list inside the loop
        for (Iterator<DeviceSerial> iterator = deviceSerials.iterator(); iterator.hasNext(); iterator = deviceSerials.iterator()) {

            // Each pass consumes the list's current first device; devices chained during an
            // earlier pass have already been removed from the list and never seed a chain.
            final DeviceSerial deviceSerial = iterator.next();
            iterator.remove();

            DeviceConnectedAggregatedFlowPathsData deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(deviceSerial);
            processedDevices.add(deviceSerial);

            final List<DeviceConnectedAggregatedFlowPathsData> pathFragment = new ArrayList<>();
            pathFragment.add(deviceConnectedAggregatedFlowPathsData);
            DeviceSerial previousDevice, currentDevice = deviceSerial;

            do {
                // Reset each round, so the walk ends as soon as neither a path nor a link leads to
                // an unprocessed device.
                previousDevice = null;

                // link to an unprocessed device feeding one of this device's in interfaces
                for (FlowConnectorPath flowConnectorPath : deviceConnectedAggregatedFlowPathsData.getInInterfacesConnectedMap().values()) {

                    final InterfaceId outInterfaceId = flowConnectorPath.getOutInterfaceId();
                    // Every value of the incoming map is a complete path, so its out interface is
                    // non-null; the first sender that is not yet processed is taken.
                    if (!processedDevices.contains(outInterfaceId.getDeviceSerial())) {
                        previousDevice = outInterfaceId.getDeviceSerial();
                        break;
                    }
                }
                if (previousDevice == null) {

                    // otherwise fall back to the known inter-device interface connections
                    deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(currentDevice);
                    final InterfaceId inInterfaceId = deviceConnectedAggregatedFlowPathsData.getInInterfaceId();
                    final InterDeviceInterfaceIdConnection interDeviceInterfaceIdConnection = interfaceIdConnectionPairsMap.get(inInterfaceId);
                    if (interDeviceInterfaceIdConnection != null) {
                        final DeviceSerial deviceSerial1 = interDeviceInterfaceIdConnection.getInterface1().getDeviceSerial();
                        final DeviceSerial deviceSerial2 = interDeviceInterfaceIdConnection.getInterface2().getDeviceSerial();
                        if (!processedDevices.contains(deviceSerial2) && currentDevice.equals(deviceSerial1) && deviceConnectedMap.containsKey(deviceSerial2)) {
                            previousDevice = deviceSerial2;
                        }
                        else if (!processedDevices.contains(deviceSerial1) && currentDevice.equals(deviceSerial2) && deviceConnectedMap.containsKey(deviceSerial1)) {
                            previousDevice = deviceSerial1;
                        }
                    }
                }

                if (previousDevice != null) {
                    processedDevices.add(previousDevice);
                    // Removing the chained device from the pending list keeps it from seeding
                    // another chain later.
                    deviceSerials.remove(previousDevice);
                    deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(previousDevice);
                    pathFragment.add(0, deviceConnectedAggregatedFlowPathsData);
                }
                currentDevice = previousDevice;

            } while (currentDevice != null);

            // Now find the next ones from the current source

            deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(deviceSerial);

            DeviceSerial nextDevice;
            currentDevice = deviceSerial;
            do {
                nextDevice = null;

                for (FlowConnectorPath flowConnectorPath : deviceConnectedAggregatedFlowPathsData.getOutInterfacesConnectedMap().values()) {

                    final InterfaceId inInterfaceId = flowConnectorPath.getInInterfaceId();
                    if (!processedDevices.contains(inInterfaceId.getDeviceSerial())) {
                        nextDevice = inInterfaceId.getDeviceSerial();
                        break;
                    }
                }
                if (nextDevice == null) {

                    // otherwise fall back to the known inter-device interface connections
                    deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(currentDevice);
                    final InterfaceId outInterfaceId = deviceConnectedAggregatedFlowPathsData.getOutInterfaceId();
                    final InterDeviceInterfaceIdConnection interDeviceInterfaceIdConnection = interfaceIdConnectionPairsMap.get(outInterfaceId);
                    if (interDeviceInterfaceIdConnection != null) {
                        final DeviceSerial deviceSerial1 = interDeviceInterfaceIdConnection.getInterface1().getDeviceSerial();
                        final DeviceSerial deviceSerial2 = interDeviceInterfaceIdConnection.getInterface2().getDeviceSerial();
                        if (currentDevice.equals(deviceSerial1) && deviceConnectedMap.containsKey(deviceSerial2) && !processedDevices.contains(deviceSerial2)) {
                            nextDevice = interDeviceInterfaceIdConnection.getInterface2().getDeviceSerial();
                        }
                        else if (currentDevice.equals(deviceSerial2) && deviceConnectedMap.containsKey(deviceSerial1) && !processedDevices.contains(deviceSerial1)) {
                            nextDevice = deviceSerial1;
                        }
                    }
                }

                if (nextDevice != null) {
                    processedDevices.add(nextDevice);
                    deviceSerials.remove(nextDevice);
                    deviceConnectedAggregatedFlowPathsData = deviceConnectedMap.get(nextDevice);
                    pathFragment.add(deviceConnectedAggregatedFlowPathsData);
                }
                currentDevice = nextDevice;

            } while (currentDevice != null);

            // A chain of a single device is kept as well; mergeDisconnectedPaths and the site
            // grouping decide where it ends up.
            connectedPathsList.add(new ConnectedDeviceConnectedAggregatedFlowPathsData(pathFragment));
        }

        return connectedPathsList;
    }

    // Merges path fragments whose single next or previous device appears in another fragment
    private static List<ConnectedDeviceConnectedAggregatedFlowPathsData> mergeDisconnectedPaths(List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsList,
                                                                                                ImmutableSet<String> allSiteNames) {

        // With one fragment or none, the list is returned as is. Otherwise each round removes the
        // head fragment, absorbs every other fragment whose only next device (or, failing that,
        // whose only previous device) is inside it, and puts the grown head back at the end.
        // Rounds are capped at the starting fragment count, so fragments that never connect
        // survive. Example: head A, B and a fragment C whose single next device is A; A is at
        // index 0, so C is inserted there, giving C, A, B.
        ValidationUtils.checkNull(connectedPathsList);

        if (connectedPathsList.size() <= 1) {
            return connectedPathsList;
        }

        // The caller's list is not modified; a copy is reshaped instead.
        final List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsListToProcess = new ArrayList<>(connectedPathsList);

        // Try to merge paths
        int maxIterations = connectedPathsListToProcess.size(); // ensure finite iterations

        // With n fragments, at most n rounds run, and the loop stops early once a single fragment
        // is left.
        for (int iteration = 1; connectedPathsListToProcess.size() > 1 && iteration <= maxIterations; iteration++) {
            ConnectedDeviceConnectedAggregatedFlowPathsData connectedPathsToMergeInto = connectedPathsListToProcess.remove(0);

            final Iterator<ConnectedDeviceConnectedAggregatedFlowPathsData> iterator = connectedPathsListToProcess.iterator();
            while (iterator.hasNext()) {

                final ConnectedDeviceConnectedAggregatedFlowPathsData connectedPathsToMerge = iterator.next();

                final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupedConnectedPathsToMergeMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(connectedPathsToMerge, allSiteNames);

                // Look for a connection with the next device only if there is exactly one
                Set<DeviceSerial> nextDeviceSerials;
                // A fragment with exactly one next device always ends its turn through the
                // continue below, whether or not it matched. The previous-device direction is
                // therefore tried only for fragments with zero or several next devices.
                if ((nextDeviceSerials = connectedPathsToMerge.getNextDeviceSerials()).size() == 1) {

                    final DeviceSerial nextDeviceSerial = nextDeviceSerials.iterator().next();
                    final int index = connectedPathsToMergeInto.indexOf(nextDeviceSerial);
                    if (index != -1) { // found a match

                        // Removal goes through the iterator because the list is still being
                        // iterated.
                        iterator.remove();

                        // there are sites to be grouped
                        if (index > 0 && siteGroupedConnectedPathsToMergeMap.size() > 1) {
                            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupedConnectedPathsToMergeIntoMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(connectedPathsToMergeInto, allSiteNames);
                            connectedPathsToMergeInto = mergeSiteGroupedConnectedDeviceFlowPathsMaps(siteGroupedConnectedPathsToMergeMap, siteGroupedConnectedPathsToMergeIntoMap);
                        }
                        else {
                            // Inserting at the index puts the whole fragment just before the
                            // device it feeds.
                            connectedPathsToMergeInto.getDeviceConnectedFlowPathsList().addAll(index, connectedPathsToMerge.getDeviceConnectedFlowPathsList());
                        }
                    }
                    continue;
                }

                // try the other direction
                Set<DeviceSerial> previousDeviceSerials;
                if ((previousDeviceSerials = connectedPathsToMerge.getPreviousDeviceSerials()).size() == 1) {

                    final DeviceSerial previousDeviceSerial = previousDeviceSerials.iterator().next();
                    int index = connectedPathsToMergeInto.indexOf(previousDeviceSerial);
                    if (index != -1) { // found a match

                        iterator.remove();

                        // there are sites to be grouped
                        if ((index < connectedPathsToMergeInto.getDeviceConnectedFlowPathsList().size() - 1) && siteGroupedConnectedPathsToMergeMap.size() > 1) {
                            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupedConnectedPathsToMergeIntoMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(connectedPathsToMergeInto, allSiteNames);
                            connectedPathsToMergeInto = mergeSiteGroupedConnectedDeviceFlowPathsMaps(siteGroupedConnectedPathsToMergeIntoMap, siteGroupedConnectedPathsToMergeMap);
                        }
                        else {
                            connectedPathsToMergeInto.getDeviceConnectedFlowPathsList().addAll(index+1, connectedPathsToMerge.getDeviceConnectedFlowPathsList());
                        }
                        continue;
                    }
                }
            }

            // Add the merged path back to the list for the next iteration
            connectedPathsListToProcess.add(connectedPathsToMergeInto);
        }

        return connectedPathsListToProcess;
    }

    /**
     * Produces the final device order. Each fragment is split into consecutive site runs.
     * Fragments with several runs are kept as multi-site groups. Single-run fragments join the
     * first group holding their site, merged with that run, or else become a group of their own.
     * With no multi-site group at all, single-run fragments are merged per site into one group.
     * The groups are then merged in turn, each site's devices sorted, and the flattened list is
     * returned; an empty input gives an empty list.
     */
    private static List<DeviceConnectedAggregatedFlowPathsData> createdOrderedDeviceConnectionsAfterMergingSiteDevices(List<ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsList,
                                                                                                   ImmutableSet<String> allSiteNames) {
        ValidationUtils.checkNull(connectedPathsList);
        ValidationUtils.checkNull(allSiteNames);

        // transform into a Map whose values are devices grouped by site, ordered according to allSiteNames

        List<LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData>> multiSiteGroupFlowPaths = new ArrayList<>();
        final List<LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData>> singleSiteGroupFlowPaths = new ArrayList<>();

        for (ConnectedDeviceConnectedAggregatedFlowPathsData connectedPaths : connectedPathsList) {

            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(connectedPaths, allSiteNames);
            if (connectedPathsMap.size() > 1) {
                multiSiteGroupFlowPaths.add(connectedPathsMap);
            }
            else {
                singleSiteGroupFlowPaths.add(connectedPathsMap);
            }
        }

        // Both kinds exist: one-site fragments are folded into the multi-site groups where
        // possible. A group appended during this loop is itself a candidate for later one-site
        // fragments.
        if (!singleSiteGroupFlowPaths.isEmpty() && !multiSiteGroupFlowPaths.isEmpty()) {

            for (LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> singleSiteGroupFlowPathMap : singleSiteGroupFlowPaths) {
                for (Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteEntry : singleSiteGroupFlowPathMap.entrySet()) {
                    final String siteName = siteEntry.getKey();
                    boolean merged = false;

                    // Try to merge the path with any existing multi-site path
                    for (LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> multiSiteGroupFlowPathMap : multiSiteGroupFlowPaths) {

                        if (!singleSiteGroupFlowPathMap.containsKey(siteName)) {
                            continue;
                        }
                        final ConnectedDeviceConnectedAggregatedFlowPathsData siteInMultiSiteDevicePath = multiSiteGroupFlowPathMap.get(siteName);

                        if (siteInMultiSiteDevicePath != null) {
                            merged = true;
                            final ConnectedDeviceConnectedAggregatedFlowPathsData siteDataPathsToMerge = siteEntry.getValue();
                            siteInMultiSiteDevicePath.merge(siteDataPathsToMerge);
                            break;
                        }
                    }

                    // If no such path exists, add the single-site group path to the multi-site group paths
                    if (!merged) {
                        multiSiteGroupFlowPaths.add(singleSiteGroupFlowPathMap);
                    }
                }
            }
        } else if (!singleSiteGroupFlowPaths.isEmpty()) {

            // Only one-site fragments: runs with the same site name are merged, keeping the order
            // in which names first appear, and together they form a single group.
            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> mergedSingleSiteGroupFlowPaths = new LinkedHashMap<>();

            for (LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> singleSiteGroupFlowPathMap : singleSiteGroupFlowPaths) {

                for (Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> entry : singleSiteGroupFlowPathMap.entrySet()) {
                    final String siteName = entry.getKey();
                    final ConnectedDeviceConnectedAggregatedFlowPathsData connectedFlowPaths = entry.getValue();
                    mergedSingleSiteGroupFlowPaths.compute(siteName, (k,v) -> {
                        if (v != null) {
                            v.merge(connectedFlowPaths);
                            return v;
                        }
                        return connectedFlowPaths;
                    });
                }
            }
            multiSiteGroupFlowPaths = Collections.singletonList(mergedSingleSiteGroupFlowPaths);
        }

        // flatten Map of relationships inside all sites, into a List

        ConnectedDeviceConnectedAggregatedFlowPathsData flattenedMultiSiteFlowPaths = new ConnectedDeviceConnectedAggregatedFlowPathsData();
        for (LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> multiSiteGroupFlowPathMap : multiSiteGroupFlowPaths) {

            final LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> mergedMultiSiteGroupFlowPathMap = convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(flattenedMultiSiteFlowPaths, allSiteNames);
            flattenedMultiSiteFlowPaths = mergeSiteGroupedConnectedDeviceFlowPathsMaps(mergedMultiSiteGroupFlowPathMap, multiSiteGroupFlowPathMap);
        }
        return flattenedMultiSiteFlowPaths.getDeviceConnectedFlowPathsList();
    }
    
    /**
     * Represents a site instance, a site repeated more than once on the same flow path.
     */
    @Immutable
    private static class SiteInstanceId {
        /**
         * Instance numbers start at 1 for the first run of a site along a path and go up by one
         * for each later run of the same site.
         */
        private final String siteName;
        private final int instance;
        
        /**
         * The site name must be non-empty; the instance number is not checked.
         */
        public SiteInstanceId(String siteName, int instance) {
            ValidationUtils.checkEmptyString(siteName);
            this.siteName = siteName;
            this.instance = instance;
        }
        
        public String getSiteName() {
            return siteName;
        }
        
        public int getInstance() {
            return instance;
        }
        
        /**
         * Equality uses both the name and the instance, so the first and second runs of one site
         * are different map keys.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SiteInstanceId)) {
                return false;
            }
            SiteInstanceId that = (SiteInstanceId) o;
            return instance == that.instance &&
                    siteName.equals(that.siteName);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(siteName, instance);
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName() + "[siteName=" + siteName + ", instance=" + instance + "]";
        }
    }
    
    /**
     * Interleaves two site-grouped maps into one device list, keeping map1's site order and
     * fitting map2's sites in as they are reached. A map1 site missing from map2 has its devices
     * appended. For a shared site, map2's iterator advances, appending each map2 site it passes,
     * until it reaches that site, whose devices are merged with map1's. Map2 sites left after the
     * loop go last. Each site's devices are sorted before they are appended. Example: map1 {A, B}
     * and map2 {X, B, Y} give A, X, B merged, Y.
     */
    private static ConnectedDeviceConnectedAggregatedFlowPathsData mergeSiteGroupedConnectedDeviceFlowPathsMaps(
            LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupConnectedDeviceFlowPathsMap1,
            LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> siteGroupConnectedDeviceFlowPathsMap2) {
        ValidationUtils.checkNull(siteGroupConnectedDeviceFlowPathsMap1);
        ValidationUtils.checkNull(siteGroupConnectedDeviceFlowPathsMap2);
        
        List<DeviceConnectedAggregatedFlowPathsData> mergedDeviceFlowPaths = new ArrayList<>();
        
        // A single forward-only iterator over map2 serves the whole loop, so each map2 site is
        // visited once, and shared sites are expected in the same relative order in both maps.
        Iterator<Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData>> map2Iterator =
                siteGroupConnectedDeviceFlowPathsMap2.entrySet().iterator();
        
        for (Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> map1SiteEntry :
                siteGroupConnectedDeviceFlowPathsMap1.entrySet()) {
            String map1SiteName = map1SiteEntry.getKey();
            ConnectedDeviceConnectedAggregatedFlowPathsData map1SiteConnectedFlowPaths = map1SiteEntry.getValue();
            
            if (!siteGroupConnectedDeviceFlowPathsMap2.containsKey(map1SiteName)) {
                // Map 1 site does not exist in Map 2
                Collections.sort(map1SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                mergedDeviceFlowPaths.addAll(map1SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                continue;
            }
            
            String map2SiteName;
            do {
                // Map 1 site exists in Map 2, start dual parsing of both maps
                Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> map2SiteEntry = map2Iterator.next();
                map2SiteName = map2SiteEntry.getKey();
                ConnectedDeviceConnectedAggregatedFlowPathsData map2SiteConnectedFlowPaths = map2SiteEntry.getValue();
                
                if (!map1SiteName.equals(map2SiteName)) {
                    // Add only Map 2 devices not present in Map 1 site
                    Collections.sort(map2SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                    mergedDeviceFlowPaths.addAll(map2SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                } else {
                    // Merge Map 1 site with Map 2 site
                    map1SiteConnectedFlowPaths.merge(map2SiteConnectedFlowPaths);
                    Collections.sort(map1SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                    mergedDeviceFlowPaths.addAll(map1SiteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
                }
            } while (!map1SiteName.equals(map2SiteName) && map2Iterator.hasNext());
        }
        
        // Add remaining Map 2 devices not present in Map 1
        while (map2Iterator.hasNext()) {
            Map.Entry<String, ConnectedDeviceConnectedAggregatedFlowPathsData> map2SiteEntry = map2Iterator.next();
            ConnectedDeviceConnectedAggregatedFlowPathsData siteConnectedFlowPaths = map2SiteEntry.getValue();
            Collections.sort(siteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
            mergedDeviceFlowPaths.addAll(siteConnectedFlowPaths.getDeviceConnectedFlowPathsList());
        }
        
        return new ConnectedDeviceConnectedAggregatedFlowPathsData(mergedDeviceFlowPaths);
    }
    
    /**
     * Splits a fragment into runs of consecutive devices with the same site, in path order. The
     * first run of a site is keyed by the site name; each later run gets the name, a plus sign and
     * its run number, and the number is raised while the key equals a configured site name.
     * Example: sites A, A, B, A give keys A (two devices), B and A+2; if a site named A+2 exists,
     * the third key is A+3. New run objects are created, but the device entries are the fragment's
     * own.
     */
    private static LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData>
    convertConnectedPathsToOrderedSiteGroupedFlowPathsMap(ConnectedDeviceConnectedAggregatedFlowPathsData connectedPaths,
                                                          ImmutableSet<String> allSiteNames) {
        ValidationUtils.checkNull(connectedPaths);
        ValidationUtils.checkNull(allSiteNames);
        
        Map<String, Integer> siteNameToInstancesMap = new HashMap<>();
        Map<SiteInstanceId, String> siteInstanceToSiteNameMap = new HashMap<>();
        LinkedHashMap<String, ConnectedDeviceConnectedAggregatedFlowPathsData> connectedPathsMap = new LinkedHashMap<>();
        
        String currentSiteName = null;
        ConnectedDeviceConnectedAggregatedFlowPathsData siteDevicePaths = null;
        
        for (DeviceConnectedAggregatedFlowPathsData deviceConnectedAggregatedFlowPathsData :
                connectedPaths.getDeviceConnectedFlowPathsList()) {
            String siteName = deviceConnectedAggregatedFlowPathsData.getSiteName();
            if (!siteName.equals(currentSiteName)) {
                currentSiteName = siteName;
                // compute starts a site's count at 1 and adds one for each new run of that site.
                int instance = siteNameToInstancesMap.compute(currentSiteName, (sn, i) -> i != null ? ++i : 1);
                
                SiteInstanceId siteInstanceId = new SiteInstanceId(currentSiteName, instance);
                
                String siteInstanceName = siteInstanceToSiteNameMap.computeIfAbsent(siteInstanceId, sid -> {
                    if (instance == 1) {
                        return siteName;
                    }
                    int nameInstance = instance;
                    String instanceName = siteName + '+' + nameInstance;
                    while (allSiteNames.contains(instanceName)) {
                        ++nameInstance;
                        instanceName = siteName + '+' + nameInstance;
                    }
                    return instanceName;
                });
                
                // 1st site instance, or next site, register
                siteDevicePaths = connectedPathsMap.computeIfAbsent(siteInstanceName,
                        currentSite -> new ConnectedDeviceConnectedAggregatedFlowPathsData());
            }
            
            siteDevicePaths.getDeviceConnectedFlowPathsList().add(deviceConnectedAggregatedFlowPathsData);
        }
        
        return connectedPathsMap;
    }
    
    /**
     * Source locations are registered with the address as the first endpoint and the device as the
     * second, so the device is read from endpoint two. The result is null when no location was
     * registered.
     */
    private DeviceSerial getSourceIpDeviceSerial(FlowPathParameters flowPathParameters) {
        ValidationUtils.checkNull(flowPathParameters);
        
        String sourceAddress = flowPathParameters.getSourceOrServerAddressString();
        IpEndpointLocationData sourceLocationData = flowIpAddressLocationResolver.hasLocation(sourceAddress, true, "") ?
                flowIpAddressLocationResolver.getLocation(sourceAddress, true, "") : null;
        
        return sourceLocationData != null ? (DeviceSerial) sourceLocationData.getSegmentEndpoints().getEndpoint2() : null;
    }
    
    /**
     * Destination locations are registered with the device first and the address second, so the
     * device is read from endpoint one. The result is null when no location was registered.
     */
    private DeviceSerial getDestinationIpDeviceSerial(FlowPathParameters flowPathParameters) {
        ValidationUtils.checkNull(flowPathParameters);
        
        String destinationAddress = flowPathParameters.getDestinationOrClientAddressString();
        IpEndpointLocationData destinationLocationData =
                flowIpAddressLocationResolver.hasLocation(destinationAddress, false, "") ?
                        flowIpAddressLocationResolver.getLocation(destinationAddress, false, "") : null;
        return destinationLocationData != null ? (DeviceSerial) destinationLocationData.getSegmentEndpoints().getEndpoint1() : null;
    }
    
    /**
     * Gathers the WAN flag, the provider name and the endpoint-location flag of one interface;
     * siteName must be non-empty. For IN, the interface is an endpoint location when its device is
     * the source address's device; for OUT, when it is the destination's device. A null source or
     * destination device matches no interface.
     */
    private InterfaceAttributes getInterfaceAttributes(InterfaceId interfaceId, InterfaceDirection interfaceDirection,
                                                       DeviceSerial sourceIpDevice, DeviceSerial destinationIpDevice,
                                                       boolean liveWire, String siteName) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(interfaceDirection);
        ValidationUtils.checkEmptyString(siteName);
        
        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        String interfaceName = interfaceId.getInterfaceName();
        boolean isWan = wanService.isWanInterface(deviceSerial, interfaceName);
        String serviceProvider = getServiceProvider(deviceSerial, interfaceName);
        
        boolean isEndPointLocation =
                interfaceDirection == InterfaceDirection.IN ? Objects.equals(deviceSerial, sourceIpDevice) :
                        Objects.equals(deviceSerial, destinationIpDevice);
        
        return new InterfaceAttributes(isWan, serviceProvider, isEndPointLocation, liveWire, siteName);
    }
    
    /**
     * The text Unknown from the entity properties is replaced by an empty name. Interfaces with
     * that value therefore share one nameless provider model per site run and direction once
     * providers are created.
     */
    private String getServiceProvider(DeviceSerial deviceSerial, String interfaceName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(interfaceName);
        
        String serviceProviderName =
                InterfaceHelperUtils.getServiceProviderForInterface(deviceSerial, interfaceName, entityProperties);
        if ("Unknown".equals(serviceProviderName)) {
            serviceProviderName = "";
        }
        return serviceProviderName;
    }
    
    /**
     * Each device's in interface is attached to the connector found for it as a receiver, and its
     * out interface to the connector found for it as a sender. Connectors that are equal as map
     * keys share one entry, which is how two devices on the same subnet, merged cloud or link
     * meet. The map keeps insertion order, so connectors appear in the order in which their first
     * device was visited.
     */
    private static Map<FlowConnector<?>, ConnectorInterfaces> createFlowConnectorsDataMap(
            Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            Map<InterfaceId, Ipv4Subnet> ifSubnetsMap, Map<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
            Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        
        Map<FlowConnector<?>, ConnectorInterfaces> flowConnectorsDataMap = new LinkedHashMap<>();
        
        for (DeviceAggregatedFlowPathData deviceAggregatedFlowPathData : devicesFlowPathDataMap.values()) {
            FlowConnector<?> inFlowConnector =
                    getInputFlowConnector(deviceAggregatedFlowPathData.getInInterfaceId(), ifSubnetsMap,
                            subnetMergedCloudsMap, interfaceIdConnectionPairsMap);
            if (inFlowConnector != null) {
                ConnectorInterfaces connectorInterfaces =
                        flowConnectorsDataMap.computeIfAbsent(inFlowConnector, flowConnector -> new ConnectorInterfaces());
                connectorInterfaces.getOutboundInterfaceIds().add(deviceAggregatedFlowPathData.getInInterfaceId());
            }
            
            FlowConnector<?> outFlowConnector =
                    getOutputFlowConnector(deviceAggregatedFlowPathData.getOutInterfaceId(), ifSubnetsMap,
                            subnetMergedCloudsMap, interfaceIdConnectionPairsMap);
            if (outFlowConnector != null) {
                ConnectorInterfaces connectorInterfaces =
                        flowConnectorsDataMap.computeIfAbsent(outFlowConnector, flowConnector -> new ConnectorInterfaces());
                connectorInterfaces.getInboundInterfaceIds().add(deviceAggregatedFlowPathData.getOutInterfaceId());
            }
        }
        
        return flowConnectorsDataMap;
    }
    
    /**
     * Builds the physical interface links from the monitor model's per-device interface
     * connections, keyed by InterfaceId. Each value names the link's two interfaces, which the
     * connector and chaining code read.
     */
    private ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> createInterfaceIdConnectionPairsMap() {
        Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> deviceToIfConnectionsMap =
                monitorModel.getDevicesInterfaceConnectionsMap();
        return CollectionUtils.toImmutableMap(
                InterDeviceConnectionUtils.createAllInterfaceIdConnectionMap(deviceToIfConnectionsMap,
                        historicalDeviceInfoService, configManager));
    }
    
    /**
     * Only generic network objects of type MERGED_CLOUDS contribute. Each of their subnets maps to
     * its object, so interfaces in different subnets of one merged cloud meet at a single
     * connector.
     */
    private ImmutableMap<Ipv4Subnet, GenericNetworkObject> createMergedCloudSubnetMap() {
        ImmutableMapBuilder<Ipv4Subnet, GenericNetworkObject> subnetToMergedCloudsMap = new ImmutableMapBuilder<>();
        
        List<GenericNetworkObject> gnos = configManager.getGenericNetworkObjects();
        for (GenericNetworkObject gno : gnos) {
            if (gno.getType() == GenericNetworkObjectType.MERGED_CLOUDS) {
                Set<Ipv4Subnet> subnets = gno.getSubnets();
                for (Ipv4Subnet subnet : subnets) {
                    subnetToMergedCloudsMap.put(subnet, gno);
                }
            }
        }
        
        return subnetToMergedCloudsMap.freeze();
    }
    
    /**
     * Chooses the connector an in interface receives from. A subnet known for the interface wins:
     * a merged-cloud connector when that subnet belongs to a merged cloud, a subnet connector
     * otherwise. Only without a subnet is the physical link on the interface used; with neither,
     * the result is null. This method reverses the link when its first interface is the in
     * interface, and getOutputFlowConnector when its second interface is the out interface, so
     * both ends of one link give the same directional connection.
     */
    private static FlowConnector<?> getInputFlowConnector(InterfaceId inInterfaceId,
                                                          Map<InterfaceId, Ipv4Subnet> ifSubnetsMap,
                                                          Map<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
                                                          Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {
        ValidationUtils.checkNull(inInterfaceId);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        
        Ipv4Subnet subnet = ifSubnetsMap.get(inInterfaceId);
        
        if (subnet != null) {
            if (subnetMergedCloudsMap.containsKey(subnet)) {
                GenericNetworkObject mergedCloud = subnetMergedCloudsMap.get(subnet);
                return FlowConnectorFactory.newMergedCloudConnector(mergedCloud);
            } else {
                return FlowConnectorFactory.newSubnetFlowConnector(subnet);
            }
        }
        
        InterDeviceInterfaceIdConnection interDeviceConnection = interfaceIdConnectionPairsMap.get(inInterfaceId);
        if (interDeviceConnection != null) {
            boolean reverse = interDeviceConnection.getInterface1().equals(inInterfaceId);
            DirectionalInterDeviceInterfaceIdConnection directionalInterDeviceInterfaceIdConnection =
                    reverse ? DirectionalInterDeviceInterfaceIdConnection.fromReversedInterDeviceInterfaceIdConnection(
                            interDeviceConnection) : DirectionalInterDeviceInterfaceIdConnection.fromInterDeviceInterfaceIdConnection(interDeviceConnection);
            
            return FlowConnectorFactory.newInterDeviceFlowConnector(directionalInterDeviceInterfaceIdConnection);
        }
        
        return null;
    }
    
    /**
     * Same precedence as getInputFlowConnector, but for an out interface: subnet or merged cloud
     * first, then the physical link, else null.
     */
    private static FlowConnector<?> getOutputFlowConnector(InterfaceId outInterfaceId,
                                                           Map<InterfaceId, Ipv4Subnet> ifSubnetsMap,
                                                           Map<Ipv4Subnet, GenericNetworkObject> subnetMergedCloudsMap,
                                                           Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {
        ValidationUtils.checkNull(outInterfaceId);
        ValidationUtils.checkNull(ifSubnetsMap);
        ValidationUtils.checkNull(subnetMergedCloudsMap);
        ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
        
        Ipv4Subnet subnet = ifSubnetsMap.get(outInterfaceId);
        
        if (subnet != null) {
            if (subnetMergedCloudsMap.containsKey(subnet)) {
                GenericNetworkObject mergedCloud = subnetMergedCloudsMap.get(subnet);
                return FlowConnectorFactory.newMergedCloudConnector(mergedCloud);
            } else {
                return FlowConnectorFactory.newSubnetFlowConnector(subnet);
            }
        }
        
        InterDeviceInterfaceIdConnection interDeviceConnection = interfaceIdConnectionPairsMap.get(outInterfaceId);
        if (interDeviceConnection != null) {
            boolean reverse = interDeviceConnection.getInterface2().equals(outInterfaceId);
            DirectionalInterDeviceInterfaceIdConnection directionalInterDeviceInterfaceIdConnection =
                    reverse ? DirectionalInterDeviceInterfaceIdConnection.fromReversedInterDeviceInterfaceIdConnection(
                            interDeviceConnection) : DirectionalInterDeviceInterfaceIdConnection.fromInterDeviceInterfaceIdConnection(interDeviceConnection);
            
            return FlowConnectorFactory.newInterDeviceFlowConnector(directionalInterDeviceInterfaceIdConnection);
        }
        
        return null;
    }
    
    /**
     * Numbers the site runs of the final device order the same way as
     * convertConnectedPathsToOrderedSiteGroupedFlowPathsMap, but keeps the pair of name and run
     * number instead of a renamed key. Each device maps to its run. The IN key of a run keeps its
     * first device through putIfAbsent; the OUT key is put for every device, so the run's last
     * device is the last value put. Example: D1 and D2 in site A, then D3 in B, give run A#1 from
     * D1 to D2 and run B#1 starting and ending at D3.
     */
    private static SiteMappingInfo createSiteMappingInfo(List<DeviceConnectedAggregatedFlowPathsData> orderedDeviceConnections) {
        ValidationUtils.checkNull(orderedDeviceConnections);
        
        ImmutableMapBuilder<DeviceSerial, SiteInstanceId> deviceSerialToSiteInstanceIdMap = new ImmutableMapBuilder<>();
        ImmutableMapBuilder<SiteInstanceDirectionId, DeviceSerial> siteInstanceDirectionDeviceMap =
                new ImmutableMapBuilder<>();
        
        if (!orderedDeviceConnections.isEmpty()) {
            Map<String, Integer> siteNameToInstancesMap = new HashMap<>();
            String currentSiteName = null;
            int instance = 1;
            
            // Start with first device connection (orderedDeviceConnections is ordered)
            for (DeviceConnectedAggregatedFlowPathsData deviceConnection : orderedDeviceConnections) {
                if (!deviceConnection.getSiteName().equals(currentSiteName)) {
                    currentSiteName = deviceConnection.getSiteName();
                    instance = siteNameToInstancesMap.compute(currentSiteName, (sn, i) -> i != null ? ++i : 1);
                }
                
                DeviceSerial deviceSerial = deviceConnection.getDeviceSerial();
                SiteInstanceId siteInstanceId = new SiteInstanceId(currentSiteName, instance);
                
                deviceSerialToSiteInstanceIdMap.put(deviceSerial, siteInstanceId);
                siteInstanceDirectionDeviceMap.putIfAbsent(new SiteInstanceDirectionId(siteInstanceId,
                        InterfaceDirection.IN), deviceSerial);
                siteInstanceDirectionDeviceMap.put(
                        new SiteInstanceDirectionId(siteInstanceId, InterfaceDirection.OUT), deviceSerial);
            }
        }
        
        return new SiteMappingInfo(
                deviceSerialToSiteInstanceIdMap.freeze(),
                siteInstanceDirectionDeviceMap.freeze()
        );
    }

    /**
     * Creates the flow path segments.
     */
    private static ImmutableList<FlowSegment> createFlowPathSegments(
            FlowPathParameters flowPathParameters,
            ImmutableMap<DeviceSerial, TopologyEntityModel> deviceTopologyModelsMap,
            ImmutableMap<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            List<DeviceConnectedAggregatedFlowPathsData> orderedDeviceConnections,
            List<FlowConnectorPath> connectedFlowPathDataList,
            AlertingRegistrationManager alertingRegistrationManager,
            SitesServiceProviderInstanceManager sitesServiceProviderInstanceManager,
            SiteMappingInfo siteMappingInfo
    ) {

        // A first pass walks the ordered devices. It adds a WAN IN edge from a provider into the
        // first device when the source address lies in another site, the WAN hops of the connected
        // paths on each WAN in or out interface, and a WAN OUT edge from the last device to a
        // provider when the destination lies in another site. Paths that yield WAN segments are
        // remembered. A second pass adds one plain OUT segment, sender to receiver, for every
        // other complete path of a known connector type. No devices give no segments.
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(deviceTopologyModelsMap);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(orderedDeviceConnections);
        ValidationUtils.checkNull(connectedFlowPathDataList);
        ValidationUtils.checkNull(sitesServiceProviderInstanceManager);
        ValidationUtils.checkNull(siteMappingInfo);

        ImmutableListBuilder<FlowSegment> flowSegments = new ImmutableListBuilder<>();

        // FlowConnectorPath does not override equals, so this set matches by identity. That works
        // because the same path objects sit in connectedFlowPathDataList and in the device
        // connection maps.
        Set<FlowConnectorPath> processedFlowPathData = new HashSet<>();

        // 1. Create flow segments for joining the different steps of the complete flow path.
        if (!orderedDeviceConnections.isEmpty()) {

            boolean isFirst = true;

            for (Iterator<DeviceConnectedAggregatedFlowPathsData> iterator = orderedDeviceConnections.iterator(); iterator.hasNext(); ) {

                DeviceConnectedAggregatedFlowPathsData deviceConnectedAggregatedFlowPathsData = iterator.next();

                DeviceSerial deviceSerial = deviceConnectedAggregatedFlowPathsData.getDeviceSerial();

                SiteInstanceId siteInstanceId = siteMappingInfo.getSiteInstanceId(deviceSerial);

                InterfaceAttributes inInterfaceAttributes = deviceConnectedAggregatedFlowPathsData.getInInterfaceAttributes();

                // 1.1 When we are on the first device, check if there is an IN WAN flow segment to add.
                if (isFirst) {
                    isFirst = false;
                    String sourceIpSiteName = flowPathParameters.getSourceIpSiteName();
                    // The source address's site is compared with the site of the first device's in
                    // interface. The segment uses that device's IN aggregate and a provider
                    // registered under the device's site run and the IN direction.
                    if (inInterfaceAttributes != null && inInterfaceAttributes.isWan() && !sourceIpSiteName.equals(inInterfaceAttributes.getSiteName())) {
                        SiteTopologyServiceProviderModel inServiceProvider = sitesServiceProviderInstanceManager.getSiteServiceProviderModel(
                                inInterfaceAttributes.getServiceProvider(),
                                siteInstanceId,
                                deviceSerial,
                                InterfaceDirection.IN
                        );
                        DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(inServiceProvider, deviceSerial, FlowSegmentDirection.IN);
                        AggregatedSegmentData inAggregatedSegmentData = deviceConnectedAggregatedFlowPathsData.getInAggregatedSegmentData();
                        flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.IN, inAggregatedSegmentData, true, alertingRegistrationManager));
                    }

                }

                // 1.2 Add the segments of the IN connected interfaces of the current device.
                if (inInterfaceAttributes != null && inInterfaceAttributes.isWan()) {
                    Map<InterfaceId, FlowConnectorPath> inInterfacesConnectedMap = deviceConnectedAggregatedFlowPathsData.getInInterfacesConnectedMap();
                    if (!inInterfacesConnectedMap.isEmpty()) {
                        for (FlowConnectorPath flowConnectorPath : inInterfacesConnectedMap.values()) {
                            // A path between two WAN devices is handled once: the first device
                            // that reaches it and gets a non-empty result marks it, so the other
                            // device and the second pass skip it.
                            if (!processedFlowPathData.contains(flowConnectorPath)) {
                                ImmutableList<FlowSegment> connectedWanFlowSegments = processWanConnectedInterfaces(
                                        flowPathParameters,
                                        flowConnectorPath,
                                        devicesFlowPathDataMap,
                                        sitesServiceProviderInstanceManager,
                                        siteMappingInfo,
                                        alertingRegistrationManager
                                );
                                if (!connectedWanFlowSegments.isEmpty()) {
                                    processedFlowPathData.add(flowConnectorPath);
                                    flowSegments.addAll(connectedWanFlowSegments);
                                }
                            }
                        }
                    }
                }

                InterfaceAttributes outInterfaceAttributes = deviceConnectedAggregatedFlowPathsData.getOutInterfaceAttributes();

                // 1.3 When we are on the last device, check if there is an OUT WAN flow segment to add.
                boolean isLast = !iterator.hasNext();
                // The last device is the one after which the iterator has no further element; on a
                // one-device path the first-device and last-device checks both apply.
                if (isLast) {
                    String destinationIpSiteName = flowPathParameters.getDestinationIpSiteName();
                    if (outInterfaceAttributes != null && outInterfaceAttributes.isWan() && !destinationIpSiteName.equals(outInterfaceAttributes.getSiteName())) {
                        SiteTopologyServiceProviderModel outServiceProvider = sitesServiceProviderInstanceManager.getSiteServiceProviderModel(
                                outInterfaceAttributes.getServiceProvider(),
                                siteInstanceId,
                                deviceSerial,
                                InterfaceDirection.OUT
                        );
                        DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(deviceSerial, outServiceProvider, FlowSegmentDirection.OUT);
                        AggregatedSegmentData outAggregatedSegmentData = deviceConnectedAggregatedFlowPathsData.getOutAggregatedSegmentData();
                        flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.OUT, outAggregatedSegmentData, true, alertingRegistrationManager));
                    }
                }

                // 1.4 Same for the OUT connected interfaces of the current device.
                if (outInterfaceAttributes != null && outInterfaceAttributes.isWan()) {
                    Map<InterfaceId, FlowConnectorPath> outInterfacesConnectedMap = deviceConnectedAggregatedFlowPathsData.getOutInterfacesConnectedMap();
                    if (!outInterfacesConnectedMap.isEmpty()) {
                        for (FlowConnectorPath flowConnectorPath : outInterfacesConnectedMap.values()) {
                            if (!processedFlowPathData.contains(flowConnectorPath)) {
                                ImmutableList<FlowSegment> connectedWanFlowSegments = processWanConnectedInterfaces(
                                        flowPathParameters,
                                        flowConnectorPath,
                                        devicesFlowPathDataMap,
                                        sitesServiceProviderInstanceManager,
                                        siteMappingInfo,
                                        alertingRegistrationManager
                                );
                                if (!connectedWanFlowSegments.isEmpty()) {
                                    processedFlowPathData.add(flowConnectorPath);
                                    flowSegments.addAll(connectedWanFlowSegments);
                                }
                            }
                        }
                    }
                }

            }

            // 2. Add other flow segments found in the list of all connections
            // but not yet added into the processed set.
            for (FlowConnectorPath flowConnectorPath : connectedFlowPathDataList) {
                if (!processedFlowPathData.contains(flowConnectorPath)) {
                    FlowConnector<?> flowConnector = flowConnectorPath.getFlowConnector();
                    // Only these three connector types become plain segments. Half-open paths are
                    // skipped, because a segment needs both devices.
                    if (flowConnector instanceof MergedCloudFlowConnector || flowConnector instanceof SubnetFlowConnector || flowConnector instanceof InterDeviceConnectionFlowConnector) {
                        InterfaceId outInterfaceId = flowConnectorPath.getOutInterfaceId();
                        InterfaceId inInterfaceId = flowConnectorPath.getInInterfaceId();
                        if (outInterfaceId != null && inInterfaceId != null) {
                            // The plain segment carries the sending device's OUT aggregate, so its
                            // metrics describe traffic leaving that device.
                            DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(outInterfaceId.getDeviceSerial(), inInterfaceId.getDeviceSerial(), FlowSegmentDirection.OUT);
                            DeviceSerial outDeviceSerial = outInterfaceId.getDeviceSerial();
                            DeviceAggregatedFlowPathData outDeviceAggregatedFlowPathData = devicesFlowPathDataMap.get(outDeviceSerial);
                            AggregatedSegmentData outAggregatedSegmentData = outDeviceAggregatedFlowPathData.getOutAggregatedSegmentData();
                            flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.OUT, outAggregatedSegmentData, true, alertingRegistrationManager));
                        }
                    }
                }
            }

        }

        return flowSegments.freeze();

    }

    /**
     * Common flow segments processing for flow connectors between LETs or to cloud (flow segment and WAN services segments).
     */
    private static ImmutableList<FlowSegment> processWanConnectedInterfaces(
            FlowPathParameters flowPathParameters,
            FlowConnectorPath flowConnectorPath,
            Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap,
            SitesServiceProviderInstanceManager sitesServiceProviderInstanceManager,
            SiteMappingInfo siteMappingInfo,
            AlertingRegistrationManager alertingRegistrationManager
    ) {
        // Builds the WAN hops of one complete path, and only for subnet or merged-cloud connectors
        // whose ends lie in different sites with at least one WAN end; anything else, including
        // half-open paths, gives an empty list. With provider names X and Y: out WAN X and in WAN
        // Y give device-X, X-Y, Y-device; both WAN with X give device-X, X-device; a non-WAN out
        // and in WAN Y give device-Y, Y-device; out WAN X and a non-WAN in give device-X,
        // X-device.
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(flowConnectorPath);
        ValidationUtils.checkNull(devicesFlowPathDataMap);
        ValidationUtils.checkNull(sitesServiceProviderInstanceManager);
        ValidationUtils.checkNull(siteMappingInfo);

        FlowConnector<?> flowConnector = flowConnectorPath.getFlowConnector();

        InterfaceId outInterfaceId = flowConnectorPath.getOutInterfaceId();
        DeviceSerial outDeviceSerial = outInterfaceId != null ? outInterfaceId.getDeviceSerial() : null;
        DeviceAggregatedFlowPathData outDeviceAggregatedFlowPathData = outDeviceSerial != null ? devicesFlowPathDataMap.get(outDeviceSerial) : null;
        InterfaceAttributes outInterfaceAttributes = outDeviceAggregatedFlowPathData != null ? outDeviceAggregatedFlowPathData.getOutInterfaceAttributes() : null;

        InterfaceId inInterfaceId = flowConnectorPath.getInInterfaceId();
        DeviceSerial inDeviceSerial = inInterfaceId != null ? inInterfaceId.getDeviceSerial() : null;
        DeviceAggregatedFlowPathData inDeviceAggregatedFlowPathData = inDeviceSerial != null ? devicesFlowPathDataMap.get(inDeviceSerial) : null;
        InterfaceAttributes inInterfaceAttributes = inDeviceAggregatedFlowPathData != null ? inDeviceAggregatedFlowPathData.getInInterfaceAttributes() : null;

        // The attributes are read from the two devices' own records, so processFlowPathDataRecords
        // must have set them already; if any piece is missing, no WAN hop is made.
        if (!ValidationUtils.isAllNonNull(outInterfaceId, outInterfaceAttributes, outDeviceAggregatedFlowPathData, inInterfaceId, inInterfaceAttributes, inDeviceAggregatedFlowPathData)) {
            return CollectionUtils.toImmutableList(new FlowSegment[0]);
        }

        // Wan services segments are only created for SubnetFlowConnector or MergedCloudFlowConnector
        if (!(flowConnector instanceof MergedCloudFlowConnector || flowConnector instanceof SubnetFlowConnector)) {
            return CollectionUtils.toImmutableList(new FlowSegment[0]);
        }

        // At least one of the interfaces should be a wan interface
        if (!outInterfaceAttributes.isWan() && !inInterfaceAttributes.isWan()) {
            return CollectionUtils.toImmutableList(new FlowSegment[0]);
        }
        // And we should not have both extremities belonging to the same site
        if (outInterfaceAttributes.getSiteName().equals(inInterfaceAttributes.getSiteName())) {
            return CollectionUtils.toImmutableList(new FlowSegment[0]);
        }

        ImmutableListBuilder<FlowSegment> flowSegments = new ImmutableListBuilder<>();

        // When the out interface is a WAN one, add the OUT flow segment from its device to its service provider.
        AggregatedSegmentData outAggregatedSegmentData = outDeviceAggregatedFlowPathData.getOutAggregatedSegmentData();
        SiteTopologyServiceProviderModel outServiceProvider = null;
        // Providers are looked up per site run and per direction, so the same provider name on an
        // OUT side and on an IN side gives two separate models.
        if (outInterfaceAttributes.isWan()) {
            SiteInstanceId outSiteInstanceId = siteMappingInfo.getSiteInstanceId(outDeviceSerial);
            outServiceProvider = sitesServiceProviderInstanceManager.getSiteServiceProviderModel(
                    outInterfaceAttributes.getServiceProvider(),
                    outSiteInstanceId,
                    outDeviceSerial,
                    InterfaceDirection.OUT
            );
            DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(outDeviceSerial, outServiceProvider, FlowSegmentDirection.OUT);
            flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.OUT, outAggregatedSegmentData, true, alertingRegistrationManager));
        }

        AggregatedSegmentData inAggregatedSegmentData = inDeviceAggregatedFlowPathData.getInAggregatedSegmentData();

        // 1. The in interface is a WAN one with a service provider other than the one of the out interface.
        if (inInterfaceAttributes.isWan() && !inInterfaceAttributes.getServiceProvider().equals(outInterfaceAttributes.getServiceProvider())) {
            SiteInstanceId siteInstanceId = siteMappingInfo.getSiteInstanceId(inDeviceSerial);
            // 2. The IN side is the service provider of the in interface
            SiteTopologyServiceProviderModel inServiceProvider = sitesServiceProviderInstanceManager.getSiteServiceProviderModel(
                    inInterfaceAttributes.getServiceProvider(),
                    siteInstanceId,
                    inDeviceSerial,
                    InterfaceDirection.IN
            );
            DirectionalSegmentEndpoints endpoints;
            // 3. The OUT side could be either:
            if (outServiceProvider != null) {
                // 3.1 The service provider of the out interface when it is a WAN interface.
                endpoints = new DirectionalSegmentEndpoints(outServiceProvider, inServiceProvider, FlowSegmentDirection.OUT);
            } else {
                // 3.2 The out interface device itself otherwise.
                endpoints = new DirectionalSegmentEndpoints(outDeviceSerial, inServiceProvider, FlowSegmentDirection.OUT);
            }
            // The sending edge and the provider hop both carry the sender's OUT aggregate; only
            // the last edge into the receiver uses the receiver's IN aggregate.
            flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.OUT, outAggregatedSegmentData, true, alertingRegistrationManager));
            // 4. We also add the IN flow segment from the SP to the in interface.
            endpoints = new DirectionalSegmentEndpoints(inServiceProvider, inDeviceSerial, FlowSegmentDirection.IN);
            flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.IN, inAggregatedSegmentData, true, alertingRegistrationManager));

        } else {
            // With a non-WAN out interface, this branch is reached only when the in interface is
            // WAN with the same provider name as the out side. No segment is then added, the
            // returned list is empty, and the path gets a plain segment in the second pass of
            // createFlowPathSegments.
            if (outServiceProvider != null) {
                // 5. In case the out interface has a SP, add the IN flow segment from that SP to the in interface device.
                DirectionalSegmentEndpoints endpoints = new DirectionalSegmentEndpoints(outServiceProvider, inDeviceSerial, FlowSegmentDirection.IN);
                flowSegments.add(TopologyUtils.createFlowSegment(endpoints, FlowSegmentDirection.IN, inAggregatedSegmentData, true, alertingRegistrationManager));
            }
        }

        return flowSegments.freeze();

    }

    /**
     * Interleaves providers and devices. Before the first device of each site run come the IN
     * providers registered for that run, and after its last device the OUT providers, each in the
     * order in which they were first requested. It must run after createFlowPathSegments, where
     * providers are created; a run without providers adds only its devices. Example: run A#1 with
     * D1 and D2 and an IN provider X gives X, D1, D2.
     */
    private static ImmutableList<TopologyEntityModel> createOrderedEntities(
            Map<DeviceSerial, TopologyEntityModel> deviceTopologyModelsMap,
            List<DeviceConnectedAggregatedFlowPathsData> orderedDeviceConnections,
            SitesServiceProviderInstanceManager sitesServiceProviderInstanceManager,
            SiteMappingInfo siteMappingInfo
    ) {
        ValidationUtils.checkNull(deviceTopologyModelsMap);
        ValidationUtils.checkNull(orderedDeviceConnections);
        ValidationUtils.checkNull(sitesServiceProviderInstanceManager);
        ValidationUtils.checkNull(siteMappingInfo);

        ImmutableListBuilder<TopologyEntityModel> entities = new ImmutableListBuilder<>();
        for (DeviceConnectedAggregatedFlowPathsData deviceConnectedAggregatedFlowPathsData : orderedDeviceConnections) {
            DeviceSerial deviceSerial = deviceConnectedAggregatedFlowPathsData.getDeviceSerial();
            SiteInstanceId siteInstanceId = siteMappingInfo.getSiteInstanceId(deviceSerial);
            if (siteMappingInfo.isSiteInstanceStart(siteInstanceId, deviceSerial)) {
                entities.addAll(sitesServiceProviderInstanceManager.getSiteServiceProviderModels(siteInstanceId, InterfaceDirection.IN));
            }
            entities.add(deviceTopologyModelsMap.get(deviceSerial));
            if (siteMappingInfo.isSiteInstanceEnd(siteInstanceId, deviceSerial)) {
                entities.addAll(sitesServiceProviderInstanceManager.getSiteServiceProviderModels(siteInstanceId, InterfaceDirection.OUT));
            }
        }
        return entities.freeze();

    }

    @Immutable
    public static final class FlowPathParameters {
        /**
         * Epoch milliseconds parsed from the start and end keys of the flow id.
         */
        private final long startTime;
        private final long endTime;
        /**
         * The source address text, or the server address for AVC flow ids; used to find the source
         * device and its site.
         */
        private final String sourceOrServerAddressString;
        private final String sourceIpSiteName;
        /**
         * The destination address text, or the client address for AVC flow ids.
         */
        private final String destinationOrClientAddressString;
        private final String destinationIpSiteName;
        /**
         * The flex search text built from the site and extra keys. It may be empty but is never
         * null, which getSdaFlows relies on when it calls isBlank.
         */
        private final String flexSearchString;
        private final ApplicationPathFilter applicationPathFilter;
        private final String omniLinkFilter;
        private final boolean useAlertingThresholds;
        private final ImmutableSet<FlowTechnologyType> flowTechnologyTypes;

        /**
         * Both address strings and both site names must be non-empty, and the search string, the
         * two filters and the type set must be non-null. The two times are taken as given.
         */
        public FlowPathParameters(long startTime, long endTime, String sourceOrServerAddressString, String sourceIpSiteName, String destinationOrClientAddressString, String destinationIpSiteName, String flexSearchString, ApplicationPathFilter applicationPathFilter, String omniLinkFilter, boolean useAlertingThresholds, ImmutableSet<FlowTechnologyType> flowTechnologyTypes) {
            ValidationUtils.checkEmptyString(sourceOrServerAddressString);
            ValidationUtils.checkEmptyString(sourceIpSiteName);
            ValidationUtils.checkEmptyString(destinationOrClientAddressString);
            ValidationUtils.checkEmptyString(destinationIpSiteName);
            ValidationUtils.checkNull(flexSearchString);
            ValidationUtils.checkNull(applicationPathFilter);
            ValidationUtils.checkNull(omniLinkFilter);
            ValidationUtils.checkNull(flowTechnologyTypes);

            this.startTime = startTime;
            this.endTime = endTime;
            this.sourceOrServerAddressString = sourceOrServerAddressString;
            this.sourceIpSiteName = sourceIpSiteName;
            this.destinationOrClientAddressString = destinationOrClientAddressString;
            this.destinationIpSiteName = destinationIpSiteName;
            this.flexSearchString = flexSearchString;
            this.applicationPathFilter = applicationPathFilter;
            this.omniLinkFilter = omniLinkFilter;
            this.useAlertingThresholds = useAlertingThresholds;
            this.flowTechnologyTypes = flowTechnologyTypes;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public String getSourceOrServerAddressString() {
            return sourceOrServerAddressString;
        }

        public String getSourceIpSiteName() {
            return sourceIpSiteName;
        }

        public String getDestinationOrClientAddressString() {
            return destinationOrClientAddressString;
        }

        public String getDestinationIpSiteName() {
            return destinationIpSiteName;
        }

        public String getFlexSearchString() {
            return flexSearchString;
        }

        public ApplicationPathFilter getApplicationPathFilter() {
            return applicationPathFilter;
        }

        public String getOmniLinkFilter() {
            return omniLinkFilter;
        }

        public boolean isUseAlertingThresholds() {
            return useAlertingThresholds;
        }

        public ImmutableSet<FlowTechnologyType> getFlowTechnologyTypes() {
            return flowTechnologyTypes;
        }
    }

    /**
     * Decorates the topology device models with this flow's data and indexes them by serial. CPU
     * and memory usage are each fetched once for all devices over the request's time range. Every
     * device then gets in, out and bidirectional metrics, the QoS policies of its two interfaces,
     * and any non-blank application, DSCP, VN, group tag and VRF text. Omni-tagged devices also
     * get packet inspection link info. The models are changed in place and are the same objects
     * placed in the returned map.
     */
    private ImmutableMap<DeviceSerial, TopologyEntityModel> createEntityModelMap(
            FlowPathParameters flowPathParameters,
            List<SiteTopologyDeviceModel> deviceModels,
            Map<DeviceSerial, DeviceAggregatedFlowPathData> devicesFlowPathDataMap
    ) {
        ValidationUtils.checkNull(flowPathParameters);
        ValidationUtils.checkNull(deviceModels);
        ValidationUtils.checkNull(devicesFlowPathDataMap);

        AlertingRegistrationManager alertingRegistrationManagerToUse = flowPathParameters.isUseAlertingThresholds() ? alertingRegistrationManager : null;

        // The serial set is rebuilt from the models' serial strings, and both usage queries run on
        // it.
        Set<DeviceSerial> deviceSerials = deviceModels.stream().map(siteTopologyDeviceModel -> new DeviceSerial(siteTopologyDeviceModel.getSerial())).collect(Collectors.toSet());

        QosQueryEvent cpuUsage = qosQueryEngine.getReportDataQuery(qosQueryEngine.generateId(),
                null,
                null,
                deviceSerials,
                com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT,
                QosQueryType.CPU_USAGE,
                flowPathParameters.getStartTime(),
                flowPathParameters.getEndTime(),
                2000,
                false
        );
        // Results are cast to the usage type of the query and keyed by device serial. A device
        // missing from the result simply has no CPU metric below.
        ImmutableMap<DeviceSerial, Integer> deviceCpuUsageMap = cpuUsage.getUsage().stream().map(o -> (QosCpuUsageData) o).collect(ImmutableCollectors.toImmutableMap(QosCpuUsageData::getDeviceSerial, QosCpuUsageData::getCpuUsage));

        QosQueryEvent memUsage = qosQueryEngine.getReportDataQuery(qosQueryEngine.generateId(),
                null,
                null,
                deviceSerials,
                com.melritix.lanet.commons.domain.device.InterfaceDirection.INPUT,
                QosQueryType.MEMORY_USAGE,
                flowPathParameters.getStartTime(),
                flowPathParameters.getEndTime(),
                2000,
                false
        );
        ImmutableMap<DeviceSerial, Integer> deviceMemoryUsageMap = memUsage.getUsage().stream().map(o -> (QosMemoryUsageData) o).collect(ImmutableCollectors.toImmutableMap(QosMemoryUsageData::getDeviceSerial, QosMemoryUsageData::getMemoryUsage));

        // The packet inspection range is rebuilt from the same epoch-millisecond values that the
        // report used.
        Instant start = Instant.ofEpochMilli(flowPathParameters.getStartTime());
        Instant end   = Instant.ofEpochMilli(flowPathParameters.getEndTime());

        ImmutableMapBuilder<DeviceSerial, TopologyEntityModel> entityModelMap = new ImmutableMapBuilder<>();

        for (SiteTopologyDeviceModel device : deviceModels) {

            DeviceSerial deviceSerial = new DeviceSerial(device.getSerial());

            entityModelMap.put(deviceSerial, device);

            // omni-tagged devices get packet inspection link info for the queried time range
            if (device.isTaggedOmni()) {
                device.setLinkInfo(new PacketInspectionSourceField(device.getIp(), start, end, flowPathParameters.getOmniLinkFilter()));
            }

            DeviceAggregatedFlowPathData deviceAggregatedFlowPathData = devicesFlowPathDataMap.get(deviceSerial);
            FlowDeviceInterfaceIds deviceIfIds = new FlowDeviceInterfaceIds(deviceAggregatedFlowPathData.getInInterfaceId(), deviceAggregatedFlowPathData.getOutInterfaceId());

            // Both directional metrics come from the OUT aggregate, which received every record of
            // the device, just like the IN aggregate, and differs from it only in its capacity
            // map.
            final AggregatedSegmentData aggregatedSegmentData = deviceAggregatedFlowPathData.getOutAggregatedSegmentData();

            // Jitter maxima are divided by 1000.0, so 2500 becomes 2.5; a null maximum stays null.
            FlowDirectionalMetrics in = new FlowDirectionalMetrics(
                    aggregatedSegmentData.getTotalInBytes(),
                    aggregatedSegmentData.getInBitRate(),
                    aggregatedSegmentData.getInUtilization(),
                    aggregatedSegmentData.getMaxInJitter() != null ? (aggregatedSegmentData.getMaxInJitter() / 1000.0 ) : null,
                    aggregatedSegmentData.getTotalInPacketLossPercentage(),
                    alertingRegistrationManagerToUse
            );

            FlowDirectionalMetrics out = new FlowDirectionalMetrics(
                    aggregatedSegmentData.getTotalOutBytes(),
                    aggregatedSegmentData.getOutBitRate(),
                    aggregatedSegmentData.getOutUtilization(),
                    aggregatedSegmentData.getMaxOutJitter() != null ? ( aggregatedSegmentData.getMaxOutJitter() / 1000.0 ) : null,
                    aggregatedSegmentData.getTotalOutPacketLossPercentage(),
                    alertingRegistrationManagerToUse
            );

            FlowNondirectionalMetrics biDir = new FlowNondirectionalMetrics(
                    aggregatedSegmentData.getNetworkDelay(),
                    aggregatedSegmentData.getApplicationDelay(),
                    aggregatedSegmentData.getRetransmissions(),
                    alertingRegistrationManagerToUse
            );

            Integer           cpu                 = deviceCpuUsageMap.get(deviceSerial);
            Integer           mem                 = deviceMemoryUsageMap.get(deviceSerial);
            String            applicationNames    = aggregatedSegmentData.getApplicationNames();
            String            dscpValues          = aggregatedSegmentData.getDscpValues();
            String            vnNames             = aggregatedSegmentData.getVnNames();
            String            groupTags           = aggregatedSegmentData.getGroupTags();
            String            vrf                 = aggregatedSegmentData.getVrfs();

            Map<SnmpMetricCategory, QosNumberMetric> qosNumberMetrics = new HashMap<>();
            if (cpu != null) {
                qosNumberMetrics.put(SnmpMetricCategory.CPU_USAGE, new SnmpMetric(SnmpMetricCategory.CPU_USAGE, cpu));
            }

            if (mem != null) {
                qosNumberMetrics.put(SnmpMetricCategory.MEMORY_USAGE, new SnmpMetric(SnmpMetricCategory.MEMORY_USAGE, mem));
            }

            Map<QosStringAttributeCategory, QosStringAttribute> qosStringMetrics = new HashMap<>();
            // Policies are put even when null, so both policy categories are always keys, possibly
            // with null values. The other attributes are added only when they are non-blank.
            qosStringMetrics.put(QosStringAttributeCategory.IN_QOS_POLICY,  getInQoSPolicy(deviceIfIds));
            qosStringMetrics.put(QosStringAttributeCategory.OUT_QOS_POLICY, getOutQoSPolicy(deviceIfIds));

            if (applicationNames != null && !applicationNames.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.APPLICATION, new QosStringAttribute(QosStringAttributeCategory.APPLICATION, applicationNames));
            }

            if (dscpValues != null && !dscpValues.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.DSCP, new QosStringAttribute(QosStringAttributeCategory.DSCP, dscpValues));
            }

            if (vnNames != null && !vnNames.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.VN_NAME, new QosStringAttribute(QosStringAttributeCategory.VN_NAME, vnNames));
            }

            if (groupTags != null && ! groupTags.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.GROUP_TAG, new QosStringAttribute(QosStringAttributeCategory.GROUP_TAG, groupTags));
            }

            if (vrf != null && ! vrf.isBlank()) {
                qosStringMetrics.put(QosStringAttributeCategory.VRF, new QosStringAttribute(QosStringAttributeCategory.VRF, vrf));
            }

            // The interface names shown are those of the device's first record, as fixed in
            // processFlowPathDataRecords.
            DeviceFlowData deviceFlowData = new DeviceFlowData(deviceIfIds.getInInterfaceId().getInterfaceName(), deviceIfIds.getOutInterfaceId().getInterfaceName(), in, out, biDir, new AnalysisFlowData(qosNumberMetrics, qosStringMetrics));
            device.setData(deviceFlowData);
        }

        return entityModelMap.freeze();
    }


    // An interface index of Integer.MAX_VALUE marks traffic local to the device itself.
    private void registerPotentialEndpointLocations(DeviceSerial deviceSerial, Integer inInterfaceIndex, Integer outInterfaceIndex, InterfaceId inInterfaceId, InterfaceId outInterfaceId, FlexDataEntry flexDataEntry, Set<InterfaceId> accessPortInterfaces, Map<InterfaceId, Ipv4Subnet> ifSubnetsMap) {
        // Registers where the record's source and destination addresses can be located. On the in
        // side, a local index marks the source as device-local. Otherwise an in interface with a
        // known subnet registers it as SUBNET, but only if the address lies inside that subnet and
        // is not named Other. Without a subnet, an access-port in interface registers it as
        // ACCESS_PORT. The out side does the same for the destination. Source segments run from
        // address to device, destination segments from device to address. The capacity passed is
        // null in every call.
        Long capacity = null;

        if ((inInterfaceIndex != null) && inInterfaceId != null) {
            if (inInterfaceIndex == Integer.MAX_VALUE) {
                TopologyFlowEndpointModel sourceAddress = flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);

                if (sourceAddress != null) {
                    DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(sourceAddress, deviceSerial, FlowSegmentDirection.IN);
                    flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true, LocationType.DEVICE_LOCAL, segmentsEndpoints, capacity, "", flexDataEntry);
                }
            } else {
                if (ifSubnetsMap.containsKey(inInterfaceId)) {
                    Ipv4Subnet subnet = ifSubnetsMap.get(inInterfaceId);
                    TopologyFlowEndpointModel sourceAddress = flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);

                    // Other is skipped before any parsing. An address that does not parse is
                    // logged and left unregistered.
                    if (sourceAddress != null && ! "Other".equals(sourceAddress.getName())) {
                        DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(sourceAddress, deviceSerial, FlowSegmentDirection.IN);

                        try {

                            // The subnet range is built from its network address and mask bit
                            // count. For a /24 subnet, the source must share those 24 leading bits
                            // to be registered.
                            IpAddressRange subnetIpRange =  IpAddressRange.newIpSubnetInstance(subnet.getNetworkAddress(), (short) subnet.getSubnetMaskBitCount());
                            IpAddressRange ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, sourceAddress.getName());

                            if (subnetIpRange.contains((ValueRange) ipRange)) {
                                flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true, LocationType.SUBNET, segmentsEndpoints, capacity, "", flexDataEntry);
                            }
                        } catch (ParseException pe) {
                            LOGGER.error("Unable to parse " + sourceAddress.getName(), pe);
                        }
                    }
                } else if (accessPortInterfaces.contains(inInterfaceId)) {
                    TopologyFlowEndpointModel sourceAddress = flowEndpointExtractor.getSourceEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);
                    if (sourceAddress != null) {
                        DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(sourceAddress, deviceSerial, FlowSegmentDirection.IN);
                        flowIpAddressLocationResolver.addLocation(sourceAddress.getName(), true, LocationType.ACCESS_PORT, segmentsEndpoints, capacity, "", flexDataEntry);
                    }
                }
            }
        }

        if ((outInterfaceIndex != null) && outInterfaceId != null) {
            // Mirror of the in side for the destination, registered with isSource false.
            if (outInterfaceIndex == Integer.MAX_VALUE) {
                TopologyFlowEndpointModel destinationAddress = flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);
                if (destinationAddress != null) {
                    DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(deviceSerial, destinationAddress, FlowSegmentDirection.OUT);
                    flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false, LocationType.DEVICE_LOCAL, segmentsEndpoints, capacity, "", flexDataEntry);
                }
            } else {
                if (ifSubnetsMap.containsKey(outInterfaceId)) {
                    Ipv4Subnet subnet = ifSubnetsMap.get(outInterfaceId);
                    TopologyFlowEndpointModel destinationAddress = flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);
                    if (destinationAddress != null && ! "Other".equals(destinationAddress.getName()) ) {
                        try {

                            IpAddressRange subnetIpRange =  IpAddressRange.newIpSubnetInstance(subnet.getNetworkAddress(), (short) subnet.getSubnetMaskBitCount());
                            IpAddressRange ipRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, destinationAddress.getName());

                            if (subnetIpRange.contains((ValueRange) ipRange)) {
                                DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(deviceSerial, destinationAddress, FlowSegmentDirection.OUT);
                                flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false, LocationType.SUBNET, segmentsEndpoints, capacity, "", flexDataEntry);
                            }
                        }
                        catch (ParseException pe) {
                            LOGGER.error("Unable to parse " + destinationAddress.getName(), pe);
                        }
                    }
                } else if (accessPortInterfaces.contains(outInterfaceId)) {
                    TopologyFlowEndpointModel destinationAddress = flowEndpointExtractor.getDestinationEndpoint(TopologyUtils.getEndpointId(deviceSerial), flexDataEntry);
                    if (destinationAddress != null) {
                        DirectionalSegmentEndpoints segmentsEndpoints = new DirectionalSegmentEndpoints(deviceSerial, destinationAddress.getName(), FlowSegmentDirection.OUT);
                        flowIpAddressLocationResolver.addLocation(destinationAddress.getName(), false, LocationType.ACCESS_PORT, segmentsEndpoints, capacity, "", flexDataEntry);
                    }
                }
            }
        }
    }


    /**
     * A mutable chain of device entries in path order. The list is held as given and is changed in
     * place by merging and sorting. Comparison puts a chain that starts at the source endpoint
     * first and one that ends at the destination endpoint last.
     */
    private static class ConnectedDeviceConnectedAggregatedFlowPathsData implements Comparable<ConnectedDeviceConnectedAggregatedFlowPathsData> {

        private final List<DeviceConnectedAggregatedFlowPathsData> deviceConnectedFlowPathsList;

        public ConnectedDeviceConnectedAggregatedFlowPathsData(List<DeviceConnectedAggregatedFlowPathsData> deviceConnectedFlowPathsList) {
            ValidationUtils.checkNull(deviceConnectedFlowPathsList);

            this.deviceConnectedFlowPathsList = deviceConnectedFlowPathsList;
        }

        public ConnectedDeviceConnectedAggregatedFlowPathsData() {
            this(new ArrayList<>());
        }

        public List<DeviceConnectedAggregatedFlowPathsData> getDeviceConnectedFlowPathsList() {
            return deviceConnectedFlowPathsList;
        }

        public int getPathLength() {
            return deviceConnectedFlowPathsList.size();
        }

        /**
         * Null for an empty chain, as is getLast; the endpoint checks and the comparison test for
         * that.
         */
        public DeviceConnectedAggregatedFlowPathsData getFirst() {
            return (!deviceConnectedFlowPathsList.isEmpty() ? deviceConnectedFlowPathsList.get(0) : null);
        }

        public DeviceConnectedAggregatedFlowPathsData getLast() {
            return (!deviceConnectedFlowPathsList.isEmpty() ? deviceConnectedFlowPathsList.get(deviceConnectedFlowPathsList.size() - 1) : null);
        }

        /**
         * True when the first device's in interface is the source endpoint location. An empty
         * chain or missing attributes give false.
         */
        public boolean isFirstEndpointLocation() {
            DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPathsData = getFirst();
            if (deviceConnectedFlowPathsData != null) {
                InterfaceAttributes inInterfaceAttributes = deviceConnectedFlowPathsData.getInInterfaceAttributes();
                return (inInterfaceAttributes != null && inInterfaceAttributes.isEndPointLocation());
            }

            return false;
        }

        /**
         * True when the last device's out interface is the destination endpoint location; false
         * for an empty chain or missing attributes.
         */
        public boolean isLastEndpointLocation() {
            DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPathsData = getLast();
            if (deviceConnectedFlowPathsData != null) {
                InterfaceAttributes outInterfaceAttributes = deviceConnectedFlowPathsData.getOutInterfaceAttributes();
                return outInterfaceAttributes != null && outInterfaceAttributes.isEndPointLocation();
            }

            return false;
        }

        /**
         * The devices that feed the chain's first device: the senders of its complete incoming
         * paths, since the incoming map's keys are their out interfaces. When there are none, it
         * is the far device of the physical link on its in interface, if that device is on the
         * path; otherwise the set is empty.
         */
        public Set<DeviceSerial> getPreviousDeviceSerials() {
            DeviceConnectedAggregatedFlowPathsData firstDeviceConnectedFlowPathsData = getFirst();
            if (firstDeviceConnectedFlowPathsData != null) {
                Set<DeviceSerial> previousDeviceSerials = firstDeviceConnectedFlowPathsData.getInInterfacesConnectedMap().keySet()
                        .stream()
                        .map(InterfaceId::getDeviceSerial)
                        .collect(Collectors.toSet());
                if (!previousDeviceSerials.isEmpty()) {
                    return previousDeviceSerials;
                } else if (firstDeviceConnectedFlowPathsData.getInConnectedInterfaceId() != null) {
                    return Collections.singleton(firstDeviceConnectedFlowPathsData.getInConnectedInterfaceId().getDeviceSerial());
                }
            }

            return CollectionUtils.emptyImmutableSet();
        }

        /**
         * The devices the chain's last device feeds: the receivers of its outgoing paths, or
         * failing those, the far device of the link on its out interface that is on the path;
         * otherwise the set is empty.
         */
        public Set<DeviceSerial> getNextDeviceSerials() {
            DeviceConnectedAggregatedFlowPathsData lastDeviceConnectedFlowPathsData = getLast();
            if (lastDeviceConnectedFlowPathsData != null) {
                Set<DeviceSerial> nextDeviceSerials = lastDeviceConnectedFlowPathsData.getOutInterfacesConnectedMap().keySet()
                        .stream()
                        .map(InterfaceId::getDeviceSerial)
                        .collect(Collectors.toSet());
                if (!nextDeviceSerials.isEmpty()) {
                    return nextDeviceSerials;
                } else if (lastDeviceConnectedFlowPathsData.getOutConnectedInterfaceId() != null) {
                    return Collections.singleton(lastDeviceConnectedFlowPathsData.getOutConnectedInterfaceId().getDeviceSerial());
                }
            }

            return CollectionUtils.emptyImmutableSet();
        }

        /**
         * Linear search by serial; returns -1 when the device is absent, which the callers test
         * for.
         */
        public int indexOf(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);

            for (int index = 0; index < deviceConnectedFlowPathsList.size(); ++index) {
                DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPaths = deviceConnectedFlowPathsList.get(index);
                if (deviceSerial.equals(deviceConnectedFlowPaths.getDeviceSerial())) {
                    return index;
                }
            }

            return -1;
        }

        /**
         * Moves left from startingIndex while the neighbour belongs to the same site: for sites A,
         * B, B, C and start 2 it returns 1. An index outside the list throws from List.get.
         */
        public int getFirstSiteIndex(int startingIndex) {
            DeviceConnectedAggregatedFlowPathsData startingDeviceConnectedFlowPathsData = deviceConnectedFlowPathsList.get(startingIndex);

            int index = startingIndex;
            String siteName = startingDeviceConnectedFlowPathsData.getSiteName();
            while (index > 0) {
                DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPathsData = deviceConnectedFlowPathsList.get(index - 1);
                String previousSiteName = deviceConnectedFlowPathsData.getSiteName();
                if (siteName.equals(previousSiteName)) {
                    --index;
                } else {
                    break;
                }
            }

            return index;
        }

        /**
         * Moves right while the neighbour belongs to the same site: for sites A, B, B, C and start
         * 1 it returns 2.
         */
        public int getLastSiteIndex(int startingIndex) {
            DeviceConnectedAggregatedFlowPathsData startingDeviceConnectedFlowPathsData = deviceConnectedFlowPathsList.get(startingIndex);

            int index = startingIndex;
            String siteName = startingDeviceConnectedFlowPathsData.getSiteName();
            while (index < deviceConnectedFlowPathsList.size() - 1) {
                DeviceConnectedAggregatedFlowPathsData deviceConnectedFlowPathsData = deviceConnectedFlowPathsList.get(index + 1);
                String nextSiteName = deviceConnectedFlowPathsData.getSiteName();
                if (siteName.equals(nextSiteName)) {
                    ++index;
                } else {
                    break;
                }
            }

            return index;
        }

        /**
         * Adds another chain's devices, chosen by the endpoint flags, then sorts. If this chain
         * has both endpoints, the other's devices go right after the first device. If the other
         * has both, its first device goes in front and its remaining devices at the end. If the
         * other starts at the source and this ends at the destination, it goes in front; in all
         * other cases it goes at the end. Collections.sort is stable, so devices that compare as
         * equal keep this placement.
         */
        public void merge(ConnectedDeviceConnectedAggregatedFlowPathsData connectedDeviceFlowPathsData) {
            ValidationUtils.checkNull(connectedDeviceFlowPathsData);

            ConnectedDeviceConnectedAggregatedFlowPathsData that = connectedDeviceFlowPathsData;
            if (this.isFirstEndpointLocation() && this.isLastEndpointLocation()) {
                deviceConnectedFlowPathsList.addAll(1, that.getDeviceConnectedFlowPathsList());
            } else if (that.isFirstEndpointLocation() && that.isLastEndpointLocation()) {
                deviceConnectedFlowPathsList.add(0, that.getFirst());
                int lastIndex = that.getDeviceConnectedFlowPathsList().size() - 1;
                if (lastIndex > 0) {
                    deviceConnectedFlowPathsList.addAll(that.getDeviceConnectedFlowPathsList().subList(1, lastIndex));
                    deviceConnectedFlowPathsList.add(that.getLast());
                }
            } else if (this.isFirstEndpointLocation() && that.isLastEndpointLocation()) {
                deviceConnectedFlowPathsList.addAll(that.getDeviceConnectedFlowPathsList());
            } else if (that.isFirstEndpointLocation() && this.isLastEndpointLocation()) {
                deviceConnectedFlowPathsList.addAll(0, that.getDeviceConnectedFlowPathsList());
            } else {
                deviceConnectedFlowPathsList.addAll(that.getDeviceConnectedFlowPathsList());
            }
            Collections.sort(deviceConnectedFlowPathsList);
        }

        /**
         * Puts a chain first when it starts at the source endpoint and last when it ends at the
         * destination, checking this chain's flags before the other's. Next, if this chain starts
         * in the site where the other ends, but not the reverse, it goes after; the opposite
         * pattern puts it before. Remaining cases compare this chain's last device with the
         * other's first, or its first with the other's last, using the device comparison. Empty
         * chains compare as 0.
         */
        @Override
        public int compareTo(ConnectedDeviceConnectedAggregatedFlowPathsData o) {
            if (this.isFirstEndpointLocation()) {
                return -1;
            } else if (this.isLastEndpointLocation()) {
                return 1;
            } else if (o.isFirstEndpointLocation()) {
                return 1;
            } else if (o.isLastEndpointLocation()) {
                return -1;
            }

            DeviceConnectedAggregatedFlowPathsData first = this.getFirst();
            DeviceConnectedAggregatedFlowPathsData last = this.getLast();
            DeviceConnectedAggregatedFlowPathsData oFirst = o.getFirst();
            DeviceConnectedAggregatedFlowPathsData oLast = o.getLast();

            if (ValidationUtils.isAllNonNull(first, last, oFirst, oLast)) {
                if (first.getSiteName().equals(oLast.getSiteName()) && !last.getSiteName().equals(oFirst.getSiteName())) {
                    return 1;
                } else if (!first.getSiteName().equals(oLast.getSiteName()) && last.getSiteName().equals(oFirst.getSiteName())) {
                    return -1;
                }
            }

            if (last != null && oFirst != null) {
                return last.compareTo(oFirst);
            } else if (first != null && oLast != null) {
                return first.compareTo(oLast);
            }

            return 0;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "[" +
                    "deviceConnectedFlowPathsList=" + deviceConnectedFlowPathsList
                    + "]";
        }
    }

    /**
     * One device of the path together with its complete connections: the path to each other
     * device, the path per connected interface on each side, the connectors involved, and the far
     * end of the physical link on its in and out interfaces when that end's device is on the path.
     * Nothing here changes after construction except the attributes inside the wrapped device
     * record.
     */
    protected static final class DeviceConnectedAggregatedFlowPathsData implements Comparable<DeviceConnectedAggregatedFlowPathsData> {

        private final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData;
        private final ImmutableMap<DeviceSerial, FlowConnectorPath> deviceConnectionsMap;

        private final InterfaceId inConnectedInterfaceId;
        private final ImmutableMap<InterfaceId, FlowConnectorPath> inInterfacesConnectedMap;
        private final ImmutableSet<FlowConnector<?>> inFlowConnectors;
        private final InterfaceId outConnectedInterfaceId;
        private final ImmutableMap<InterfaceId, FlowConnectorPath> outInterfacesConnectedMap;
        private final ImmutableSet<FlowConnector<?>> outFlowConnectors;

        public DeviceConnectedAggregatedFlowPathsData(DeviceAggregatedFlowPathData deviceAggregatedFlowPathData,
                                                      Set<DeviceSerial> allPathDeviceSerials,
                                                      Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap,
                                                      Map<DeviceSerial, FlowConnectorPath> deviceConnectionsMap,
                                                      Map<InterfaceId, FlowConnectorPath> inInterfacesConnectedMap,
                                                      Map<InterfaceId, FlowConnectorPath> outInterfacesConnectedMap) {
            ValidationUtils.checkNull(deviceAggregatedFlowPathData);
            ValidationUtils.checkNull(allPathDeviceSerials);
            ValidationUtils.checkNull(interfaceIdConnectionPairsMap);
            ValidationUtils.checkNull(deviceConnectionsMap);
            ValidationUtils.checkNull(inInterfacesConnectedMap);
            ValidationUtils.checkNull(outInterfacesConnectedMap);

            this.deviceAggregatedFlowPathData = deviceAggregatedFlowPathData;
            this.deviceConnectionsMap = CollectionUtils.toImmutableMap(deviceConnectionsMap);

            InterfaceId inInterfaceId = deviceAggregatedFlowPathData.getInInterfaceId();
            // The link on the in interface is resolved to its other interface, and that interface
            // is dropped when its device carried no flow data, so the stored far end is always a
            // device on the path.
            InterDeviceInterfaceIdConnection interDeviceInterfaceIdConnection = interfaceIdConnectionPairsMap.get(inInterfaceId);
            if (interDeviceInterfaceIdConnection != null) {
                InterfaceId inConnectedInterfaceId = inInterfaceId.equals(interDeviceInterfaceIdConnection.getInterface1()) ? interDeviceInterfaceIdConnection.getInterface2() : interDeviceInterfaceIdConnection.getInterface1();
                this.inConnectedInterfaceId = allPathDeviceSerials.contains(inConnectedInterfaceId.getDeviceSerial()) ? inConnectedInterfaceId : null;
            } else {
                inConnectedInterfaceId = null;
            }
            // The incoming map is keyed by the senders' out interfaces and the outgoing map by the
            // receivers' in interfaces, as filled by createDeviceConnectedMap.
            this.inInterfacesConnectedMap = CollectionUtils.toImmutableMap(inInterfacesConnectedMap);
            // The connector sets let compareTo relate two devices that share a subnet, cloud or
            // link even when no direct path joins them.
            this.inFlowConnectors = inInterfacesConnectedMap.values()
                    .stream()
                    .map(FlowConnectorPath::getFlowConnector)
                    .collect(ImmutableCollectors.toImmutableSet());

            InterfaceId outInterfaceId = deviceAggregatedFlowPathData.getOutInterfaceId();
            interDeviceInterfaceIdConnection = interfaceIdConnectionPairsMap.get(outInterfaceId);
            if (interDeviceInterfaceIdConnection != null) {
                InterfaceId outConnectedInterfaceId = outInterfaceId.equals(interDeviceInterfaceIdConnection.getInterface1()) ? interDeviceInterfaceIdConnection.getInterface2() : interDeviceInterfaceIdConnection.getInterface1();
                this.outConnectedInterfaceId = allPathDeviceSerials.contains(outConnectedInterfaceId.getDeviceSerial()) ? outConnectedInterfaceId : null;
            } else {
                this.outConnectedInterfaceId = null;
            }
            this.outInterfacesConnectedMap = CollectionUtils.toImmutableMap(outInterfacesConnectedMap);
            this.outFlowConnectors = outInterfacesConnectedMap.values()
                    .stream()
                    .map(FlowConnectorPath::getFlowConnector)
                    .collect(ImmutableCollectors.toImmutableSet());
        }

        public DeviceSerial getDeviceSerial() {
            return deviceAggregatedFlowPathData.getDeviceSerial();
        }

        public boolean isLiveWire() {
            return deviceAggregatedFlowPathData.isLiveWire();
        }

        public String getSiteName() {
            return deviceAggregatedFlowPathData.getSiteName();
        }

        public ImmutableMap<DeviceSerial, FlowConnectorPath> getDeviceConnectionsMap() {
            return deviceConnectionsMap;
        }

        public InterfaceId getInInterfaceId() {
            return deviceAggregatedFlowPathData.getInInterfaceId();
        }

        public InterfaceAttributes getInInterfaceAttributes() {
            return deviceAggregatedFlowPathData.getInInterfaceAttributes();
        }

        public AggregatedSegmentData getInAggregatedSegmentData() {
            return deviceAggregatedFlowPathData.getInAggregatedSegmentData();
        }

        public InterfaceId getInConnectedInterfaceId() {
            return inConnectedInterfaceId;
        }

        public ImmutableMap<InterfaceId, FlowConnectorPath> getInInterfacesConnectedMap() {
            return inInterfacesConnectedMap;
        }

        public ImmutableSet<FlowConnector<?>> getInFlowConnectors() {
            return inFlowConnectors;
        }

        public InterfaceId getOutInterfaceId() {
            return deviceAggregatedFlowPathData.getOutInterfaceId();
        }

        public InterfaceAttributes getOutInterfaceAttributes() {
            return deviceAggregatedFlowPathData.getOutInterfaceAttributes();
        }

        public AggregatedSegmentData getOutAggregatedSegmentData() {
            return deviceAggregatedFlowPathData.getOutAggregatedSegmentData();
        }

        public InterfaceId getOutConnectedInterfaceId() {
            return outConnectedInterfaceId;
        }

        public ImmutableMap<InterfaceId, FlowConnectorPath> getOutInterfacesConnectedMap() {
            return outInterfacesConnectedMap;
        }

        public ImmutableSet<FlowConnector<?>> getOutFlowConnectors() {
            return outFlowConnectors;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + "[" +
                    "deviceAggregatedFlowPathData=" + deviceAggregatedFlowPathData +
                    ", deviceConnectionsMap=" + deviceConnectionsMap +
                    ", inConnectedInterfaceId=" + inConnectedInterfaceId +
                    ", inInterfacesConnectedMap=" + inInterfacesConnectedMap +
                    ", inFlowConnectors=" + inFlowConnectors +
                    ", outConnectedInterfaceId=" + outConnectedInterfaceId +
                    ", outInterfacesConnectedMap=" + outInterfacesConnectedMap +
                    ", outFlowConnectors=" + outFlowConnectors +
                    ']';
        }

        /**
         * Rules apply in this order: endpoint flags; a direct path between the two devices or,
         * without one, a physical link; WAN and live-wire preferences inside one site; shared
         * connectors; otherwise 0. Example: with a path from D1 to D2, D1 compares as -1 against
         * D2 and D2 as 1 against D1. Within one site, a live-wire device with a WAN in interface
         * sorts after one without live-wire, while with WAN out interfaces it sorts before it.
         */
        @Override
        public int compareTo(DeviceConnectedAggregatedFlowPathsData o) {
            // An endpoint location on the in side sorts first, one on the out side sorts last
            if (this.getInInterfaceAttributes() != null && this.getInInterfaceAttributes().isEndPointLocation() && (o.getInInterfaceAttributes() == null || !o.getInInterfaceAttributes().isEndPointLocation())) {
                return -1;
            } else if ((this.getInInterfaceAttributes() == null || !this.getInInterfaceAttributes().isEndPointLocation()) && (o.getInInterfaceAttributes() != null && o.getInInterfaceAttributes().isEndPointLocation())) {
                return 1;
            } else if (this.getOutInterfaceAttributes() != null && this.getOutInterfaceAttributes().isEndPointLocation() && (o.getOutInterfaceAttributes() == null || !o.getOutInterfaceAttributes().isEndPointLocation())) {
                return 1;
            } else if ((this.getOutInterfaceAttributes() == null || !this.getOutInterfaceAttributes().isEndPointLocation()) && (o.getOutInterfaceAttributes() != null && o.getOutInterfaceAttributes().isEndPointLocation())) {
                return -1;
            }

            // Both interfaces of a stored path are non-null, because createDeviceConnectedMap
            // stores only complete paths.
            DeviceSerial otherDeviceSerial = o.getDeviceSerial();
            FlowConnectorPath flowConnectorPath = deviceConnectionsMap.get(otherDeviceSerial);
            if (flowConnectorPath != null) {
                if (this.getDeviceSerial().equals(flowConnectorPath.getOutInterfaceId().getDeviceSerial())) {
                    return -1;
                } else if (this.getDeviceSerial().equals(flowConnectorPath.getInInterfaceId().getDeviceSerial())) {
                    return 1;
                }
            } else {
                // When the in link leads to the other device, that device feeds this one, so this
                // one sorts after it; an out link to it puts this one first.
                if (this.inConnectedInterfaceId != null && this.inConnectedInterfaceId.getDeviceSerial().equals(otherDeviceSerial)) {
                    return 1;
                } else if (this.outConnectedInterfaceId != null && this.outConnectedInterfaceId.getDeviceSerial().equals(otherDeviceSerial)) {
                    return -1;
                }
            }

            // The WAN checks apply only inside one site. Among otherwise equal devices, a WAN in
            // interface puts a device first and a WAN out interface puts it last.
            if (this.getSiteName().equals(o.getSiteName())) {
                if (ValidationUtils.isAllNonNull(this.getInInterfaceAttributes(), o.getInInterfaceAttributes()) && this.getInInterfaceAttributes().isWan() && o.getInInterfaceAttributes().isWan()) {
                    if (this.getInInterfaceAttributes().isLiveWire() && !o.getInInterfaceAttributes().isLiveWire()) {
                        return 1;
                    } else if (!this.getInInterfaceAttributes().isLiveWire() && o.getInInterfaceAttributes().isLiveWire()) {
                        return -1;
                    }
                } else if (ValidationUtils.isAllNonNull(this.getOutInterfaceAttributes(), o.getOutInterfaceAttributes()) && this.getOutInterfaceAttributes().isWan() && o.getOutInterfaceAttributes().isWan()) {
                    if (this.getOutInterfaceAttributes().isLiveWire() && !o.getOutInterfaceAttributes().isLiveWire()) {
                        return -1;
                    } else if (!this.getOutInterfaceAttributes().isLiveWire() && o.getOutInterfaceAttributes().isLiveWire()) {
                        return 1;
                    }
                } else if (ValidationUtils.isAllNonNull(this.getInInterfaceAttributes(), o.getInInterfaceAttributes()) && this.getInInterfaceAttributes().isWan() && !o.getInInterfaceAttributes().isWan()) {
                    return -1;
                } else if (ValidationUtils.isAllNonNull(this.getInInterfaceAttributes(), o.getInInterfaceAttributes()) && !this.getInInterfaceAttributes().isWan() && o.getInInterfaceAttributes().isWan()) {
                    return 1;
                } else if (ValidationUtils.isAllNonNull(this.getOutInterfaceAttributes(), o.getOutInterfaceAttributes()) && this.getOutInterfaceAttributes().isWan() && !o.getOutInterfaceAttributes().isWan()) {
                    return 1;
                } else if (ValidationUtils.isAllNonNull(this.getOutInterfaceAttributes(), o.getOutInterfaceAttributes()) && !this.getOutInterfaceAttributes().isWan() && o.getOutInterfaceAttributes().isWan()) {
                    return -1;
                }
            }

            // A device whose in connectors share one with the other's out connectors, but none
            // with the other's in connectors, receives from it and sorts after it; the mirrored
            // test puts it before.
            if (CollectionUtils.setIntersects(this.inFlowConnectors, o.getOutFlowConnectors()) && !CollectionUtils.setIntersects(this.inFlowConnectors, o.getInFlowConnectors())) {
                return 1;
            } else if (CollectionUtils.setIntersects(this.outFlowConnectors, o.getInFlowConnectors()) && !CollectionUtils.setIntersects(this.outFlowConnectors, o.getOutFlowConnectors())) {
                return -1;
            }

            return 0;
        }

        /**
         * Collects the three connection maps while paths are indexed by createDeviceConnectedMap.
         * build freezes them and passes them, with the device record, the path device set and the
         * link map, to the immutable entry, which resolves the far ends of the links.
         */
        protected static final class DeviceConnectedAggregatedFlowPathsDataBuilder {
            private final DeviceAggregatedFlowPathData deviceAggregatedFlowPathData;

            private final ImmutableSet<DeviceSerial> allPathDeviceSerials;

            private final ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap;

            private final ImmutableMapBuilder<DeviceSerial, FlowConnectorPath> deviceConnectionsMap = new ImmutableMapBuilder<>();
            private final ImmutableMapBuilder<InterfaceId, FlowConnectorPath> inInterfacesConnectedMap = new ImmutableMapBuilder<>();
            private final ImmutableMapBuilder<InterfaceId, FlowConnectorPath> outInterfacesConnectedMap = new ImmutableMapBuilder<>();

            public DeviceConnectedAggregatedFlowPathsDataBuilder(DeviceAggregatedFlowPathData deviceAggregatedFlowPathData,
                                                                 Set<DeviceSerial> allPathDeviceSerials,
                                                                 Map<InterfaceId, InterDeviceInterfaceIdConnection> interfaceIdConnectionPairsMap) {
                ValidationUtils.checkNull(deviceAggregatedFlowPathData);
                ValidationUtils.checkNull(allPathDeviceSerials);
                ValidationUtils.checkNull(interfaceIdConnectionPairsMap);

                this.deviceAggregatedFlowPathData = deviceAggregatedFlowPathData;
                this.allPathDeviceSerials = CollectionUtils.toImmutableSet(allPathDeviceSerials);
                this.interfaceIdConnectionPairsMap = CollectionUtils.toImmutableMap(interfaceIdConnectionPairsMap);
            }

            public DeviceAggregatedFlowPathData getDeviceAggregatedFlowPathData() {
                return deviceAggregatedFlowPathData;
            }

            public ImmutableSet<DeviceSerial> getAllPathDeviceSerials() {
                return allPathDeviceSerials;
            }

            public ImmutableMap<InterfaceId, InterDeviceInterfaceIdConnection> getInterfaceIdConnectionPairsMap() {
                return interfaceIdConnectionPairsMap;
            }

            public Map<DeviceSerial, FlowConnectorPath> getDeviceConnectionsMap() {
                return deviceConnectionsMap;
            }

            public Map<InterfaceId, FlowConnectorPath> getInInterfacesConnectedMap() {
                return inInterfacesConnectedMap;
            }

            public Map<InterfaceId, FlowConnectorPath> getOutInterfacesConnectedMap() {
                return outInterfacesConnectedMap;
            }

            public DeviceConnectedAggregatedFlowPathsData build() {

                return new DeviceConnectedAggregatedFlowPathsData(deviceAggregatedFlowPathData,
                                                                  allPathDeviceSerials,
                                                                  interfaceIdConnectionPairsMap,
                                                                  deviceConnectionsMap.freeze(),
                                                                  inInterfacesConnectedMap.freeze(),
                                                                  outInterfacesConnectedMap.freeze());
            }
        }
    }

    /**
     * Per-device record of the interface pair and the two aggregates taken from its first flow
     * record, plus attributes set afterwards by processFlowPathDataRecords. The attribute fields
     * are its only mutable state. Both interfaces must belong to one device, and the serial is
     * taken from the in interface.
     */
    protected static final class DeviceAggregatedFlowPathData {

        private final boolean liveWire;
        private final String siteName;
        private final InterfaceId inInterfaceId;
        private final AggregatedSegmentData inAggregatedSegmentData;
        private final InterfaceId outInterfaceId;
        private final AggregatedSegmentData outAggregatedSegmentData;

        /**
         * Null until the second pass of processFlowPathDataRecords; the setters refuse null, so
         * once set they stay non-null.
         */
        private InterfaceAttributes inInterfaceAttributes;
        private InterfaceAttributes outInterfaceAttributes;

        public DeviceAggregatedFlowPathData(InterfaceId inInterfaceId,
                                            InterfaceAttributes inInterfaceAttributes,
                                            AggregatedSegmentData inAggregatedSegmentData,
                                            InterfaceId outInterfaceId,
                                            InterfaceAttributes outInterfaceAttributes,
                                            AggregatedSegmentData outAggregatedSegmentData,
                                            boolean liveWire,
                                            String siteName) {
            ValidationUtils.checkNull(inInterfaceId);
            ValidationUtils.checkNull(inAggregatedSegmentData);
            ValidationUtils.checkNull(outInterfaceId);
            ValidationUtils.checkNull(outAggregatedSegmentData);
            ValidationUtils.checkEmptyString(siteName);

            // Interfaces of two different devices are rejected, and the message names both
            // interface ids.
            if ( ! inInterfaceId.getDeviceSerial().equals(outInterfaceId.getDeviceSerial())) {
                throw new IllegalArgumentException(String.format("%s and %s must be on the same device",
                                                                 inInterfaceId,
                                                                 outInterfaceId));
            }

            this.liveWire = liveWire;
            this.siteName = siteName;
            this.inInterfaceId = inInterfaceId;
            this.inInterfaceAttributes = inInterfaceAttributes;
            this.inAggregatedSegmentData = inAggregatedSegmentData;
            this.outInterfaceId = outInterfaceId;
            this.outInterfaceAttributes = outInterfaceAttributes;
            this.outAggregatedSegmentData = outAggregatedSegmentData;
        }

        /**
         * Creates the record with no attributes yet; the attributes are filled in later through
         * the setters.
         */
        public DeviceAggregatedFlowPathData(InterfaceId inInterfaceId,
                                            AggregatedSegmentData inAggregatedSegmentData,
                                            InterfaceId outInterfaceId,
                                            AggregatedSegmentData outAggregatedSegmentData,
                                            boolean liveWire,
                                            String siteName) {
            this(inInterfaceId,
                 null,
                 inAggregatedSegmentData,
                 outInterfaceId,
                 null,
                 outAggregatedSegmentData,
                 liveWire,
                 siteName);
        }

        public boolean isLiveWire() {
            return liveWire;
        }

        public String getSiteName() {
            return siteName;
        }

        public DeviceSerial getDeviceSerial() {
            return getInInterfaceId().getDeviceSerial();
        }

        public InterfaceId getInInterfaceId() {
            return inInterfaceId;
        }

        public AggregatedSegmentData getInAggregatedSegmentData() {
            return inAggregatedSegmentData;
        }

        public InterfaceAttributes getInInterfaceAttributes() {
            return inInterfaceAttributes;
        }

        public void setInInterfaceAttributes(InterfaceAttributes inInterfaceAttributes) {
            ValidationUtils.checkNull(inInterfaceAttributes);
            this.inInterfaceAttributes = inInterfaceAttributes;
        }

        public InterfaceId getOutInterfaceId() {
            return outInterfaceId;
        }

        public AggregatedSegmentData getOutAggregatedSegmentData() {
            return outAggregatedSegmentData;
        }

        public InterfaceAttributes getOutInterfaceAttributes() {
            return outInterfaceAttributes;
        }

        public void setOutInterfaceAttributes(InterfaceAttributes outInterfaceAttributes) {
            ValidationUtils.checkNull(outInterfaceAttributes);
            this.outInterfaceAttributes = outInterfaceAttributes;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() +
                   "[liveWire=" + liveWire +
                   ", siteName=" + siteName +
                   ", inInterfaceId=" + inInterfaceId +
                   ", outInterfaceId=" + outInterfaceId +
                   ", inInterfaceAttributes=" + inInterfaceAttributes +
                   ", outInterfaceAttributes=" + outInterfaceAttributes +
                   ']';
        }
    }

    /**
     * Per-interface facts used by segment creation and ordering: the WAN flag, the provider name
     * (never null, possibly empty), whether the flow's source or destination address was located
     * at this interface, the device's live-wire flag and its site.
     */
    protected static final class InterfaceAttributes {
        private final boolean wan;
        private final String serviceProvider;
        private final boolean endPointLocation;
        private final boolean liveWire;
        private final String siteName;

        public InterfaceAttributes(boolean wan,
                                   String serviceProvider,
                                   boolean endPointLocation,
                                   boolean liveWire,
                                   String siteName) {
            ValidationUtils.checkNull(serviceProvider);
            ValidationUtils.checkEmptyString(siteName);

            this.wan = wan;
            this.serviceProvider = serviceProvider;
            this.endPointLocation = endPointLocation;
            this.liveWire = liveWire;
            this.siteName = siteName;
        }

        public boolean isWan() {
            return wan;
        }

        public String getServiceProvider() {
            return serviceProvider;
        }

        public boolean isEndPointLocation() {
            return endPointLocation;
        }

        public boolean isLiveWire() {
            return liveWire;
        }

        public String getSiteName() {
            return siteName;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[wan=" + wan +
                   ", serviceProvider=" + serviceProvider +
                   ", endPointLocation=" + endPointLocation +
                   ", liveWire=" + liveWire +
                   ", siteName=" + '\'' + siteName +
                   ']';
        }
    }

    /**
     * One directed hop through a connector, from a sending device's out interface into a receiving
     * device's in interface. Either end may be null, but not both. It keeps Object's identity
     * equality, which the processed-path set in createFlowPathSegments relies on.
     */
    private static final class FlowConnectorPath {

        private final FlowConnector<?> flowConnector;
        private final InterfaceId outInterfaceId;
        private final InterfaceId inInterfaceId;

        public FlowConnectorPath(FlowConnector<?> flowConnector,
                                 InterfaceId outInterfaceId,
                                 InterfaceId inInterfaceId) {
            ValidationUtils.checkNull(flowConnector);
            if ((inInterfaceId == null) && (outInterfaceId == null)) {
                throw new IllegalArgumentException("Both inInterfaceId and outInterfaceId cannot be null");
            }

            this.flowConnector = flowConnector;
            this.outInterfaceId = outInterfaceId;
            this.inInterfaceId = inInterfaceId;
        }

        public FlowConnector<?> getFlowConnector() {
            return flowConnector;
        }

        public InterfaceId getOutInterfaceId() {
            return outInterfaceId;
        }

        public InterfaceId getInInterfaceId() {
            return inInterfaceId;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[flowConnector=" + flowConnector +
                   ", outInterfaceId=" + getOutInterfaceId() +
                   ", inInterfaceId=" + getInInterfaceId() +
                   ']';
        }
    }

    /**
     * Creates provider models on demand, with one manager per site run and direction, so a
     * provider name used on the IN side and on the OUT side of the same run gets two models.
     */
    private static final class SitesServiceProviderInstanceManager {

        private final Map<SiteInstanceDirectionId, ServiceProviderInstanceManager> siteServiceProviderInstanceManagerMap;

        public SitesServiceProviderInstanceManager() {
            this.siteServiceProviderInstanceManagerMap = new HashMap<>();
        }

        public SiteTopologyServiceProviderModel getSiteServiceProviderModel(String serviceProviderName,
                                                                            SiteInstanceId siteInstanceId,
                                                                            DeviceSerial deviceSerial,
                                                                            InterfaceDirection interfaceDirection) {
            ValidationUtils.checkNull(serviceProviderName);
            ValidationUtils.checkNull(siteInstanceId);
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(interfaceDirection);

            SiteInstanceDirectionId siteInstanceDirectionId = new SiteInstanceDirectionId(siteInstanceId, interfaceDirection);
            ServiceProviderInstanceManager serviceProviderInstanceManager = siteServiceProviderInstanceManagerMap.computeIfAbsent(siteInstanceDirectionId,
                                                                                                                                  sdi -> new ServiceProviderInstanceManager());

            return serviceProviderInstanceManager.getServiceProviderModel(serviceProviderName,
                                                                          deviceSerial,
                                                                          interfaceDirection);
        }

        /**
         * Returns the providers requested so far for that site run and direction, in request
         * order; when none were requested, the list is empty.
         */
        public ImmutableList<SiteTopologyServiceProviderModel> getSiteServiceProviderModels(SiteInstanceId siteInstanceId,
                                                                                            InterfaceDirection interfaceDirection) {
            ValidationUtils.checkNull(siteInstanceId);
            ValidationUtils.checkNull(interfaceDirection);

            SiteInstanceDirectionId siteInstanceDirectionId = new SiteInstanceDirectionId(siteInstanceId, interfaceDirection);
            ServiceProviderInstanceManager serviceProviderInstanceManager = siteServiceProviderInstanceManagerMap.get(siteInstanceDirectionId);
            if (serviceProviderInstanceManager != null) {
                return CollectionUtils.toImmutableList(serviceProviderInstanceManager.getOrderedServiceProviderModelMap().values());
            }

            return CollectionUtils.emptyImmutableList();
        }
    }

    /**
     * Keeps one model per provider name, in first-request order. The model id joins SP_, the name,
     * the direction and the serial of the first device that asked, with underscores, so a later
     * device asking for the same name gets the existing model and id.
     */
    private static final class ServiceProviderInstanceManager {

        private final Map<String, SiteTopologyServiceProviderModel> orderedServiceProviderModelMap;

        public ServiceProviderInstanceManager() {
            this.orderedServiceProviderModelMap = new LinkedHashMap<>();
        }

        public SiteTopologyServiceProviderModel getServiceProviderModel(String serviceProviderName,
                                                                        DeviceSerial deviceSerial,
                                                                        InterfaceDirection interfaceDirection) {
            ValidationUtils.checkNull(serviceProviderName);
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(interfaceDirection);

            return orderedServiceProviderModelMap.computeIfAbsent(serviceProviderName,
                                                                  sp -> new SiteTopologyServiceProviderModel("SP_" + sp + "_" + interfaceDirection.name() + "_" + deviceSerial.getSerialString(), sp));
        }

        public Map<String, SiteTopologyServiceProviderModel> getOrderedServiceProviderModelMap() {
            return orderedServiceProviderModelMap;
        }
    }

    /**
     * Answers, for the final device order, which site run each device belongs to and whether a
     * device opens or closes its run.
     */
    @Immutable
    private static final class SiteMappingInfo {
        private final ImmutableMap<DeviceSerial, SiteInstanceId> deviceSerialToSiteInstanceIdMap;

        private final ImmutableMap<SiteInstanceDirectionId, DeviceSerial> siteInstanceDirectionDeviceMap;

        public SiteMappingInfo(Map<DeviceSerial, SiteInstanceId> deviceSerialToSiteInstanceIdMap,
                               Map<SiteInstanceDirectionId, DeviceSerial> siteInstanceDirectionDeviceMap) {
            ValidationUtils.checkNull(deviceSerialToSiteInstanceIdMap);
            ValidationUtils.checkNull(siteInstanceDirectionDeviceMap);

            this.deviceSerialToSiteInstanceIdMap = CollectionUtils.toImmutableMap(deviceSerialToSiteInstanceIdMap);
            this.siteInstanceDirectionDeviceMap = CollectionUtils.toImmutableMap(siteInstanceDirectionDeviceMap);
        }

        public SiteInstanceId getSiteInstanceId(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);
            return deviceSerialToSiteInstanceIdMap.get(deviceSerial);
        }

        /**
         * True only for the run's first device; a run with no IN entry gives false for every
         * device.
         */
        public boolean isSiteInstanceStart(SiteInstanceId siteInstanceId, DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(siteInstanceId);
            ValidationUtils.checkNull(deviceSerial);

            SiteInstanceDirectionId siteInstanceDirectionId = new SiteInstanceDirectionId(siteInstanceId, InterfaceDirection.IN);
            DeviceSerial siteInstanceStartDeviceSerial = siteInstanceDirectionDeviceMap.get(siteInstanceDirectionId);
            return deviceSerial.equals(siteInstanceStartDeviceSerial);
        }

        /**
         * True only for the device last recorded under the run's OUT key, the run's last device.
         */
        public boolean isSiteInstanceEnd(SiteInstanceId siteInstanceId, DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(siteInstanceId);
            ValidationUtils.checkNull(deviceSerial);

            SiteInstanceDirectionId siteInstanceDirectionId = new SiteInstanceDirectionId(siteInstanceId, InterfaceDirection.OUT);
            DeviceSerial siteInstanceEndDeviceSerial = siteInstanceDirectionDeviceMap.get(siteInstanceDirectionId);
            return deviceSerial.equals(siteInstanceEndDeviceSerial);
        }
    }

    /**
     * Adds the direction to a site run key; equality and hashing take in the name, the run number
     * and the direction.
     */
    @Immutable
    private static final class SiteInstanceDirectionId extends SiteInstanceId {

        private final InterfaceDirection interfaceDirection;

        public SiteInstanceDirectionId(SiteInstanceId siteInstanceId, InterfaceDirection interfaceDirection) {
            super(siteInstanceId.getSiteName(), siteInstanceId.getInstance());
            ValidationUtils.checkNull(interfaceDirection);
            this.interfaceDirection = interfaceDirection;
        }

        public InterfaceDirection getInterfaceDirection() {
            return interfaceDirection;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SiteInstanceDirectionId)) return false;
            if (!super.equals(o)) return false;
            SiteInstanceDirectionId that = (SiteInstanceDirectionId)o;
            return interfaceDirection == that.interfaceDirection;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), interfaceDirection);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() +
                   "[siteName='" + getSiteName() +
                   ", instance=" + getInstance() +
                   ", interfaceDirection=" + interfaceDirection +
                   ']';
        }
    }
}
