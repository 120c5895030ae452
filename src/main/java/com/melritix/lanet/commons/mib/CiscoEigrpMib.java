/*
 * Lists identifiers from the 1.3.6.1.4.1.9.9.449 subtree as enum constants, each wrapping one Oid
 * built from its subidentifiers when the class initializes. getOid returns that instance and
 * toString returns its formatted form.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoEigrpMib implements OidContainer {

    // 1.3.6.1.4.1.9.9.449.1.2
    cEigrpAsRouterId(1,3,6,1,4,1,9,9,449,1,2,1,1,18),

    // 1.3.6.1.4.1.9.9.449.1.4
    cEigrpPeerAddrType(1,3,6,1,4,1,9,9,449,1,4,1,1,2),
    /**
     * The peer constants are consecutive columns 2 to 9 of the prefix ending 449.1.4.1.1;
     * cEigrpAsRouterId above is column 18 of a different prefix ending 1.2.1.1.
     */
    cEigrpPeerAddr(1,3,6,1,4,1,9,9,449,1,4,1,1,3),
    cEigrpPeerifIndex(1,3,6,1,4,1,9,9,449,1,4,1,1,4),
    cEigrpHoldTime(1,3,6,1,4,1,9,9,449,1,4,1,1,5),
    cEigrpUpTime(1,3,6,1,4,1,9,9,449,1,4,1,1,6),
    cEirgpSrtt(1,3,6,1,4,1,9,9,449,1,4,1,1,7),
    cEirgpRto(1,3,6,1,4,1,9,9,449,1,4,1,1,8),
    cEirgPktsEnqueued(1,3,6,1,4,1,9,9,449,1,4,1,1,9)
    ;

    private final Oid oid;

    private CiscoEigrpMib(Integer... subidentifiers) {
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
