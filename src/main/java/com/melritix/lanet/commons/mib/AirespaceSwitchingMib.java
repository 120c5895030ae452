/*
 * Declares three SNMP object identifiers as enum constants. Each constant builds its Oid once from
 * its integer subidentifiers, getOid returns that instance, and toString gives the formatted form.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum AirespaceSwitchingMib implements OidContainer {

    // 1.3.6.1.4.1.14179.1.1.5
    agentCurrentCPUUtilization(1,3,6,1,4,1,14179,1,1,5,1),
    agentTotalMemory(1,3,6,1,4,1,14179,1,1,5,2),
    agentFreeMemory(1,3,6,1,4,1,14179,1,1,5,3)
    ;

    private final Oid oid;

    private AirespaceSwitchingMib(Integer... subidentifiers) {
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
