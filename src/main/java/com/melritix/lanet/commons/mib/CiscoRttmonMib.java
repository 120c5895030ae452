/*
 * Gathers many SNMP object identifiers under the common prefix 1,3,6,1,4,1,9,9,42,1 and splits
 * them into groups by the next three subidentifiers. Each group uses a different prefix, such as
 * 5,2,1 for the first and 3,4,1 for the HTTP statistics. Every constant passes its subidentifiers
 * in order to the Oid constructor. The resulting Oid is stored once and returned unchanged by
 * getOid. toString formats that Oid, so printing a constant yields the identifier string rather
 * than the name. Declaration order is not always numeric order.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoRttmonMib implements OidContainer {
    /**
     * Prefix 5,2,1; the last subidentifiers run 1, 2, 26, 27, 33 and on up to 51, in ascending
     * order within this group.
     */
    rttMonLatestJitterOperNumOfRtt                  (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 1),
    rttMonLatestJitterOperRTTSum                    (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 2),
    rttMonLatestJitterOperPacketLossSD              (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 26),
    rttMonLatestJitterOperPacketLossDS              (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 27),
    rttMonLatestJitterOperOWSumSD                   (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 33),
    rttMonLatestJitterOperOWSumDS                   (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 37),
    rttMonLatestJitterOperNumOfOW                   (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 41),
    rttMonLatestJitterOperMOS                       (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 42),
    rttMonLatestJitterOperAvgJitter                 (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 46),
    rttMonLatestJitterOperAvgSDJ                    (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 47),
    rttMonLatestJitterOperAvgDSJ                    (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 48),
    rttMonLatestJitterOperNTPState                  (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1, 51),

    /**
     * Prefix 5,1,1 with last subidentifiers 1 to 4; it is declared after the 5,2,1 group, so
     * values() does not follow OID order here.
     */
    rttMonLatestHTTPOperRTT                         (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 1, 1, 1),
    rttMonLatestHTTPOperDNSRTT                      (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 1, 1, 2),
    rttMonLatestHTTPOperTCPConnectRTT               (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 1, 1, 3),
    rttMonLatestHTTPOperTransactionRTT              (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 1, 1, 4),

    /**
     * Out of numeric order: NumOfOW (51) comes before RTTSum (5), and OWMinDSNew (54) before
     * OWMaxSDNew (53). Anything that iterates values() sees declaration order, not OID order.
     */
    rttMonJitterStatsNumOfOW                        (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 51),
    rttMonJitterStatsRTTSum                         (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 5),
    rttMonJitterStatsOWSumSD                        (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 41),
    rttMonJitterStatsOWSumDS                        (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 46),
    rttMonJitterStatsOWMinSDNew                     (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 52),
    rttMonJitterStatsOWMinDSNew                     (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 54),
    rttMonJitterStatsOWMaxSDNew                     (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 53),
    rttMonJitterStatsOWMaxDSNew                     (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 55),
    rttMonJitterStatsPacketLossSD                   (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 34),
    rttMonJitterStatsPacketLossDS                   (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 35),
    rttMonJitterStatsAvgJitter                      (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 62),
    rttMonJitterStatsAvgJitterSD                    (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 63),
    rttMonJitterStatsAvgJitterDS                    (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 64),
    rttMonJitterStatsMinOfMOS                       (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 56),
    rttMonJitterStatsMaxOfMOS                       (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1, 57),

    /**
     * Prefix 3,4,1; the last subidentifiers ascend from 2 to 17 and skip 3, 5, 6 and 12.
     */
    rttMonHTTPStatsCompletions                      (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 2),
    rttMonHTTPStatsRTTSum                           (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 4),
    rttMonHTTPStatsRTTMin                           (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 7),
    rttMonHTTPStatsRTTMax                           (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 8),
    rttMonHTTPStatsDNSRTTSum                        (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 9),
    rttMonHTTPStatsTCPConnectRTTSum                 (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 10),
    rttMonHTTPStatsTransactionRTTSum                (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 11),
    rttMonHTTPStatsDNSServerTimeout                 (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 13),
    rttMonHTTPStatsTCPConnectTimeout                (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 14),
    rttMonHTTPStatsTransactionTimeout               (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 15),
    rttMonHTTPStatsDNSQueryError                    (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 16),
    rttMonHTTPStatsHTTPError                        (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1, 17),

    /**
     * Mixes three prefixes: 2,9,1 for the Oper entries, 2,1,1 for the Admin entries and 2,10,1 for
     * the latest-operation entries. AdminTag (3) is listed after AdminNvgen (10), so this block is
     * not sorted either.
     */
    rttMonCtrlOperNumRtts                           (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 9, 1, 8),
    rttMonCtrlAdminRttType                          (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 4),
    rttMonCtrlAdminStatus                           (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 9),
    rttMonCtrlAdminNvgen                            (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 10),
    rttMonCtrlAdminTag                              (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 3),
    rttMonCtrlOperState                             (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 9, 1, 10),
    rttMonLatestRttOperCompletionTime               (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 10, 1, 1),
    rttMonLatestRttOperSense                        (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 10, 1, 2),
    rttMonLatestRttOperTime                         (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 10, 1, 5),

    /**
     * Prefix 3,1,1 for the first four entries; the following seven switch to prefix 3,2,1 with
     * last subidentifiers 1 to 7.
     */
    rttMonStatsCaptureCompletions                   (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 1, 1, 5),
    rttMonStatsCaptureSumCompletionTime             (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 1, 1, 7),
    rttMonStatsCaptureCompletionTimeMax             (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 1, 1, 10),
    rttMonStatsCaptureCompletionTimeMin             (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 1, 1, 11),
    rttMonStatsCollectNumDisconnects                (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 2, 1, 1),
    rttMonStatsCollectTimeouts                      (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 2, 1, 2),
    rttMonStatsCollectBusies                        (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 2, 1, 3),
    rttMonStatsCollectNoConnections                 (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 2, 1, 4),
    rttMonStatsCollectDrops                         (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 2, 1, 5),
    rttMonStatsCollectSequenceErrors                (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 2, 1, 6),
    rttMonStatsCollectVerifyErrors                  (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 2, 1, 7),

    /**
     * Prefix 2,2,1 with last subidentifiers 2, 11 and 15.
     */
    rttMonEchoAdminTargetAddress                    (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 2, 1, 2),
    rttMonEchoAdminTargetAddressString              (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 2, 1, 11),
    rttMonEchoAdminURL                              (1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 2, 1, 15),

    /**
     * The semicolon on its own line closes the constant list. A new constant with a trailing comma
     * can go directly above it without touching the other lines.
     */
    ;

    private final Oid oid;

    CiscoRttmonMib(Integer... subidentifiers) {
        // Runs once per constant during enum initialization, so the 66 Oids exist before any
        // caller can reach them.
        this.oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        // Returns the stored instance itself, so repeated calls on one constant yield the same
        // object.
        return this.oid;
    }

    @Override
    public String toString() {
        // Every print or concatenation of a constant goes through Oid.format, which shapes how the
        // identifier reads in logs.
        return this.oid.format();
    }

}
