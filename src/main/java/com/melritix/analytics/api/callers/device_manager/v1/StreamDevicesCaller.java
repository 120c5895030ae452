/*
 * Opens the version-one device manager's server-streaming streamDevices call through the
 * ServerStreamingCaller base. The base supplies the response observer for each call.
 */
package com.melritix.analytics.api.callers.device_manager.v1;

import com.melritix.analytics_api.device_manager.v1.DeviceManagerGrpc;
import com.melritix.analytics_api.device_manager.v1.StreamDevicesRequest;
import com.melritix.analytics_api.device_manager.v1.StreamDevicesResponse;
import com.melritix.commons.grpc.caller.ServerStreamingCaller;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class StreamDevicesCaller
        extends ServerStreamingCaller<StreamDevicesResponse> {

    /**
     * The empty request is immutable, so it is built once at class load and reused by every call.
     */
    private static final StreamDevicesRequest REQUEST =
            StreamDevicesRequest.newBuilder().build();

    public StreamDevicesCaller(final DeviceManagerGrpc.DeviceManagerStub stub) {
        super(responseObserver -> stub.streamDevices(REQUEST, responseObserver));
    }

}
