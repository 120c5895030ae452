/*
 * Runs an IP SLA report when the action fires. Inside a progress window it builds prequery
 * advisories, queues a request made from the panel's report, and waits for the result through the
 * report service. It then attaches the advisories and hands the result to the subclass's
 * displayReport. Cancelling from the progress window marks the run as cancelled and, once a job
 * has been queued, asks the service to cancel that job. The parent window passed to the progress
 * window stays null unless setParent is called before firing.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.ipsla.CSPIpslaReportService;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportRequest;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

import org.quartz.JobDetail;

public abstract class IpslaExecuteReportAction extends AbstractAction{
    private final ClientServices services;
    private final ReportPanel reportPanel;
    private Window parent;

    public IpslaExecuteReportAction(ClientServices services, ReportPanel reportPanel) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(reportPanel);
        // Sets the action's name and tooltip through the plain "Name" and "ShortDescription" keys.
        this.putValue("Name", "Execute Report");
        this.putValue("ShortDescription", "Execute Report");

        this.reportPanel = reportPanel;
        this.services = services;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            UiUtils.runWithProgressWindow(new Cancellable<Object>() {
                private volatile JobDetail jobDetail;
                private volatile boolean isCanceled = false;

                @Override
                public Object call() throws Exception {
                    // Advisories are computed from the node manager before the query runs, and
                    // attached to the result only after it returns.
                    List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(IpslaExecuteReportAction.this.services.getNodeManager());

                    ReportRequest request = new IpslaReportRequest(reportPanel.getReport());
                    CSPIpslaReportService reportService = IpslaExecuteReportAction.this.services.getCSPIpslaReportService();
                    try {
                        // Kept in a volatile field so that cancel(), which may run on another
                        // thread, sees the queued job.
                        this.jobDetail = reportService.queue(request);

                        IpslaReportResult result = reportService.startCancellable(this.jobDetail);
                        for (ReportAdvisory advisory : advisories) {
                            result.addReportAdvisory(advisory);
                        }
                        // A cancelled run still waits for the result but skips displaying it.
                        if (!this.isCanceled) {
                            IpslaExecuteReportAction.this.displayReport(result);
                        }
                        return null;
                    } catch (Exception ex) {
                        // Any failure from queueing or running the job leaves call() as a
                        // RuntimeException wrapping it.
                        throw new RuntimeException(ex);
                    }
                }

                @Override
                public void cancel() {
                    this.isCanceled = true;
                    // If cancel comes before queue returns, there is no job yet, so only the flag
                    // is set and the later result is not shown.
                    if (this.jobDetail != null) {
                        IpslaExecuteReportAction.this.services.getCSPIpslaReportService().cancel(this.jobDetail, null);
                    }
                }
            }, this.parent, "Gathering Data...");
        } catch (Exception ex) {
            throw new RuntimeException("Error Executing Ip Sla Report.", ex);
        }
    }

    /**
     * Receives the result with the prequery advisories already attached.
     */
    public abstract void displayReport(IpslaReportResult result);

    public Window getParent() {
        return this.parent;
    }

    public void setParent(Window parent) {
        this.parent = parent;
    }
}
