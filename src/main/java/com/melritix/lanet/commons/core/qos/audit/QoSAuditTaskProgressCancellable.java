/*
 * Runs a QoS audit as a cancellable task. call sends the JobRequest through the controller's
 * QoSSyncServiceInvoker and returns the AuditReportData, and cancel forwards to that same invoker,
 * which is read once at construction.
 */
package com.melritix.lanet.commons.core.qos.audit;

import com.melritix.commons.concurrent.progress.TaskProgressCancellable;
import com.melritix.lanet.commons.core.service.QoSController;
import com.melritix.lanet.commons.remote.request.JobRequest;

public class QoSAuditTaskProgressCancellable extends TaskProgressCancellable<AuditReportData> {
    private final JobRequest request;
    private final QoSSyncServiceInvoker invoker;

    public QoSAuditTaskProgressCancellable(QoSController qosController, JobRequest request) {
        this.request = request;
        invoker = qosController.getInvoker();
    }

    @Override
    public AuditReportData call() throws Exception {
        // getRemote's unchecked cast takes effect here; a different Result type throws
        // ClassCastException.
        AuditReportData result = invoker.getRemote(request);
        return result;
    }

    public void cancel() {
        invoker.cancel();
    }

    @Override
    public void setProgress(double progress) {
        super.setProgress(progress);
    }
}
