/*
 * Maps numeric interface type codes to enum constants, each carrying a display name, and resolves
 * a constant back from a code, a code string or a display name. Every lookup scans values() in
 * declaration order and returns the first match. They differ on a miss: getEnumForIndex and
 * getEnumForDisplayName throw IllegalArgumentException, getEnumForIndexString returns UNKNOWN, and
 * containsEnumForIndex lets a caller test a code before using a lookup that throws.
 */
package com.melritix.lanet.commons.domain.device;

import java.io.Serializable;

public enum InterfaceType implements Serializable {

    /**
     * UNKNOWN has code 0 and is the value getEnumForIndexString returns when no code matches.
     */
    UNKNOWN(0, "unknown"),
    OTHER(1, "other"),
    REGULAR1822(2, "regular1822"),
    HDH1822(3, "hdh1822"),
    DDN_X25(4, "ddn_x25"),
    RFC877_X25(5, "rfc877_x25"),
    ETHERNET_CSMACD(6, "ethernet_csmacd"),
    ISO88023_CSMACD(7, "iso88023_csmacd"),
    ISO88024_TOKENBUS(8, "iso88024_tokenBus"),
    ISO88025_TOKENRING(9, "iso88025_tokenRing"),
    ISO88026_MAN(10, "iso88026_man"),
    STARLAN(11, "starLan"),
    PROTEON_10MBIT(12, "proteon_10Mbit"),
    PROTEON_80MBIT(13, "proteon_80Mbit"),
    HYPERCHANNEL(14, "hyperchannel"),
    FDDI(15, "fddi"),
    LAPB(16, "lapb"),
    SDLC(17, "sdlc"),
    DS1(18, "ds1"),
    E1(19, "e1"),
    BASICISDN(20, "basicISDN"),
    PRIMARYISDN(21, "primaryISDN"),
    PROPPOINTTOPOINTSERIAL(22, "propPointToPointSerial"), // proprietary serial
    PPP(23, "ppp"),
    SOFTWARELOOPBACK(24, "softwareLoopback"),
    EON(25, "eon"), // CLNP over IP
    ETHERNET_3MBIT(26, "ethernet_3Mbit"),
    NSIP(27, "nsip"), // XNS over IP
    SLIP(28, "slip"), // generic SLIP
    ULTRA(29, "ultra"), // ULTRA technologies
    DS3(30, "ds3"),
    SIP(31, "sip"), // SMDS
    FRAME_RELAY(32, "frame_relay"), // DTE only.
    RS232(33, "rs232"),
    PARA(34, "parallel_port"), // for parallel printers
    ARCNET(35, "arcnet"), // arcnet
    ARCNET_PLUS(36, "arcnet_plus"), // arcnet_plus
    ATM(37, "atm_cells"), // ATM cells
    MIOX25(38, "miox25"),
    SONET(39, "sonet_or_SDH"),
    X25PLE(40, "x25ple"),
    ISO8022LLC(41, "iso88022llc"),
    /**
     * The codes are not contiguous from here on (41, 44, 49, 53, ...), so a code cannot serve as a
     * position in values() and every lookup compares codes instead.
     */
    FRAME_RELAY_SERVICE(44, "frame_relay_service"),
    AAL5(49, "aal5_over_atm"), // AAL5 over ATM
    PROPVIRTUAL(53, "proprietary_virtual"), // proprietary virtual/internal
    IEEE80211(71, "ieee"), // IEEE 802.11 (802.11 wireless)
    FRAME_RELAY_MPI(92, "frame_relay_mpi"), // multi-protocol over relay
    PPP_MULTILINK_BUNDLE(108, "ppp_multilink_bundle"),
    GIGABIT_ETHERNET(117, "gigabit_ethernet"),
    HDLC(118, "hdlc"), // High-level Data Link Control (HDLC)
    TUNNEL(131, "tunnel"), // Encapsulation interface
    ATM_SUBINTERFACE(134, "atm_subinterface"), // ATM Sub Interface
    L2_VLAN(135, "l2vlan"), // Layer 2 Virtual LAN using 802.1Q
    L3_IPVLAN(136, "l3ipvlan"), // Layer 3 Virtual LAN using IP
    IP_FORWARD(142, "ipForward"),
    ATM_VIRTUAL(149, "atm_virtual"),
    IEEE8023ADLAG(161, "ieee8023adLag"), // IEEE 802.3ad Link Aggregate
    /**
     * This display name is upper case, and getEnumForDisplayName matches case-sensitively, so
     * "pos" would not resolve to this constant.
     */
    POS(171, "POS"), // Packet over SONET/SDH Interface

    CISCO_ISL_VLAN(222, "cisco_isl_vlan"); // Encapsulation for inter-switch link on fastethernet trunks

    /**
     * Nothing enforces unique codes; if two constants shared one, the lookups would return the one
     * declared first.
     */
    private int index;
    private String displayName;

    private InterfaceType(int index, String displayName) {
        this.index = index;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns true only if some constant has exactly this code. For example, 42 gives false
     * because no constant is declared with 42.
     */
    public static boolean containsEnumForIndex(int index) {
        for (InterfaceType val : InterfaceType.values()) {
            if (val.getIndex() == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same scan as containsEnumForIndex but throws for an unmatched code such as 42, so
     * call containsEnumForIndex first when a miss is expected.
     */
    public static InterfaceType getEnumForIndex(int index) {
        for (InterfaceType val : InterfaceType.values()) {
            if (val.getIndex() == index) {
                return val;
            }
        }
        throw new IllegalArgumentException("No InterfaceType with index: " + index);
    }

    /**
     * Uses an exact, case-sensitive equals against each display name. A null argument never
     * matches, so it ends in the IllegalArgumentException.
     */
    public static InterfaceType getEnumForDisplayName(String displayName) {
        for (InterfaceType val : InterfaceType.values()) {
            if(val.getDisplayName().equals(displayName)) {
                return val;
            }
        }
        throw new IllegalArgumentException("No InterfaceType with name: " + displayName);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Compares each code's decimal text with the argument instead of parsing it, so no
     * NumberFormatException can occur. "6" gives ETHERNET_CSMACD, while "06", " 6", "abc" or null
     * all give UNKNOWN.
     */
    public static InterfaceType getEnumForIndexString(String indexString) {
        for (InterfaceType val : InterfaceType.values()) {
            if (Integer.toString(val.getIndex()).equals(indexString)) {
                return val;
            }
        }
        return UNKNOWN;    }
}
