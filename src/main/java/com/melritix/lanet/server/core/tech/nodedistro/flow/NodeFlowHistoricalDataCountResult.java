/*
 * Holds one node's historical data counts: the node id, a total count, and a count for each device
 * serial. No argument is checked for null.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.remote.netflow.dto.report.NFHistoricalPerformanceDataCount;

import java.util.Map;

public class NodeFlowHistoricalDataCountResult implements NodeResult {
    private final NodeId nodeId;
    private final NFHistoricalPerformanceDataCount total;
    private final Map<DeviceSerial, NFHistoricalPerformanceDataCount> deviceData;

    public NodeFlowHistoricalDataCountResult(NodeId nodeId,
                                             NFHistoricalPerformanceDataCount total,
                                             Map<DeviceSerial, NFHistoricalPerformanceDataCount> deviceData) {
        this.nodeId = nodeId;
        this.total = total;
        // Keeps a reference to the caller's map instead of copying it with putAll, so later
        // changes the caller makes show up through getDeviceData.
        this.deviceData = deviceData;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public NFHistoricalPerformanceDataCount getTotal() {
        return total;
    }

    public Map<DeviceSerial, NFHistoricalPerformanceDataCount> getDeviceData() {
        return deviceData;
    }
}
