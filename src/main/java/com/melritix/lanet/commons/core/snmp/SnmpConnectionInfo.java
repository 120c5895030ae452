/*
 * Serves as the common base for SNMP connection targets. It holds a required IPv4 address, and
 * subclasses supply version-specific params, credentials, port and an address-free settings view.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.connectioninfo.ConnectInfo;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable public abstract class SnmpConnectionInfo implements ConnectInfo, Serializable {

    protected final Ipv4Address address;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    SnmpConnectionInfo(Ipv4Address address) {
        // Every subclass passes through this check, so getAddress never returns null.
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        this.address = address;
    }

    public abstract SnmpConnectionSettings getSettings();

    public abstract SnmpVersion getSnmpVersion();

    public abstract SnmpConnectionParams getParams();

    public abstract SnmpCredentials getCredentials();

    public Ipv4Address getAddress() {
        return address;
    }

    public abstract int getPort();
}
