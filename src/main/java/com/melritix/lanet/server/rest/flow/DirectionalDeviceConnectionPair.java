/*
 * Value key for a directed link from a source device to a destination device, compared by both
 * serials in order.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

public class DirectionalDeviceConnectionPair {

    private final DeviceSerial sourceDevice;
    private final DeviceSerial destinationDevice;

    public DirectionalDeviceConnectionPair(DeviceSerial sourceDevice, DeviceSerial destinationDevice) {
        this.sourceDevice = sourceDevice;
        this.destinationDevice = destinationDevice;
    }

    public DeviceSerial getSourceDevice() {
        return sourceDevice;
    }

    public DeviceSerial getDestinationDevice() {
        return destinationDevice;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 61 * hash + Objects.hashCode(this.sourceDevice);
        hash = 61 * hash + Objects.hashCode(this.destinationDevice);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DirectionalDeviceConnectionPair other = (DirectionalDeviceConnectionPair) obj;
        if (!Objects.equals(this.sourceDevice, other.sourceDevice)) {
            return false;
        }
        if (!Objects.equals(this.destinationDevice, other.destinationDevice)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[sourceDevice="+getSourceDevice()+", destinationDevice="+getDestinationDevice()+"]";
    }
}
