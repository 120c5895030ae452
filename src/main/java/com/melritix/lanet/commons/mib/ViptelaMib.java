/*
 * Names four SNMP object identifiers. The three interface entries have 11 subidentifiers under
 * 12,2,1, while vSystemStatusVersion has 10 under 11,1. Each Oid is built once and returned by
 * getOid, and toString prints it formatted.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum ViptelaMib implements OidContainer {
    vInterfaceIfname                    (1, 3, 6, 1, 4, 1, 41916, 12, 2, 1, 2),
    vInterfaceIpAddress                 (1, 3, 6, 1, 4, 1, 41916, 12, 2, 1, 3),
    vInterfaceIfindex                   (1, 3, 6, 1, 4, 1, 41916, 12, 2, 1, 11),

    vSystemStatusVersion                (1, 3, 6, 1, 4, 1, 41916, 11, 1, 2),
    ;

    private final Oid oid;

    ViptelaMib(Integer ... subidentifiers) {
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
