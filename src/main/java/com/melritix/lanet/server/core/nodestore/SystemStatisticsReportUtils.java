/*
 * Builds the system-statistics REST resources from per-node statistics snapshots: a dashboard of
 * the latest values ranked per metric, and per-node time series over a period. Both public
 * builders collect the node UUID strings, resolve node names through the NodeManager, and then,
 * for each requested metric, turn its display name into an info-element resource and read the
 * matching value from each NodeStatsWithStatus. getSortedNodeStatisticsMap orders the latest-value
 * map by one metric before getSummaryDataOfLastStats turns it into summary rows, so row order in
 * the response is the ranking. The class holds no state; every method is static and builds its
 * result from its arguments alone.
 */
package com.melritix.lanet.server.core.nodestore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.resources.InfoElementIdNameMapping;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.resources.NodeStatisticsResultSets;
import com.melritix.lanet.server.rest.resources.SystemDashboardResultsResource;
import com.melritix.lanet.server.rest.resources.SystemStatisticsResultData;
import com.melritix.lanet.server.rest.resources.SystemStatisticsResultSets;
import com.melritix.lanet.server.rest.resources.SystemStatisticsResultsResource;
import com.melritix.lanet.server.rest.responses.InfoElementResponse;
import com.melritix.lanet.server.rest.responses.ResponseUtils;
import com.melritix.lanet.server.rest.responses.reporting.DataInfoElementValueResponse;
import com.melritix.lanet.server.rest.responses.reporting.DetailedSummaryData;
import com.melritix.lanet.server.rest.responses.reporting.DetailedTimeSeriesData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.core.UriInfo;

public class SystemStatisticsReportUtils {

    /**
     * Reads one metric from a node's statistics, choosing the getter by the info element's name.
     * The switch keys on infoElementResource.getName(), so the name carried by the resource must
     * equal one of the display-name labels below; any other name ends in the default branch. The
     * value is returned boxed as Object so numbers and timestamps fit the same response cell.
     */
    private static Object getValueForAttribute(InfoElementResource infoElementResource, NodeStatsWithStatus stats) {

        ValidationUtils.checkNull(infoElementResource);
        ValidationUtils.checkNull(stats);

        Object value = null;
        switch (infoElementResource.getName()) {
            case "osCpuUsagePct":
                value = stats.getOsCpuUsage();
                break;
            case "jvmCpuUsagePct":
                value = stats.getJvmCpuUsage();
                break;
            case "jvmCommittedRam":
                value = stats.getJvmCommittedRam();
                break;
            case "jvmUsedRam":
                value = stats.getJvmUsedRam();
                break;
            case "osFreeRam":
                value = stats.getOsFreeRam();
                break;
            case "osUsedRam":
                value = stats.getOsUsedRam();
                break;
            case "freeDiskSpace":
                value = stats.getDiskUsableSpace();
                break;
            case "numberOfDevices":
                value = stats.getTotalDevices();
                break;
            case "numberOfActiveDevices":
                value = stats.getActiveDevices();
                break;
            case "numberOfDownDevices":
                value = stats.getDownDevices();
                break;
            case "numberOfConfigurableDevices":
                value = stats.getConfigurableDevices();
                break;
            case "numberOfNonConfigurableDevices":
                value = stats.getNonConfigurableDevices();
                break;

            case "nodeTimestamp":
                value = stats.getNodeTimeStamp();
                break;
            case "serverTimestamp":
                value = stats.getServerTimeStamp();
                break;
            case "jvmRamUsagePct":
                value = stats.getJvmRamUsagePct();
                break;
            case "osFreeRamPct":
                value = stats.getOsFreeRamPct();
                break;
            case "osRamUsagePct":
                value = stats.getOsRamUsagePct();
                break;
            case "serverToNodeRTT":
                value = stats.getServerToNodeRTT();
                break;
            case "nodeToServerRTT":
                value = stats.getNodeToServerRTT();
                break;
            case "lastFlowRate":
                value = stats.getLastFlowRate();
                break;
            case "lastPacketDropRate":
                value = stats.getLastPacketDropRate();
                break;
            case "lastApplicationPacketReceiveRate":
                value = stats.getLastApplicationPacketReceiveRate();
                break;
            case "serverToNodeSentBytes":
                value = stats.getServerToNodeSentBytes();
                break;
            case "serverToNodeEnqueuedMessage":
                value = stats.getServerToNodeEnqueuedMessage();
                break;
            case "nodeToServerEnqueuedMessage":
                value = stats.getNodeToServerEnqueuedMessage();
                break;
            // An unknown name is rejected rather than returned as null. A new metric needs a case
            // here, in getInfoElementFromName and in compareNodeStatsObjects, or the report paths
            // throw for it.
            default:
                throw new IllegalArgumentException("Attribute " + infoElementResource.getName() + " not supported");

        }
        return value;

    }

