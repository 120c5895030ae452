/*
 * Builds web UI topology data from flow aggregation report results. Converter methods turn each
 * aggregation key into nodes and edges: site to site, site to service provider, device interface
 * to a connected subnet or layer 2 cloud, or a pair of tunnel sites. createTopologyFrom then gives
 * every edge the row's properties, drilldowns, group-by id and color-by id. It needs a
 * TopologyDrilldownInfo built by getDrilldownInfo from the same report result, because the top
 * color-by values and the "Other" flag decide the legend and the hide filters of "Other"
 * drilldowns. After all rows are processed, edges sharing a group key are summarised with root
 * paths and summed values.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.filter.FilterManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.threaded.OtherAggregationSetting;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.Viptela.SitePairStatusReport;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.flow.FlowRestReportType;
import com.melritix.lanet.server.rest.parameters.DisplayFilterParameter;
import com.melritix.lanet.server.rest.parameters.ExecutionTypeParameter;
import com.melritix.lanet.server.rest.parameters.FlexSearchParameter;
import com.melritix.lanet.server.rest.parameters.FlowBinDurationParameter;
import com.melritix.lanet.server.rest.parameters.FlowDirectionParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.requests.FlexSearchRequest;
import com.melritix.lanet.server.rest.requests.reporting.ReportIdentifierPojo;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.DrillDownsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.topology.TopologyDrilldownResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyEdgePropertiesResponse;
import com.melritix.lanet.server.rest.responses.topology.TopologyEdgeResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static helpers; the shared state is the static info element resources below, whose
 * labels are set once while the class initialises and are then read by every extractor and label
 * lookup.
 */
public class TopologyEdgeUtils {

