/*
 * Opens the application-group manager's server-streaming watchApplicationGroups call through the
 * ServerStreamingCaller base. The call is started for each response observer the base supplies,
 * always with the same request.
 */
package com.melritix.analytics.api.callers.application_group_manager.v1;

import com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerGrpc;
import com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsRequest;
import com.melritix.analytics_api.application_group_manager.v1.WatchApplicationGroupsResponse;
import com.melritix.commons.grpc.caller.ServerStreamingCaller;

public class WatchApplicationGroupCaller
        extends ServerStreamingCaller<WatchApplicationGroupsResponse> {

    /**
     * Every watch call sends includeExistingApplicationGroups set to true, and because the
     * protobuf message is immutable, this one instance is shared by all calls.
     */
    private static final WatchApplicationGroupsRequest REQUEST =
            WatchApplicationGroupsRequest.newBuilder()
                    .setIncludeExistingApplicationGroups(true)
                    .build();

    public WatchApplicationGroupCaller(final ApplicationGroupManagerGrpc.ApplicationGroupManagerStub stub) {
        super(responseObserver -> stub.watchApplicationGroups(REQUEST, responseObserver));
    }

}
