/*
 * Declares identifiers from two tables under 1.3.6.1.4.1.9.9.98.1 as enum constants. Each wraps
 * one Oid built from its subidentifiers at class initialization, returned by getOid and formatted
 * by toString.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoPagpMib implements OidContainer {

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.98.1.1.1.1
    ///////////////////////////////////////////////////
    pagpEthcOperationMode(1,3,6,1,4,1,9,9,98,1,1,1,1,1),
    pagpGroupIfIndex(1,3,6,1,4,1,9,9,98,1,1,1,1,8),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.98.1.2.1.1
    ///////////////////////////////////////////////////
    pagpPartnerIfIndex(1,3,6,1,4,1,9,9,98,1,2,1,1,10),
    pagpPartnerGroupIfIndex(1,3,6,1,4,1,9,9,98,1,2,1,1,12),
    pagpPartnerDeviceName(1,3,6,1,4,1,9,9,98,1,2,1,1,13),
    /**
     * Column 7 is declared after columns 10, 12 and 13, so ordinals and values() order here do not
     * follow column order.
     */
    pagpPartnerDeviceId(1,3,6,1,4,1,9,9,98,1,2,1,1,7)
    ;

    private final Oid oid;

    private CiscoPagpMib(Integer... subidentifiers) {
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
