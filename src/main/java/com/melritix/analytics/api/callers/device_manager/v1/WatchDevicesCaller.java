/*
 * Opens the version-one device manager's server-streaming watchDevices call through the
 * ServerStreamingCaller base. The base supplies the response observer, and the same request is
 * sent each time.
 */
package com.melritix.analytics.api.callers.device_manager.v1;

import com.melritix.analytics_api.device_manager.v1.DeviceManagerGrpc;
import com.melritix.analytics_api.device_manager.v1.WatchDevicesRequest;
import com.melritix.analytics_api.device_manager.v1.WatchDevicesResponse;
import com.melritix.commons.grpc.caller.ServerStreamingCaller;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class WatchDevicesCaller
        extends ServerStreamingCaller<WatchDevicesResponse> {

    /**
     * Every watch sends includeExistingDevices set to true, and the immutable message is built
     * once and shared across calls.
     */
    private static final WatchDevicesRequest REQUEST =
            WatchDevicesRequest.newBuilder()
                               .setIncludeExistingDevices(true)
                               .build();

    public WatchDevicesCaller(final DeviceManagerGrpc.DeviceManagerStub stub) {
        super(responseObserver -> stub.watchDevices(REQUEST, responseObserver));
    }

}
