/*
 * Maps three named constants to fixed SNMP object identifiers. Each Oid is built once, when the
 * enum is initialized. getOid hands back that same instance on every call, and toString prints the
 * formatted OID rather than the constant name.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoProcessMib implements OidContainer {

    cpmCPUTotal5secRev(1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1, 6),
    cpmCPUTotal1minRev(1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1, 7),
    cpmCPUTotal5minRev(1, 3, 6, 1, 4, 1, 9, 9, 109, 1, 1, 1, 1, 8),
    ;

    private final Oid oid;

    CiscoProcessMib(Integer... subidentifiers) {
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
