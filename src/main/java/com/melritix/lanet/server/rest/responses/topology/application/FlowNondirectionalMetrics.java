/*
 * Flow metrics that apply to both directions together. Network and application delay are evaluated
 * through a FlowPerformanceEvaluator created from the given AlertingRegistrationManager, and each
 * is stored with its status, which FlowData.getWorstStatus reads. Retransmission is kept as a
 * plain FlowMetric without a status. equals and hashCode cover all three fields.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.melritix.lanet.server.core.alerts2.AlertingRegistrationManager;
import com.melritix.lanet.server.core.topologyFlowManager.FlowPerformanceEvaluator;
import com.melritix.lanet.server.core.topologyFlowManager.FlowPerformanceThresholds.FlowMetricCategory;

import java.util.Objects;

public class FlowNondirectionalMetrics {

    private FlowPerformanceMetric networkDelay;
    private FlowPerformanceMetric applicationDelay;
    private FlowMetric retransmission;

    /**
     * Inputs are Long rather than Number, so callers supply whole-number values; a null is
     * forwarded unchanged to evaluate and to the metric.
     */
    public FlowNondirectionalMetrics(Long networkDelay, Long applicationDelay, Long retransmission, AlertingRegistrationManager alertingRegistrationManager) {
        FlowPerformanceEvaluator flowPerformanceEvaluator = new FlowPerformanceEvaluator(alertingRegistrationManager);
        this.networkDelay = new FlowPerformanceMetric(FlowMetricCategory.NETWORK_DELAY, networkDelay, flowPerformanceEvaluator.evaluate(networkDelay, FlowMetricCategory.NETWORK_DELAY));
        this.applicationDelay = new FlowPerformanceMetric(FlowMetricCategory.APPLICATION_DELAY, applicationDelay, flowPerformanceEvaluator.evaluate(applicationDelay, FlowMetricCategory.APPLICATION_DELAY));
        this.retransmission = new FlowMetric(FlowMetricCategory.RETRANSMISSION, retransmission);
    }

    public FlowPerformanceMetric getNetworkDelay() {
        return networkDelay;
    }

    public void setNetworkDelay(FlowPerformanceMetric networkDelay) {
        this.networkDelay = networkDelay;
    }

    public FlowPerformanceMetric getApplicationDelay() {
        return applicationDelay;
    }

    public void setApplicationDelay(FlowPerformanceMetric applicationDelay) {
        this.applicationDelay = applicationDelay;
    }

    public FlowMetric getRetransmission() {
        return retransmission;
    }

    /**
     * getWorstStatus never reads retransmission, so any status carried by the argument does not
     * affect the worst status.
     */
    public void setRetransmission(FlowPerformanceMetric retransmission) {
        this.retransmission = retransmission;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check, matching the equality rule used by FlowData.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FlowNondirectionalMetrics that = (FlowNondirectionalMetrics) o;
        return Objects.equals(networkDelay, that.networkDelay) &&
                Objects.equals(applicationDelay, that.applicationDelay) &&
                Objects.equals(retransmission, that.retransmission);
    }

    @Override
    public int hashCode() {
        return Objects.hash(networkDelay, applicationDelay, retransmission);
    }

}
