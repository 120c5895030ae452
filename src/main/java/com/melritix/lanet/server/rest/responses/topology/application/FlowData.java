/*
 * Serializable container for one flow's metrics, split into inbound, outbound and bidirectional
 * groups, any of which may be null. getWorstStatus scans four evaluated performance metrics:
 * jitter and packet loss in each direction, plus network and application delay. It returns the
 * highest status among them. Jackson skips that derived value and omits null groups. equals and
 * hashCode cover exactly the three groups, and the subclass extends both.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.domain.FlowStatus;

import java.util.Objects;

/**
 * NON_NULL drops absent metric groups from the JSON; ignoring worstStatus keeps the getter below
 * from being serialized as a property.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("worstStatus")
public class FlowData {

    private FlowDirectionalMetrics in;

    private FlowDirectionalMetrics out;

    private FlowNondirectionalMetrics biDir;

    public FlowData(FlowDirectionalMetrics in, FlowDirectionalMetrics out, FlowNondirectionalMetrics biDir) {
        this.in = in;
        this.out = out;
        this.biDir = biDir;
    }

    public FlowDirectionalMetrics getIn() {
        return in;
    }

    public void setIn(FlowDirectionalMetrics in) {
        this.in = in;
    }

    public FlowDirectionalMetrics getOut() {
        return out;
    }

    public void setOut(FlowDirectionalMetrics out) {
        this.out = out;
    }

    public FlowNondirectionalMetrics getBiDir() {
        return biDir;
    }

    public void setBiDir(FlowNondirectionalMetrics biDir) {
        this.biDir = biDir;
    }

    /**
     * Starts at NO_DATA and replaces it only when a metric's status compares strictly greater, so
     * the result is the maximum by FlowStatus ordering and ties keep the earlier value. Null
     * groups, null metrics and null statuses are skipped, and if all are absent the result stays
     * NO_DATA. Bytes, bit rate, utilization and retransmission are not consulted. Example: if
     * inbound jitter is above NO_DATA and outbound loss rate is higher still, the loss-rate status
     * is returned.
     */
    public FlowStatus getWorstStatus() {
        FlowStatus status = FlowStatus.NO_DATA;

        if (this.getIn() != null) {
            FlowPerformanceMetric metric = this.getIn().getJitter();
            if (metric != null && metric.getStatus() != null) {
                if (metric.getStatus().compareTo(status) > 0) {
                    status = metric.getStatus();
                }
            }

            metric = this.getIn().getPktLossRate();
            if (metric != null && metric.getStatus() != null) {
                if (metric.getStatus().compareTo(status) > 0) {
                    status = metric.getStatus();
                }
            }
        }

        if (this.getOut() != null) {
            FlowPerformanceMetric metric = this.getOut().getJitter();
            if (metric != null && metric.getStatus() != null) {
                if (metric.getStatus().compareTo(status) > 0) {
                    status = metric.getStatus();
                }
            }

            metric = this.getOut().getPktLossRate();
            if (metric != null && metric.getStatus() != null) {
                if (metric.getStatus().compareTo(status) > 0) {
                    status = metric.getStatus();
                }
            }
        }

        if (this.getBiDir() != null) {
            FlowPerformanceMetric metric = this.getBiDir().getApplicationDelay();
            if (metric != null && metric.getStatus() != null) {
                if (metric.getStatus().compareTo(status) > 0) {
                    status = metric.getStatus();
                }
            }

            metric = this.getBiDir().getNetworkDelay();
            if (metric != null && metric.getStatus() != null) {
                if (metric.getStatus().compareTo(status) > 0) {
                    status = metric.getStatus();
                }
            }
        }

        return status;
    }

    /**
     * Hashes the same three fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(in, out, biDir);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a FlowData never equals a FlowDataWithQosInfo
        // even when their metrics match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FlowData flowData = (FlowData) o;
        return Objects.equals(in, flowData.in) &&
                Objects.equals(out, flowData.out) &&
                Objects.equals(biDir, flowData.biDir);
    }

}
