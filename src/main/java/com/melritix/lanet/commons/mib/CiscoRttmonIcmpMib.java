/*
 * Holds named SNMP object identifiers in two groups. The first group shares the prefix ending
 * 42,1,3,8,1 and the second the prefix ending 42,1,5,4,1, so only the last subidentifier tells
 * entries within a group apart. None of these OIDs repeats one declared in CiscoRttmonMib. Each
 * constant builds its Oid once, at enum initialization, and getOid and toString both read that
 * single field.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoRttmonIcmpMib implements OidContainer {
    rttMonIcmpJitterStatsRTTSums            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 5),
    rttMonIcmpJitterStatsPktLosses          (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 34),
    rttMonIcmpJitterStatsOWSumSDs           (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 41),
    rttMonIcmpJitterStatsOWMinSD            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 44),
    rttMonIcmpJitterStatsOWMaxSD            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 45),
    rttMonIcmpJitterStatsOWSumDSes          (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 46),
    rttMonIcmpJitterStatsOWMinDS            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 49),
    rttMonIcmpJitterStatsOWMaxDS            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 50),
    rttMonIcmpJitterStatsNumOWs             (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 51),
    rttMonIcmpJitterStatsAvgJ               (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 52),
    rttMonIcmpJitterStatsAvgJSD             (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 53),
    rttMonIcmpJitterStatsAvgJDS             (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1, 54),

    /**
     * From here the shared prefix switches from 1,3,8 to 5,4, so a new constant belongs in the
     * group whose prefix it matches.
     */
    rttMonLatestIcmpJitterNumRTT            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1, 1),
    rttMonLatestIcmpJitterRTTSum            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1, 2),
    rttMonLatestIcmpJitterPktLoss           (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1, 26),
    rttMonLatestIcmpJitterOWSumSD           (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1, 35),
    rttMonLatestIcmpJitterOWSumDS           (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1, 39),
    rttMonLatestIcmpJitterNumOW             (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1, 43),
    rttMonLatestIcmpJitterAvgJitter         (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1, 44),
    rttMonLatestIcmpJitterAvgSDJ            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1, 45),
    rttMonLatestIcmpJitterAvgDSJ            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1, 46),
    ;

    private final Oid oid;

    CiscoRttmonIcmpMib(Integer... subidentifiers) {
        this.oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        return this.oid;
    }

    @Override
    public String toString() {
        // Because toString returns the formatted OID, string concatenation and logging show the
        // dotted identifier; name() still gives the constant's Java name for lookups such as
        // valueOf.
        return this.oid.format();
    }
}
