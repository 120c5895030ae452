/*
 * Immutable EventObject describing one interface change on a device: the Type says whether a WAN
 * or XCon interface was added or removed, and the device serial and interface name identify that
 * interface.
 */
package com.melritix.lanet.commons.core.wan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

@Immutable
public final class WanInterfaceEvent extends EventObject {

    public enum Type {
        WAN_INTERFACE_ADDED,
        WAN_INTERFACE_REMOVED,
        XCON_INTERFACE_ADDED,
        XCON_INTERFACE_REMOVED
    }

    private final Type type;
    private final DeviceSerial deviceSerial;
    private final String interfaceName;

    public WanInterfaceEvent(Object source, Type type, DeviceSerial deviceSerial, String interfaceName) {
        super(source);
        // All four arguments, including the source already passed to EventObject, go through
        // ValidationUtils.checkAllNull before the fields are set.
        ValidationUtils.checkAllNull(source, type, deviceSerial, interfaceName);

        this.type = type;
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
    }

    public Type getType() {
        return type;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }
}
