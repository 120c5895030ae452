/*
 * Flow data seen at one device: it inherits the metric groups and QoS analysis and adds the
 * ingress and egress interface names, stored as given.
 */
package com.melritix.lanet.server.rest.responses.topology.application;

public class DeviceFlowData extends FlowDataWithQosInfo {

    /**
     * Neither interface name takes part in equals or hashCode, which are inherited and compare
     * only metrics and analysis data.
     */
    private String inInterface;
    private String outInterface;

    public DeviceFlowData(String inInterface, String outInterface, FlowDirectionalMetrics in, FlowDirectionalMetrics out, FlowNondirectionalMetrics biDir, AnalysisFlowData analysisFlowData) {
        super(in, out, biDir, analysisFlowData);
        this.inInterface = inInterface;
        this.outInterface = outInterface;
    }

    public String getInInterface() {
        return inInterface;
    }

    public String getOutInterface() {
        return outInterface;
    }

}
