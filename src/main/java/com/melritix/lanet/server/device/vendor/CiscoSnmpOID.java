/*
 * Enum giving symbolic names to fixed SNMP object identifiers, covering both standard MIB-2
 * subtrees (1.3.6.1.2.1...) and entries under the private enterprises prefix (1.3.6.1.4.1...).
 * Each constant wraps its sub-identifier sequence in one Oid when the enum is initialised, and
 * both getOid and toString read that stored instance.
 */
package com.melritix.lanet.server.device.vendor;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoSnmpOID {
    entPhysicalContainedIn(1, 3, 6, 1, 2, 1, 47, 1, 1, 1, 1, 4),

    entAliasMappingIdentifier(1, 3, 6, 1, 2, 1, 47, 1, 3, 2, 1, 2),

    // index of interface
    ifIndex(1, 3, 6, 1, 2, 1, 2, 2, 1, 1),
    ciscoNetflowMIB(1, 3, 6, 1, 4, 1, 9, 9, 387),

    locIfInBitsSec(1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 6),
    locIfOutBitsSec(1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 8),
    locIfInRunts(1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 10),
    locIfInGiants(1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 11),
    locIfInCRC(1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 12),
    locIfInputQueueDrops(1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 26),
    locIfOutputQueueDrops(1, 3, 6, 1, 4, 1, 9, 2, 2, 1, 1, 27),

    csqDscpRewriteEnable(1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 1, 1),
    csqDscpMappingDscp(1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 2, 4, 1, 2),
    csqIfTrustState(1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 4, 1, 1, 2),
    csqIfCosToQueueQueueNumber(1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 4, 2, 1, 3),
    csqIfCosToQueueThresholdNumber(1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 4, 2, 1, 4),
    csqIfStatsDropPkts(1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 5, 1, 1, 4),

    dot3StatsDuplexStatus(1, 3, 6, 1, 2, 1, 10, 7, 2, 1, 19),
    csqModuleTosChangedIpPackets(1, 3, 6, 1, 4, 1, 9, 9, 580, 1, 5, 2, 1, 2);

    /**
     * Built once per constant in the constructor, so every getOid call on a constant returns the
     * same Oid object.
     */
    private final Oid oid;

    CiscoSnmpOID(Integer... subidentifiers) {
        oid = new Oid(subidentifiers);
    }

    public Oid getOid() {
        return oid;
    }

    @Override
    public String toString() {
        // Delegates to Oid.format, so logging or concatenating a constant yields the formatted OID
        // rather than the constant's name.
        return oid.format();
    }
}