    /**
     * Turns a metric display name into an info-element resource with a link built from uriInfo, by
     * mapping the name to its SnmpInfoElements id. Its labels match the ones in
     * getValueForAttribute, so the resource it returns can be handed back there to read the value.
     */
    private static InfoElementResource getInfoElementFromName(String name, UriInfo uriInfo) {

        // The name is passed through ValidationUtils.checkEmptyString before the lookup.
        ValidationUtils.checkEmptyString(name);

        InfoElementResource value;

        switch (name) {
            case "osCpuUsagePct":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.OS_CPU_USAGE_PCT.getId(), uriInfo);
                break;
            case "jvmCpuUsagePct":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.JVM_CPU_USAGE_PCT.getId(), uriInfo);
                break;
            case "jvmCommittedRam":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.JVM_COMMITTED_RAM.getId(), uriInfo);
                break;
            case "jvmUsedRam":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.JVM_USED_RAM.getId(), uriInfo);
                break;
            case "osFreeRam":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.OS_FREE_RAM.getId(), uriInfo);
                break;
            case "osUsedRam":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.OS_USED_RAM.getId(), uriInfo);
                break;
            case "freeDiskSpace":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.FREE_DISK_SPACE.getId(), uriInfo);
                break;
            case "numberOfDevices":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NUMBER_OF_DEVICES.getId(), uriInfo);
                break;
            case "numberOfActiveDevices":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NUMBER_OF_ACTIVE_DEVICES.getId(), uriInfo);
                break;
            case "numberOfDownDevices":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NUMBER_OF_DOWN_DEVICES.getId(), uriInfo);
                break;
            case "numberOfConfigurableDevices":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NUMBER_OF_CONFIGURABLE_DEVICES.getId(), uriInfo);
                break;
            case "numberOfNonConfigurableDevices":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NUMBER_OF_NON_CONFIGURABLE_DEVICES.getId(), uriInfo);
                break;

            case "nodeTimestamp":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NODE_TIMESTAMP.getId(), uriInfo);
                break;
            case "serverTimestamp":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.SERVER_TIMESTAMP.getId(), uriInfo);
                break;
            case "jvmRamUsagePct":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.JVM_RAM_USAGE_PCT.getId(), uriInfo);
                break;
            case "osFreeRamPct":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.OS_FREE_RAM_PCT.getId(), uriInfo);
                break;
            case "osRamUsagePct":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.OS_RAM_USAGE_PCT.getId(), uriInfo);
                break;
            case "serverToNodeRTT":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.SERVER_TO_NODE_RTT.getId(), uriInfo);
                break;
            case "nodeToServerRTT":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NODE_TO_SERVER_RTT.getId(), uriInfo);
                break;
            case "lastFlowRate":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.LAST_FLOW_RATE.getId(), uriInfo);
                break;
            case "serverToNodeSentBytes":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.SERVER_TO_NODE_SENT_BYTES.getId(), uriInfo);
                break;
            case "serverToNodeEnqueuedMessage":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.SERVER_TO_NODE_ENQUEUED_MESSAGE.getId(), uriInfo);
                break;
            case "nodeToServerEnqueuedMessage":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NODE_TO_SERVER_ENQUEUED_MESSAGE.getId(), uriInfo);
                break;
            case "lastPacketDropRate":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.LAST_PACKET_DROP_RATE.getId(), uriInfo);
                break;
            case "lastApplicationPacketReceiveRate":
                value = InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.LAST_APPLICATION_PACKET_RECEIVE_RATE.getId(), uriInfo);
                break;
            // Names with no matching info element throw here, so callers never get a resource for
            // an unsupported metric.
            default:
                throw new IllegalArgumentException("InfoElement " + name + " not supported");

        }
        return value;
    }

    /**
     * Builds the id-to-name table the client uses to show node names instead of UUIDs. The table
     * is a single mapping keyed by the NODE_ID resource id, holding one entry per node the
     * NodeManager knows.
     */
    private static List<InfoElementIdNameMapping> getIdNameMapping(List<String> nodeIds, NodeManager nodeManager) {

        ValidationUtils.checkEmptyCollection(nodeIds);

        List<InfoElementIdNameMapping> lstInfoElementIdNameMapping = new ArrayList<>();
        HashMap<String, String> mappings = new HashMap<>();
        for (String nodeId : nodeIds) {
            // Each id must be a UUID string; UUID.fromString throws IllegalArgumentException on a
            // malformed one, which aborts the whole report.
            NodeInfo nodeInfo = nodeManager.getNodeInfo(new NodeId(UUID.fromString(nodeId)));
            // Nodes the NodeManager does not return are left out of the table. A repeated id
            // simply overwrites its earlier entry in the HashMap.
            if (nodeInfo != null) {
                mappings.put(nodeId, nodeInfo.getName());
            }
        }
        // The result is a one-element list because the only key column in these reports is the
        // node id.
        lstInfoElementIdNameMapping.add(new InfoElementIdNameMapping(InfoElementsController.getResourceIdFromInfoElementId(SnmpInfoElements.NODE_ID.getId()), mappings));
        return lstInfoElementIdNameMapping;
    }

    /**
     * Builds the dashboard of latest values: one chart per requested metric, each listing every
     * node ranked by that metric in the requested order. nodeStatsWithStatus holds the latest
     * snapshot per node, with null allowed for a node without one. systemStatsSortBy maps each
     * metric to TOP or BOTTOM. The returned resource echoes the request parameters and holds a
     * single result set.
     */
    public static SystemDashboardResultsResource getLastStatisticsReport(NodeManager nodeManager, String requestedTime, Map<NodeId, NodeStatsWithStatus> nodeStatsWithStatus, Map<SystemStatsSortBy, SortOrder> systemStatsSortBy, UriInfo uriInfo) {

        ValidationUtils.checkNull(nodeStatsWithStatus);
        ValidationUtils.checkNull(systemStatsSortBy);
        ValidationUtils.checkEmptyString(requestedTime);

        List<String> nodeIds = new ArrayList<>();
        // Node ids are collected in the map's iteration order and reused for both the echoed
        // parameters and the name table.
        nodeStatsWithStatus.forEach((key, value) -> nodeIds.add(key.getUuid().toString()));

        HashMap<String, String> resultKeys = new HashMap<>();
        // Echoes the request as metric display name to sort-order display name, for example
        // osCpuUsagePct to the display name of TOP.
        systemStatsSortBy.forEach((systemStatsSortByField, sortOrder) -> resultKeys.put(systemStatsSortByField.getDisplayName(), sortOrder.getDisplayName()));

        SystemDashboardResultsResource systemDashboardResultsResource = new SystemDashboardResultsResource();
        systemDashboardResultsResource.addParameters(requestedTime, nodeIds, resultKeys);

        List<InfoElementResponse> keys = new ArrayList<>();
        // The result set declares node id as its only key column, matching the AggregationKey each
        // summary row gets later.
        keys.add(new InfoElementResponse(InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NODE_ID.getId(), uriInfo)));
        SystemStatisticsResultSets systemStatisticsResultSets = new SystemStatisticsResultSets();

        // An empty stats map gives an empty nodeIds list, which goes through the
        // checkEmptyCollection check inside getIdNameMapping.
        systemStatisticsResultSets.setIdNameMappings(getIdNameMapping(nodeIds, nodeManager));
        systemStatisticsResultSets.setKeys(keys);
        List<SystemStatisticsResultData> systemStatisticsResultDataList = new ArrayList<>();

        // Each metric re-sorts the full node map on its own, so the same node can rank differently
        // in different charts. Charts are added in the iteration order of systemStatsSortBy.
        systemStatsSortBy.forEach((systemStatsSortByField, sortOrder) -> {
            // getInfoElementFromName either returns a resource or throws for an unknown name, so
            // this check can only skip a metric if the resource it builds comes back null.
            if(getInfoElementFromName(systemStatsSortByField.getDisplayName(), uriInfo)!=null) {
                systemStatisticsResultDataList.add(
                        getSummaryDataOfLastStats(getInfoElementFromName(systemStatsSortByField.getDisplayName(), uriInfo), getSortedNodeStatisticsMap(nodeStatsWithStatus, systemStatsSortByField, sortOrder),
                                getYAxisLabel(systemStatsSortByField, sortOrder), uriInfo));
            }
        });
        systemStatisticsResultSets.setResultData(systemStatisticsResultDataList);
        systemDashboardResultsResource.addResultSets(systemStatisticsResultSets);
        return systemDashboardResultsResource;
    }


    /**
     * Builds the per-node time-series report: for every node and every requested metric, one
     * series of timestamp/value pairs. The inner map of nodeStatsWithStatus is keyed by sample
     * time in milliseconds and may hold null for a sample with no statistics. Unlike the
     * dashboard, this report does no sorting; metric order follows systemStatsSortByList.
     */
    public static SystemStatisticsResultsResource getAllNodesStatisticsReport(NodeManager nodeManager, String requestedTime, Map<NodeId, Map<Long, NodeStatsWithStatus>> nodeStatsWithStatus, List<SystemStatsSortBy> systemStatsSortByList, UriInfo uriInfo) {
        ValidationUtils.checkNull(nodeStatsWithStatus);
        ValidationUtils.checkEmptyCollection(systemStatsSortByList);
        ValidationUtils.checkEmptyString(requestedTime);

        List<String> resultKeys = new ArrayList<>();
        // The metric display names are echoed as an ordered list, since no sort order applies
        // here.
        systemStatsSortByList.forEach(systemStatsSortByField -> resultKeys.add(systemStatsSortByField.getDisplayName()));

        List<String> nodeIds = new ArrayList<>();
        nodeStatsWithStatus.forEach((key, value) -> nodeIds.add(key.getUuid().toString()));

        SystemStatisticsResultsResource systemDashboardResultsResource = new SystemStatisticsResultsResource();
        systemDashboardResultsResource.addParameters(requestedTime, nodeIds, resultKeys);
        // This resource carries the node name table itself, while the dashboard puts it on its
        // result set.
        systemDashboardResultsResource.setIdNameMappings(getIdNameMapping(nodeIds,nodeManager));

        List<InfoElementResponse> keys = new ArrayList<>();
        keys.add(new InfoElementResponse(InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NODE_ID.getId(), uriInfo)));
        NodeStatisticsResultSets systemStatisticsResultSets = new NodeStatisticsResultSets();
        systemStatisticsResultSets.setKeys(keys);

        // setResultData is called once per node, in the iteration order of nodeStatsWithStatus,
        // with that node's series for all requested metrics.
        nodeStatsWithStatus.forEach((nodeId, nodeStatsWithStatusMap) -> systemStatisticsResultSets.setResultData(getResultSets(systemStatsSortByList, keys, nodeStatsWithStatusMap, uriInfo, nodeManager, nodeId)));
        systemDashboardResultsResource.addResultSets(systemStatisticsResultSets);
        return systemDashboardResultsResource;
    }

    /**
     * Builds one node's result data: for each requested metric, one time series tagged with the
     * node id and labelled with the node's name. The same keys list is validated here but the
     * series key is built fresh for each metric.
     */
    private static NodeStatisticsResultSets.ResultKeyData getResultSets(List<SystemStatsSortBy> systemStatsSortByList, List<InfoElementResponse> keys, Map<Long, NodeStatsWithStatus> nodeStatsWithStatusMap, UriInfo uriInfo, NodeManager nodeManager, NodeId nodeId) {

        ValidationUtils.checkNull(uriInfo);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkEmptyCollection(systemStatsSortByList);
        ValidationUtils.checkEmptyCollection(keys);
        ValidationUtils.checkNull(nodeStatsWithStatusMap);

        NodeStatisticsResultSets.ResultKeyData resultKeyData = new NodeStatisticsResultSets.ResultKeyData();
        NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
        // Falls back to the UUID string when the node is unknown, so
        // getYAxisLabel(SystemStatsSortBy, String) always gets a non-empty name. For an unknown
        // node the label reads "Node <uuid> <description>".
        String nodeName = nodeInfo != null ? nodeInfo.getName() : nodeId.getUuid().toString();
        // Each metric produces its own single-element series list plus its own key list, and
        // passes them to setResultData together with the metric's info element and label.
        systemStatsSortByList.forEach((resultKey) -> {
            List<DataInfoElementValueResponse> key = new ArrayList<>();
            List<DetailedTimeSeriesData> seriesData = new ArrayList<>();
            DetailedTimeSeriesData detailedTimeSeriesData = getDetailedTimeSeriesData(nodeStatsWithStatusMap, resultKey, uriInfo);
            // The key pairs the NODE_ID resource id with this node's UUID string, so a client can
            // match the series to the id-name table.
            key.add(new DataInfoElementValueResponse(InfoElementsController.getResourceIdFromInfoElementId(SnmpInfoElements.NODE_ID.getId()), nodeId.getUuid().toString()));
            detailedTimeSeriesData.setKey(key);
            seriesData.add(detailedTimeSeriesData);
            resultKeyData.setResultData(seriesData, new InfoElementResponse(getInfoElementFromName(resultKey.getDisplayName(), uriInfo)),getYAxisLabel(resultKey,nodeName),key);
        });
        return resultKeyData;
    }

    /**
     * Turns one node's samples into rows of [formatted time, metric value] for one metric. Rows
     * follow the iteration order of nodeStatsWithStatusMap, so time order in the output depends on
     * the map the caller passes.
     */
    private static DetailedTimeSeriesData getDetailedTimeSeriesData(Map<Long, NodeStatsWithStatus> nodeStatsWithStatusMap, SystemStatsSortBy resultKey, UriInfo uriInfo) {

        ValidationUtils.checkNull(uriInfo);
        ValidationUtils.checkNull(resultKey);
        ValidationUtils.checkNull(nodeStatsWithStatusMap);

        DetailedTimeSeriesData detailedTimeSeriesData = new DetailedTimeSeriesData();

        List<List<Object>> data = new ArrayList<>();
        // One formatter from ResponseUtils is obtained per call and reused for every row of this
        // series.
        SimpleDateFormat format = ResponseUtils.getStandardTimeFormat();
        for (Map.Entry<Long, NodeStatsWithStatus> entry : nodeStatsWithStatusMap.entrySet()) {
            List<Object> timeValueList = new ArrayList<>();
            // The key is read as milliseconds since the epoch, which is what new Date(long)
            // expects. For example, a key of 0 is formatted as the epoch instant in the standard
            // time format.
            String time = format.format(new Date(entry.getKey()));
            timeValueList.add(time);

            // A sample with null statistics still yields a row, with null as its value, so gaps
            // stay visible in the series. The metric name is resolved per row, so with an empty
            // sample map an unsupported name is never looked up and never throws.
            timeValueList.add(entry.getValue() == null ? null : getValueForAttribute(getInfoElementFromName(resultKey.getDisplayName(), uriInfo), entry.getValue()));
            data.add(timeValueList);
        }
        detailedTimeSeriesData.setData(data);
        return detailedTimeSeriesData;
    }

    /**
     * Builds the dashboard chart label from the sort order and the metric description. For TOP and
     * a description of "CPU usage", it gives "Top Nodes by CPU usage".
     */
    private static String getYAxisLabel(SystemStatsSortBy systemStatsSortBy, SortOrder sortOrder){

        ValidationUtils.checkNull(systemStatsSortBy);
        ValidationUtils.checkNull(sortOrder);

        if(sortOrder.equals(SortOrder.TOP)){
            return "Top Nodes by " + systemStatsSortBy.getDescription();

        }
        else if(sortOrder.equals(SortOrder.BOTTOM)){
            return "Bottom Nodes by " + systemStatsSortBy.getDescription();

        }
        // Only TOP and BOTTOM have labels; any other sort order is rejected here.
        throw new IllegalArgumentException("Sort Order " + sortOrder.getDisplayName() + " not found");
    }

    /**
     * Builds a time-series label from the node name and the metric description. For node "edge-1"
     * and a description of "used RAM", it gives "Node edge-1 used RAM".
     */
    private static String getYAxisLabel(SystemStatsSortBy systemStatsSortBy, String node){

        ValidationUtils.checkNull(systemStatsSortBy);
        ValidationUtils.checkEmptyString(node);

        String yAxisLabel = "Node " + node + " " + systemStatsSortBy.getDescription();

        return yAxisLabel;
    }

    /**
     * Builds one dashboard chart from an already sorted node map. It declares four columns (node
     * id, node timestamp, server timestamp, the chosen metric) and the metric as the charted
     * field, then adds one summary row per node. The rows keep the map's order, so the ranking
     * from getSortedNodeStatisticsMap shows up as row order.
     */
    private static SystemStatisticsResultData getSummaryDataOfLastStats(InfoElementResource infoElementResource, Map<NodeId, NodeStatsWithStatus> nodeStatsWithStatus, String yAxisLabel, UriInfo uriInfo){

        ValidationUtils.checkNull(nodeStatsWithStatus);
        ValidationUtils.checkNull(infoElementResource);
        ValidationUtils.checkEmptyString(yAxisLabel);

        SystemStatisticsResultData systemStatisticsResultData = new SystemStatisticsResultData();
        // The order of these four column definitions matches the order in which values are put
        // into each row's data map below.
        List<InfoElementResponse> fields = new ArrayList<>();
        fields.add(new InfoElementResponse(InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NODE_ID.getId(), uriInfo)));
        fields.add(new InfoElementResponse(InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.NODE_TIMESTAMP.getId(), uriInfo)));
        fields.add(new InfoElementResponse(InfoElementsController.generateInfoElementResourceWithHref(SnmpInfoElements.SERVER_TIMESTAMP.getId(), uriInfo)));
        fields.add(new InfoElementResponse(infoElementResource));

        systemStatisticsResultData.setYAxisLabel(yAxisLabel);
        systemStatisticsResultData.setSummaryInfo(fields);
        // The charted field is the chosen metric alone; the node id and the two timestamps are
        // shown only as summary columns.
        systemStatisticsResultData.setChartField(new InfoElementResponse(infoElementResource));

        List<DetailedSummaryData> detailedSummaryData = new ArrayList<>();
        // Every node gets a row, including those with null statistics, which
        // getSortedNodeStatisticsMap has placed last.
        nodeStatsWithStatus.forEach((nodeId, value) -> {
            AggregationKey key = new AggregationKey();
            key.addInfoElementResourceIdValuePair(InfoElementsController.getResourceIdFromInfoElementId(SnmpInfoElements.NODE_ID.getId()), nodeId.getUuid().toString());

            // A LinkedHashMap keeps the insertion order, so the values come out in the same order
            // as the declared columns.
            Map<String, Object> data = new LinkedHashMap<>();
            // A node without statistics gets an empty data map but still carries its node-id key,
            // so it appears in the chart with no values.
            if(value!=null) {
                data.put(InfoElementsController.getResourceIdFromInfoElementId(SnmpInfoElements.NODE_TIMESTAMP.getId()), value.getNodeTimestamp());
                data.put(InfoElementsController.getResourceIdFromInfoElementId(SnmpInfoElements.SERVER_TIMESTAMP.getId()), value.getServerTimestamp());
                // The metric's column key comes from the resource's own info-element id, so the
                // key matches the column declared for it in fields.
                data.put(InfoElementsController.getResourceIdFromInfoElementId(infoElementResource.getInfoElementId()), getValueForAttribute(infoElementResource, value));
            }
            detailedSummaryData.add(new DetailedSummaryData(key, data));
        });
        systemStatisticsResultData.setSummaryData(detailedSummaryData);
        return systemStatisticsResultData;
    }

    /**
     * Returns a copy of the node map ordered by one metric: descending for TOP and ascending for
     * BOTTOM, with nodes that have null statistics at the end. The input map is not modified.
     */
    public static Map<NodeId, NodeStatsWithStatus> getSortedNodeStatisticsMap(Map<NodeId, NodeStatsWithStatus> nodeStats, SystemStatsSortBy systemStatsSortBy, SortOrder sortOrder) {

        ValidationUtils.checkNull(nodeStats);
        ValidationUtils.checkNull(systemStatsSortBy);
        ValidationUtils.checkNull(sortOrder);

        Map<NodeId, NodeStatsWithStatus> sortedNodeStats = new LinkedHashMap<>();

        Set<Map.Entry<NodeId, NodeStatsWithStatus>> set = nodeStats.entrySet();

        // Map entries cannot be reordered in place, so they are copied into a list to sort.
        List<Map.Entry<NodeId, NodeStatsWithStatus>> list = new ArrayList<>(set);

        // List.sort is stable, so nodes that compare equal keep the relative order they had in the
        // input map.
        list.sort((nodeStatsObject1, nodeStatsObject2) -> compareNodeStatsObjects(systemStatsSortBy, sortOrder, nodeStatsObject1.getValue(), nodeStatsObject2.getValue()));

        // Rebuilding into a LinkedHashMap keeps the sorted order for callers that iterate the
        // result.
        for (Map.Entry<NodeId, NodeStatsWithStatus> entry : list) {
            sortedNodeStats.put(entry.getKey(), entry.getValue());
        }
        return sortedNodeStats;
    }

    /**
     * Compares two nodes' statistics on one metric. It first orders them ascending on that metric,
     * then reverses the result for TOP. Null statistics are handled before the metric is read, so
     * the getters are never called on a null object.
     */
    private static int compareNodeStatsObjects(SystemStatsSortBy systemStatsSortBy, SortOrder sortOrder, NodeStatsWithStatus nodeStatsObject1, NodeStatsWithStatus nodeStatsObject2){

        ValidationUtils.checkNull(systemStatsSortBy);
        ValidationUtils.checkNull(sortOrder);

        // A null snapshot compares greater than any non-null one. Because these returns skip the
        // reversal at the end, nodes with null statistics sort last under both TOP and BOTTOM.
        if(nodeStatsObject1 == null && nodeStatsObject2 == null) return 0;
        else if(nodeStatsObject1 == null) return 1;
        else if(nodeStatsObject2 == null) return -1;

        int result;

        switch (systemStatsSortBy) {
        case OS_CPU_USAGE_PCT:
            // Each case in this switch gives 1 when the first node's value is larger, 0 when the
            // two are equal and -1 otherwise. For example, a CPU usage of 80 against 20 gives 1.
            result = nodeStatsObject1.getOsCpuUsage() > nodeStatsObject2.getOsCpuUsage() ? 1 : (nodeStatsObject1.getOsCpuUsage() == nodeStatsObject2.getOsCpuUsage() ? 0 : -1);
            break;
        case JVM_CPU_USAGE_PCT:
            result = nodeStatsObject1.getJvmCpuUsage() > nodeStatsObject2.getJvmCpuUsage() ? 1 : (nodeStatsObject1.getJvmCpuUsage() == nodeStatsObject2.getJvmCpuUsage() ? 0 : -1);
            break;
        case JVM_COMMITTED_RAM:
            result = nodeStatsObject1.getJvmCommittedRam() > nodeStatsObject2.getJvmCommittedRam() ? 1 :(nodeStatsObject1.getJvmCommittedRam() == nodeStatsObject2.getJvmCommittedRam()? 0 : -1);
            break;
        case JVM_USED_RAM:
            result = nodeStatsObject1.getJvmUsedRam() > nodeStatsObject2.getJvmUsedRam() ? 1 :(nodeStatsObject1.getJvmUsedRam() == nodeStatsObject2.getJvmUsedRam() ? 0 : -1);
            break;
        case JVM_RAM_USAGE_PCT:
            result = nodeStatsObject1.getJvmRamUsagePct() > nodeStatsObject2.getJvmRamUsagePct() ? 1 : (nodeStatsObject1.getJvmRamUsagePct() == nodeStatsObject2.getJvmRamUsagePct() ? 0 : -1);
            break;
        case OS_FREE_RAM:
            result = nodeStatsObject1.getOsFreeRam() > nodeStatsObject2.getOsFreeRam() ? 1 : (nodeStatsObject1.getOsFreeRam() == nodeStatsObject2.getOsFreeRam() ? 0 : -1);
            break;
        case OS_FREE_RAM_PCT:
            result = nodeStatsObject1.getOsFreeRamPct() > nodeStatsObject2.getOsFreeRamPct() ? 1 : (nodeStatsObject1.getOsFreeRamPct() == nodeStatsObject2.getOsFreeRamPct() ? 0 : -1);
            break;
        case OS_USED_RAM:
            result = nodeStatsObject1.getOsUsedRam() > nodeStatsObject2.getOsUsedRam() ? 1 : (nodeStatsObject1.getOsUsedRam() == nodeStatsObject2.getOsUsedRam() ? 0 : -1);
            break;
        case OS_RAM_USAGE_PCT:
            result = nodeStatsObject1.getOsRamUsagePct() > nodeStatsObject2.getOsRamUsagePct() ? 1 : (nodeStatsObject1.getOsRamUsagePct() == nodeStatsObject2.getOsRamUsagePct() ? 0 : -1);
            break;
        case FREE_DISK_SPACE:
            result = nodeStatsObject1.getDiskUsableSpace() > nodeStatsObject2.getDiskUsableSpace() ? 1 : (nodeStatsObject1.getDiskUsableSpace() == nodeStatsObject2.getDiskUsableSpace() ? 0 : -1);
            break;
        case NUMBER_OF_DEVICES:
            result = nodeStatsObject1.getTotalDevices() > nodeStatsObject2.getTotalDevices() ? 1 : (nodeStatsObject1.getTotalDevices() == nodeStatsObject2.getTotalDevices() ? 0 : -1);
            break;
        case NUMBER_OF_ACTIVE_DEVICES:
            result = nodeStatsObject1.getActiveDevices() > nodeStatsObject2.getActiveDevices() ? 1 : (nodeStatsObject1.getActiveDevices() == nodeStatsObject2.getActiveDevices() ? 0 : -1);
            break;
        case NUMBER_OF_DOWN_DEVICES:
            result = nodeStatsObject1.getDownDevices() > nodeStatsObject2.getDownDevices() ? 1 : (nodeStatsObject1.getDownDevices() == nodeStatsObject2.getDownDevices() ? 0 : -1);
            break;
        case NUMBER_OF_CONFIGURABLE_DEVICES:
            result = nodeStatsObject1.getConfigurableDevices() > nodeStatsObject2.getConfigurableDevices() ? 1 : (nodeStatsObject1.getConfigurableDevices() == nodeStatsObject2.getConfigurableDevices() ? 0 : -1);
            break;
        case NUMBER_OF_NON_CONFIGURABLE_DEVICES:
            result = nodeStatsObject1.getNonConfigurableDevices() > nodeStatsObject2.getNonConfigurableDevices() ? 1 : (nodeStatsObject1.getNonConfigurableDevices() == nodeStatsObject2.getNonConfigurableDevices() ? 0 : -1);
            break;
        case SERVER_TO_NODE_RTT:
            result = nodeStatsObject1.getServerToNodeRTT().longValue() > nodeStatsObject2.getServerToNodeRTT().longValue() ? 1 : (nodeStatsObject1.getServerToNodeRTT().longValue() == nodeStatsObject2.getServerToNodeRTT().longValue() ? 0 : -1);
            break;
        case NODE_TO_SERVER_RTT:
            result = nodeStatsObject1.getNodeToServerRTT().longValue() > nodeStatsObject2.getNodeToServerRTT().longValue() ? 1 : (nodeStatsObject1.getNodeToServerRTT().longValue() == nodeStatsObject2.getNodeToServerRTT().longValue() ? 0 : -1);
            break;
        case LAST_FLOW_RATE:
            result = nodeStatsObject1.getLastFlowRate().doubleValue() > nodeStatsObject2.getLastFlowRate().doubleValue() ? 1 : (nodeStatsObject1.getLastFlowRate().doubleValue() == nodeStatsObject2.getLastFlowRate().doubleValue() ? 0 : -1);
            break;
        case LAST_PACKET_DROP_RATE:
            // The two rate fields go through the generic compare helper, which puts a null field
            // value after a non-null one before the sort order is applied.
            result = compare(nodeStatsObject1.getLastPacketDropRate(), nodeStatsObject2.getLastPacketDropRate());
            break;
        case LAST_APPLICATION_PACKET_RECEIVE_RATE:
            result = compare(nodeStatsObject1.getLastApplicationPacketReceiveRate(), nodeStatsObject2.getLastApplicationPacketReceiveRate());
            break;
        case SERVER_TO_NODE_SENT_BYTES:
            result = nodeStatsObject1.getServerToNodeSentBytes().longValue() > nodeStatsObject2.getServerToNodeSentBytes().longValue() ? 1 : (nodeStatsObject1.getServerToNodeSentBytes().longValue() == nodeStatsObject2.getServerToNodeSentBytes().longValue() ? 0 : -1);
            break;
        case SERVER_TO_NODE_ENQUEUED_MESSAGE:
            result = nodeStatsObject1.getServerToNodeEnqueuedMessage().intValue() > nodeStatsObject2.getServerToNodeEnqueuedMessage().intValue() ? 1 : (nodeStatsObject1.getServerToNodeEnqueuedMessage().intValue() == nodeStatsObject2.getServerToNodeEnqueuedMessage().intValue() ? 0 : -1);
            break;
        case NODE_TO_SERVER_ENQUEUED_MESSAGE:
            result = nodeStatsObject1.getNodeToServerEnqueuedMessage().intValue() > nodeStatsObject2.getNodeToServerEnqueuedMessage().intValue() ? 1 : (nodeStatsObject1.getNodeToServerEnqueuedMessage().intValue() == nodeStatsObject2.getNodeToServerEnqueuedMessage().intValue() ? 0 : -1);
            break;
        default:
            // A metric with no case here cannot be used for sorting and throws as soon as a
            // comparison is made.
            throw new IllegalArgumentException("Statistics field " + systemStatsSortBy + " not supported");

    }
        // TOP flips the ascending result so the larger values come first. In the earlier example,
        // 80 against 20 gives 1, which becomes -1 under TOP, so the 80 node ranks ahead. Under
        // BOTTOM the result stays 1 and the 20 node ranks ahead.
        result = (sortOrder == SortOrder.TOP) ? result * -1 : result;
        return result;
    }

    /**
     * Null-aware comparison on two Comparable values, with null ordered after any non-null value.
     */
    private static <T extends Comparable<T>> int compare(T c1, T c2) {
        // Objects.equals covers the case where both values are null, so two nulls compare equal.
        if (Objects.equals(c1, c2)) {
            return 0;
        } else if (c1 == null || c2 == null) {
            // Only one value is null at this point. If c1 is the null one, c2 is non-null and the
            // result is 1, putting c1 after. If c2 is null, the result is -1, putting c1 first.
            return c2 != null ? 1 : -1;
        } else {
            // Both values are non-null here, so their natural ordering decides.
            return c1.compareTo(c2);
        }
    }
}
