/*
 * Holds one jitter, loss and latency metric and an overall status derived from them. The status is
 * fixed at construction and takes part in equals and hashCode along with the three metrics.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.FlowStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class ViptelaPerformanceData {

    private final ViptelaStatusMetric jitter;
    private final ViptelaStatusMetric loss;
    private final ViptelaStatusMetric latency;
    private final FlowStatus status;

    public ViptelaPerformanceData(ViptelaStatusMetric jitter,
                                  ViptelaStatusMetric loss,
                                  ViptelaStatusMetric latency) {
        ValidationUtils.checkAllNull(jitter, loss, latency);
        this.jitter = jitter;
        this.loss = loss;
        this.latency = latency;
        // The overall status is the greatest of the three metric statuses under FlowStatus's
        // natural ordering. For example, if loss has the highest status, the record takes loss's
        // status.
        this.status = Collections.max(Arrays.asList(jitter.getStatus(),loss.getStatus(),latency.getStatus()));
    }

    public FlowStatus getStatus() {
        return status;
    }

    public ViptelaStatusMetric getJitter() {
        return jitter;
    }

    public ViptelaStatusMetric getLoss() {
        return loss;
    }

    public ViptelaStatusMetric getLatency() {
        return latency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ViptelaPerformanceData that = (ViptelaPerformanceData) o;
        return Objects.equals(jitter, that.jitter) &&
                Objects.equals(loss, that.loss) &&
                Objects.equals(latency, that.latency) &&
                status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(jitter, loss, latency, status);
    }
}
