/*
 * Lookup tables from ICMP type numbers to names and from (type, code) pairs to descriptions. Both
 * tables are filled once in the static initializer and only read afterwards.
 * getIcmpCodeDescription looks first for a per-type code table and falls back to the type name for
 * code 0, so both lookups give null for anything the tables lack.
 */
package com.melritix.lanet.commons.core.netflow.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the ICMP (IPv4) message types and descriptions of their codes (RFC 792, RFC 1256,
 * RFC 1393). Unknown types and codes give null.
 */
public final class IcmpUtil {

    /**
     * These plain HashMaps are written only inside the static initializer, which completes before
     * any thread can call the lookups.
     */
    private static final Map<Integer, String> TYPE_NAMES = new HashMap<>();
    private static final Map<Integer, String[]> CODE_DESCRIPTIONS = new HashMap<>();

    static {
        TYPE_NAMES.put(0, "Echo Reply");
        TYPE_NAMES.put(3, "Destination Unreachable");
        TYPE_NAMES.put(4, "Source Quench");
        TYPE_NAMES.put(5, "Redirect");
        TYPE_NAMES.put(8, "Echo Request");
        TYPE_NAMES.put(9, "Router Advertisement");
        TYPE_NAMES.put(10, "Router Solicitation");
        TYPE_NAMES.put(11, "Time Exceeded");
        TYPE_NAMES.put(12, "Parameter Problem");
        TYPE_NAMES.put(13, "Timestamp");
        TYPE_NAMES.put(14, "Timestamp Reply");
        TYPE_NAMES.put(15, "Information Request");
        TYPE_NAMES.put(16, "Information Reply");
        TYPE_NAMES.put(17, "Address Mask Request");
        TYPE_NAMES.put(18, "Address Mask Reply");
        TYPE_NAMES.put(30, "Traceroute");

        // The array index is the ICMP code, so the order of the entries matters: type 3, code 3 is
        // element 3, "Port Unreachable".
        CODE_DESCRIPTIONS.put(3, new String[]{
                "Net Unreachable", "Host Unreachable", "Protocol Unreachable", "Port Unreachable",
                "Fragmentation Needed and Don't Fragment was Set", "Source Route Failed", "Destination Network Unknown",
                "Destination Host Unknown", "Source Host Isolated", "Destination Network Administratively Prohibited",
                "Destination Host Administratively Prohibited", "Destination Network Unreachable for Type of Service",
                "Destination Host Unreachable for Type of Service", "Communication Administratively Prohibited",
                "Host Precedence Violation", "Precedence Cutoff in Effect"});
        CODE_DESCRIPTIONS.put(5, new String[]{
                "Redirect Datagram for the Network", "Redirect Datagram for the Host",
                "Redirect Datagram for the Type of Service and Network", "Redirect Datagram for the Type of Service and Host"});
        CODE_DESCRIPTIONS.put(11, new String[]{"Time to Live exceeded in Transit", "Fragment Reassembly Time Exceeded"});
        CODE_DESCRIPTIONS.put(12, new String[]{"Pointer indicates the error", "Missing a Required Option", "Bad Length"});
    }

    private IcmpUtil() {
    }

    public static String getIcmpTypeName(int type) {
        return TYPE_NAMES.get(type);
    }

    /**
     * Types without specific codes have only code 0, described by the type name.
     */
    public static String getIcmpCodeDescription(int type, int code) {
        // For example, type 3 with code 16 falls past the 16-entry array and gives null, while
        // type 5 with code 2 gives the third redirect text.
        String[] descriptions = CODE_DESCRIPTIONS.get(type);
        if (descriptions != null) {
            return code >= 0 && code < descriptions.length ? descriptions[code] : null;
        }
        // For a type without a table, such as 8, code 0 gives "Echo Request" and code 1 gives
        // null. A type with no name, such as 7, gives null even for code 0.
        return code == 0 ? getIcmpTypeName(type) : null;
    }
}
