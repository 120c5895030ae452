/*
 * Names four SNMP object identifiers of 12 subidentifiers that share the prefix ending 13,1 and
 * differ only in the last value (5, 8, 11, 15). Each Oid is built once and returned by getOid, and
 * toString prints the formatted form.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum JuniperMib implements OidContainer {
    jnxOperatingDescr                               (1, 3, 6, 1, 4, 1, 2636, 3, 1, 13, 1, 5),
    jnxOperatingCPU                                 (1, 3, 6, 1, 4, 1, 2636, 3, 1, 13, 1, 8),
    jnxOperatingBuffer                              (1, 3, 6, 1, 4, 1, 2636, 3, 1, 13, 1, 11),
    jnxOperatingMemory                              (1, 3, 6, 1, 4, 1, 2636, 3, 1, 13, 1, 15),
    ;

    private final Oid oid;

    JuniperMib(Integer ... subidentifiers) {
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
