/*
 * Marks a source-to-destination device pair as a layer 2 connection, adding nothing to the
 * directional pair it extends.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public class L2DeviceConnection extends DirectionalDeviceConnectionPair {
    public L2DeviceConnection(DeviceSerial sourceDevice, DeviceSerial destinationDevice) {
        super(sourceDevice, destinationDevice);
    }
}
