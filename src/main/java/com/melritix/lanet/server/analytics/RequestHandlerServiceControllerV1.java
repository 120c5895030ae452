/*
 * On start, this controller installs a v1 analytics report service bound to the gRPC channel into
 * the shared proxy. On shutdown, it closes the proxy and notifies the context.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.commons.util.ValidationUtils;

import io.grpc.Channel;

public class RequestHandlerServiceControllerV1 implements ServiceController {

    /**
     * Runs start and shutdown tasks one at a time in submission order, so the context written by
     * start is set before a later shutdown reads it.
     */
    private final SerialExecutor executor = new SerializingExecutor("RequestHandlerServiceControllerV1");

    private final AnalyticsReportServiceProxy proxy;

    private ServiceControllerContext context;

    public RequestHandlerServiceControllerV1(AnalyticsReportServiceProxy proxy) {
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
                proxy.setService(new AnalyticsReportServiceV1ConfinedThreadImpl(channel, context));
            } catch (Throwable t) {
                // Failures in building or installing the service are passed to the context instead
                // of being lost inside the executor task.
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
                // Sits in finally so the context is told of shutdown even when closing the proxy
                // throws.
                context.onShutdown();
                context = null;
            }
        });
    }
}
