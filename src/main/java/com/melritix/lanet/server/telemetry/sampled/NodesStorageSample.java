/*
 * Builds one telemetry event describing disk use on every node. Node ids come from the node
 * manager and go into a single batched data-store-properties request, which is queued and started
 * through the data management service under a fixed session id. Each node then gets a record with
 * its name, id, data-directory free and total space, and the sizes of four named stores. If the
 * service answers with anything other than the expected result type, the error is logged and the
 * event carries an empty node list. The nested classes are plain holders that make up the event
 * payload.
 */
package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDataStorePropertiesRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementDataStorePropertiesResult;
import com.melritix.lanet.commons.core.datamanagement.DataManagementRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResult;
import com.melritix.lanet.commons.core.datamanagement.NodeDataStoresProperties;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.core.node.services.SSPDataManagement;
import com.melritix.lanet.server.node.OobReplicableNodeManager;
import com.melritix.lanet.server.telemetry.TelemetryEvent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * Samples storage information for each node.
 */
public class NodesStorageSample implements Sampled {
    /**
     * Keys for looking up entries in each node's data-store properties map. Lookups match the
     * exact string, so each name must equal a key the data management result uses.
     */
    private static final String FLOW_STORE_NAME      = "Flow";
    private static final String LONG_TERM_STORE_NAME = "Long-Term";
    private static final String ALERT_STORE_NAME     = "Alert";
    private static final String QOS_STORE_NAME       = "QoS";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Every sampling run passes this same fixed session id to startCancellable.
     */
    private static final String TELEMETRY_STORAGE_SESSION_ID = "Telemetry_Node_Storage_Id";

    private static final DecimalFormat hundredths = new DecimalFormat("0.00");

    private final SSPDataManagement       dataManagementService;
    private final OobReplicableNodeManager nodeManager;

    /**
     * Both collaborators are held for the life of the sampler and are used on every takeSample
     * call.
     */
    public NodesStorageSample(OobReplicableNodeManager nodeManager, SSPDataManagement dataManagementService) {
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(dataManagementService);
        this.nodeManager = nodeManager;
        this.dataManagementService = dataManagementService;
    }

    /**
     * Issues one query for all nodes rather than one per node. The same nodeIds list is used for
     * both the request and the loop, so the loop visits exactly the ids that were queried. Node
     * info is looked up per id while looping.
     */
    @Override
    public TelemetryEvent<NodesStorageSampleData> takeSample() {

        NodesStorageSampleData nodesStorageSampleData = new NodesStorageSampleData();

        List<NodeDbStorageSampleData> nodeStorageSamples = new ArrayList<>();

        List<NodeId> nodeIds = nodeManager.getNodeIds();
        DataManagementDataStorePropertiesResult nodeDataStoreResult = queryData(nodeIds);

        // A null result means queryData rejected the service's answer. In that case no node
        // records are added, and the event still goes out with an empty list.
        if (nodeDataStoreResult != null) {
            for (NodeId nodeId : nodeIds) {
                // This may be null for a node the result has no entry for. parseNodeData then
                // fills in only the name and id.
                NodeDataStoresProperties nodeDataProperties = nodeDataStoreResult.getNodeDataStoresProperties(nodeId);
                nodeStorageSamples.add(parseNodeData(nodeManager.getNodeInfo(nodeId), nodeDataProperties));
            }
        }

        nodesStorageSampleData.setNodeStorageSamples(nodeStorageSamples);

        return new TelemetryEvent<>("nodeStoresSampled", nodesStorageSampleData);
    }

    /**
     * Queues a data-store-properties job for the given nodes and hands the returned JobDetail to
     * startCancellable. It returns the result only if it has the expected type, and null
     * otherwise.
     */
    private DataManagementDataStorePropertiesResult queryData(List<NodeId> nodeIds) {
        // The request is tagged with this class's toString form, e.g. "class
        // com.melritix.lanet.server.telemetry.sampled.NodesStorageSample".
        DataManagementRequest request = new DataManagementDataStorePropertiesRequest(getClass().toString(), nodeIds);
        ValidationUtils.checkNull(nodeIds);

        JobDetail nodeDataStoreJobDetail = dataManagementService.queue(request);
        DataManagementResult result = dataManagementService.startCancellable(nodeDataStoreJobDetail,
                new SessionId(TELEMETRY_STORAGE_SESSION_ID));

        // instanceof is false for null, so a null result also falls to the else branch. There the
        // log message prints "null" instead of a class.
        if (result instanceof DataManagementDataStorePropertiesResult) {
            return (DataManagementDataStorePropertiesResult)result;
        }
        else {
            LOGGER.error("Data management service returned unexpected object.  Expected: "
                    + "DataManagementDataStorePropertiesResult, Actual: " + (result == null ? null : result.getClass()));
            return null;
        }
    }

