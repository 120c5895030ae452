/*
 * Names four SNMP object identifiers of 10 subidentifiers under 41916,11,1, the same parent that
 * vSystemStatusVersion in ViptelaMib uses. Each Oid is built once when the enum initializes and is
 * returned by getOid, and toString formats it.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum ViptelaOperSystemMib implements OidContainer {
    systemStatusCpuUser                 (1, 3, 6, 1, 4, 1, 41916, 11, 1, 14),
    systemStatusCpuSystem               (1, 3, 6, 1, 4, 1, 41916, 11, 1, 15),
    systemStatusMemTotal                (1, 3, 6, 1, 4, 1, 41916, 11, 1, 17),
    systemStatusMemUsed                 (1, 3, 6, 1, 4, 1, 41916, 11, 1, 18),

    ;

    private final Oid oid;

    ViptelaOperSystemMib(Integer ... subidentifiers) {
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
