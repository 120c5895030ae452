/*
 * Extends FlowData with an optional AnalysisFlowData of QoS metrics and attributes, and folds that
 * object into equality and hashing on top of the inherited metric groups.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

import java.util.Objects;

public class FlowDataWithQosInfo extends FlowData {

    private AnalysisFlowData analysisFlowData;

    public FlowDataWithQosInfo(FlowDirectionalMetrics in, FlowDirectionalMetrics out, FlowNondirectionalMetrics biDir, AnalysisFlowData analysisFlowData) {
        super(in, out, biDir);
        this.analysisFlowData = analysisFlowData;
    }

    public AnalysisFlowData getAnalysisFlowData() {
        return analysisFlowData;
    }

    public void setAnalysisFlowData(AnalysisFlowData analysisFlowData) {
        this.analysisFlowData = analysisFlowData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Delegates the three metric groups to FlowData, then compares the analysis data; either
        // side's analysis may be null.
        if (!super.equals(o)) {
            return false;
        }
        FlowDataWithQosInfo that = (FlowDataWithQosInfo) o;
        return Objects.equals(analysisFlowData, that.analysisFlowData);
    }

    @Override
    public int hashCode() {
        // Seeds with the parent's hash, so objects equal under the rule above also hash equally.
        return Objects.hash(super.hashCode(), analysisFlowData);
    }

}
