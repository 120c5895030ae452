// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// Expands IPDIncludeSubnets, a comma-separated list whose entries are
//   a.b.c.d/n          a subnet (/32 is one host)
//   a.b.c.0            the whole /24 it starts
//   a.b.c.d            one host
//   a.b.c.d-e.f.g.h    every host from the first to the last address; when both ends start a /24
//                      block, every host of the /24 blocks from the first to the last.
// Network and broadcast addresses of subnets are skipped.
package com.logikos.discovery.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class IPDAddressRanges {

    /** Refuse to expand an entry into more hosts than a /16 holds. */
    private static final long MAX_HOSTS = 65536;

    private IPDAddressRanges() {
    }

    /** Hosts to probe for each entry, in order. */
    static Map<String, List<String>> expand(String spec) {
        Map<String, List<String>> hosts = new LinkedHashMap<>();
        for (String raw : spec.split(",")) {
            String entry = raw.trim();
            if (!entry.isEmpty()) {
                hosts.put(entry, expandEntry(entry));
            }
        }
        return hosts;
    }

    private static List<String> expandEntry(String entry) {
        long first;
        long last;
        if (entry.contains("/")) {
            String[] parts = entry.split("/");
            int bits = Integer.parseInt(parts[1].trim());
            if (bits < 0 || bits > 32) {
                throw new IllegalArgumentException("Bad prefix length in " + entry);
            }
            long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
            first = toLong(parts[0]) & mask;
            last = first | (~mask & 0xffffffffL);
            if (bits < 31) {
                first++;
                last--;
            }
        } else if (entry.contains("-")) {
            String[] parts = entry.split("-");
            first = toLong(parts[0]);
            last = toLong(parts[1]);
            if ((first & 0xff) == 0 && (last & 0xff) == 0 && first != last) {
                first++;
                last |= 0xfe;
            }
        } else {
            first = toLong(entry);
            last = first;
            if ((first & 0xff) == 0) {
                first++;
                last |= 0xfe;
            }
        }
        if (last < first || last - first >= MAX_HOSTS) {
            throw new IllegalArgumentException("Address range " + entry + " is empty or too large");
        }
        List<String> hosts = new ArrayList<>();
        for (long address = first; address <= last; address++) {
            hosts.add(toText(address));
        }
        return hosts;
    }

    static long toLong(String address) {
        String[] octets = address.trim().split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        long value = 0;
        for (String octet : octets) {
            int part = Integer.parseInt(octet);
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            value = (value << 8) | part;
        }
        return value;
    }

    static String toText(long address) {
        return ((address >> 24) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 8) & 0xff) + "." + (address & 0xff);
    }
}
