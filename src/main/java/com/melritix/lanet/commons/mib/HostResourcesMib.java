/*
 * Names five SNMP object identifiers, each of 11 subidentifiers, shorter than the 14 used in the
 * Cisco enums. Code taking OIDs through OidContainer therefore cannot assume one length. Each Oid
 * is built once at initialization and returned by getOid, and toString prints it formatted.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum HostResourcesMib implements OidContainer {
    hrStorageType                       (1, 3, 6, 1, 2, 1, 25, 2, 3, 1, 2),
    hrStorageAllocationUnits            (1, 3, 6, 1, 2, 1, 25, 2, 3, 1, 4),
    hrStorageSize                       (1, 3, 6, 1, 2, 1, 25, 2, 3, 1, 5),
    hrStorageUsed                       (1, 3, 6, 1, 2, 1, 25, 2, 3, 1, 6),

    hrProcessorLoad                     (1, 3, 6, 1, 2, 1, 25, 3, 3, 1, 2),

    ;

    private final Oid oid;

    HostResourcesMib(Integer... subidentifiers) {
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
