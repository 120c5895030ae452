/*
 * A value key that pairs a controller type with a device serial, so two keys built separately for
 * the same pair are equal and hash alike. This lets the mediator look up controllers with freshly
 * made keys. The constructor requires both parts, and equals treats a subclass instance as
 * different because it compares exact classes.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * The key used in retrieving net flow controller out of a map storage, as in
 * {@link NFControllerMediatorImpl}
 */
public class NFControllerKey {

    private final DeviceSerial serial;
    private final NFControllerType type;

    public NFControllerKey(NFControllerType type, DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(type);
        this.serial = serial;
        this.type = type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serial == null) ? 0 : serial.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        NFControllerKey other = (NFControllerKey) object;
        return serial.equals(other.serial) && type.equals(other.type);
    }
}
