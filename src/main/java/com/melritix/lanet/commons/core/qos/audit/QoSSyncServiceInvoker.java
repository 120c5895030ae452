/*
 * Runs a remote QoS report job and lets another thread cancel it. getRemote queues the request,
 * records the queued JobDetail under the object's lock, and then returns the result of
 * startCancellable. cancel reads that recorded job under the same lock and asks the async service
 * to cancel it, and the callback clears the record.
 */
package com.melritix.lanet.commons.core.qos.audit;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.request.JobRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.remote.service.QoSServiceAsync;
import com.melritix.lanet.commons.remote.service.QosReportService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class QoSSyncServiceInvoker {
    private final QosReportService service;
    private final QoSServiceAsync serviceAsync;
    /**
     * id and request are read and written only while holding this object's lock.
     */
    private JobDetail id;
    private JobRequest request;

    private static final Logger LOGGER = LogManager.getLogger();

    public QoSSyncServiceInvoker(QosReportService service, QoSServiceAsync serviceAsync) {
        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(serviceAsync);

        this.service = service;
        this.serviceAsync = serviceAsync;
    }

    @SuppressWarnings("unchecked")
    public <E extends Result> E getRemote(final JobRequest request) {
        final JobDetail queued = service.queue(request);
        // Because the job is recorded before it starts, a cancel issued while startCancellable
        // runs can find it; a cancel before this point finds nothing.
        synchronized (this) {
            id = queued;
            this.request = request;
        }
        LOGGER.debug("getRemote for {}", () -> request.getClass());

        // Unchecked cast: the element type is not verified here, so a mismatch surfaces as
        // ClassCastException where the caller assigns the result.
        E ref = (E) service.startCancellable(queued);

        return ref;
    }

    /**
     * Does nothing when no job is queued. Both callbacks clear id and request while they still hold
     * the cancelled job, so a repeat after a completed cancel does nothing.
     */
    public void cancel() {
        final JobDetail target;
        // Copies id under the lock, then makes the service call outside it, so the lock is not
        // held during the remote request.
        synchronized (this) {
            target = id;
        }
        if (target != null) {
            serviceAsync.cancel(target, new AsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LOGGER.info("Canceled Remote Request QoSAudit");
                    clearIfCurrent(target);
                }

                @Override
                public void onFailure(Throwable t) {
                    LOGGER.warn(t);
                    clearIfCurrent(target);
                }
            });
        }
    }

    /**
     * Compares by reference, so a callback from an older cancel cannot clear a newer job recorded
     * by a later getRemote.
     */
    private synchronized void clearIfCurrent(JobDetail target) {
        if (id == target) {
            id = null;
            request = null;
        }
    }
}
