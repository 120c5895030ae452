/*
 * Holds identifiers from the 1.3.6.1.4.1.9.10.118 subtree as enum constants, each wrapping one Oid
 * built from its subidentifiers at class initialization. getOid hands out that shared instance and
 * toString gives its formatted form.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoIetfIsisMib implements OidContainer {

    // 1.3.6.1.4.1.9.10.118.1.1.1.8
    ciiSysAdminState(1,3,6,1,4,1,9,10,118,1,1,1,8),

    // 1.3.6.1.4.1.9.10.118.1.6.1.1
    ciiISAdjState(1,3,6,1,4,1,9,10,118,1,6,1,1,2),
    /**
     * ciiSysAdminState above has 13 subidentifiers, while the adjacency constants have 14, so
     * identifier lengths differ within this enum.
     */
    ciiISAdjNeighSNPAAddress(1,3,6,1,4,1,9,10,118,1,6,1,1,4),
    ciiISAdjNeighSysType(1,3,6,1,4,1,9,10,118,1,6,1,1,5),
    ciiISAdjNeighSysID(1,3,6,1,4,1,9,10,118,1,6,1,1,6),
    ciiISAdjUsage(1,3,6,1,4,1,9,10,118,1,6,1,1,8),
    ciiISAdjHoldTimer(1,3,6,1,4,1,9,10,118,1,6,1,1,9),
    ciiISAdjLastUpTime(1,3,6,1,4,1,9,10,118,1,6,1,1,11),

    // 1.3.6.1.4.1.9.10.118.1.6.3.1
    ciiISAdjIPAddrType(1,3,6,1,4,1,9,10,118,1,6,3,1,2),
    ciiISAdjIPAddrAddress(1,3,6,1,4,1,9,10,118,1,6,3,1,3)
    ;

    private final Oid oid;

    private CiscoIetfIsisMib(Integer... subidentifiers) {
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
