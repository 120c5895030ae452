/*
 * Connects the version-one device manager's manageDevices call to the ClientStreamingCaller base.
 * It shares its class name with the version-two caller, so the package decides which stub it
 * accepts.
 */
package com.melritix.analytics.api.callers.device_manager.v1;

import com.melritix.analytics_api.device_manager.v1.DeviceManagerGrpc;
import com.melritix.analytics_api.device_manager.v1.ManageDevicesRequest;
import com.melritix.analytics_api.device_manager.v1.ManageDevicesResponse;
import com.melritix.commons.grpc.caller.ClientStreamingCaller;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ManageDevicesCaller
        extends ClientStreamingCaller<ManageDevicesRequest, ManageDevicesResponse> {

    public ManageDevicesCaller(final DeviceManagerGrpc.DeviceManagerStub stub) {
        super(stub::manageDevices);
    }

}
