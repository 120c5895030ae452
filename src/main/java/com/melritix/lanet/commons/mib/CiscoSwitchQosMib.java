/*
 * Names SNMP object identifiers under the prefix 1,3,6,1,4,1,9,9,580,1. Most entries have 14
 * subidentifiers, and the Oid for each is built once at enum initialization. getOid returns it,
 * and toString formats it.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoSwitchQosMib implements OidContainer {
    csqCosToDscpDscp                    (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 2, 1, 1, 2),

    csqIpPrecToDscpDscp                 (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 2, 2, 1, 2),

    csqDscpMappingCos                   (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 2, 4, 1, 2),

    csqIfTrustState                     (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 4, 1, 1, 2),

    csqIfCosToQueueQueueNumber          (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 4, 2, 1, 3),

    csqIfCosToQueueThresholdNumber      (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 4, 2, 1, 4),

    /**
     * Has only 12 subidentifiers and is a prefix of csqIfStatsDropPkts on the next line. One
     * constant names a whole subtree while the other names a single object inside it.
     */
    csqIfStatsTable                     (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 5, 1),
    csqIfStatsDropPkts                  (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 5, 1, 1, 4),

    csqModuleDropByPolicingPackets      (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 5, 2, 1, 1),
    csqModuleTosChangedIpPackets        (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 5, 2, 1, 2),
    csqModuleCosChangedIpPackets        (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 5, 2, 1, 3),
    csqModuleCosChangedNonIpPackets     (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 5, 2, 1, 4),
    csqModuleExpChangedMplsPackets      (1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 5, 2, 1, 5),
    ;

    private final Oid oid;

    CiscoSwitchQosMib(Integer... subidentifiers) {
        this.oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        return this.oid;
    }

    @Override
    public String toString() {
        return this.oid.format();
    }
}
