/*
 * Service controller that, on start, puts a v2 analytics report service bound to the gRPC channel
 * into the shared proxy. On shutdown, it closes that proxy and signals the context.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.commons.util.ValidationUtils;

import io.grpc.Channel;

public class RequestHandlerServiceControllerV2 implements ServiceController {

    /**
     * Serializes start and shutdown work in submission order, so the context assigned in start is
     * in place before a later shutdown task runs.
     */
    private final SerialExecutor executor = new SerializingExecutor("AnalyticsReportServiceControllerV2");

    private final AnalyticsReportServiceProxy proxy;

    private ServiceControllerContext context;

    public RequestHandlerServiceControllerV2(AnalyticsReportServiceProxy proxy) {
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
                proxy.setService(new AnalyticsReportServiceV2ConfinedThreadImpl(channel, context));
            } catch (Throwable t) {
                // Any throwable from creating or installing the service goes to the context rather
                // than escaping the executor task.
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
                // Sits in finally, so onShutdown runs even when proxy.close fails; the context is
                // then dropped.
                context.onShutdown();
                context = null;
            }
        });
    }
}
