/*
 * Exposes three object identifiers under 1.3.6.1.4.1.9.9.43.1.1 as enum constants. Each one wraps
 * a single Oid built at class initialization, returned by getOid and formatted by toString.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoConfigManMib implements OidContainer {

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.43.1.1
    ///////////////////////////////////////////////////
    ccmHistoryRunningLastChanged(1,3,6,1,4,1,9,9,43,1,1,1),
    /**
     * The three constants differ only in their last subidentifier (1, 2 and 3), and each is 12
     * subidentifiers long.
     */
    ccmHistoryRunningLastSaved(1,3,6,1,4,1,9,9,43,1,1,2),
    ccmHistoryStartupLastChanged(1,3,6,1,4,1,9,9,43,1,1,3)
    ;

    private final Oid oid;

    private CiscoConfigManMib(Integer... subidentifiers) {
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