    /**
     * Labels given to the info element resources in the static blocks below. Group key names and
     * edge property names come from getLabelOrDefault, so these strings are what isRootEdge
     * compares against ("Source Site") when it looks for root edges.
     */
    public static final String SOURCE_SITE = "Source Site";
    public static final String DESTINATION_SITE = "Destination Site";
    public static final String APPLICATION = "Application";
    public static final String DEVICE_SERIAL = "Device Serial";
    public static final String IF = "IF Name";
    public static final String IF_INDEX = "IF Index";
    public static final String DIRECTION = "Direction";
    public static final String OUTPUT_BYTES = "Output Bytes";
    public static final String TOTAL_BYTES = "Total Bytes";
    public static final String OUTPUT_BIT_RATE = "Output Bit Rate";
    public static final String AVG_BIT_RATE = "Average Bit Rate";
    /**
     * Names attached to the drilldowns built here. DRILLDOWN_NAME is for report-key drilldowns
     * taken from the report result. The two Other names are for the legend's "Other" entry. The
     * logical topology names are for per-edge site or device drilldowns.
     */
    private static final String DRILLDOWN_NAME = "Topology Drilldown";
    private static final String OTHER_APP_DRILLDOWN = "Topology Other Applications Drilldown";
    private static final String OTHER_DSCP_DRILLDOWN = "Topology Other DSCPs Drilldown";
    private static final String LOGICAL_TOPOLOGY_SITE_APP_DRILLDOWN = "Logical Topology Site Level Application Drilldown";
    private static final String LOGICAL_TOPOLOGY_SITE_DSCP_DRILLDOWN = "Logical Topology Site Level DSCP Drilldown";
    private static final String LOGICAL_TOPOLOGY_DEVICE_APP_DRILLDOWN = "Logical Topology Device Level Application Drilldown";
    private static final String LOGICAL_TOPOLOGY_DEVICE_DSCP_DRILLDOWN = "Logical Topology Device Level DSCP Drilldown";
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each extractor matches the first element of an aggregation key pair against getId() of one
     * of these resources. A key built with a different resource id for the same element therefore
     * matches none of the branches and is ignored.
     */
    private static final InfoElementResource LIVEACTION_EXPORTER_SITE_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.LIVEACTION_EXPORTER_SITE.getId());
    private static final InfoElementResource LIVEACTION_NEXT_HOP_SITE_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.LIVEACTION_NEXT_HOP_SITE.getId());
    /**
     * The DSCP, VPN, VXX, service provider and exporter id resources get no label here, except the
     * exporter id, which is labelled further down. For the rest, getLabelOrDefault falls back to
     * the resource's default label.
     */
    public static final InfoElementResource LIVEACTION_DSCP_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
    public static final InfoElementResource LIVEACTION_VPN_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.VIPTELA_VPN_ID.getId());
    public static final InfoElementResource LIVEACTION_VXX_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.LIVEACTION_VXX_ID.getId());
    public static final InfoElementResource LIVEACTION_SERVICE_PROVIDER_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId());
    public static final InfoElementResource LIVEACTION_EXPORTER_ID_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.EXPORTER_ID.getId());

    /**
     * Static initialisers run in source order, so each static block below must stay after the
     * field it labels. Placing a block above its field is an illegal forward reference in Java and
     * does not compile.
     */
    public static final InfoElementResource LIVEACTION_DEST_SITE_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId());

    static {
        // Labelled "Destination Site" so that group keys and default edge properties built from
        // this resource show that name.
        LIVEACTION_DEST_SITE_ELEMENT_RESOURCE.setLabel(DESTINATION_SITE);
    }

    public static final InfoElementResource LIVEACTION_SRC_SITE_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId());
    static {
        // The "Source Site" label matters beyond display: isRootEdge finds a group's source site
        // by comparing field names with this label.
        LIVEACTION_SRC_SITE_ELEMENT_RESOURCE.setLabel(SOURCE_SITE);
    }
    public static final InfoElementResource LIVEACTION_APPLICATION_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.APPLICATION_NAME.getId());
    static {
        LIVEACTION_APPLICATION_ELEMENT_RESOURCE.setLabel(APPLICATION);
    }
    /**
     * Values keyed by this resource's id are cast to String and used as the interface filter value
     * in userDeviceLevelReportsDrilldown.
     */
    public static final InfoElementResource IF_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.INTERFACE_INDEX.getId());

    static {
        // Labels the exporter id resource, declared earlier, as "Device Serial". Its values are
        // device serial strings that the extractors resolve through SdfConfigManager.
        LIVEACTION_EXPORTER_ID_ELEMENT_RESOURCE.setLabel(DEVICE_SERIAL);
    }

    static {
        IF_ELEMENT_RESOURCE.setLabel(IF);
    }

    /**
     * Values keyed by this resource's id are cast to Integer and used as the interface index in
     * extractDeviceInterfaceServiceProviderFlowTopology. A value of any other type throws
     * ClassCastException there.
     */
    public static final InfoElementResource IF_INDEX_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.LIVEACTION_QOS_IF_NAME.getId());

    static {
        IF_INDEX_ELEMENT_RESOURCE.setLabel(IF_INDEX);
    }

    /**
     * Direction values are strings compared case-insensitively. The drilldowns and the
     * site/service-provider converter compare them with NFDataDirection names. The
     * device-interface converter compares them with display names.
     */
    public static final InfoElementResource DIRECTION_ELEMENT_RESOURCE = InfoElementsController.generateInfoElementResource(
            SnmpInfoElements.DIRECTION.getId());

    static {
        DIRECTION_ELEMENT_RESOURCE.setLabel(DIRECTION);
    }

    /**
     * Scans the first report result for the distinct color-by values and notes whether any row
     * fell into the "Other" bucket. The result is bundled with the query and report parameters and
     * the other-aggregation settings, so later drilldown extractors and getColorByInfo can work
     * from the same inputs.
     */
    public static TopologyDrilldownInfo getDrilldownInfo(
            WebUiTopologyQueryParams queryParams,
            QueryParametersContainer reportParams,
            List<AggregationResultsResource> reportResult,
            List<OtherAggregationSetting<?>> otherAggregationSettings,
            InfoElementResource colorBy) {
        ValidationUtils.checkAllNull(reportResult, otherAggregationSettings);

        // Set builder of color-by values in text form. getColorByInfo later creates one legend
        // entry per value and recomputes each value's UUID from this text.
        ImmutableSetBuilder<String> topColorByValuesBuilder = new ImmutableSetBuilder<>();
        boolean colorByHasOther = false;

        // Only the first element of reportResult is read. An empty list gives no top values and
        // colorByHasOther false, so the legend will be empty.
        if (!reportResult.isEmpty()) {
            AggregationResultsResource result = reportResult.get(0);
            List<AggregationResultsResource.Dataset<String, Object>> summaryData = result
                    .getSummaryData()
                    .getResults();

            // The other-bucket field ids are regenerated from each setting's key info element id,
            // so they use the same id form as the keys of the summary data map. Each setting also
            // contributes its other key, the value that marks the bucket.
            Set<String> otherFieldResourceIds = new HashSet<>();
            Set<Object> otherValues = new HashSet<>();
            for (OtherAggregationSetting<?> otherAggregationSetting : otherAggregationSettings) {
                otherFieldResourceIds
                        .add(InfoElementsController
                                .generateInfoElementResource(otherAggregationSetting
                                .getKeyInfoElement().getId()).getId());
                otherValues.add(otherAggregationSetting.getOtherKey());
            }


            // Every data point of every row is visited, but only the color-by field is used. A
            // value appearing in many rows is kept once because the builder is a set.
            for (AggregationResultsResource.Dataset<String, Object> summaryDataEntry : summaryData) {
                LinkedHashMap<String, Object> summaryEntryMap = summaryDataEntry.getDataPointsAsMap();
                for (Map.Entry<String, Object> summaryEntry : summaryEntryMap.entrySet()) {
                    Object value = summaryEntry.getValue();
                    String infoElementId = summaryEntry.getKey();
                    // colorBy is dereferenced for each data point, so it must be non-null whenever
                    // the first result has summary rows.
                    if (!infoElementId.equals(colorBy.getId())) {
                        continue;
                    }
                    // For example, with otherValues {"Other"} and an application color-by field
                    // that has an other setting: "HTTP" is added as a top value, while "Other" or
                    // "N/A" only set colorByHasOther.
                    if (!isOther(infoElementId, value, otherValues, otherFieldResourceIds)) {
                        // toString makes the values text. getColorById on this text gives the same
                        // UUID that createTopologyFrom computes for the original String or Number
                        // value of the row.
                        topColorByValuesBuilder.add(value.toString());
                    } else {
                        colorByHasOther = true;
                    }
                }
            }
        }

        return new TopologyDrilldownInfo(queryParams, reportParams, otherAggregationSettings, topColorByValuesBuilder.freeze(), colorByHasOther);
    }

    /**
     * A value counts as "Other" only when its field has an other-aggregation setting and the value
     * is one of those settings' other keys or the literal "N/A". For example, "N/A" in a field
     * without an other setting stays an ordinary value. Note that other keys from all settings are
     * pooled, so any setting's key matches in any other-aggregation field.
     */
    private static boolean isOther(String infoElementResourceId, Object value, Set<Object> otherKeys, Set<String> otherFieldResourceIds) {
        ValidationUtils.checkAllNull(value, infoElementResourceId, otherKeys, otherFieldResourceIds);

        return  otherFieldResourceIds.contains(infoElementResourceId)
                && (otherKeys.contains(value) || value.equals("N/A"));
    }

    /**
     * Builds the topology in one pass over the first result's summary rows. For each row, the
     * converter gives nodes and edges and a group key is derived. The row's drilldowns, color-by
     * id and properties are then attached to every edge, and nodes may get a drilldown. Edge ids
     * are collected per group and per color id during the pass. After the pass they become
     * group-by summaries and color-by legend entries, which the optional overrider may replace.
     */
    public static TopologyData createTopologyFrom(
            List<AggregationResultsResource> reportResult,
            Function<AggregationKey, Topology> keyToTopologyComponentsConverter,
            TopologyDrilldownInfo drilldownInfo,
            BiFunction<AggregationKey, TopologyDrilldownInfo, TopologyDrilldown> edgeDrilldownExtractor,
            BiFunction<TopologyNode, TopologyDrilldownInfo, TopologyDrilldown> nodeDrilldownExtractor,
            BiFunction<AggregationResultsResource.Dataset<String, Object>, Map<String, InfoElementResource>, TopologyEdgeProperties> edgePropertiesExtractor,
            Map<String, InfoElementResource> groupByFieldMap,
            InfoElementResource colorByInfoElement,
            UnaryOperator<ImmutableList<TopologyColorBy>> colorByOverrider) {

        ValidationUtils.checkNull(reportResult);
        ValidationUtils.checkNull(keyToTopologyComponentsConverter);
        ValidationUtils.checkNull(drilldownInfo);

        Topology.Builder topologyBuilder = Topology.builder();

        // The other-bucket ids and keys come from drilldownInfo, not from reportResult, so
        // drilldownInfo must have been built from the same report for "Other" detection to agree.
        Set<String> otherAggregationInfoIds = drilldownInfo.getOtherAggregationInfoElementIds();
        Set<Object> otherValues = drilldownInfo.getOtherKeys();

        // Both maps are filled edge by edge during the row loop. They are read only after it:
        // group edges by getGroupByInfo, and color-by edge ids by getColorByInfo.
        Map<TopologyGroupByKey, List<TopologyEdge>> edgesGroupedByMap = new HashMap<>();
        Map<UUID, Set<UUID>> colorByIdToEdgeIdsMap = new HashMap<>();

        if (!reportResult.isEmpty()) {
            AggregationResultsResource result = reportResult.get(0);
            DrillDownsResource drillDownsResource = result.getDrillDownResource();
            List<ReportId> drillDownReports = result.getDrillDownReports();
            // Stays null when the result has no drill-down resource. That disables the report-key
            // fallback below, so edges then get drilldowns only from edgeDrilldownExtractor.
            Map<AggregationKey, DrillDownsResource.KeyedDrillDowns> drillDownPerKey = null;

            if (drillDownsResource != null) {
                drillDownPerKey = drillDownsResource.getDrillDownsPerKey();
            }

            // Gives extractors the label and units of each summary field by id. When two resources
            // share an id, the later one replaces the earlier.
            List<InfoElementResource> fieldInformation = result.getSummaryData().getFieldInformation();
            Map<String, InfoElementResource> fieldInformationMap  = new HashMap<>();

            for (InfoElementResource infoElementResource : fieldInformation) {
                fieldInformationMap.put(infoElementResource.getId(), infoElementResource);
            }

            List<AggregationResultsResource.Dataset<String, Object>> summaryData = result.getSummaryData().getResults();

            for (AggregationResultsResource.Dataset<String, Object> summaryDataEntry : summaryData) {
                AggregationKey key = summaryDataEntry.getKey();
                // The converter decides the edge shape. A null return, as when a key lacks a
                // required site, skips the whole row: no edges, nodes, group or color entries come
                // from it.
                Topology extractedTopology = keyToTopologyComponentsConverter.apply(key);

                if (extractedTopology == null) {
                    continue;
                }

                // The group key is computed once per row, and every edge of the row shares its id.
                // It is null when groupByFieldMap is empty or has none of the key's fields, and
                // such edges belong to no group.
                TopologyGroupByKey groupByKey = extractGroupByKey(key,
                        otherAggregationInfoIds,
                        otherValues,
                        groupByFieldMap);
                List<TopologyDrilldown> drilldowns = new ArrayList<>();

                // A supplied edge extractor always takes precedence, even when it returns null, as
                // useNoDrilldown does. The report's own drill-downs are used only when no
                // extractor is given.
                if (edgeDrilldownExtractor != null) {
                    TopologyDrilldown drilldown = edgeDrilldownExtractor.apply(key, drilldownInfo);
                    if (drilldown != null) {
                        drilldowns.add(drilldown);
                    }
                } else if (drillDownPerKey != null && !drillDownReports.isEmpty()) {
                    // The lookup uses the row's aggregation key. Rows without an entry keep an
                    // empty drilldown list.
                    DrillDownsResource.KeyedDrillDowns drillDownContainer = drillDownPerKey.get(key);
                    if (drillDownContainer != null) {
                        List<DrillDownsResource.KeyedDrillDowns.CellDrillDownResource> cellDrillDownResources = drillDownContainer.getDrillDowns();
                        for (DrillDownsResource.KeyedDrillDowns.CellDrillDownResource drillDownResource : cellDrillDownResources) {
                            // Only the first REPORT_KEY cell of the row is used, because of the
                            // break below. It yields one drilldown per drill-down report, each
                            // carrying that cell's overridden parameters under the parameter names
                            // ReportFactory gives for the report's category.
                            if (drillDownResource.getDrillDownType().equals(ApiDrillDownManager.DrillDownType.REPORT_KEY)) {
                                for (ReportId reportId : drillDownReports) {
                                    Map<String, Object> drilldownParameters = new HashMap<>();
                                    Map<QueryParameterType<?>, String> queryParameterTypeMap = ReportFactory.getParameterMap(reportId.getReportCategory());
                                    for (Map.Entry<QueryParameterType<?>, QueryParameter<?, ?>> parameter : drillDownResource.getOverriddenParameters().entrySet()) {
                                        drilldownParameters.put(queryParameterTypeMap.get(parameter.getKey()), parameter.getValue().getValidatedInputParameter());
                                    }
                                    drilldowns.add(TopologyDrilldownUtils.createSingleReportDrilldown(DRILLDOWN_NAME, reportId, drilldownParameters));
                                }
                                break;
                            }
                        }
                    }
                }

                LinkedHashMap<String, Object> summaryEntryMap = summaryDataEntry.getDataPointsAsMap();
                // colorById stays null without a color-by field, and such edges are then missing
                // from colorByIdToEdgeIdsMap.
                UUID colorById = null;
                if (colorByInfoElement != null) {
                    Object value = summaryEntryMap.get(colorByInfoElement.getId());
                    // Other-bucket values are renamed "Other" so they hash to the same UUID as the
                    // "Other" legend entry that getColorByInfo adds.
                    if (isOther(colorByInfoElement.getId(), value, otherValues, otherAggregationInfoIds)) {
                        value = "Other";
                    }
                    // For example, a row whose application is "HTTP" gets nameUUIDFromBytes of
                    // "HTTP". That is the same id getColorByInfo computes for the top value
                    // "HTTP", which links the edge to that legend entry.
                    colorById = getColorById(value);
                }

                TopologyEdgeProperties properties;
                // A custom extractor receives the row and the field map. Without one, the default
                // splits the row's data points into key and value fields.
                if (edgePropertiesExtractor != null) {
                    properties = edgePropertiesExtractor.apply(summaryDataEntry, fieldInformationMap);
                } else {
                    properties = extractDefaultEdgeProperty(summaryDataEntry, fieldInformationMap, otherAggregationInfoIds, otherValues);
                }

                // The properties are rebuilt so that the drilldowns gathered above replace
                // whatever drilldown list the extractor produced. The default extractor always
                // produces an empty list.
                properties = new TopologyEdgeProperties(properties.getKeys(), properties.getValues(), drilldowns);

                UUID groupById = groupByKey == null ? null : groupByKey.getId();

                // Each converted edge is copied with the row's group id, color id, direction and
                // properties. All edges of one row therefore share one properties object and one
                // set of drilldowns.
                for (TopologyEdge extractedEdge : extractedTopology.getEdges()) {
                    TopologyEdge edge = new TopologyEdge(extractedEdge.getNodeId1(),
                            extractedEdge.getNodeId2(),
                            extractedEdge.getType(),
                            groupById,
                            colorById,
                            extractedEdge.getDirection(),
                            properties);

                    // Edges are collected per group key so that getGroupByInfo can compute edge
                    // ids, paths and summed values once every row has been seen.
                    if (groupByKey != null) {
                        List<TopologyEdge> groupByEdges = edgesGroupedByMap.computeIfAbsent(groupByKey, k -> new ArrayList<>());
                        groupByEdges.add(edge);
                    }

                    if (colorById != null) {
                        // Records the new edge's id, not the converter's edge id, because the
                        // legend must point at the edges actually placed in the topology.
                        Set<UUID> edgeIds = colorByIdToEdgeIdsMap.computeIfAbsent(colorById, k -> new HashSet<>());
                        edgeIds.add(edge.getId());
                    }

                    topologyBuilder.add(edge);
                }
                
                // Without a node extractor, nodes are added exactly as the converter produced
                // them.
                for (TopologyNode extractedNode : extractedTopology.getNodes()) {
                    if (nodeDrilldownExtractor == null) {
                        topologyBuilder.add(extractedNode);
                        continue;
                    }

                    // A null drilldown leaves the node unchanged. Otherwise the node is rebuilt
                    // with the same id, name, type, property keys and values, and exactly one
                    // drilldown, which replaces any drilldowns the node already had.
                    TopologyDrilldown nodeDrilldown = nodeDrilldownExtractor.apply(extractedNode, drilldownInfo);

                    if (nodeDrilldown == null) {
                        topologyBuilder.add(extractedNode);
                        continue;
                    }

                    TopologyNodeProperties newPropertiesWithDrilldown = new TopologyNodeProperties(
                            extractedNode.getProperties().getKeys(),
                            extractedNode.getProperties().getValues(),
                            Arrays.asList(nodeDrilldown));

                    TopologyNode node = new TopologyNode(
                            extractedNode.getId(),
                            extractedNode.getName(),
                            extractedNode.getType(),
                            newPropertiesWithDrilldown
                    );

                    topologyBuilder.add(node);
                }
            }
        }

        // Runs after the loop so that each legend entry's edge id set covers all rows.
        ImmutableList<TopologyColorBy> colorBys = getColorByInfo(drilldownInfo, colorByInfoElement, colorByIdToEdgeIdsMap);

        // The overrider can, for example, be appendDefaultColorBys with fixed keys, so that legend
        // entries exist for values absent from the report.
        if (colorByOverrider != null) {
            colorBys = colorByOverrider.apply(colorBys);
        }

        return new TopologyData(topologyBuilder.build(), getGroupByInfo(edgesGroupedByMap), colorBys);
    }

    /**
     * Turns a value into a deterministic name-based UUID (version 3, MD5) built from the bytes of
     * its text in the platform default charset. Equal text gives equal ids, so Long 5 and "5"
     * share one id. A null value gives null, and any type other than String or Number throws
     * IllegalArgumentException.
     */
    private static UUID getColorById(Object valueField) {
        if (valueField == null) {
            return null;
        }
        if (!(valueField instanceof String || valueField instanceof Number)) {
            throw new IllegalArgumentException("Make sure " + valueField.getClass() + "implements toString() method!");
        }
        return UUID.nameUUIDFromBytes(valueField.toString().getBytes());
    }

    /**
     * Default edge property builder. Each data point with known field information becomes a
     * labelled field with the resource's units. It goes into keys when its id is part of the
     * aggregation key and into values otherwise; data points without field information are
     * dropped. Other-bucket values become "Other", and the remaining values of other-aggregation
     * fields become strings, so a Long 443 there turns into "443". The drilldown list is empty;
     * createTopologyFrom fills it in.
     */
    private static TopologyEdgeProperties extractDefaultEdgeProperty(
            AggregationResultsResource.Dataset<String, Object> summaryDataEntry,
            Map<String, InfoElementResource> fieldInformationMap,
            Set<String> otherFieldResourceIds,
            Set<Object> otherValues) {
        ValidationUtils.checkAllNull(summaryDataEntry, fieldInformationMap, otherFieldResourceIds, otherValues);

        LinkedHashMap<String, Object> summaryEntryMap = summaryDataEntry.getDataPointsAsMap();
        AggregationKey key = summaryDataEntry.getKey();

        // Ids of the fields in the aggregation key. They decide below which data points are shown
        // as edge keys.
        Set<String> keyElements = key
                .getInfoElementValuePairs()
                .stream()
                .map(p -> p.getFirst())
                .collect(Collectors.toSet());

        List<TopologyFieldValue> keys = new ArrayList<>();
        List<TopologyFieldValue> values = new ArrayList<>();

        for (Map.Entry<String, Object> summaryEntry : summaryEntryMap.entrySet()) {
            String infoId = summaryEntry.getKey();
            InfoElementResource infoElementResource = fieldInformationMap.get(infoId);

            if (infoElementResource == null) {
                continue;
            }

            Object value = summaryEntry.getValue();
            if (isOther(infoId, value, otherValues, otherFieldResourceIds)) {
                value = "Other";
            } else if (value != null && otherFieldResourceIds.contains(infoId)) {
                value = String.valueOf(value);
            }

            TopologyFieldValue field = new TopologyFieldValue(getLabelOrDefault(infoElementResource),
                    value,
                    infoElementResource.getUnits());

            // The split matters downstream: getGroupByInfo sums only the value fields of root
            // edges, so aggregation key fields are never summed.
            if (keyElements.contains(infoId)) {
                keys.add(field);
            } else {
                values.add(field);
            }
        }

        return new TopologyEdgeProperties(keys,
                values,
                CollectionUtils.emptyImmutableList());
    }

    /**
     * Adds a legend entry for each given key that is not already present, comparing keys by the
     * UUID getColorById derives. For example, originals [HTTP] and keys ["HTTP", "DNS"] give
     * [HTTP, DNS]; DNS has an empty edge set and no drilldown. Keys must be Strings or Numbers,
     * otherwise getColorById throws.
     */
    public static ImmutableList<TopologyColorBy> appendDefaultColorBys(ImmutableList<TopologyColorBy> originalColorBys,
            ImmutableList<?> colorByKeysToAppend) {
        ValidationUtils.checkAllNull(originalColorBys, colorByKeysToAppend);

        if (colorByKeysToAppend.isEmpty()) {
            return originalColorBys;
        }

        ImmutableListBuilder<TopologyColorBy> colorBysBuilder = new ImmutableListBuilder<>();

        // Keyed by UUID, so keys with equal text collapse into one entry, and null keys, which
        // give a null UUID, are skipped.
        Map<UUID, Object> uuidToKeyMap = new HashMap<>();

        for (Object object : colorByKeysToAppend) {
            UUID uuid = getColorById(object);

            if (uuid != null) {
                uuidToKeyMap.put(uuid, object);
            }
        }

        // Original entries keep their order and content. Removing their ids leaves only the keys
        // that are genuinely new.
        for (TopologyColorBy colorBy : originalColorBys) {
            colorBysBuilder.add(colorBy);
            uuidToKeyMap.remove(colorBy.getId());
        }

        // New entries follow HashMap iteration order, so their order among themselves is not
        // defined.
        for (Map.Entry<UUID, Object> entry : uuidToKeyMap.entrySet()) {
            colorBysBuilder.add(new TopologyColorBy(entry.getKey(), entry.getValue().toString(), CollectionUtils.emptyImmutableSet(), null));
        }

        return colorBysBuilder.freeze();
    }

    /**
     * Builds the legend: one entry per top color-by value with the edge ids that carry it, plus an
     * "Other" entry when the report had other-bucket rows. The "Other" entry carries a drilldown
     * into a flow report whose flex search hides the top values, so it shows only what the bucket
     * stands for.
     */
    private static ImmutableList<TopologyColorBy> getColorByInfo(
            TopologyDrilldownInfo drilldownInfo,
            InfoElementResource colorByField,
            Map<UUID, Set<UUID>> colorByIdToEdgeIdsMap) {

        ValidationUtils.checkAllNull(drilldownInfo, colorByIdToEdgeIdsMap);

        ImmutableListBuilder<TopologyColorBy> colorByBuilder = new ImmutableListBuilder<>();

        // Without a color-by field the list is empty, even when colorByHasOther is set.
        if (colorByField == null) {
            return colorByBuilder.freeze();
        }

        for (String colorByValue : drilldownInfo.getColorByTopValues()) {
            UUID colorById = getColorById(colorByValue);

            // A top value whose rows were all skipped by the converter has no edges and gets an
            // empty set instead of null.
            Set<UUID> edgeIdSet = colorByIdToEdgeIdsMap.get(colorById);
            ImmutableSet<UUID> edgeIds;
            if (edgeIdSet == null) {
                edgeIds = CollectionUtils.emptyImmutableSet();
            } else {
                edgeIds = CollectionUtils.toImmutableSet(edgeIdSet);
            }

            colorByBuilder.add(new TopologyColorBy(colorById, colorByValue, edgeIds, null));
        }

        if (drilldownInfo.isColorByHasOther()) {
            QueryParametersContainer queryParams = drilldownInfo.getReportParams();
            // The raw input string of the report's flex search. The exclusion filter is appended
            // to it below.
            String originalFlexSearch = (String) queryParams.get(QueryParameterType.FLEX_SEARCH).getInputParameter();

            ComposedFilter.Builder excludeFlexSearchBuilder = ComposedFilter.getBuilder();

            ReportId reportId;
            String drilldownName;

            // Only application and DSCP color-by fields support the "Other" drilldown.
            // Applications hide the top names and open the combined application report; DSCP hides
            // the converted DSCP values and opens the DSCP report.
            if (colorByField.getInfoElementId().equals(LIVEACTION_APPLICATION_ELEMENT_RESOURCE.getInfoElementId())) {
                excludeFlexSearchBuilder.addHideElement(FlexSearchStringUtils.APP_FLEX_SYNTAX, drilldownInfo.getColorByTopValues());
                reportId = new ReportId(ReportCategory.FLOW, FlowRestReportType.COMBINED_APPLICATION.getReportIdString());
                drilldownName = OTHER_APP_DRILLDOWN;
            } else if (colorByField.getInfoElementId().equals(LIVEACTION_DSCP_ELEMENT_RESOURCE.getInfoElementId())) {
                // DSCP legend text must be reduced to the flex search form first. For example,
                // "AF41 (34)" becomes "34".
                Set<String> dscpValues = drilldownInfo.getColorByTopValues().stream()
                        .map(TopologyEdgeUtils::convertDscpStringToFlexSearchValue)
                        .collect(Collectors.toSet());
                excludeFlexSearchBuilder.addHideElement(FlexSearchStringUtils.DSCP_FLEX_SYNTAX, dscpValues);
                reportId = new ReportId(ReportCategory.FLOW, FlowRestReportType.DSCP.getReportIdString());
                drilldownName = OTHER_DSCP_DRILLDOWN;
            } else {
                // Any other color-by field combined with an "Other" bucket makes the whole
                // topology build throw.
                throw new IllegalArgumentException("Unsupported color by field: " + colorByField);
            }

            Map<QueryParameterType<?>, String> queryParameterTypeMap = ReportFactory.getParameterMap(reportId.getReportCategory());
            Map<String, Object> reportParams = new HashMap<>();
            String excludeFlexSearchString = excludeFlexSearchBuilder.build().getFlexSearchString();

            // Copies every report parameter under the category's parameter names, with three
            // changes: the other-aggregation parameter is dropped, display filtering is switched
            // off, and the flex search is replaced by the original joined to the exclusion with "
            // & ".
            for (Map.Entry<QueryParameterType<?>, QueryParameter<?, ?>> entry : queryParams.getValues().entrySet()) {
                QueryParameterType<?> queryParameterType = entry.getKey();

                if (queryParameterType.equals(QueryParameterType.OTHER_AGGREGATION_PARAMETER)) {
                    continue;
                }

                if (queryParameterType.equals(QueryParameterType.DISPLAY_FILTER)) {
                    reportParams.put(
                            queryParameterTypeMap.get(QueryParameterType.DISPLAY_FILTER),
                            new DisplayFilterParameter("No Display Filtering", null).getValidatedInputParameter());
                    continue;
                }

                if (queryParameterType.equals(QueryParameterType.FLEX_SEARCH)) {
                    reportParams.put(
                            queryParameterTypeMap.get(QueryParameterType.FLEX_SEARCH),
                            new FlexSearchParameter(originalFlexSearch + " & " + excludeFlexSearchString, null).getValidatedInputParameter());
                    continue;
                }

                reportParams.put(queryParameterTypeMap.get(entry.getKey()), entry.getValue().getValidatedInputParameter());
            }

            // The same UUID that createTopologyFrom gives rows renamed "Other", so this entry's
            // edge set is exactly those rows' edges.
            UUID colorById = getColorById("Other");
            Set<UUID> edgeIdsSet = colorByIdToEdgeIdsMap.get(colorById);
            final ImmutableSet<UUID> edgeIds;
            if (edgeIdsSet != null) {
                edgeIds = CollectionUtils.toImmutableSet(edgeIdsSet);
            } else {
                edgeIds = CollectionUtils.emptyImmutableSet();
            }

            colorByBuilder.add(new TopologyColorBy(
                    colorById,
                    "Other",
                    edgeIds,
                    TopologyDrilldownUtils.createSingleReportDrilldown(drilldownName, reportId, reportParams)));
        }

        return colorByBuilder.freeze();
    }

    /**
     * Extracts the string used as input to the flex search parameter from a DSCP string: a single token
     * is used as is, otherwise the second token without its first and last character.
     */
    private static String convertDscpStringToFlexSearchValue(String dscpString) {
        String dscpValue = dscpString;

        // For example, "AF41 (34)" splits into ["AF41", "(34)"], and the second token with its
        // brackets stripped gives "34"; "EF" is returned unchanged. The second token must have at
        // least two characters, or substring throws.
        String[] values = dscpValue.split(" ");
        if (values.length == 1) {
            dscpValue = values[0];
        } else {
            dscpValue = values[1];
            dscpValue = dscpValue.substring(1, dscpValue.length() - 1);
        }

        return dscpValue;
    }

    /**
     * Summarises each group of edges. Root edges are those whose source node belongs to the
     * group's source site. Every path from a root node through the group's edges is listed,
     * shortest first. The value fields of the root edges are summed by name, and each group
     * becomes one TopologyGroupBy with the group's edge ids.
     */
    private static ImmutableList<TopologyGroupBy> getGroupByInfo(Map<TopologyGroupByKey, List<TopologyEdge>> edgesGroupedByMap) {
        ImmutableListBuilder<TopologyGroupBy> topologyGroupByInfos = new ImmutableListBuilder<>();

        for (Map.Entry<TopologyGroupByKey, List<TopologyEdge>> entry : edgesGroupedByMap.entrySet()) {
            TopologyGroupByKey groupByKey = entry.getKey();
            List<TopologyEdge> edgesInAGroup = entry.getValue();
            ImmutableSet<UUID> edgeIdsInAGroup = edgesInAGroup.stream()
                    .map(TopologyEdge::getId)
                    .collect(ImmutableCollectors.toImmutableSet());
            // Root edges decide both where paths start and which values are summed. A group key
            // without a "Source Site" field has no root edges, so it gets no paths and an empty
            // summary.
            List<TopologyEdge> rootEdges = edgesInAGroup.stream()
                    .filter(edge -> isRootEdge(groupByKey, edge))
                    .collect(Collectors.toList());

            ImmutableListBuilder<ImmutableList<String>> pathsBuilder = new ImmutableListBuilder<>();
            Map<String, TopologyFieldValue> summaryInfo = new HashMap<>();
            // Adjacency by source node id, used by the path search.
            Map<String, List<TopologyEdge>> sourceNodeToEdges = groupEdgesBySourceNode(edgesInAGroup);
            // Distinct root node ids, so a site with several root edges is searched only once.
            Set<String> rootNodeIds = rootEdges.stream().map(TopologyEdge::getNodeId1).collect(Collectors.toSet());

            for (String rootNode : rootNodeIds) {
                Set<List<String>> paths = new HashSet<>();
                if (sourceNodeToEdges.containsKey(rootNode)) {
                    // No paths are drawn from root nodes whose id starts with "US" or "IN"
                    if (!(rootNode.startsWith("US") || rootNode.startsWith("IN"))) {
                        findAllPossiblePaths(rootNode, rootNode, Arrays.asList(rootNode), sourceNodeToEdges, paths);
                    }
                    // Paths are sorted by length, shortest first. Paths of equal length keep the
                    // unspecified order of the HashSet they came from.
                    List<List<String>> sortedPaths = new ArrayList<>(paths);
                    sortedPaths.sort((l1,l2) -> Integer.compare(l1.size(), l2.size()));

                    for (List<String> path : sortedPaths) {
                        ImmutableListBuilder<String> pathBuilder = new ImmutableListBuilder<>(path);
                        pathsBuilder.add(pathBuilder.freeze());
                    }
                }
            }

            // Sums value fields across root edges by field name. For example, two root edges with
            // Total Bytes 100 and 250 give one summary field of 350. A field found on only one
            // root edge is kept as it is.
            rootEdges.forEach(e -> {
                List<TopologyFieldValue> values = e.getProperties().getValues();
                for (TopologyFieldValue field : values) {
                    summaryInfo.merge(field.getName(), field, TopologyEdgeUtils::sumValueFields);
                }
            });

            // Summary fields come out in HashMap order, which is not defined.
            ImmutableList<TopologyFieldValue> summary = CollectionUtils.toImmutableList(summaryInfo.values());

            TopologyGroupBy groupByInfo = new TopologyGroupBy(groupByKey.getId(),
                    groupByKey.getKey(),
                    edgeIdsInAGroup,
                    pathsBuilder.freeze(),
                    summary);
            topologyGroupByInfos.add(groupByInfo);
        }

        return topologyGroupByInfos.freeze();
    }

    /**
     * Adds two same-named numeric fields. Long plus Long gives a Long, wrapping silently on
     * overflow, and Double plus Double gives a Double; 100L and 250L give 350L. Mixed Long and
     * Double values, or any other type, throw IllegalArgumentException, and so do different names.
     * The unit is taken from the first field.
     */
    private static TopologyFieldValue sumValueFields(TopologyFieldValue first, TopologyFieldValue second) {
        ValidationUtils.checkNull(first);
        ValidationUtils.checkNull(second);

        if (!first.getName().equals(second.getName())) {
            throw new IllegalArgumentException("Fields cannot be different");
        }

        Object valueA = first.getValue();
        Object valueB = second.getValue();

        if ((valueA instanceof Long) && (valueB instanceof Long)) {
            Long newValue = ((Long) valueA) + ((Long) valueB);
            return new TopologyFieldValue(first.getName(), newValue, first.getUnit());
        } else if ((valueA instanceof Double) && (valueB instanceof Double)) {
            Double newValue = ((Double) valueA) + ((Double) valueB);
            return new TopologyFieldValue(first.getName(), newValue, first.getUnit());
        } else {
            throw new IllegalArgumentException("Unsupported type" + valueA.getClass());
        }
    }

    /**
     * Depth-first search from rootNode that records each path reaching a node with no outgoing
     * edge in the group. For example, edges R→X and X→Y from root R give the single path [R, X,
     * Y]. Results go into the shared paths set, so identical paths are stored once.
     */
    private static void findAllPossiblePaths(String rootNode, String sourceNodeId, List<String> path, Map<String, List<TopologyEdge>> sourceNodeToEdgesMap, Set<List<String>> paths) {
        List<TopologyEdge> edgesFromSourceNode = sourceNodeToEdgesMap.get(sourceNodeId);

        // A path is recorded when the current node has no outgoing edges in the group, or when the
        // search is back at the root after at least one step.
        if (edgesFromSourceNode == null || edgesFromSourceNode.isEmpty() || sourceNodeId.equals(rootNode) && path.size() > 1) {
            paths.add(path);
            return;
        }

        for (TopologyEdge edge : edgesFromSourceNode) {
            // When an outgoing edge leads to a node already on the path, the method returns at
            // once. Later edges from this node are then not followed, and this path is not
            // recorded.
            if (path.contains(edge.getNodeId2())) {
                // Avoid loops
                return;
            }
            // Each branch extends its own copy of the path so that sibling branches do not share
            // entries; the root's starting path from Arrays.asList is fixed-size anyway.
            List<String> copyPath = new ArrayList<>(path);
            copyPath.add(edge.getNodeId2());

            findAllPossiblePaths(rootNode, edge.getNodeId2(), copyPath, sourceNodeToEdgesMap, paths);
        }
    }

    /**
     * For example, edges A→B, A→C and B→C give {A: [A→B, A→C], B: [B→C]}, keeping the order edges
     * had in the group.
     */
    private static Map<String, List<TopologyEdge>> groupEdgesBySourceNode(Collection<TopologyEdge> edges) {
        ValidationUtils.checkNull(edges);

        return edges.stream().collect(Collectors.groupingBy(TopologyEdge::getNodeId1));
    }

    /**
     * An edge is a root edge when the site encoded in its source node id equals the group key's
     * "Source Site" value. Only the first field with that label is checked. Without such a field
     * the result is false.
     */
    private static boolean isRootEdge(TopologyGroupByKey groupByKey, TopologyEdge edge) {
        ValidationUtils.checkNull(edge);
        ValidationUtils.checkNull(groupByKey);

        List<TopologyFieldValue> valueFields = groupByKey.getKey();

        for (TopologyFieldValue valueField : valueFields) {
            if (valueField.getName().equals(getLabelOrDefault(LIVEACTION_SRC_SITE_ELEMENT_RESOURCE))) {
                // The cast to String holds because extractGroupByKey stores every group key value
                // either as String.valueOf of the value or as "Other".
                String srcSite = (String) valueField.getValue();
                String site = TopologyNodeUtils.getSiteNameFromNodeId(edge.getNodeId1());
                return srcSite.equals(site);
            }
        }

        return false;
    }

    /**
     * Matches the edge drilldown extractor signature of createTopologyFrom. Passing it leaves
     * edges without drilldowns and also suppresses the fallback to the report's own drill-downs,
     * because the extractor is non-null.
     */
    public static TopologyDrilldown useNoDrilldown(AggregationKey key, TopologyDrilldownInfo drilldownInfo) {
        return null;
    }

    /**
     * Builds the per-edge device-level drilldown. The user's flex search is narrowed to the key's
     * device, interface and application or DSCP, and the flow direction comes from the key.
     * Results are an interface bandwidth time series, top conversations, and a DSCP or application
     * breakdown. It returns null when the key lacks a direction or lacks an application or DSCP
     * field, when the device is unknown, or when the direction is unrecognised. It takes four
     * arguments, so createTopologyFrom needs a lambda that fixes the last two.
     */
    public static TopologyDrilldown userDeviceLevelReportsDrilldown(
            AggregationKey key,
            TopologyDrilldownInfo drilldownInfo,
            SdfConfigManager sdfConfigManager,
            FilterManager filterManager) {

        ValidationUtils.checkAllNull(key, drilldownInfo, sdfConfigManager, filterManager);

        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();
        ComposedFilter flexSearch = drilldownInfo.getQueryParams().getFlexSearch();
        // Starts from the user's current flex search, so filters unrelated to the key stay in the
        // drilldown.
        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder(flexSearch);

        Set<String> otherFieldResourceIds = drilldownInfo.getOtherAggregationInfoElementIds();
        Set<Object> otherValues = drilldownInfo.getOtherKeys();
        String direction = null;
        String drilldownName = null;
        boolean isAppDrilldown = false;
        boolean isDscpDrilldown = false;

        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
            Object value = keyInfoElementValuePair.getSecond();
            String infoElementResourceId = keyInfoElementValuePair.getFirst();

            if (infoElementResourceId.equals(LIVEACTION_EXPORTER_ID_ELEMENT_RESOURCE.getId())) {
                String deviceSerialString = (String) keyInfoElementValuePair.getSecond();
                // The serial is resolved to the device's system name, which is the value the
                // device filter uses. An unknown serial abandons the whole drilldown.
                DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(new DeviceSerial(deviceSerialString));

                if (deviceInfo == null) {
                    LOGGER.warn("Device cannot be found {}", deviceSerialString);
                    return null;
                }

                // Removing before adding replaces any device filter the user already had, rather
                // than combining the two.
                flexSearchBuilder.removeElement(FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX);
                flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX, deviceInfo.getSystemName());
            } else if (infoElementResourceId.equals(IF_ELEMENT_RESOURCE.getId())) {
                String ifName = (String) keyInfoElementValuePair.getSecond();
                flexSearchBuilder.removeElement(FlexSearchStringUtils.ENTITY_INTERFACE_FLEX_SYNTAX);
                flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_INTERFACE_FLEX_SYNTAX, ifName);
            } else if (infoElementResourceId.equals(DIRECTION_ELEMENT_RESOURCE.getId())) {
                direction = (String) keyInfoElementValuePair.getSecond();
            } else if (infoElementResourceId.equals(LIVEACTION_APPLICATION_ELEMENT_RESOURCE.getId())) {
                String appName = (String) value;

                flexSearchBuilder.removeElement(FlexSearchStringUtils.APP_FLEX_SYNTAX);

                // For the "Other" bucket, the drilldown hides every top application, so it shows
                // what the bucket aggregated.
                if (isOther(infoElementResourceId, appName, otherValues, otherFieldResourceIds)) {
                    flexSearchBuilder.addHideElement(FlexSearchStringUtils.APP_FLEX_SYNTAX, drilldownInfo.getColorByTopValues());
                } else {
                    flexSearchBuilder.addShowElement(FlexSearchStringUtils.APP_FLEX_SYNTAX, appName);
                }

                drilldownName = LOGICAL_TOPOLOGY_DEVICE_APP_DRILLDOWN;
                isAppDrilldown = true;
            } else if (infoElementResourceId.equals(LIVEACTION_DSCP_ELEMENT_RESOURCE.getId())) {
                String dscpValue = (String) value;

                flexSearchBuilder.removeElement(FlexSearchStringUtils.DSCP_FLEX_SYNTAX);
                // Same handling as applications, but the hidden or shown DSCP values are first
                // converted to flex search form.
                if (isOther(infoElementResourceId, dscpValue, otherValues, otherFieldResourceIds)) {
                    Set<String> dscpValues = drilldownInfo.getColorByTopValues().stream()
                            .map(TopologyEdgeUtils::convertDscpStringToFlexSearchValue)
                            .collect(Collectors.toSet());
                    flexSearchBuilder.addHideElement(FlexSearchStringUtils.DSCP_FLEX_SYNTAX, dscpValues);
                } else {
                    dscpValue = convertDscpStringToFlexSearchValue(dscpValue);
                    flexSearchBuilder.addShowElement(FlexSearchStringUtils.DSCP_FLEX_SYNTAX, dscpValue);
                }

                drilldownName = LOGICAL_TOPOLOGY_DEVICE_DSCP_DRILLDOWN;
                isDscpDrilldown = true;
            }
        }

        // Both a direction and an application or DSCP field are required. Without either one there
        // is no drilldown.
        if (direction != null && drilldownName != null) {
            QueryParametersContainer queryParams = drilldownInfo.getReportParams();
            Map<String, Object> aggReportParams = new HashMap<>();
            Map<QueryParameterType<?>, String> queryParameterTypeMap = ReportFactory.getParameterMap(ReportCategory.FLOW);
            FlowDirectionParameter flowDirectionParameter;

            // For example, "Ingress" or "INGRESS" maps to "inbound" and "egress" maps to
            // "outbound". Anything else logs a warning and gives no drilldown.
            if (direction.toLowerCase().equals(NFDataDirection.INGRESS.name().toLowerCase())) {
                flowDirectionParameter = new FlowDirectionParameter("inbound", null);
            } else if (direction.toLowerCase().equals(NFDataDirection.EGRESS.name().toLowerCase())) {
                flowDirectionParameter = new FlowDirectionParameter("outbound", null);
            } else {
                LOGGER.warn("Unknown direction {}", direction);
                return null;
            }

            // Builds the aggregate report parameters from the original report parameters. The
            // other-aggregation parameter is dropped, display filtering is turned off, the
            // narrowed flex search is resolved through filterManager, and the flow direction is
            // replaced. If the original parameters have no flow direction entry, none is added.
            for (Map.Entry<QueryParameterType<?>, QueryParameter<?, ?>> entry : queryParams.getValues().entrySet()) {
                QueryParameterType<?> queryParameterType = entry.getKey();

                if (queryParameterType.equals(QueryParameterType.OTHER_AGGREGATION_PARAMETER)) {
                    continue;
                }

                if (queryParameterType.equals(QueryParameterType.DISPLAY_FILTER)) {
                    aggReportParams.put(
                            queryParameterTypeMap.get(QueryParameterType.DISPLAY_FILTER),
                            new DisplayFilterParameter("No Display Filtering", null).getValidatedInputParameter());
                    continue;
                }

                if (queryParameterType.equals(QueryParameterType.FLEX_SEARCH)) {
                    aggReportParams.put(
                            queryParameterTypeMap.get(QueryParameterType.FLEX_SEARCH),
                            new FlexSearchParameter(flexSearchBuilder.build().getResolvedFlexSearchString(filterManager), null).getValidatedInputParameter());
                    continue;
                }

                if (queryParameterType.equals(QueryParameterType.FLOW_DIRECTION)) {
                    aggReportParams.put(
                            queryParameterTypeMap.get(QueryParameterType.FLOW_DIRECTION),
                            flowDirectionParameter.getValidatedInputParameter());
                    continue;
                }

                aggReportParams.put(queryParameterTypeMap.get(entry.getKey()), entry.getValue().getValidatedInputParameter());
            }

            // The time series parameters copy the aggregate ones and add a time series execution
            // type and automatic bin duration. The other reports keep aggregate execution.
            Map<String, Object> timeSeriesReportParams = new HashMap<>(aggReportParams);

            timeSeriesReportParams.put(
                    queryParameterTypeMap.get(QueryParameterType.EXECUTION_TYPE),
                    new ExecutionTypeParameter(null, ChartType.TIME_SERIES).getValidatedInputParameter());
            timeSeriesReportParams.put(
                    queryParameterTypeMap.get(QueryParameterType.FLOW_BIN_DURATION),
                    new FlowBinDurationParameter(null, FlowBinDuration.AUTO).getValidatedInputParameter());

            // Report order: bandwidth over time, top conversations, then the breakdown by the
            // dimension the key did not fix. Application keys add DSCP, and DSCP keys add
            // applications.
            List<SingleReportPojo> reportList = new ArrayList<>();
            reportList.add(new SingleReportPojo(new ReportIdentifierPojo(ReportCategory.FLOW,
                    FlowRestReportType.INTERFACE_BANDWIDTH.getReportIdString()), timeSeriesReportParams));
            reportList.add(new SingleReportPojo(new ReportIdentifierPojo(ReportCategory.FLOW,
                    FlowRestReportType.TOP_CONVERSATIONS.getReportIdString()), aggReportParams));
            if (isAppDrilldown) {
                reportList.add(new SingleReportPojo(new ReportIdentifierPojo(ReportCategory.FLOW,
                        FlowRestReportType.DSCP.getReportIdString()), aggReportParams));
            }
            if (isDscpDrilldown) {
                reportList.add(new SingleReportPojo(new ReportIdentifierPojo(ReportCategory.FLOW,
                        FlowRestReportType.COMBINED_APPLICATION.getReportIdString()), aggReportParams));
            }

            return TopologyDrilldownUtils.createMultiReportsDrilldown(drilldownName, reportList);
        }

        return null;
    }

    /**
     * Site-level counterpart of the device drilldown. The flex search always shows the WAN entity
     * and is narrowed to the key's exporter site, service provider, and application or DSCP. The
     * same reports and direction rules follow. An exporter site in the "Other" bucket gives no
     * drilldown, because there is no single site to filter on.
     */
    public static TopologyDrilldown useSiteLevelReportsDrilldown(
            AggregationKey key,
            TopologyDrilldownInfo drilldownInfo,
            FilterManager filterManager) {

        ValidationUtils.checkAllNull(key, drilldownInfo, filterManager);

        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();
        ComposedFilter flexSearch = drilldownInfo.getQueryParams().getFlexSearch();
        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder(flexSearch);

        // The WAN element is added with no value, and this happens before any key field is read.
        flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX);

        Set<String> otherFieldResourceIds = drilldownInfo.getOtherAggregationInfoElementIds();
        Set<Object> otherValues = drilldownInfo.getOtherKeys();
        drilldownInfo.getQueryParams().getOtherAggregation();
        String direction = null;
        String drilldownName = null;
        boolean isAppDrilldown = false;
        boolean isDscpDrilldown = false;

        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
            Object value = keyInfoElementValuePair.getSecond();
            String infoElementResourceId = keyInfoElementValuePair.getFirst();

            // Any existing site filter is removed first, then replaced with the exporter site.
            if (infoElementResourceId.equals(LIVEACTION_EXPORTER_SITE_ELEMENT_RESOURCE.getId())) {
                String exporterSite = (String) value;

                flexSearchBuilder.removeElement(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX);
                if (isOther(infoElementResourceId, exporterSite, otherValues, otherFieldResourceIds)) {
                    return null;
                }

                flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX, exporterSite);
            } else if (infoElementResourceId.equals(LIVEACTION_SERVICE_PROVIDER_ELEMENT_RESOURCE.getId())) {
                String serviceProvider = (String) value;

                flexSearchBuilder.removeElement(FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX);
                flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX, serviceProvider);
            } else if (infoElementResourceId.equals(DIRECTION_ELEMENT_RESOURCE.getId())) {
                direction = (String) value;
            } else if (infoElementResourceId.equals(LIVEACTION_APPLICATION_ELEMENT_RESOURCE.getId())) {
                String appName = (String) value;

                flexSearchBuilder.removeElement(FlexSearchStringUtils.APP_FLEX_SYNTAX);

                if (isOther(infoElementResourceId, appName, otherValues, otherFieldResourceIds)) {
                    flexSearchBuilder.addHideElement(FlexSearchStringUtils.APP_FLEX_SYNTAX, drilldownInfo.getColorByTopValues());
                } else {
                    flexSearchBuilder.addShowElement(FlexSearchStringUtils.APP_FLEX_SYNTAX, appName);
                }

                drilldownName = LOGICAL_TOPOLOGY_SITE_APP_DRILLDOWN;
                isAppDrilldown = true;
            } else if (infoElementResourceId.equals(LIVEACTION_DSCP_ELEMENT_RESOURCE.getId())) {
                String dscpValue = (String) value;

                flexSearchBuilder.removeElement(FlexSearchStringUtils.DSCP_FLEX_SYNTAX);
                if (isOther(infoElementResourceId, dscpValue, otherValues, otherFieldResourceIds)) {
                    Set<String> dscpValues = drilldownInfo.getColorByTopValues().stream()
                            .map(TopologyEdgeUtils::convertDscpStringToFlexSearchValue)
                            .collect(Collectors.toSet());
                    flexSearchBuilder.addHideElement(FlexSearchStringUtils.DSCP_FLEX_SYNTAX, dscpValues);
                } else {
                    dscpValue = convertDscpStringToFlexSearchValue(dscpValue);
                    flexSearchBuilder.addShowElement(FlexSearchStringUtils.DSCP_FLEX_SYNTAX, dscpValue);
                }

                drilldownName = LOGICAL_TOPOLOGY_SITE_DSCP_DRILLDOWN;
                isDscpDrilldown = true;
            }
        }

        // Same requirements and parameter handling as the device-level drilldown: a direction plus
        // an application or DSCP field.
        if (direction != null && drilldownName != null) {
            QueryParametersContainer queryParams = drilldownInfo.getReportParams();
            Map<String, Object> aggReportParams = new HashMap<>();
            Map<QueryParameterType<?>, String> queryParameterTypeMap = ReportFactory.getParameterMap(ReportCategory.FLOW);
            FlowDirectionParameter flowDirectionParameter;

            if (direction.toLowerCase().equals(NFDataDirection.INGRESS.name().toLowerCase())) {
                flowDirectionParameter = new FlowDirectionParameter("inbound", null);
            } else if (direction.toLowerCase().equals(NFDataDirection.EGRESS.name().toLowerCase())) {
                flowDirectionParameter = new FlowDirectionParameter("outbound", null);
            } else {
                LOGGER.warn("Unknown direction {}", direction);
                return null;
            }

            for (Map.Entry<QueryParameterType<?>, QueryParameter<?, ?>> entry : queryParams.getValues().entrySet()) {
                QueryParameterType<?> queryParameterType = entry.getKey();

                if (queryParameterType.equals(QueryParameterType.OTHER_AGGREGATION_PARAMETER)) {
                    continue;
                }

                if (queryParameterType.equals(QueryParameterType.DISPLAY_FILTER)) {
                    aggReportParams.put(
                            queryParameterTypeMap.get(QueryParameterType.DISPLAY_FILTER),
                            new DisplayFilterParameter("No Display Filtering", null).getValidatedInputParameter());
                    continue;
                }

                if (queryParameterType.equals(QueryParameterType.FLEX_SEARCH)) {
                    aggReportParams.put(
                            queryParameterTypeMap.get(QueryParameterType.FLEX_SEARCH),
                            new FlexSearchParameter(flexSearchBuilder.build().getResolvedFlexSearchString(filterManager), null).getValidatedInputParameter());
                    continue;
                }

                if (queryParameterType.equals(QueryParameterType.FLOW_DIRECTION)) {
                    aggReportParams.put(
                            queryParameterTypeMap.get(QueryParameterType.FLOW_DIRECTION),
                            flowDirectionParameter.getValidatedInputParameter());
                    continue;
                }

                aggReportParams.put(queryParameterTypeMap.get(entry.getKey()), entry.getValue().getValidatedInputParameter());
            }

            Map<String, Object> timeSeriesReportParams = new HashMap<>(aggReportParams);

            timeSeriesReportParams.put(queryParameterTypeMap.get(QueryParameterType.EXECUTION_TYPE),
                    new ExecutionTypeParameter(null, ChartType.TIME_SERIES).getValidatedInputParameter());
            timeSeriesReportParams.put(queryParameterTypeMap.get(QueryParameterType.FLOW_BIN_DURATION),
                    new FlowBinDurationParameter(null, FlowBinDuration.AUTO).getValidatedInputParameter());

            List<SingleReportPojo> reportList = new ArrayList<>();
            reportList.add(new SingleReportPojo(new ReportIdentifierPojo(ReportCategory.FLOW,
                    FlowRestReportType.INTERFACE_BANDWIDTH.getReportIdString()), timeSeriesReportParams));
            reportList.add(new SingleReportPojo(new ReportIdentifierPojo(ReportCategory.FLOW,
                    FlowRestReportType.TOP_CONVERSATIONS.getReportIdString()), aggReportParams));
            if (isAppDrilldown) {
                reportList.add(new SingleReportPojo(new ReportIdentifierPojo(ReportCategory.FLOW,
                        FlowRestReportType.DSCP.getReportIdString()), aggReportParams));
            }
            if (isDscpDrilldown) {
                reportList.add(new SingleReportPojo(new ReportIdentifierPojo(ReportCategory.FLOW,
                        FlowRestReportType.COMBINED_APPLICATION.getReportIdString()), aggReportParams));
            }

            return TopologyDrilldownUtils.createMultiReportsDrilldown(drilldownName, reportList);
        }

        return null;
    }

    /**
     * Opens a sankey view between the key's source and destination sites. The flex search is
     * narrowed to the key's service provider, application, VPN, VXX or DSCP. It gives null when
     * either site is missing, unspecified or "Unknown", or when the application or DSCP is in the
     * "Other" bucket.
     */
    public static TopologyDrilldown useSankeyDrilldown(AggregationKey key, TopologyDrilldownInfo drilldownInfo) {

        ValidationUtils.checkAllNull(key, drilldownInfo);

        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();
        String destSite = null;
        String srcSite = null;

        ComposedFilter flexSearch = drilldownInfo.getQueryParams().getFlexSearch();
        ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder(flexSearch);
        // Site filters are removed because the sankey receives the source and destination sites as
        // separate arguments.
        flexSearchBuilder.removeElement(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX)
                .removeElement(FlexSearchStringUtils.SITE_SOURCE_FLEX_SYNTAX)
                .removeElement(FlexSearchStringUtils.SITE_DESTINATION_FLEX_SYNTAX);

        Set<String> otherFieldResourceIds = drilldownInfo.getOtherAggregationInfoElementIds();
        Set<Object> otherValues = drilldownInfo.getOtherKeys();

        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
            String infoElementResourceId = keyInfoElementValuePair.getFirst();
            Object value = keyInfoElementValuePair.getSecond();

            if (infoElementResourceId.equals(LIVEACTION_DEST_SITE_ELEMENT_RESOURCE.getId())) {
                destSite = (String) value;
            } else if (infoElementResourceId.equals(LIVEACTION_SRC_SITE_ELEMENT_RESOURCE.getId())) {
                srcSite = (String) value;
            } else if (infoElementResourceId.equals(LIVEACTION_SERVICE_PROVIDER_ELEMENT_RESOURCE.getId())) {
                String serviceProvider = (String) value;
                flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX, serviceProvider);
            } else if (infoElementResourceId.equals(LIVEACTION_APPLICATION_ELEMENT_RESOURCE.getId())) {
                String appName = (String) value;

                if (isOther(infoElementResourceId, appName, otherValues, otherFieldResourceIds)) {
                    // No sankey drilldown for the "Other" bucket
                    return null;
                }

                flexSearchBuilder.addShowElement(FlexSearchStringUtils.APP_FLEX_SYNTAX, appName);
            } else if (infoElementResourceId.equals(LIVEACTION_VPN_ELEMENT_RESOURCE.getId())) {
                // VPN and VXX values are cast to Long, so a key carrying them as another type
                // throws ClassCastException.
                Long vpnId = (Long) value;
                flexSearchBuilder.addShowElement(FlexSearchStringUtils.VPN_FLEX_SYNTAX, vpnId.toString());
            } else if (infoElementResourceId.equals(LIVEACTION_VXX_ELEMENT_RESOURCE.getId())) {
                Long vxxId = (Long) value;
                flexSearchBuilder.addShowElement(FlexSearchStringUtils.VXX_FLEX_SYNTAX, vxxId.toString());
            } else if (infoElementResourceId.equals(LIVEACTION_DSCP_ELEMENT_RESOURCE.getId())) {
                String dscpValue = (String) value;

                if (isOther(infoElementResourceId, dscpValue, otherValues, otherFieldResourceIds)) {
                    // No sankey drilldown for the "Other" bucket
                    return null;
                }

                dscpValue = convertDscpStringToFlexSearchValue(dscpValue);
                flexSearchBuilder.addShowElement(FlexSearchStringUtils.DSCP_FLEX_SYNTAX, dscpValue);
            }
        }

        // Both ends must name a real site. For example, a source of "Unknown" gives null even when
        // the destination is valid.
        if (isValidSiteNameForSankey(srcSite) && isValidSiteNameForSankey(destSite)) {
            FlexSearchRequest flexSearchRequest = new FlexSearchRequest(flexSearchBuilder.build());
            return TopologyDrilldownUtils.createSankeyDrilldown(srcSite, destSite, flexSearchRequest);
        }
        return null;
    }

    /**
     * Builds the group key from the key fields whose resource id is in keyFieldResources. Each
     * field gets its label and a string value, or "Other" for other-bucket values. Null is
     * returned when the map is empty or when no field matches.
     */
    public static TopologyGroupByKey extractGroupByKey(
            AggregationKey key,
            Set<String> otherFieldResourceIds,
            Set<Object> otherValues,
            Map<String, InfoElementResource> keyFieldResources) {
        ValidationUtils.checkNull(key);
        ValidationUtils.checkNull(keyFieldResources);
        ValidationUtils.checkNull(otherFieldResourceIds);
        ValidationUtils.checkNull(otherValues);

        if (keyFieldResources.isEmpty()) {
            return null;
        }

        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();
        ImmutableListBuilder<TopologyFieldValue> groupKey = new ImmutableListBuilder<>();

        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
            String infoElementResourceId = keyInfoElementValuePair.getFirst();

            if (keyFieldResources.keySet().contains(infoElementResourceId)) {
                InfoElementResource resource = keyFieldResources.get(infoElementResourceId);
                Object value = keyInfoElementValuePair.getSecond();

                // Values are stringified, so a Long 10 becomes "10". isRootEdge relies on this
                // when it casts the source site value to String.
                if (isOther(resource.getId(), value, otherValues, otherFieldResourceIds)) {
                    value = "Other";
                } else {
                    value = String.valueOf(value);
                }
                groupKey.add(new TopologyFieldValue(getLabelOrDefault(resource), value));
            }
        }
        if (groupKey.isEmpty()) {
            return null;
        }

        // Sort by field name
        groupKey.sort(Comparator.comparing(TopologyFieldValue::getName));

        // After sorting, a key with (Source Site=A, Destination Site=B) and one with the same
        // fields in the opposite order give the same list, [Destination Site=B, Source Site=A].
        return new TopologyGroupByKey(groupKey.freeze());
    }

    /**
     * Converts a site-to-site flow key into directed edges. The main edge runs from the exporter
     * site to the next-hop site, or to the destination site when the next hop is "Unknown" or
     * "Internet". A source of "Unknown" or "Internet" adds an edge from that kind of child node
     * into the exporter site. All four site fields are required, or null is returned.
     */
    public static Topology extractSiteToSiteFlowTopology(AggregationKey key) {
        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();

        TopologyEdgeDirection direction = TopologyEdgeDirection.UNIDIRECTIONAL;
        TopologyEdgeType edgeType = TopologyEdgeType.FLOW;

        String exporterSite = null;
        String nextHopSite = null;
        String destSite = null;
        String srcSite = null;

        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
            String infoElementResourceId = keyInfoElementValuePair.getFirst();

            if (infoElementResourceId.equals(LIVEACTION_EXPORTER_SITE_ELEMENT_RESOURCE.getId())) {
                exporterSite = (String) keyInfoElementValuePair.getSecond();
                // The unspecified site name is normalised to "Unknown" so the checks below see a
                // single name for it.
                exporterSite = switchUnspecifiedSiteToUnknownSite(exporterSite);
            } else if (infoElementResourceId.equals(LIVEACTION_NEXT_HOP_SITE_ELEMENT_RESOURCE.getId())) {
                nextHopSite = (String) keyInfoElementValuePair.getSecond();
                nextHopSite = switchUnspecifiedSiteToUnknownSite(nextHopSite);
            } else if (infoElementResourceId.equals(LIVEACTION_DEST_SITE_ELEMENT_RESOURCE.getId())) {
                destSite = (String) keyInfoElementValuePair.getSecond();
                destSite = switchUnspecifiedSiteToUnknownSite(destSite);
            } else if (infoElementResourceId.equals(LIVEACTION_SRC_SITE_ELEMENT_RESOURCE.getId())) {
                srcSite = (String) keyInfoElementValuePair.getSecond();
                srcSite = switchUnspecifiedSiteToUnknownSite(srcSite);
            }
        }

        if ((nextHopSite == null) || (exporterSite == null) || (destSite == null) || (srcSite == null)) {
            LOGGER.error("Unable to convert from aggregation key to topology edge. Key: {}", key);
            return null;
        }

        String exporterSiteNode = TopologyNodeIdGenerator.getNodeIdForSite(exporterSite);

        // For example, exporter "A", next hop "Internet" and destination "B" give the edge A→B. If
        // the destination is also "Internet", the next branch creates an Internet child node of A
        // instead.
        if (nextHopSite.equals("Unknown") || nextHopSite.equals("Internet")) {
            nextHopSite = destSite;
        }

        Topology.Builder topologyBuilder = Topology.builder();

        // "Unknown" and "Internet" ends become child nodes of the exporter site rather than site
        // nodes, and those nodes are added alongside their edges.
        if (nextHopSite.equals("Unknown")) {
            TopologyNode node = TopologyNodeUtils.createUnknownChildSiteNode(exporterSite);
            TopologyEdge edge = new TopologyEdge(exporterSiteNode, node.getId(), edgeType, direction);
            topologyBuilder.add(node);
            topologyBuilder.add(edge);
        } else if (nextHopSite.equals("Internet")) {
            TopologyNode node = TopologyNodeUtils.createInternetChildSiteNode(exporterSite);
            TopologyEdge edge = new TopologyEdge(exporterSiteNode, node.getId(), edgeType, direction);
            topologyBuilder.add(node);
            topologyBuilder.add(edge);
        } else {
            String nodeId2 = TopologyNodeIdGenerator.getNodeIdForSite(nextHopSite);
            TopologyEdge edge = new TopologyEdge(exporterSiteNode, nodeId2, edgeType, direction);
            topologyBuilder.add(edge);
        }

        // The source side only adds an edge for "Unknown" or "Internet" sources. A named source
        // site adds nothing, and the main edge above stays the only edge.
        if (srcSite.equals("Unknown")) {
            TopologyNode node = TopologyNodeUtils.createUnknownChildSiteNode(exporterSite);
            TopologyEdge edge = new TopologyEdge(node.getId(), exporterSiteNode, edgeType, direction);
            topologyBuilder.add(node);
            topologyBuilder.add(edge);
        } else if (srcSite.equals("Internet")) {
            TopologyNode node = TopologyNodeUtils.createInternetChildSiteNode(exporterSite);
            TopologyEdge edge = new TopologyEdge(node.getId(), exporterSiteNode, edgeType, direction);
            topologyBuilder.add(node);
            topologyBuilder.add(edge);
        }

        return topologyBuilder.build();
    }

    /**
     * Converts a device, interface index and direction key into one edge between the device node
     * and whatever the interface connects to. Ingress points into the device and egress points out
     * of it. A missing field, an unknown device or an unhandled direction gives null. An interface
     * with no resolvable neighbour gives an empty, non-null topology, so createTopologyFrom keeps
     * the row but adds no edges.
     */
    public static Topology extractDeviceInterfaceServiceProviderFlowTopology(AggregationKey key, SdfConfigManager sdfConfigManager,
                                                                             HierarchyMonitorModel hierarchyMonitorModel, UserDefinedEntityProperties userDefinedEntityProperties) {

        ValidationUtils.checkAllNull(key, sdfConfigManager, hierarchyMonitorModel, userDefinedEntityProperties);

        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();

        TopologyEdgeType edgeType = TopologyEdgeType.FLOW;
        TopologyEdgeDirection edgeDirection = TopologyEdgeDirection.UNIDIRECTIONAL;

        String deviceSerialString = null;
        Integer ifIndex = null;
        String direction = null;

        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
            String infoElementResourceId = keyInfoElementValuePair.getFirst();

            if (infoElementResourceId.equals(LIVEACTION_EXPORTER_ID_ELEMENT_RESOURCE.getId())) {
                deviceSerialString = (String) keyInfoElementValuePair.getSecond();
            } else if (infoElementResourceId.equals(IF_INDEX_ELEMENT_RESOURCE.getId())) {
                // The interface index must be an Integer in the key, or the cast throws.
                ifIndex = (Integer) keyInfoElementValuePair.getSecond();
            } else if (infoElementResourceId.equals(DIRECTION_ELEMENT_RESOURCE.getId())) {
                direction = (String) keyInfoElementValuePair.getSecond();
            }
        }

        if ((deviceSerialString == null) || (ifIndex == null) || (direction == null)) {
            LOGGER.error("Unable to convert from aggregation key to topology edge. Key: {}", key);
            return null;
        }

        Topology.Builder topologyBuilder = Topology.builder();

        DeviceSerial deviceSerial = new DeviceSerial(deviceSerialString);

        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);

        if (deviceInfo == null) {
            LOGGER.error("Unable to convert from aggregation key to topology edge. Key: {}", key);
            return null;
        }

        String deviceNodeId = TopologyNodeIdGenerator.getNodeIdForDevice(deviceInfo.getSystemName());
        // Uses empty subnet override settings and lets a known service provider on the interface
        // take the place of the subnet or layer 2 cloud node.
        String connectedNodeId = getConnectedL3OrL2NodeId(deviceSerial, ifIndex, sdfConfigManager, hierarchyMonitorModel,
                userDefinedEntityProperties, WebUiTopologyManagerImpl.EMPTY_SUBNET_OVERRIDE_SETTINGS, true);

        if (connectedNodeId != null) {
            TopologyEdge edge;

            // Compared with display names, unlike the drilldowns, which compare with enum names.
            if (direction.toLowerCase().equals(NFDataDirection.INGRESS.getDisplayName().toLowerCase())) {
                edge = new TopologyEdge(connectedNodeId, deviceNodeId, edgeType, edgeDirection);
            } else if (direction.toLowerCase().equals(NFDataDirection.EGRESS.getDisplayName().toLowerCase())) {
                edge = new TopologyEdge(deviceNodeId, connectedNodeId, edgeType, edgeDirection);
            } else {
                LOGGER.error("Direction not handled {}", direction);
                return null;
            }

            topologyBuilder.add(edge);
        }

        return topologyBuilder.build();
    }

    /**
     * Resolves the node id on the far side of an interface, trying in order: a service provider
     * (if allowed and known), the layer 3 subnet of a physical device, the layer 2 cloud between
     * both ends of a physical connection, or the manually entered subnet of a virtual device
     * interface. Any missing lookup, such as the router model, interface name, settings or
     * connection, is logged and gives null.
     */
    private static String getConnectedL3OrL2NodeId(final DeviceSerial deviceSerial, final Integer ifIndex,
                                                   final SdfConfigManager sdfConfigManager, final HierarchyMonitorModel hierarchyMonitorModel,
                                                   final UserDefinedEntityProperties userDefinedEntityProperties, final SubnetOverrideSettings subnetOverrideSettings,
                                                   boolean switchCloudWithServiceProvider) {


        ValidationUtils.checkAllNull(deviceSerial, ifIndex, sdfConfigManager, hierarchyMonitorModel, userDefinedEntityProperties, subnetOverrideSettings);

        // Index -1, 0 and Integer.MAX_VALUE are rejected before any lookups.
        if (isInvalidInterface(ifIndex)) return null;

        if (isLocalOrNull0Interface(ifIndex)) return null;

        RouterMonitorModel routerMonitorModel = hierarchyMonitorModel.getRouter(deviceSerial);
        if (routerMonitorModel == null) {
            LOGGER.info("Cannot find router monitor model for device {}", deviceSerial);
            return null;
        }

        InterfaceConfiguration ifConfig = routerMonitorModel.getInterfaceConfiguration();
        if (ifConfig == null) {
            LOGGER.info("No interface configuration for {}", deviceSerial);
            return null;
        }

        String interfaceName = ifConfig.getInterfaceName(ifIndex);
        if (interfaceName == null) {
            LOGGER.info("Cannot resolve if index to interface name {} {}", deviceSerial, ifIndex);
            return null;
        }

        DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
        if (deviceSettings == null) {
            LOGGER.info("Device setting not found for {}", deviceSerial);
            return null;
        }

        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null) {
            LOGGER.info("Device info is null for {}", deviceSerial);
            return null;
        }

        // A service provider other than "Unknown" wins over subnets and clouds, so such interfaces
        // always point at the provider node.
        if (switchCloudWithServiceProvider) {
            String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterface(deviceSerial, interfaceName, userDefinedEntityProperties);

            if (serviceProvider != null && !serviceProvider.equals("Unknown")) {
                return TopologyNodeIdGenerator.getNodeIdForServiceProvider(serviceProvider);
            }
        }

        if (!deviceSettings.isVirtualDevice()) {
            if (ifConfig.containsLayer3Interface(ifIndex)) {
                InterfaceInfoV3 ifInfo = ifConfig.getLayer3Interface(ifIndex);
                // The subnet is used only when TopologyUtils.hasSubnet confirms it for this
                // interface, given the override settings; otherwise the result is null.
                Ipv4Subnet subnet = TopologyUtils.hasSubnet(deviceSerial, ifIndex.intValue(), ifConfig, subnetOverrideSettings) ? ifInfo.getSubnet() : null;
                return subnet == null ? null : TopologyNodeIdGenerator.getNodeIdForSubnet(subnet);
            } else if (ifConfig.containsLayer2Interface(ifIndex)) {
                InterfaceInfoConnection ifConnection = hierarchyMonitorModel.getInterfaceConnection(deviceSerial, ifIndex);

                if (ifConnection == null) {
                    LOGGER.info("Interface connection is null for {} {}", deviceSerial, interfaceName);
                    return null;
                }

                if (!ifConnection.hasConnectedInterfaceId()) {
                    LOGGER.info("Interface connection does not have a connected interface for {} {}", deviceSerial, interfaceName);
                    return null;
                }

                DeviceSerial connectedDeviceSerial = ifConnection.getConnectedDeviceSerial();

                if (connectedDeviceSerial == null) {
                    LOGGER.info("Interface connection has no device serial for {} {}", deviceSerial, interfaceName);
                    return null;
                }

                DeviceInfo connectedDeviceInfo = sdfConfigManager.getDeviceInfo(connectedDeviceSerial);

                if (connectedDeviceInfo == null) {
                    LOGGER.info("Device info is null for {}", connectedDeviceSerial);
                    return null;
                }

                String connectedInterfaceName = ifConnection.getConnectedIfName();

                if (connectedInterfaceName == null) {
                    LOGGER.info("Connected interface name is null for {}", connectedDeviceSerial);
                    return null;
                }

                // The cloud id is built from both ends' system names and interface names, so the
                // same link seen from either device can map to one node only if
                // TopologyNodeIdGenerator makes the id independent of argument order.
                return TopologyNodeIdGenerator.getNodeIdForL2Cloud(
                        deviceInfo.getSystemName(),
                        interfaceName,
                        connectedDeviceInfo.getSystemName(),
                        connectedInterfaceName);
            } else {
                LOGGER.info("Unhandled case for {} {}", deviceSerial, interfaceName);
                return null;
            }
        } else {
            // Virtual devices look up their interface by name in the manually configured interface
            // map.
            Map<String, IfNodeForVirtualDeviceDto> virtualDeviceIfMap = deviceSettings.getManualIfNodeDtoMap();
            IfNodeForVirtualDeviceDto ifNode = virtualDeviceIfMap.get(interfaceName);

            if (ifNode == null) {
                LOGGER.info("No interface node found for virtual device {} {}", deviceSerial, interfaceName);
                return null;
            }

            String ipAddressString = ifNode.getIpAddress();
            String subnetMaskString = ifNode.getSubnetMask();

            // A missing address or mask falls through to the final null without logging.
            if ((ipAddressString != null) && (subnetMaskString != null)) {
                try {
                    Ipv4Address ipAddress = Ipv4Address.parse(ipAddressString);
                    Ipv4Address subnetIp = Ipv4Address.parse(subnetMaskString);
                    Ipv4Subnet subnet = Ipv4Subnet.forAddressAndMask(ipAddress, subnetIp);
                    return TopologyNodeIdGenerator.getNodeIdForSubnet(subnet);
                } catch (ParseException e) {
                    // An unparseable address or mask is logged and gives null for this interface
                    // only.
                    LOGGER.warn("", e);
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * The Integer index is unboxed here; the caller has already checked it for null and -1.
     */
    private static boolean isLocalOrNull0Interface(int interfaceIndex) {
        return interfaceIndex == Integer.MAX_VALUE || interfaceIndex == 0;
    }

    /**
     * Only -1 counts as invalid here; 0 and Integer.MAX_VALUE are handled by
     * isLocalOrNull0Interface.
     */
    private static boolean isInvalidInterface(Integer interfaceIndex) {
        ValidationUtils.checkNull(interfaceIndex);
        return interfaceIndex == -1;
    }

    /**
     * Converts a site, service provider and direction key into one edge. Ingress runs from the
     * provider to the site, and egress from the site to the provider. The exporter site "Other"
     * maps to a shared other-sites node that is added as well. Missing fields give null.
     */
    public static Topology extractSiteAndServiceProviderFlowTopology(AggregationKey key) {
        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();

        TopologyEdgeType edgeType = TopologyEdgeType.FLOW;
        TopologyEdgeDirection edgeDirection = TopologyEdgeDirection.UNIDIRECTIONAL;

        String exporterSite = null;
        String serviceProvider = null;
        String direction = null;

        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
            String infoElementResourceId = keyInfoElementValuePair.getFirst();

            if (infoElementResourceId.equals(LIVEACTION_EXPORTER_SITE_ELEMENT_RESOURCE.getId())) {
                exporterSite = (String) keyInfoElementValuePair.getSecond();
                exporterSite = switchUnspecifiedSiteToUnknownSite(exporterSite);
            } else if (infoElementResourceId.equals(LIVEACTION_SERVICE_PROVIDER_ELEMENT_RESOURCE.getId())) {
                serviceProvider = (String) keyInfoElementValuePair.getSecond();
            } else if (infoElementResourceId.equals(DIRECTION_ELEMENT_RESOURCE.getId())) {
                direction = (String) keyInfoElementValuePair.getSecond();
            }
        }

        if ((serviceProvider == null) || (exporterSite == null) || (direction == null)) {
            LOGGER.error("Unable to convert from aggregation key to topology edge. Key: {}", key);
            return null;
        }

        TopologyNode moreSiteNode = null;
        String exporterSiteNode;
        if (exporterSite.equals("Other")){
            exporterSiteNode = TopologyNodeIdGenerator.getNodeIdForOtherSites();
            moreSiteNode = TopologyNodeUtils.createOtherSitesNode();
        } else {
            exporterSiteNode = TopologyNodeIdGenerator.getNodeIdForSite(exporterSite);
        }
        TopologyEdge siteAndServiceProviderEdge = null;
        String serviceProviderNode = TopologyNodeIdGenerator.getNodeIdForServiceProvider(serviceProvider);

        // A direction that is neither ingress nor egress gives no edge. The topology then holds
        // only the other-sites node, or nothing.
        if (direction.toLowerCase().equals(NFDataDirection.INGRESS.name().toLowerCase())) {
            siteAndServiceProviderEdge = new TopologyEdge(serviceProviderNode, exporterSiteNode, edgeType, edgeDirection);
        }
        if (direction.toLowerCase().equals(NFDataDirection.EGRESS.name().toLowerCase())) {
            siteAndServiceProviderEdge = new TopologyEdge(exporterSiteNode, serviceProviderNode, edgeType, edgeDirection);
        }

        Topology.Builder topologyBuilder = Topology.builder();
        if (moreSiteNode != null) {
            topologyBuilder.add(moreSiteNode);
        }
        if (siteAndServiceProviderEdge != null) {
            topologyBuilder.add(siteAndServiceProviderEdge);
        }

        return topologyBuilder.build();
    }

    /**
     * Converts a site pair into one undirected SDWAN edge between the two site nodes. A missing
     * site gives null, and an unspecified site becomes the "Unknown" site node.
     */
    public static Topology extractBfdTunnelTopology(AggregationKey key) {
        List<ImmutablePair<String, Object>> keyInfoElementValuePairs = key.getInfoElementValuePairs();

        TopologyEdgeDirection direction = TopologyEdgeDirection.NONE;
        TopologyEdgeType edgeType = TopologyEdgeType.SDWAN;

        String site1 = null;
        String site2 = null;

        for (ImmutablePair<String, Object> keyInfoElementValuePair : keyInfoElementValuePairs) {
            String infoElementResourceId = keyInfoElementValuePair.getFirst();

            if (infoElementResourceId.equals(SitePairStatusReport.SITE_1_INFO_ELEMENT_RESOURCE.getId())) {
                site1 = (String) keyInfoElementValuePair.getSecond();
            } else if (infoElementResourceId.equals(SitePairStatusReport.SITE_2_INFO_ELEMENT_RESOURCE.getId())) {
                site2 = (String) keyInfoElementValuePair.getSecond();
            }
        }

        if ((site1 == null) || (site2 == null)) {
            LOGGER.error("Unable to convert from aggregation key to topology edge. Key: {}", key);
            return null;
        }

        site1 = switchUnspecifiedSiteToUnknownSite(site1);
        site2 = switchUnspecifiedSiteToUnknownSite(site2);
        String nodeId1 = TopologyNodeIdGenerator.getNodeIdForSite(site1);
        String nodeId2 = TopologyNodeIdGenerator.getNodeIdForSite(site2);
        TopologyEdge edge = new TopologyEdge(nodeId1, nodeId2, edgeType, direction);

        Topology topology = Topology.builder().add(edge).build();

        return topology;
    }

    /**
     * Maps the unspecified site name to "Unknown"; null and every other name pass through
     * unchanged.
     */
    private static String switchUnspecifiedSiteToUnknownSite(String site) {
        if ((site != null) && site.equals(SiteHelperUtils.UNSPECIFIED_SITE)) {
            return "Unknown";
        }
        return site;
    }

    /**
     * True only for a non-null site that is neither the unspecified site nor "Unknown".
     */
    private static boolean isValidSiteNameForSankey(String site) {
        if ((site != null) && !site.equals(SiteHelperUtils.UNSPECIFIED_SITE) && !site.equals("Unknown")) {
            return true;
        }

        return false;
    }

    /**
     * Prefers the label set on the resource, as in the static blocks, and otherwise uses its
     * default label. Group keys, edge properties and root-edge matching all name fields through
     * this.
     */
    public static String getLabelOrDefault(InfoElementResource infoElementResource) {
        String label = infoElementResource.getLabel();
        if (label == null) {
            label = infoElementResource.getDefaultLabel();
        }

        return label;
    }

    /**
     * Maps an edge to its REST form. Ids become strings, type and direction become display names,
     * and each drilldown becomes its type's display name plus its parameters. A null group or
     * color id stays null instead of becoming the text "null".
     */
    public static TopologyEdgeResponse convertToApiResponse(TopologyEdge edge) {
        List<TopologyDrilldown> drilldowns = edge.getProperties().getDrilldown();
        List<TopologyDrilldownResponse> drilldownResponses = new ArrayList<>();

        for (TopologyDrilldown drilldown : drilldowns) {
            TopologyDrilldownType type = drilldown.getType();
            drilldownResponses.add(new TopologyDrilldownResponse(type.getDisplayName(), drilldown.getParameters()));

        }

        String groupById = edge.getGroupById() == null ? null : edge.getGroupById().toString();
        String colorById = edge.getColorById() == null ? null : edge.getColorById().toString();

        TopologyEdgePropertiesResponse topologyEdgePropertiesResponse = new TopologyEdgePropertiesResponse(
                edge.getProperties().getKeys(),
                edge.getProperties().getValues(),
                drilldownResponses);

        return new TopologyEdgeResponse(
                edge.getId().toString(),
                edge.getNodeId1(),
                edge.getNodeId2(),
                edge.getType().getDisplayName(),
                edge.getDirection().getDisplayName(),
                groupById,
                colorById,
                topologyEdgePropertiesResponse);
    }
}
