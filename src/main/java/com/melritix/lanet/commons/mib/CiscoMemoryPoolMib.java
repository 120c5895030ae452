/*
 * Declares three identifiers under 1.3.6.1.4.1.9.9.48.1.1.1 as enum constants. Each holds one Oid
 * built when the class initializes, returned by getOid and formatted by toString.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoMemoryPoolMib implements OidContainer {

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.48.1.1.1
    ///////////////////////////////////////////////////
    ciscoMemoryPoolName(1,3,6,1,4,1,9,9,48,1,1,1,2),
    /**
     * These constants have 13 subidentifiers, using columns 2, 5 and 6 of the shared prefix.
     */
    ciscoMemoryPoolUsed(1,3,6,1,4,1,9,9,48,1,1,1,5),
    ciscoMemoryPoolFree(1,3,6,1,4,1,9,9,48,1,1,1,6)
    ;

    private final Oid oid;

    private CiscoMemoryPoolMib(Integer... subidentifiers) {
        oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        return oid;
    }

    @Override
    public String toString() {
        return oid.format();
    }
}
