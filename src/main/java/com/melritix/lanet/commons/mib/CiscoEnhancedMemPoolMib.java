/*
 * Declares three identifiers under 1.3.6.1.4.1.9.9.221.1.1.1.1 as enum constants. Each holds one
 * Oid built at class initialization, which getOid returns and toString formats.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoEnhancedMemPoolMib implements OidContainer {

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.221.1.1.1.1
    ///////////////////////////////////////////////////
    cempMemPoolName(1,3,6,1,4,1,9,9,221,1,1,1,1,3),
    /**
     * The columns used are 3, 18 and 20 of the shared 14-subidentifier prefix, so they are not
     * adjacent.
     */
    cempMemPoolHCUsed(1,3,6,1,4,1,9,9,221,1,1,1,1,18),
    cempMemPoolHCFree(1,3,6,1,4,1,9,9,221,1,1,1,1,20)
    ;

    private final Oid oid;

    private CiscoEnhancedMemPoolMib(Integer... subidentifiers) {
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
