package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.server.node.OobReplicableNodeManager;
import com.melritix.lanet.server.telemetry.TelemetryEvent;

import java.util.List;

/**
 * The type Nodes info provide the data of the total number and active number of nodes
 */
public class NodesSample implements Sampled {

    private final OobReplicableNodeManager nodeManager;

    public NodesSample(OobReplicableNodeManager nodeManager) {
        this.nodeManager = nodeManager;
    }


    @Override
    public TelemetryEvent<NodesSampleData> takeSample() {
        NodesSampleData data = new NodesSampleData();

        // total counts every node regardless of state.
        List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
        long total = nodeInfos.size();
        // Only STARTED and STARTING nodes count as active, so active never exceeds total. Four
        // nodes in states STARTED, STARTING and two others give total 4 and active 2.
        long active = nodeInfos.stream()
                .filter(k -> k.getState().equals(NodeState.STARTED) || k.getState().equals(NodeState.STARTING))
                .count();
        data.setTotalNumNodes(total);
        data.setNumActiveNodes(active);

        return new TelemetryEvent<NodesSampleData>("nodesSampled", data);
    }

    /**
     * Node counts payload. Unlike the other samples it carries no version field.
     */
    class NodesSampleData {

        private long totalNumNodes;
        private long numActiveNodes;

        /**
         * Gets total num nodes.
         *
         * @return the total num nodes
         */
        public long getTotalNumNodes() {
            return totalNumNodes;
        }

        /**
         * Sets total num nodes.
         *
         * @param totalNumNodes the total num nodes
         */
        public void setTotalNumNodes(long totalNumNodes) {
            this.totalNumNodes = totalNumNodes;
        }

        /**
         * Gets num active nodes.
         *
         * @return the num active nodes
         */
        public long getNumActiveNodes() {
            return numActiveNodes;
        }

        /**
         * Sets num active nodes.
         *
         * @param numActiveNodes the num active nodes
         */
        public void setNumActiveNodes(long numActiveNodes) {
            this.numActiveNodes = numActiveNodes;
        }

    }
}