    /**
     * Fills one per-node record. Name and id always come from nodeInfo. The six storage fields are
     * set only when properties are present; otherwise they keep their long default of 0.
     */
    private NodeDbStorageSampleData parseNodeData(NodeInfo nodeInfo, NodeDataStoresProperties nodeDataProperties) {
        ValidationUtils.checkNull(nodeInfo);

        NodeDbStorageSampleData nodeDbStorageSampleData = new NodeDbStorageSampleData();

        nodeDbStorageSampleData.setNodeName(nodeInfo.getName());
        // The node id is recorded in the string form of its UUID.
        nodeDbStorageSampleData.setNodeId(nodeInfo.getNodeId().getUuid().toString());
        if (nodeDataProperties != null) {

            // For each store, the value taken is its getTotalSpace figure. The QoS store's value
            // is recorded in the SNMP size field.
            long snmpUsedSpace = nodeDataProperties.getDataStoresPropertiesMap().get(QOS_STORE_NAME).getTotalSpace();
            long alertUsedSpace = nodeDataProperties.getDataStoresPropertiesMap().get(ALERT_STORE_NAME).getTotalSpace();
            long longTermUsedSpace = nodeDataProperties.getDataStoresPropertiesMap().get(LONG_TERM_STORE_NAME).getTotalSpace();
            long flowUsedSpace = nodeDataProperties.getDataStoresPropertiesMap().get(FLOW_STORE_NAME).getTotalSpace();

            // Free and total space refer to the node's data directory as a whole, separate from
            // the four store sizes.
            nodeDbStorageSampleData.setFreeHddSpaceInBytes(nodeDataProperties.getDataDirFreeSpace());
            nodeDbStorageSampleData.setTotalHddSpaceInBytes(nodeDataProperties.getDataDirTotalSpace());

            nodeDbStorageSampleData.setSnmpStoreSizeInBytes(snmpUsedSpace);
            nodeDbStorageSampleData.setAlertStoreSizeInBytes(alertUsedSpace);

            nodeDbStorageSampleData.setLongTermStoreSizeInBytes(longTermUsedSpace);
            nodeDbStorageSampleData.setFlowStoreSizeInBytes(flowUsedSpace);
        }

        return nodeDbStorageSampleData;

    }

    /**
     * Divides in double and formats with two decimals. For example, 1536 bytes becomes 1.5 and
     * prints as "1.50", and 1000 bytes becomes 0.9765625, which prints as "0.98".
     */
    private String convertToKb(long bytes) {
        return hundredths.format(((double)bytes)/1024);
    }

    /**
     * Top-level payload of the "nodeStoresSampled" event. The version is fixed at "1". takeSample
     * always sets the list, possibly to an empty one.
     */
    class NodesStorageSampleData {
        private final String version = "1";

        private List<NodeDbStorageSampleData> nodeStorageSamples;

        public List<NodeDbStorageSampleData> getNodeStorageSamples() {
            return nodeStorageSamples;
        }

        public void setNodeStorageSamples(
                List<NodeDbStorageSampleData> nodeStorageSamples) {
            this.nodeStorageSamples = nodeStorageSamples;
        }
        public String getVersion() {
            return version;
        }
    }

    /**
     * One node's entry in the payload. Sizes are in bytes, and they stay 0 when the node had no
     * data-store properties in the result.
     */
    class NodeDbStorageSampleData {

        private String nodeName;
        private String nodeId;

        private long freeHddSpaceInBytes;
        private long totalHddSpaceInBytes;

        private long snmpStoreSizeInBytes;
        private long alertStoreSizeInBytes;
        private long flowStoreSizeInBytes;
        private long longTermStoreSizeInBytes;

        public long getFreeHddSpace() {
            return freeHddSpaceInBytes;
        }
        public void setFreeHddSpaceInBytes(long freeHddSpace) {
            this.freeHddSpaceInBytes = freeHddSpace;
        }

        public long getTotalHddSpaceInBytes() {
            return totalHddSpaceInBytes;
        }
        public void setTotalHddSpaceInBytes(long totalHddSpace) {
            this.totalHddSpaceInBytes = totalHddSpace;
        }

        public long getSnmpStoreSizeInBytes() {
            return snmpStoreSizeInBytes;
        }
        public void setSnmpStoreSizeInBytes(long snmpStoreSize) {
            this.snmpStoreSizeInBytes = snmpStoreSize;
        }

        public long getAlertStoreSizeInBytes() {
            return alertStoreSizeInBytes;
        }
        public void setAlertStoreSizeInBytes(long alertStoreSize) {
            this.alertStoreSizeInBytes = alertStoreSize;
        }

        public long getFlowStoreSizeInBytes() {
            return flowStoreSizeInBytes;
        }
        public void setFlowStoreSizeInBytes(long flowStoreSize) {
            this.flowStoreSizeInBytes = flowStoreSize;
        }

        public long getLongTermStoreSizeInBytes() {
            return longTermStoreSizeInBytes;
        }
        public void setLongTermStoreSizeInBytes(long longTermStoreSize) {
            this.longTermStoreSizeInBytes = longTermStoreSize;
        }

        public String getNodeName() {
            return nodeName;
        }

        public void setNodeName(String nodeName) {
            this.nodeName = nodeName;
        }

        public String getNodeId() {
            return nodeId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }
    }
}
