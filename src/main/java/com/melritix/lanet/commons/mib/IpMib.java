package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

/**
 * Columns of the ipAddressTable of the standard IP-MIB (RFC 4293), which lists IPv4 and IPv6
 * addresses; rows are indexed by address type, address length and address.
 */
public enum IpMib implements OidContainer {
    ipAddressIfIndex                    (1, 3, 6, 1, 2, 1, 4, 34, 1, 3),
    ipAddressPrefix                     (1, 3, 6, 1, 2, 1, 4, 34, 1, 5),

    ;

    private final Oid oid;

    IpMib(Integer... subidentifiers) {
        this.oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        return this.oid;
    }

    @Override
    public String toString() {
        return this.oid.format();
    }
}
