/*
 * Fetches basic system info once over gRPC and hands it to the coordinator. start and shutdown
 * queue their work on one serializing executor, which the stub also uses for its callbacks, so
 * field updates, the response handler and cleanup run one at a time in submission order. The call
 * runs inside a cancellable context that shutdown closes, after which the coordinator is cleared
 * and the controller context is told of the shutdown.
 */
package com.melritix.lanet.server.analytics.systeminfo;

import com.melritix.analytics.api.callers.system_info_manager.v1.GetBasicSystemInfoCallBuilder;
import com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest;
import com.melritix.analytics_api.system_info_manager.v1.SystemInfoManagerGrpc;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.grpc.controller.ServiceController;
import com.melritix.commons.grpc.controller.ServiceControllerContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.systeminfo.BasicSystemInfoV1Utils;

import io.grpc.Channel;
import io.grpc.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Initializes and manages the gRPC calls for {@code SystemInfoManager}.
 */
public class SystemInfoManagerServiceControllerV1 implements ServiceController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Serves as the single line of control for the mutable fields below, which is why
     * controllerContext and cancellableContext are plain fields.
     */
    private final SerializingExecutor executor = new SerializingExecutor("SystemInfoManagerServiceControllerV1");

    private final AnalyticsSystemInfoCoordinator systemInfoCoordinator;

    private ServiceControllerContext controllerContext;

    private Context.CancellableContext cancellableContext;

    public SystemInfoManagerServiceControllerV1(AnalyticsSystemInfoCoordinator systemInfoCoordinator) {
        ValidationUtils.checkNull(systemInfoCoordinator);
        this.systemInfoCoordinator = systemInfoCoordinator;
    }

    @Override
    public void start(Channel channel, ServiceControllerContext controllerContext) {
        ValidationUtils.checkNull(channel);
        ValidationUtils.checkNull(controllerContext);
        executor.execute(() -> {
            this.controllerContext = controllerContext;
            // Deriving a cancellable context and issuing the call inside run() binds the call to
            // it, so closing it in shutdown cancels a request still in flight.
            cancellableContext = Context.current().withCancellation();
            try {
                cancellableContext.run(() -> {
                    // withWaitForReady keeps the call pending until the channel connects instead
                    // of failing at once, and withExecutor runs the callbacks on the same
                    // serialized executor.
                    SystemInfoManagerGrpc.SystemInfoManagerStub stub = SystemInfoManagerGrpc.newStub(channel).withWaitForReady()
                            .withExecutor(executor);
                    new GetBasicSystemInfoCallBuilder(stub)
                            .onError(controllerContext::onUnhandledError)
                            .onResponse(basicSystemInfo -> {
                                // A response that cannot be extracted is only logged, leaving the
                                // previous coordinator value in place and not reporting it as an
                                // unhandled error.
                                try {
                                    systemInfoCoordinator.setBasicSystemInfo(BasicSystemInfoV1Utils.extractBasicSystemInfo(basicSystemInfo));
                                } catch (Exception e) {
                                    LOGGER.error("failure processing received basic system info", e);
                                }
                            })
                            .call(GetBasicSystemInfoRequest.getDefaultInstance());
                });
            } catch (Exception e) {
                controllerContext.onUnhandledError(e);
            }
        });
    }

    @Override
    public void shutdown() {
        executor.execute(() -> {
            try {
                if (cancellableContext != null) {
                    cancellableContext.close();
                    cancellableContext = null;
                }
                systemInfoCoordinator.setBasicSystemInfo(null);
            } finally {
                // In finally so the controller context learns of the shutdown even if closing the
                // context throws; it uses the controllerContext that start stored.
                controllerContext.onShutdown();
            }
        });
    }

}
