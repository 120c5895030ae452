/*
 * Runs a routing request through the remote service and lets a later call cancel it. getRemote
 * queues the request, keeps the returned job handle and the request in fields, and starts the job.
 * cancel passes that handle to the asynchronous service and clears both fields once the service
 * answers, whether it succeeds or fails.
 */
package com.melritix.lanet.reporting.model;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.request.RoutingRequest;
import com.melritix.lanet.commons.remote.request.RoutingResult;
import com.melritix.lanet.commons.remote.service.RoutingService;
import com.melritix.lanet.commons.remote.service.RoutingServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class RoutingSyncServiceInvoker {

    private final RoutingService service;
    private final RoutingServiceAsync serviceAsync;
    private JobDetail id;
    private RoutingRequest request;

    private static final Logger LOGGER = LogManager.getLogger();

    public RoutingSyncServiceInvoker(final RoutingService service, final RoutingServiceAsync serviceAsync) {
        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(serviceAsync);
        this.service = service;
        this.serviceAsync = serviceAsync;
    }

    @SuppressWarnings("unchecked")
    public <E extends RoutingResult> E getRemote(final RoutingRequest request) {
        // The handle is stored before startCancellable is called, so a cancel issued while that
        // call is in progress can find it.
        this.id = service.queue(request);
        this.request = request;
        LOGGER.debug("getRemote for QoSAuditRequest");
        // The cast is unchecked, so a result of a different RoutingResult subtype than the caller
        // expects fails with ClassCastException on the caller's side, not here.
        return (E) service.startCancellable(this.id);
    }

    public void cancel() {
        if (this.id != null) {
            serviceAsync.cancel(this.id, new AsyncCallback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                    LOGGER.info("Canceled Remote Request QoSAudit");
                    id = null;
                    request = null;
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    LOGGER.warn(throwable);
                    id = null;
                    request = null;
                }
            });
        }
    }
}
