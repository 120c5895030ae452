/*
 * Runs a LAN request as a blocking call that another thread can abort. getRemote queues the
 * request, keeps the returned JobDetail, and waits on startCancellable. cancel sets a flag and
 * asks the async service to cancel the kept job, and it only logs a failure. Both fields are
 * volatile because cancel and getRemote may run on different threads.
 */
package com.melritix.lanet.remote.lan;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.lan.LanJobResult;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.commons.remote.service.LanServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class LanSyncServiceInvoker {

    private static final Logger LOGGER = LogManager.getLogger();

    private final LanService service;
    private final LanServiceAsync serviceAsync;

    private volatile JobDetail jobDetail;
    private volatile boolean isCanceled = false;

    public LanSyncServiceInvoker(LanService service, LanServiceAsync serviceAsync) {
        ValidationUtils.checkNull(service);
        ValidationUtils.checkNull(serviceAsync);

        this.service = service;
        this.serviceAsync = serviceAsync;
    }

    public <E extends LanJobResult> E getRemote(LanRequest<?> request) {
        jobDetail = service.queue(request);

        LOGGER.debug("getRemote() for {}", request::getJobType);

        // A cancel that came in before queue() returned found no job to cancel. It is repeated
        // here, now that jobDetail is set.
        if (isCanceled) {
            cancel();
        }

        return (E) service.startCancellable(jobDetail);
    }

    public void cancel() {
        isCanceled = true;
        if (jobDetail != null) {
            serviceAsync.cancel(jobDetail, new AsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // nothing to do here
                }

                @Override
                public void onFailure(Throwable throwable) {
                    LOGGER.warn("", throwable);
                }
            });
        }
    }
}
