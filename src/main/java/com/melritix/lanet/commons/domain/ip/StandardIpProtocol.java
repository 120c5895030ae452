/*
 * Lists standard IP protocols by protocol number and display name, with lookups in both
 * directions. Each lookup scans values() in order and returns the first match. The OrNull variants
 * return null on no match, and the other two wrap them and throw IllegalArgumentException instead.
 */
package com.melritix.lanet.commons.domain.ip;

import com.melritix.commons.util.Labeled;

/** Standard IP protocols, with their IANA protocol numbers and keywords. */
public enum StandardIpProtocol implements Labeled {
    /**
     * Each number appears once among the 27 constants, so a number lookup finds at most one.
     */
    IP(0, "IP"), ICMP(1, "ICMP"), IGMP(2, "IGMP"), IPIP(4, "IPIP"), TCP(6, "TCP"), UDP(17, "UDP"), DCCP(33, "DCCP"),
    IPV6(41, "IPv6"), IPV6_ROUTE(43, "IPv6-Route"), IPV6_FRAG(44, "IPv6-Frag"), RSVP(46, "RSVP"), GRE(47, "GRE"),
    ESP(50, "ESP"), AH(51, "AH"), IPV6_ICMP(58, "IPv6-ICMP"), IPV6_NONXT(59, "IPv6-NoNxt"), IPV6_OPTS(60, "IPv6-Opts"),
    EIGRP(88, "EIGRP"), OSPFIGP(89, "OSPFIGP"), ETHERIP(97, "ETHERIP"), PIM(103, "PIM"), IPCOMP(108, "IPComp"),
    L2TP(115, "L2TP"), STP(118, "STP"), PTP(123, "PTP"), ISIS(124, "ISIS"), SCTP(132, "SCTP");

    private final int value;
    private final String displayName;

    StandardIpProtocol(int value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    public int getValue() {
        return value;
    }

    /** returns the IpProtocol entry for this protocol number */
    public IpProtocol getIpProtocol() {
        // Uses this constant's number, e.g. TCP looks up the IpProtocol entry for 6.
        return IpProtocol.forValue(value);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public static StandardIpProtocol getEnumForValue(int value) {
        StandardIpProtocol protocol = getEnumOrNullForValue(value);
        if (protocol != null) return protocol;
        throw new IllegalArgumentException("No StandardIpProtocol with value: " + value);
    }

    public static StandardIpProtocol getEnumOrNullForValue(int value) {
        // values() returns a new array copy on each call, and the scan is linear over the
        // constants.
        for (StandardIpProtocol protocol : values()) {
            if (protocol.getValue() == value) return protocol;
        }
        return null;
    }

    public static StandardIpProtocol getEnumOrNullForDisplayName(String displayName, boolean ignoreCase) {
        for (StandardIpProtocol protocol : values()) {
            String name = protocol.getDisplayName();
            // Display names are matched, not constant names: "ipv6-route" finds IPV6_ROUTE only
            // with ignoreCase, and "IPV6_ROUTE" finds nothing. A null displayName matches nothing,
            // because equals and equalsIgnoreCase return false for null.
            if (ignoreCase ? name.equalsIgnoreCase(displayName) : name.equals(displayName)) {
                return protocol;
            }
        }
        return null;
    }

    /**
     * Same matching as getEnumOrNullForDisplayName, but no match throws with the name in the
     * message.
     */
    public static StandardIpProtocol getEnumForDisplayName(String displayName, boolean ignoreCase) {
        StandardIpProtocol protocol = getEnumOrNullForDisplayName(displayName, ignoreCase);
        if (protocol != null) return protocol;
        throw new IllegalArgumentException("No StandardIpProtocol with display name: " + displayName);
    }
}
