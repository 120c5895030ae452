/*
 * Opens the custom-application manager's server-streaming streamCustomApplications call through
 * the ServerStreamingCaller base. The base passes in a response observer, and the lambda starts
 * the call with it.
 */
package com.melritix.analytics.api.callers.custom_application_manager.v1;

import com.melritix.analytics_api.custom_application_manager.v1.CustomApplicationManagerGrpc;
import com.melritix.analytics_api.custom_application_manager.v1.StreamCustomApplicationsRequest;
import com.melritix.analytics_api.custom_application_manager.v1.StreamCustomApplicationsResponse;
import com.melritix.commons.grpc.caller.ServerStreamingCaller;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class StreamCustomApplicationsCaller
        extends ServerStreamingCaller<StreamCustomApplicationsResponse> {

    /**
     * The request carries no fields, so one immutable instance built at class load serves every
     * call and thread without being rebuilt or copied.
     */
    private static final StreamCustomApplicationsRequest REQUEST =
            StreamCustomApplicationsRequest.newBuilder().build();

    public StreamCustomApplicationsCaller(final CustomApplicationManagerGrpc.CustomApplicationManagerStub stub) {
        super(responseObserver -> stub.streamCustomApplications(REQUEST, responseObserver));
    }

}
