package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NetFlow device NetFlow-flow filter.
 *
 */
@Immutable
public class ResolvedFlowDeviceFilter implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    private final DeviceSerial deviceSerial;

    /**
     * Rejecting null here lets equals dereference deviceSerial without a check.
     */
    private ResolvedFlowDeviceFilter(DeviceSerial deviceSerial) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        this.deviceSerial = deviceSerial;
    }

    /**
     * Creates and returns a new instance from the supplied device serial value.
     *
     * @param deviceSerial the device serial value
     * @return a new instance from the supplied device serial value
     */
    public static ResolvedFlowDeviceFilter newInstance(DeviceSerial deviceSerial) {
        return new ResolvedFlowDeviceFilter(deviceSerial);
    }

    /**
     * Returns the device serial.
     *
     * @return the device serial
     */
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so a subclass instance can compare equal. Devices match by serial
        // string only.
        if (obj instanceof ResolvedFlowDeviceFilter) {
            ResolvedFlowDeviceFilter flowDeviceFilter = (ResolvedFlowDeviceFilter) obj;

            return (deviceSerial.getSerialString().equals(flowDeviceFilter.getDeviceSerial().getSerialString()));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the DeviceSerial object, while equals compares its serial string.
        int hash = 3;
        hash = 61 * hash + (this.deviceSerial != null ? this.deviceSerial.hashCode() : 0);
        return hash;
    }
}
