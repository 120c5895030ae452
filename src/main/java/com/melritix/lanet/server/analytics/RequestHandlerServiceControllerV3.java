/*
 * Service controller that, on start, hands the shared proxy a v3 analytics report service built on
 * the gRPC channel. On shutdown, it closes the proxy and reports the shutdown to the context.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.commons.util.ValidationUtils;

import io.grpc.Channel;

public class RequestHandlerServiceControllerV3 implements ServiceController {

    /**
     * Queues start and shutdown tasks so they run one at a time and in order, which lets shutdown
     * rely on the context set by start.
     */
    private final SerialExecutor executor = new SerializingExecutor("AnalyticsReportServiceControllerV3");

    private final AnalyticsReportServiceProxy proxy;

    private ServiceControllerContext context;

    public RequestHandlerServiceControllerV3(AnalyticsReportServiceProxy proxy) {
        ValidationUtils.checkNull(proxy);
        this.proxy = proxy;
    }

    @Override
    public void start(Channel channel, ServiceControllerContext context) {
        ValidationUtils.checkNull(channel);
        ValidationUtils.checkNull(context);

        executor.execute(() -> {
            this.context = context;
            try {
                proxy.setService(new AnalyticsReportServiceV3ConfinedThreadImpl(channel, context));
            } catch (Throwable t) {
                // Errors from constructing or installing the v3 service are reported through the
                // context instead of vanishing in the executor.
                context.onUnhandledError(t);
            }
        });
    }

    @Override
    public void shutdown() {
        executor.execute(() -> {
            try {
                proxy.close();
            } finally {
                // Placed in finally, so the context learns of shutdown even if closing the proxy
                // throws; the reference is cleared afterwards.
                context.onShutdown();
                context = null;
            }
        });
    }
}
