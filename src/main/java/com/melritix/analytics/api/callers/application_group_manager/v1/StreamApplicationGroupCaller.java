/*
 * Opens the application-group manager's server-streaming streamApplicationGroups call through the
 * ServerStreamingCaller base. The base is given a function that starts the call for whatever
 * response observer it supplies.
 */
package com.melritix.analytics.api.callers.application_group_manager.v1;

import com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerGrpc;
import com.melritix.analytics_api.application_group_manager.v1.StreamApplicationGroupsRequest;
import com.melritix.analytics_api.application_group_manager.v1.StreamApplicationGroupsResponse;
import com.melritix.commons.grpc.caller.ServerStreamingCaller;

public class StreamApplicationGroupCaller
        extends ServerStreamingCaller<StreamApplicationGroupsResponse> {

    /**
     * One empty request is built at class load and reused for every call, since protobuf messages
     * are immutable and can be shared across calls and threads.
     */
    private static final StreamApplicationGroupsRequest REQUEST =
            StreamApplicationGroupsRequest.newBuilder().build();

    public StreamApplicationGroupCaller(final ApplicationGroupManagerGrpc.ApplicationGroupManagerStub stub) {
        super(responseObserver -> stub.streamApplicationGroups(REQUEST, responseObserver));
    }

}
