/*
 * Immutable record of one node's flow rates by flow type, its devices' samples and the sum of the
 * node's own rates. The constructor checks nodeName with checkEmptyString and both lists with
 * checkNull. It copies both lists into immutable ones and computes the total once. equals and
 * hashCode cover all four fields.
 */
package com.melritix.lanet.server.telemetry.asyncsampled;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class NodeFlowRateSampleData {
    private final String nodeName;
    private final List<FlowRateData> nodeFlowRates;
    private final List<DeviceFlowRateSampleData> devicesFlowRates;
    private final double totalFlowRate;

    public NodeFlowRateSampleData(String nodeName, List<FlowRateData> flowRates,
            List<DeviceFlowRateSampleData> devicesFlowRates) {
        ValidationUtils.checkNull(flowRates);
        ValidationUtils.checkEmptyString(nodeName);
        ValidationUtils.checkNull(devicesFlowRates);
        this.nodeName = nodeName;
        this.nodeFlowRates = CollectionUtils.toImmutableList(flowRates);
        this.devicesFlowRates = CollectionUtils.toImmutableList(devicesFlowRates);
        // The total covers only the node's own rates; device rates are not added. Example: node
        // rates 10.0 (NETFLOW) and 5.0 (AVC) give 15.0 whatever its devices report.
        totalFlowRate = nodeFlowRates.stream().mapToDouble(FlowRateData::getFlowRate).sum();
    }

    public String getNodeName() {
        return nodeName;
    }

    public List<FlowRateData> getNodeFlowRates() {
        return nodeFlowRates;
    }

    public List<DeviceFlowRateSampleData> getDevicesFlowRates() {
        return devicesFlowRates;
    }

    public double getTotalFlowRate() {
        return totalFlowRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NodeFlowRateSampleData that = (NodeFlowRateSampleData) o;
        // Double.compare, like the bit-based hash, treats NaN as equal to itself and 0.0 as
        // different from -0.0.
        if (Double.compare(that.totalFlowRate, totalFlowRate) != 0) {
            return false;
        }
        if (nodeName != null ? !nodeName.equals(that.nodeName) : that.nodeName != null) {
            return false;
        }
        if (nodeFlowRates != null ? !nodeFlowRates.equals(that.nodeFlowRates) : that.nodeFlowRates != null) {
            return false;
        }
        return devicesFlowRates != null ? devicesFlowRates.equals(that.devicesFlowRates) : that.devicesFlowRates == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = nodeName != null ? nodeName.hashCode() : 0;
        result = 31 * result + (nodeFlowRates != null ? nodeFlowRates.hashCode() : 0);
        result = 31 * result + (devicesFlowRates != null ? devicesFlowRates.hashCode() : 0);
        // Folds the double's 64 bits into the hash the same way as DeviceFlowRateSampleData, so
        // equal totals always hash alike.
        temp = Double.doubleToLongBits(totalFlowRate);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
