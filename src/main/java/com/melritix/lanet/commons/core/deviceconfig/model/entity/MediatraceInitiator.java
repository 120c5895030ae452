/*
 * Immutable value pairing an IP address, which may be null, with a flag saying whether the
 * initiator is set. Its two set methods return the same instance when nothing changes and
 * otherwise build a new one, so callers must keep the returned object.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;

public class MediatraceInitiator implements Serializable {

    private final IpAddress ipAddress;
    private final boolean isInitiatorSet;

    public MediatraceInitiator(IpAddress ipAddress, boolean isInitiatorSet) {
        this.ipAddress = ipAddress;
        this.isInitiatorSet = isInitiatorSet;
    }

    public MediatraceInitiator setIpAddress(IpAddress ipAddress) {
        // When the current address is null, a new instance is always built, even if the argument
        // is also null; the argument itself is not null-checked.
        if (this.ipAddress != null && this.ipAddress.equals(ipAddress)) {
            return this;
        }
        return new MediatraceInitiator(ipAddress, isInitiatorSet);
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public MediatraceInitiator setIsInitiatorSet(boolean isInitiatorSet) {
        if(this.isInitiatorSet == isInitiatorSet) {
            return this;
        }
        return new MediatraceInitiator(this.ipAddress, isInitiatorSet);
    }

    public boolean isInitiatorSet() {
        return this.isInitiatorSet;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isInitiatorSet ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class comparison means an instance of a subclass never equals an instance of
        // this class.
        if (getClass() != obj.getClass())
            return false;
        MediatraceInitiator other = (MediatraceInitiator) obj;
        if (ipAddress == null) {
            if (other.ipAddress != null)
                return false;
        } else if (!ipAddress.equals(other.ipAddress))
            return false;
        if (isInitiatorSet != other.isInitiatorSet)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MediatraceInitiator [ipAddress=" + ipAddress + ", isInitiatorSet=" + isInitiatorSet + "]";
    }
}
