/*
 * Builds single-request calls to the system info manager's getBasicSystemInfo method, supplying
 * only the stub binding and leaving the rest to UnaryCallBuilder.
 */
package com.melritix.analytics.api.callers.system_info_manager.v1;

import com.melritix.analytics_api.system_info_manager.v1.BasicSystemInfo;
import com.melritix.analytics_api.system_info_manager.v1.GetBasicSystemInfoRequest;
import com.melritix.analytics_api.system_info_manager.v1.SystemInfoManagerGrpc;
import com.melritix.commons.grpc.caller.UnaryCallBuilder;

import net.jcip.annotations.NotThreadSafe;

/**
 * Client call builder for {@link SystemInfoManagerGrpc.SystemInfoManagerStub#getBasicSystemInfo}.
 */
@NotThreadSafe
public class GetBasicSystemInfoCallBuilder extends UnaryCallBuilder<GetBasicSystemInfoRequest, BasicSystemInfo> {

    /**
     * Creates a client call builder for {@link SystemInfoManagerGrpc.SystemInfoManagerStub#getBasicSystemInfo}.
     */
    public GetBasicSystemInfoCallBuilder(SystemInfoManagerGrpc.SystemInfoManagerStub stub) {
        // The base class hands over a pair whose first and second elements become the stub
        // method's two arguments, which for a gRPC async stub are the request and the response
        // observer.
        super(pair -> stub.getBasicSystemInfo(pair.getFirst(), pair.getSecond()));
    }
}
