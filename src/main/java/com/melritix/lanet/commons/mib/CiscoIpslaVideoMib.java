/*
 * Names identifiers under 1.3.6.1.4.1.9.9.744.1.1.1.1 as enum constants. Each wraps one Oid built
 * at class initialization; getOid returns it and toString formats it.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoIpslaVideoMib implements OidContainer {

    // 1.3.6.1.4.1.9.9.744.1.1.1.1
    cipslaLatestVideoPktLossSD(1,3,6,1,4,1,9,9,744,1,1,1,1,11),
    /**
     * The columns used are 11, 12, 18, 20 and 25 to 28 of the shared prefix, declared in ascending
     * order.
     */
    cipslaLatestVideoPktOutSeq(1,3,6,1,4,1,9,9,744,1,1,1,1,12),
    cipslaLatestVideoNumOWSD(1,3,6,1,4,1,9,9,744,1,1,1,1,18),
    cipslaLatestVideoIAJOut(1,3,6,1,4,1,9,9,744,1,1,1,1,20),
    cipslaLatestVideoNTPState(1,3,6,1,4,1,9,9,744,1,1,1,1,25),
    cipslaLatestVideoIPDVAvgSDJ(1,3,6,1,4,1,9,9,744,1,1,1,1,26),
    cipslaLatestVideoOWAvgSD(1,3,6,1,4,1,9,9,744,1,1,1,1,27),
    cipslaLatestVideoPktLateArrival(1,3,6,1,4,1,9,9,744,1,1,1,1,28)
    ;

    private final Oid oid;

    private CiscoIpslaVideoMib(Integer... subidentifiers) {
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
