package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

/**
 * An interface, named by its device's serial and the interface name (the same keys as
 * InterfaceEntityIdRequest).
 */
public class InterfaceEntityIdResponse {

    private final String serial;
    private final String interfaceName;

    public InterfaceEntityIdResponse(InterfaceEntityId interfaceEntityId) {
        ValidationUtils.checkNull(interfaceEntityId);
        this.serial = interfaceEntityId.getDeviceSerialString();
        this.interfaceName = interfaceEntityId.getInterfaceName();
    }

    public String getSerial() {
        return serial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }
}
