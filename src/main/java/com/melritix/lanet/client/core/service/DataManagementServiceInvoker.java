/*
 * Runs a data-management request as a blocking remote job that another thread can cancel through
 * the asynchronous service. getRemote queues the request, records the queued job and request under
 * the object lock, then waits on startCancellable for the result. cancel reads the recorded job
 * and asks serviceAsync to cancel it. Both callbacks then clear the record through clearIfCurrent.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.datamanagement.DataManagementJobService;
import com.melritix.lanet.commons.core.datamanagement.DataManagementJobServiceAsync;
import com.melritix.lanet.commons.core.datamanagement.DataManagementRequest;
import com.melritix.lanet.commons.core.datamanagement.DataManagementResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class DataManagementServiceInvoker {

    private final DataManagementJobService service;
    private final DataManagementJobServiceAsync serviceAsync;

    /**
     * Volatile so cancel, which reads it without taking the lock, sees the job stored by getRemote
     * on another thread.
     */
    private volatile JobDetail id;
    private DataManagementRequest request;

    private static final Logger LOGGER = LogManager.getLogger();

    public DataManagementServiceInvoker(DataManagementJobService service, DataManagementJobServiceAsync serviceAsync) {
        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(serviceAsync);
        this.service = service;
        this.serviceAsync = serviceAsync;
    }

    /**
     * The caller picks E and the cast is not checked here, so a result of another subtype fails
     * only where the caller assigns it.
     */
    public <E extends DataManagementResult> E getRemote(DataManagementRequest request) {
        // Blocking remote call
        JobDetail queued = service.queue(request);
        // Job and request are stored together under the same lock clearIfCurrent uses, so a clear
        // never sees one updated without the other.
        synchronized (this) {
            id = queued;
            this.request = request;
        }
        LOGGER.debug("getRemote for DataManagementRequest");
        return (E) service.startCancellable(queued);
    }

    /**
     * Compares by reference, so if getRemote stored a newer job in the meantime, the newer one is
     * kept.
     */
    private synchronized void clearIfCurrent(JobDetail job) {
        if (id == job) {
            id = null;
            request = null;
        }
    }

    public void cancel() {
        final JobDetail current = id;
        if (current != null) {
            // Nothing is sent unless a job was queued. Success and failure both clear the stored
            // job if it is still the one cancelled, so a later cancel does nothing.
            serviceAsync.cancel(current, new AsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LOGGER.info("Canceled Remote Request DataManagementRequest");
                    clearIfCurrent(current);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    LOGGER.warn(throwable);
                    clearIfCurrent(current);
                }
            });
        }
    }
}
