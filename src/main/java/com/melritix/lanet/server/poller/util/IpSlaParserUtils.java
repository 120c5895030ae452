/*
 * Holds OidPattern constants, each built once at class load from an Oid prefix and an integer
 * handed to OidPattern; the class has no methods, so all matching behavior lives in OidPattern and
 * in the code that reads these shared static fields.
 */
package com.melritix.lanet.server.poller.util;

import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.OidPattern;

public class IpSlaParserUtils {

    /**
     * The nine patterns from here through IPSLA_NVGEN_PATTERN share the prefix
     * 1.3.6.1.4.1.9.9.42.1, and the second argument varies by group: the LATEST ones pass 2, the
     * AVG ones 3 and the IPSLA ones 1, with that argument's meaning defined by OidPattern.
     */
    public static final OidPattern LATEST_JITTER_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 2, 1), 2);
    public static final OidPattern LATEST_ICMP_JITTER_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 4, 1), 2);
    public static final OidPattern LATEST_HTTP_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 5, 1, 1), 2);
    public static final OidPattern AVG_JITTER_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 5, 1), 3);
    public static final OidPattern AVG_ICMP_JITTER_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 8, 1), 3);
    public static final OidPattern AVG_HTTP_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 4, 1), 3);
    public static final OidPattern IPSLA_TYPE_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 4), 1);
    public static final OidPattern IPSLA_TAG_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 3), 1);
    public static final OidPattern IPSLA_NVGEN_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 1, 1, 10), 1);

    /**
     * These five share the same 1.3.6.1.4.1.9.9.42.1 prefix but pass the differing integers 2, 6,
     * 2, 5 and 2, so check how OidPattern uses that argument before changing one.
     */
    public static final OidPattern LATEST_RTT_OPER_ENTRY_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 10, 1), 2);
    public static final OidPattern MON_STATS_CAPTURE_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 1, 1), 6);
    public static final OidPattern CTRL_OPER_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 9, 1), 2);
    public static final OidPattern MONITOR_STATS_COLLECT_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 3, 2, 1), 5);
    public static final OidPattern RTT_MON_ECHO_ADMIN_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 42, 1, 2, 2, 1), 2);

    /**
     * Unlike every other constant here, this one sits under 1.3.6.1.4.1.9.9.744 rather than the
     * 1.3.6.1.4.1.9.9.42 subtree.
     */
    public static final OidPattern LATEST_VIDEO_PATTERN = new OidPattern(new Oid(1, 3, 6, 1, 4, 1, 9, 9, 744, 1, 1, 1, 1), 2);

}
