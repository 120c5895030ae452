/*
 * Holds one CDP neighbour cache row keyed by local interface index, a value object with field-wise
 * equality so rows can be compared or kept in hash sets and maps.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class CdpCacheTableEntry implements IfIndexKeyed, Serializable {

    private final int ifIndex;
    private final int deviceIndex;
    private final String deviceId;
    private final String devicePort;

    public CdpCacheTableEntry(int ifIndex, int deviceIndex, String deviceId, String devicePort) {
        this.ifIndex = ifIndex;
        this.deviceIndex = deviceIndex;
        this.deviceId = deviceId;
        this.devicePort = devicePort;
    }

    @Override
    public int getIfIndex() {
        return ifIndex;
    }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDevicePort() {
        return devicePort;
    }

    @Override
    public String toString() {
        return "CdpCache [ifIndex=" + ifIndex +
                ", deviceIndex=" + deviceIndex +
                ", deviceId=" + deviceId +
                ", devicePort=" + devicePort +
                "]";
    }

    @Override
    public boolean equals(Object obj) {
        // Same-reference shortcut; because of the getClass test below, a subclass instance never
        // equals a plain entry, which keeps equals symmetric.
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final CdpCacheTableEntry other = (CdpCacheTableEntry) obj;
        // All four fields must match, and the string fields go through Objects.equals, so two null
        // device ids or ports count as equal.
        return (this.getIfIndex() == other.getIfIndex()) &&
                (this.getDeviceIndex() == other.getDeviceIndex()) &&
                (Objects.equals(this.getDeviceId(), other.getDeviceId())) &&
                (Objects.equals(this.getDevicePort(), other.getDevicePort()));
    }

    @Override
    public int hashCode() {
        // Null strings add 0: ifIndex 1, deviceIndex 2 and both strings null give 97*7+1=680, then
        // 65962, 6398314 and 620636458; hash only fields that equals compares.
        int hash = 7;
        hash = 97 * hash + ifIndex;
        hash = 97 * hash + deviceIndex;
        hash = 97 * hash + Objects.hashCode(deviceId);
        hash = 97 * hash + Objects.hashCode(devicePort);
        return hash;
    }
}
