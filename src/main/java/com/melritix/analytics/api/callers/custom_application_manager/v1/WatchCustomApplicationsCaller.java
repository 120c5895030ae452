/*
 * Opens the custom-application manager's server-streaming watchCustomApplications call through the
 * ServerStreamingCaller base. The class is final, and its constructor passes the base a lambda
 * that starts the call for each response observer.
 */
package com.melritix.analytics.api.callers.custom_application_manager.v1;

import com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationManagerGrpc;
import com.melritix.analytics_api.custom_application_manager.v1.WatchCustomApplicationsRequest;
import com.melritix.analytics_api.custom_application_manager.v1.WatchCustomApplicationsResponse;
import com.melritix.commons.grpc.caller.ServerStreamingCaller;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class WatchCustomApplicationsCaller
        extends ServerStreamingCaller<WatchCustomApplicationsResponse> {
    /**
     * Every watch sets includeExistingCustomApplications to true, and because protobuf messages
     * are immutable, this single instance can be reused by all calls at once.
     */
    private static final WatchCustomApplicationsRequest REQUEST =
            WatchCustomApplicationsRequest.newBuilder()
                                          .setIncludeExistingCustomApplications(true)
                                          .build();

    public WatchCustomApplicationsCaller(final CustomApplicationManagerGrpc.CustomApplicationManagerStub stub) {
        super(responseObserver -> stub.watchCustomApplications(REQUEST, responseObserver));
    }
}
