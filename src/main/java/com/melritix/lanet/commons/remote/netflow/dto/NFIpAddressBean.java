/*
 * Pairs an IP address with an optional DNS name for display. Equality, hashing and ordering depend
 * only on the address, so two beans with the same address and different names are equal.
 */
package com.melritix.lanet.commons.remote.netflow.dto;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class NFIpAddressBean implements Comparable<NFIpAddressBean>, Serializable {
    private final IpAddress ipAddress;
    private final String dnsName;

    public NFIpAddressBean(IpAddress ipAddress, String dnsName) {
        this.ipAddress = ipAddress;
        this.dnsName = dnsName;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public String getDnsName() {
        return dnsName;
    }

    @Override
    public String toString() {
        if (dnsName != null && !dnsName.isEmpty()) {
            return dnsName + " (" + ipAddress.format() + ")";
        } else {
            return ipAddress.format();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, so a subclass instance never equals a plain one.
        if (obj == null || !this.getClass().equals(obj.getClass())) {
            return false;
        } else {
            NFIpAddressBean other = (NFIpAddressBean) obj;
            return this.ipAddress.equals(other.getIpAddress());
        }
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 73 * hash + (this.ipAddress != null ? this.ipAddress.hashCode() : 0);
        return hash;
    }

    @Override
    public int compareTo(NFIpAddressBean o) {
        // A null argument sorts before this bean.
        if (o != null) {
            return this.ipAddress.compareTo(o.getIpAddress());
        } else {
            return 1;
        }
    }
}
