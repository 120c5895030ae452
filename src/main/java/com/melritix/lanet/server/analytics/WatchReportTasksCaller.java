/*
 * Wraps the server-streaming watchReportTasks call on a request handler stub, so each instance
 * sends one shared request that asks for existing tasks too.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.analytics_api.request_handler.v1.RequestHandlerGrpc;
import com.melritix.analytics_api.request_handler.v1.WatchReportTasksRequest;
import com.melritix.analytics_api.request_handler.v1.WatchReportTasksResponse;
import com.melritix.commons.grpc.caller.ServerStreamingCaller;

/** Helper utility to call the <i>watchReportTasks</i> gRPC method. */
class WatchReportTasksCaller extends ServerStreamingCaller<WatchReportTasksResponse> {
    /**
     * Built once and reused by every instance, since the request never changes.
     */
    private static final WatchReportTasksRequest REQUEST = WatchReportTasksRequest.newBuilder()
            .setIncludeExistingTasks(true) /* Retrieve tasks running before being called. */
            .build();

    public WatchReportTasksCaller(RequestHandlerGrpc.RequestHandlerStub stub) {
        // The call is made only when the base caller runs this lambda with its response observer.
        super(responseObserver -> stub.watchReportTasks(REQUEST, responseObserver));
    }

}
