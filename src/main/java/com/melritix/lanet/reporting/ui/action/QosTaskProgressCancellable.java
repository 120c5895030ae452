/*
 * Runs a QoS report job as a cancellable task: the constructor fetches the sync-service invoker
 * once, call sends the request through it, and cancel tells that same invoker to stop.
 */
package com.melritix.lanet.reporting.ui.action;

import com.melritix.commons.concurrent.progress.TaskProgressCancellable;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.reporting.model.QosReportResult;

public class QosTaskProgressCancellable extends TaskProgressCancellable<QosReportResult> {

    private final ClientServices services;
    private final JobRequest request;
    private final QoSSyncServiceInvoker invoker;

    public QosTaskProgressCancellable(final ClientServices services, final JobRequest request) {
        if (services == null) {
            throw new IllegalArgumentException("services were null");
        }
        this.services = services;
        this.request = request;

        // Fetched once here so that call and cancel act on the same invoker.
        invoker = services.getQosController().getInvoker();
    }

    @Override
    public QosReportResult call() throws Exception {
        // A reply that is not a QosReportResult makes this cast throw ClassCastException out of
        // call.
        return (QosReportResult) invoker.getRemote(request);
    }

    @Override
    public void cancel() {
        invoker.cancel();
    }

    @Override
    public void setProgress(final double progress) {
        super.setProgress(progress);
    }
}
