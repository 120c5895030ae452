package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.lanet.commons.core.snmp.SnmpType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Shared rules for custom OID poll results.
 */
public final class OidPollResultUtils {

    /**
     * Syntaxes whose values are numbers and can be stored, processed and charted. Strings, object
     * ids, addresses and error syntaxes are rejected.
     */
    public static final Set<SnmpType> SUPPORTED_SYNTAX = Collections.unmodifiableSet(
            EnumSet.of(SnmpType.INTEGER, SnmpType.COUNTER, SnmpType.GAUGE, SnmpType.TIMETICKS, SnmpType.COUNTER64));

    private OidPollResultUtils() {
    }
}
