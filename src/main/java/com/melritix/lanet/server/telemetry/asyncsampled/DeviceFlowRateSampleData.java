/*
 * Immutable record of one device's flow rates, each tagged by flow type, plus their sum. The
 * constructor checks the name and the list with ValidationUtils.checkNull and copies the list into
 * an immutable one. It computes the total once, so reads never recompute it. equals and hashCode
 * use all three fields, so instances compare as values.
 */
package com.melritix.lanet.server.telemetry.asyncsampled;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class DeviceFlowRateSampleData {
    private final String deviceName;
    private final List<FlowRateData> flowRates;
    private double totalFlowRate;

    public DeviceFlowRateSampleData(String deviceName, List<FlowRateData> flowRates) {
        ValidationUtils.checkNull(deviceName);
        ValidationUtils.checkNull(flowRates);
        this.deviceName = deviceName;
        this.flowRates = CollectionUtils.toImmutableList(flowRates);
        // Sums over the immutable copy, not the caller's list. Example: rates 2.5 and 1.5 give
        // 4.0; an empty list gives 0.0.
        totalFlowRate = this.flowRates.stream().mapToDouble(FlowRateData::getFlowRate).sum();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public List<FlowRateData> getFlowRates() {
        return flowRates;
    }

    public double getTotalFlowRate() {
        return totalFlowRate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((deviceName == null) ? 0 : deviceName.hashCode());
        result = prime * result + ((flowRates == null) ? 0 : flowRates.hashCode());
        // Folds the 64-bit pattern of the double into an int by XOR of its high and low halves,
        // matching the bit-based test in equals.
        long temp = Double.doubleToLongBits(totalFlowRate);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceFlowRateSampleData other = (DeviceFlowRateSampleData) obj;
        if (deviceName == null) {
            if (other.deviceName != null) {
                return false;
            }
        } else if (!deviceName.equals(other.deviceName)) {
            return false;
        }
        if (flowRates == null) {
            if (other.flowRates != null) {
                return false;
            }
        } else if (!flowRates.equals(other.flowRates)) {
            return false;
        }
        // Comparing bit patterns rather than using == makes NaN equal to itself and treats 0.0 and
        // -0.0 as different, consistent with hashCode.
        if (Double.doubleToLongBits(totalFlowRate) != Double.doubleToLongBits(other.totalFlowRate)) {
            return false;
        }
        return true;
    }
}
