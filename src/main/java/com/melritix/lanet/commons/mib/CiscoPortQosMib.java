/*
 * Lists identifiers under 1.3.6.1.4.1.9.9.189.1.3 as enum constants. Some are 12-subidentifier
 * table roots and others 14-subidentifier columns beneath them. Each builds one Oid at class
 * initialization, which getOid returns and toString formats.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoPortQosMib implements OidContainer {

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.189.1.3.5
    ///////////////////////////////////////////////////
    cportQosEngressQueueStatsTable(1,3,6,1,4,1,9,9,189,1,3,5),
    /**
     * The table constant above is a prefix of these four columns (1 to 4 of ...1.3.5.1), so a
     * subtree walk from it covers them all.
     */
    cportQosQueueId(1,3,6,1,4,1,9,9,189,1,3,5,1,1),
    cportQosQueueThreshold(1,3,6,1,4,1,9,9,189,1,3,5,1,2),
    cportQosQueueEnqueuePkts(1,3,6,1,4,1,9,9,189,1,3,5,1,3),
    cportQosQueueDropPkts(1,3,6,1,4,1,9,9,189,1,3,5,1,4),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.189.1.3.8
    ///////////////////////////////////////////////////
    cportQosDscpIngressPkts(1,3,6,1,4,1,9,9,189,1,3,8,1,2),
    cportQosDscpEgressPkts(1,3,6,1,4,1,9,9,189,1,3,8,1,4),

    /**
     * Table root 1.3.9 with 12 subidentifiers; the two columns after it, 2 and 4 of ...1.3.9.1,
     * fall inside its subtree.
     */
    cportQosCosStatsTable(1,3,6,1,4,1,9,9,189,1,3,9),
    cportQosCosIngressPkts(1,3,6,1,4,1,9,9,189,1,3,9,1,2),
    cportQosCosEgressPkts(1,3,6,1,4,1,9,9,189,1,3,9,1,4)
    ;


    private final Oid oid;

    private CiscoPortQosMib(Integer... subidentifiers) {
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
