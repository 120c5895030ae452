/*
 * Converts between an interface identifier (a device serial plus an interface name) and a pair of
 * plain strings that Jackson reads and writes as the "serial" and "interfaceName" properties.
 * asInterfaceEntityId turns the stored strings back into the domain id, and buildFromEntityId goes
 * the other way.
 */
package com.melritix.lanet.server.core.maintenancemode.persistance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceJson {
    private final String serial;
    private final String interfaceName;


    @JsonCreator
    public InterfaceJson(
            @JsonProperty("serial") String serial,
            @JsonProperty("interfaceName") String interfaceName
    ) {
        this.serial = serial;
        this.interfaceName = interfaceName;
    }

    @JsonProperty("serial")
    public String getSerial() {
        return serial;
    }

    @JsonProperty("interfaceName")
    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Wraps the stored serial string in a new DeviceSerial. Whatever checks exist on a malformed
     * or null serial belong to that constructor, not to this class.
     */
    public InterfaceEntityId asInterfaceEntityId() {
        return new InterfaceEntityId(new DeviceSerial(serial), interfaceName);
    }

    public static InterfaceJson buildFromEntityId(InterfaceEntityId interfaceEntityId) {
        // The argument is checked first because its device serial and interface name are read on
        // the next lines.
        ValidationUtils.checkNull(interfaceEntityId);
        return new InterfaceJson(
                interfaceEntityId.getDeviceSerial().getSerialString(),
                interfaceEntityId.getInterfaceName()
        );
    }
}
