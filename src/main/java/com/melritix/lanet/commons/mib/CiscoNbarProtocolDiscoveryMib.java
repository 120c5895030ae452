/*
 * Groups identifiers from three tables under 1.3.6.1.4.1.9.9.244.1 as enum constants. Each
 * constant builds one Oid from its subidentifiers at class initialization, getOid returns it, and
 * toString yields its formatted form. Declaration order runs table 2, then 1, then 8, so values()
 * does not follow numeric identifier order.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoNbarProtocolDiscoveryMib implements OidContainer {

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.244.1.2.1.1
    ///////////////////////////////////////////////////
    cnpdAllStatsProtocolName(1,3,6,1,4,1,9,9,244,1,2,1,1,2),
    cnpdAllStatsHCInBytes(1,3,6,1,4,1,9,9,244,1,2,1,1,9),
    cnpdAllStatsHCOutBytes(1,3,6,1,4,1,9,9,244,1,2,1,1,10),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.244.1.1.1.1
    ///////////////////////////////////////////////////
    cnpdStatusPdEnable(1,3,6,1,4,1,9,9,244,1,1,1,1,1),
    cnpdStatusLastUpdateTime(1,3,6,1,4,1,9,9,244,1,1,1,1,2),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.244.1.8.1.1
    ///////////////////////////////////////////////////
    cnpdSupportedProtocolsName(1,3,6,1,4,1,9,9,244,1,8,1,1,2)
    ;

    private final Oid oid;

    private CiscoNbarProtocolDiscoveryMib(Integer... subidentifiers) {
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
