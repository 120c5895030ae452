/*
 * Per-direction traffic metrics for a flow. The constructor wraps five raw numbers: bytes, bit
 * rate and utilization become plain FlowMetric values. Jitter and packet loss rate are also run
 * through a FlowPerformanceEvaluator built from the supplied AlertingRegistrationManager, and each
 * is stored with its resulting status. FlowData.getWorstStatus reads those two statuses for the in
 * and out groups. Setters can replace metrics after construction, and equals and hashCode cover
 * all five fields.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.topologyFlowManager.FlowPerformanceEvaluator;
import com.melritix.lanet.server.core.topologyFlowManager.FlowPerformanceThresholds.FlowMetricCategory;

import java.util.Objects;

public class FlowDirectionalMetrics {
    private FlowMetric bytes;
    private FlowMetric bitRate;
    private FlowMetric utilization;
    private FlowPerformanceMetric jitter;
    private FlowPerformanceMetric pktLossRate;

    public FlowDirectionalMetrics(Number bytes, Number bitRate, Number utilization, Number jitter, Number pktLossRate, AlertingRegistrationManager alertingRegistrationManager) {
        // A fresh evaluator is created per instance from the manager argument; it is used only
        // during construction and is not kept.
        FlowPerformanceEvaluator flowPerformanceEvaluator = new FlowPerformanceEvaluator(alertingRegistrationManager);
        this.bytes = new FlowMetric(FlowMetricCategory.BYTES, bytes);
        this.bitRate = new FlowMetric(FlowMetricCategory.BIT_RATE, bitRate);
        this.utilization = new FlowMetric(FlowMetricCategory.UTILIZATION, utilization);
        // The same raw number is passed both as the metric value and to evaluate, so at
        // construction the value and its status describe the same sample.
        this.jitter = new FlowPerformanceMetric(FlowMetricCategory.JITTER, jitter, flowPerformanceEvaluator.evaluate(jitter, FlowMetricCategory.JITTER));
        this.pktLossRate = new FlowPerformanceMetric(FlowMetricCategory.PACKET_LOSS_RATE, pktLossRate, flowPerformanceEvaluator.evaluate(pktLossRate, FlowMetricCategory.PACKET_LOSS_RATE));
    }

    public FlowMetric getBytes() {
        return bytes;
    }

    public void setBytes(FlowMetric bytes) {
        this.bytes = bytes;
    }

    public FlowMetric getBitRate() {
        return bitRate;
    }

    public void setBitRate(FlowMetric bitRate) {
        this.bitRate = bitRate;
    }

    public FlowMetric getUtilization() {
        return utilization;
    }

    public void setUtilization(FlowMetric utilization) {
        this.utilization = utilization;
    }

    public FlowPerformanceMetric getJitter() {
        return jitter;
    }

    public void setJitter(FlowPerformanceMetric jitter) {
        this.jitter = jitter;
    }

    public FlowPerformanceMetric getPktLossRate() {
        return pktLossRate;
    }

    public void setPktLossRate(FlowPerformanceMetric pktLossRate) {
        this.pktLossRate = pktLossRate;
    }

    @Override
    public int hashCode() {
        // Folds the five fields in declaration order with multiplier 31 and seed 3; null fields
        // contribute 0 through Objects.hashCode.
        int hash = 3;
        hash = 31 * hash + Objects.hashCode(this.bytes);
        hash = 31 * hash + Objects.hashCode(this.bitRate);
        hash = 31 * hash + Objects.hashCode(this.utilization);
        hash = 31 * hash + Objects.hashCode(this.jitter);
        hash = 31 * hash + Objects.hashCode(this.pktLossRate);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class match means subclass instances never compare equal to this type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FlowDirectionalMetrics other = (FlowDirectionalMetrics) obj;
        if (!Objects.equals(this.bytes, other.bytes)) {
            return false;
        }
        if (!Objects.equals(this.bitRate, other.bitRate)) {
            return false;
        }
        if (!Objects.equals(this.utilization, other.utilization)) {
            return false;
        }
        if (!Objects.equals(this.jitter, other.jitter)) {
            return false;
        }
        if (!Objects.equals(this.pktLossRate, other.pktLossRate)) {
            return false;
        }
        return true;
    }

}
