/*
 * Wraps another ActionListener and passes each event to it unchanged. It also carries a display
 * name, a report definition and report parameters, which menu builders read back through the
 * getters.
 */
package com.melritix.lanet.client.ui.netflow.reporting.drilldowns;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FlexDrilldownActionListener implements ActionListener {
    private final String actionListenerName;
    private final ActionListener actualAction;
    private final ReportDefinition reportDefinition;
    private final NetFlowReportParameters reportParams;

    public FlexDrilldownActionListener(String actionTitle, ReportDefinition reportDefinition, NetFlowReportParameters reportParams, ActionListener actualAction) {
        // The action title becomes the name that getName returns, which the popup factory uses as
        // menu item text.
        actionListenerName = actionTitle;
        this.actualAction = actualAction;
        this.reportDefinition = reportDefinition;
        this.reportParams = reportParams;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events go straight to the wrapped listener, with nothing added before or after.
        actualAction.actionPerformed(e);
    }

    public String getName() {
        return actionListenerName;
    }

    public ReportDefinition getReportDefinition() {
        return reportDefinition;
    }

    public NetFlowReportParameters getReportParams() {
        return reportParams;
    }

    @Override
    public String toString() {
        // The report definition and parameters are left out of this text.
        return "FlexDrilldownActionListener[name=" + actionListenerName + ", actualAction=" + actualAction + "]";
    }


}
