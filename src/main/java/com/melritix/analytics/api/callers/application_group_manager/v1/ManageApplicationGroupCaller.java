/*
 * Connects the application-group manager's manageApplicationGroups call to the shared
 * ClientStreamingCaller base. The stub method is passed as a method reference, and in gRPC's async
 * stub it takes a response observer and returns the observer that requests are written to.
 */
package com.melritix.analytics.api.callers.application_group_manager.v1;

import com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupManagerGrpc;
import com.melritix.analytics_api.application_group_manager.v1.ManageApplicationGroupsRequest;
import com.melritix.analytics_api.application_group_manager.v1.ManageApplicationGroupsResponse;
import com.melritix.commons.grpc.caller.ClientStreamingCaller;

public class ManageApplicationGroupCaller
        extends ClientStreamingCaller<ManageApplicationGroupsRequest, ManageApplicationGroupsResponse> {

    public ManageApplicationGroupCaller(final ApplicationGroupManagerGrpc.ApplicationGroupManagerStub stub) {
        super(stub::manageApplicationGroups);
    }

}
