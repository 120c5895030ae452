/*
 * Pairs a report definition with its saved parameters; the parameters can be replaced later, and
 * each read builds a new NetFlowReportParameters from the stored one.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;

public class NetFlowCustomReportInfo {
    private ReportDefinition reportDefinition;
    private NetFlowReportParameters params;

    public NetFlowCustomReportInfo(ReportDefinition reportDefinition, NetFlowReportParameters savedParameters) {
        this.reportDefinition = reportDefinition;
        this.params = savedParameters;
    }

    ReportDefinition getReportDefinition() {
        return reportDefinition;
    }

    NetFlowReportParameters getParameters() {
        return new NetFlowReportParameters(params);
    }

    /**
     * Keeps the given object itself, whereas getParameters hands out a newly constructed instance
     * on every call.
     */
    void setParameters(NetFlowReportParameters params) {
        this.params = params;
    }
}
