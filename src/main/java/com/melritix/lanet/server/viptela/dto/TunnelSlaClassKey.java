/*
 * Immutable key for one tunnel between a local device interface and a remote device interface
 * under one SLA class. Equality and hashing cover all five fields and are directional. The same
 * tunnel seen from the remote end, with local and remote swapped, is a different key, unlike
 * SitePair, which ignores order. All five arguments go through ValidationUtils.checkAllNull before
 * being stored.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class TunnelSlaClassKey {
    private final DeviceSerial localDeviceSerial;
    private final String localInterface;
    private final DeviceSerial remoteDeviceSerial;
    private final String remoteInterface;
    private final String slaClass;

    public TunnelSlaClassKey(DeviceSerial localDeviceSerial, String localInterface, DeviceSerial remoteDeviceSerial, String remoteInterface, String slaClass) {
        ValidationUtils.checkAllNull(localDeviceSerial, localInterface, remoteDeviceSerial, remoteInterface, slaClass);
        this.localDeviceSerial = localDeviceSerial;
        this.localInterface = localInterface;
        this.remoteDeviceSerial = remoteDeviceSerial;
        this.remoteInterface = remoteInterface;
        this.slaClass = slaClass;
    }

    public DeviceSerial getLocalDeviceSerial() {
        return localDeviceSerial;
    }

    public String getLocalInterface() {
        return localInterface;
    }

    public DeviceSerial getRemoteDeviceSerial() {
        return remoteDeviceSerial;
    }

    public String getRemoteInterface() {
        return remoteInterface;
    }

    public String getSlaClass() {
        return slaClass;
    }

    /**
     * DeviceSerial fields are compared through their own equals, so two keys match only as far as
     * DeviceSerial defines equality for serials.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TunnelSlaClassKey that = (TunnelSlaClassKey) o;
        return Objects.equals(localDeviceSerial, that.localDeviceSerial) &&
                Objects.equals(localInterface, that.localInterface) &&
                Objects.equals(remoteDeviceSerial, that.remoteDeviceSerial) &&
                Objects.equals(remoteInterface, that.remoteInterface) &&
                Objects.equals(slaClass, that.slaClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localDeviceSerial, localInterface, remoteDeviceSerial, remoteInterface, slaClass);
    }
}
