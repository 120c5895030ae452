/*
 * Holds fixed lookup tables for ACL handling, built once when the class loads and exposed through
 * static getters. The filter map translates comparison symbols to short operator codes and back in
 * a single table. The TCP and UDP tables map well-known port numbers to service names, once with
 * string keys and once with integer keys, and the two sets hold the service names alone. The
 * protocol map turns IP protocol numbers into names. The getters hand back the stored instances
 * themselves, so every caller sees the same objects.
 */
package com.melritix.lanet.commons.core.acl;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;

import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Holds only static final tables and no instance state.
 */
@Immutable
public final class AclValues {
    /**
     * Holds both directions in one map, since the symbol keys and the code keys never overlap.
     */
    private static final ImmutableMap<String, String> filterMap;
    /**
     * Keys are port numbers written as strings, such as "80"; tcpPortMap holds the same pairs with
     * Integer keys.
     */
    private static final ImmutableMap<String, String> tcpMap;
    private static final ImmutableMap<String, String> udpMap;
    /**
     * Lists the same service names that appear as values in tcpMap.
     */
    private static final ImmutableSet<String> tcpSet;
    private static final ImmutableSet<String> udpSet;
    /**
     * Maps IP protocol numbers to protocol keywords.
     */
    private static final ImmutableMap<Integer, String> protocolMap;
    private static final ImmutableMap<Integer, String> tcpPortMap;
    private static final ImmutableMap<Integer, String> udpPortMap;

    /**
     * Example: get("=") gives "eq" and get("eq") gives "=", while "range" maps to itself.
     */
    public static Map<String, String> getFilterMap() {
        return AclValues.filterMap;
    }

    /**
     * Membership here tells whether a word is one of the TCP service names listed in
     * createTcpList.
     */
    public static Set<String> getTcpList() {
        return AclValues.tcpSet;
    }

    /**
     * Keyed by port text, so callers must pass "25", not 25, to get "smtp".
     */
    public static Map<String, String> getTcpPorts() {
        return AclValues.tcpMap;
    }

    public static Set<String> getUdpList() {
        return AclValues.udpSet;
    }

    public static Map<String, String> getUdpPorts() {
        return AclValues.udpMap;
    }

    /**
     * Integer keys are IP protocol numbers; an unlisted number such as 3 yields null under the Map
     * contract.
     */
    public static Map<Integer, String> getProtocolMap() {
        return AclValues.protocolMap;
    }

    /**
     * Same pairs as getTcpPorts but with Integer keys, so callers holding a parsed port number
     * need no string conversion.
     */
    public static Map<Integer, String> getTcpPortMap() {
        return AclValues.tcpPortMap;
    }

    public static Map<Integer, String> getUdpPortMap() {
        return AclValues.udpPortMap;
    }

    /**
     * Builds the operator table from both sides: the four symbols map to codes, the codes map back
     * to symbols, and "range" has no symbol form, so it maps to itself.
     */
    private static ImmutableMap<String, String> createFilterMap() {
        final ImmutableMapBuilder<String, String> filterMap = new ImmutableMapBuilder<String, String>();

        filterMap.put("=", "eq");
        filterMap.put("not =", "neq");
        filterMap.put(">", "gt");
        filterMap.put("<", "lt");

        //inverse
        filterMap.put("eq", "=");
        filterMap.put("neq", "not =");
        filterMap.put("gt", ">");
        filterMap.put("lt", "<");
        filterMap.put("range", "range");

        // freeze produces the ImmutableMap stored in the static field.
        return filterMap.freeze();
    }

    /**
     * Each name here matches a value in createTcpMap and createTcpPortMap, so changing one table
     * means changing all three.
     */
    private static ImmutableSet<String> createTcpList() {
        final ImmutableSetBuilder<String> tcpSet = new ImmutableSetBuilder<String>();

        tcpSet.add("bgp");
        tcpSet.add("chargen");
        tcpSet.add("cmd");
        tcpSet.add("connectedapps-plain");
        tcpSet.add("connectedapps-tls");
        tcpSet.add("daytime");
        tcpSet.add("discard");
        tcpSet.add("domain");
        tcpSet.add("echo");
        tcpSet.add("exec");
        tcpSet.add("finger");
        tcpSet.add("ftp");
        tcpSet.add("ftp-data");
        tcpSet.add("gopher");
        tcpSet.add("hostname");
        tcpSet.add("ident");
        tcpSet.add("irc");
        tcpSet.add("klogin");
        tcpSet.add("kshell");
        tcpSet.add("login");
        tcpSet.add("lpd");
        tcpSet.add("msrpc");
        tcpSet.add("nntp");
        tcpSet.add("pim-auto-rp");
        tcpSet.add("pop2");
        tcpSet.add("pop3");
        tcpSet.add("smtp");
        tcpSet.add("sunrpc");
        tcpSet.add("syslog");
        tcpSet.add("tacacs");
        tcpSet.add("talk");
        tcpSet.add("telnet");
        tcpSet.add("time");
        tcpSet.add("uucp");
        tcpSet.add("whois");
        tcpSet.add("www");

        return tcpSet.freeze();

    }

    /**
     * Keys are decimal port strings; the pairs mirror createTcpPortMap entry for entry.
     */
    private static ImmutableMap<String, String> createTcpMap() {
        final ImmutableMapBuilder<String, String> tcpMap = new ImmutableMapBuilder<String, String>();

        tcpMap.put("179", "bgp");
        tcpMap.put("19", "chargen");
        tcpMap.put("514", "cmd");
        tcpMap.put("15001", "connectedapps-plain");
        tcpMap.put("15002", "connectedapps-tls");
        tcpMap.put("13", "daytime");
        tcpMap.put("9", "discard");
        tcpMap.put("53", "domain");
        tcpMap.put("7", "echo");
        tcpMap.put("512", "exec");
        tcpMap.put("79", "finger");
        tcpMap.put("21", "ftp");
        tcpMap.put("20", "ftp-data");
        tcpMap.put("70", "gopher");
        tcpMap.put("101", "hostname");
        tcpMap.put("113", "ident");
        tcpMap.put("194", "irc");
        tcpMap.put("543", "klogin");
        tcpMap.put("544", "kshell");
        tcpMap.put("513", "login");
        tcpMap.put("515", "lpd");
        tcpMap.put("135", "msrpc");
        tcpMap.put("119", "nntp");
        tcpMap.put("496", "pim-auto-rp");
        tcpMap.put("109", "pop2");
        tcpMap.put("110", "pop3");
        tcpMap.put("25", "smtp");
        tcpMap.put("111", "sunrpc");
        // Second entry for key "514", after cmd above; a map keeps one value per key, so "514"
        // resolves to one name only, while tcpSet still holds both cmd and syslog.
        tcpMap.put("514", "syslog");
        tcpMap.put("49", "tacacs");
        tcpMap.put("517", "talk");
        tcpMap.put("23", "telnet");
        tcpMap.put("37", "time");
        tcpMap.put("540", "uucp");
        tcpMap.put("43", "whois");
        tcpMap.put("80", "www");

        return tcpMap.freeze();
    }

    /**
     * Names match the values of createUdpMap and createUdpPortMap one for one; some, such as
     * domain, echo and syslog, also appear in the TCP set, so a name can belong to both sets.
     */
    private static ImmutableSet<String> createUdpList() {
        final ImmutableSetBuilder<String> udpSet = new ImmutableSetBuilder<String>();

        udpSet.add("biff");
        udpSet.add("bootpc");
        udpSet.add("bootps");
        udpSet.add("discard");
        udpSet.add("dnsix");
        udpSet.add("domain");
        udpSet.add("echo");
        udpSet.add("isakmp");
        udpSet.add("mobile-ip");
        udpSet.add("nameserver");
        udpSet.add("netbios-dgm");
        udpSet.add("netbios-ns");
        udpSet.add("netbios-ss");
        udpSet.add("non500-isakmp");
        udpSet.add("ntp");
        udpSet.add("pim-auto-rp");
        udpSet.add("rip");
        udpSet.add("snmp");
        udpSet.add("snmptrap");
        udpSet.add("sunrpc");
        udpSet.add("syslog");
        udpSet.add("tacacs");
        udpSet.add("talk");
        udpSet.add("tftp");
        udpSet.add("time");
        udpSet.add("who");
        udpSet.add("xdmcp");

        return udpSet.freeze();

    }

    /**
     * Port numbers reused across protocols can name different services: 512 is biff here but exec
     * in the TCP map, and 513 is who here but login there.
     */
    private static ImmutableMap<String, String> createUdpMap() {
        final ImmutableMapBuilder<String, String> udpMap = new ImmutableMapBuilder<String, String>();

        udpMap.put("512", "biff");
        udpMap.put("68", "bootpc");
        udpMap.put("67", "bootps");
        udpMap.put("9", "discard");
        udpMap.put("195", "dnsix");
        udpMap.put("53", "domain");
        udpMap.put("7", "echo");
        udpMap.put("500", "isakmp");
        udpMap.put("434", "mobile-ip");
        udpMap.put("42", "nameserver");
        udpMap.put("138", "netbios-dgm");
        udpMap.put("137", "netbios-ns");
        udpMap.put("139", "netbios-ss");
        udpMap.put("4500", "non500-isakmp");
        udpMap.put("123", "ntp");
        udpMap.put("496", "pim-auto-rp");
        udpMap.put("520", "rip");
        udpMap.put("161", "snmp");
        udpMap.put("162", "snmptrap");
        udpMap.put("111", "sunrpc");
        udpMap.put("514", "syslog");
        udpMap.put("49", "tacacs");
        udpMap.put("517", "talk");
        udpMap.put("69", "tftp");
        udpMap.put("37", "time");
        udpMap.put("513", "who");
        udpMap.put("177", "xdmcp");

        return udpMap.freeze();

    }
    
    /**
     * Keys are IP protocol numbers, for example 6 for tcp and 17 for udp; ParseAclUtils holds the
     * inverse, name to number, with the same 13 pairs.
     */
    private static ImmutableMap<Integer, String> createProtocolMap() {
        final ImmutableMapBuilder<Integer, String> protocolMap = new ImmutableMapBuilder<Integer, String>();
        
        protocolMap.put(1, "icmp");
        protocolMap.put(2, "igmp");
        protocolMap.put(4, "ipinip");
        protocolMap.put(6, "tcp");
        protocolMap.put(17, "udp");
        protocolMap.put(47, "gre");
        protocolMap.put(50, "esp");
        protocolMap.put(51, "ahp");
        protocolMap.put(88, "eigrp");
        protocolMap.put(89, "ospf");
        protocolMap.put(94, "nos");
        protocolMap.put(103, "pim");
        protocolMap.put(108, "pcp");
        
        return protocolMap.freeze();
    }

    /**
     * Integer-keyed twin of createTcpMap with identical pairs, including the 514 entry given first
     * to cmd and then to syslog.
     */
    private static ImmutableMap<Integer, String> createTcpPortMap() {
        final ImmutableMapBuilder<Integer, String> tcpPortMap = new ImmutableMapBuilder<Integer, String>();
        
        tcpPortMap.put(179, "bgp");
        tcpPortMap.put(19, "chargen");
        tcpPortMap.put(514, "cmd");
        tcpPortMap.put(15001, "connectedapps-plain");
        tcpPortMap.put(15002, "connectedapps-tls");
        tcpPortMap.put(13, "daytime");
        tcpPortMap.put(9, "discard");
        tcpPortMap.put(53, "domain");
        tcpPortMap.put(7, "echo");
        tcpPortMap.put(512, "exec");
        tcpPortMap.put(79, "finger");
        tcpPortMap.put(21, "ftp");
        tcpPortMap.put(20, "ftp-data");
        tcpPortMap.put(70, "gopher");
        tcpPortMap.put(101, "hostname");
        tcpPortMap.put(113, "ident");
        tcpPortMap.put(194, "irc");
        tcpPortMap.put(543, "klogin");
        tcpPortMap.put(544, "kshell");
        tcpPortMap.put(513, "login");
        tcpPortMap.put(515, "lpd");
        tcpPortMap.put(135, "msrpc");
        tcpPortMap.put(119, "nntp");
        tcpPortMap.put(496, "pim-auto-rp");
        tcpPortMap.put(109, "pop2");
        tcpPortMap.put(110, "pop3");
        tcpPortMap.put(25, "smtp");
        tcpPortMap.put(111, "sunrpc");
        tcpPortMap.put(514, "syslog");
        tcpPortMap.put(49, "tacacs");
        tcpPortMap.put(517, "talk");
        tcpPortMap.put(23, "telnet");
        tcpPortMap.put(37, "time");
        tcpPortMap.put(540, "uucp");
        tcpPortMap.put(43, "whois");
        tcpPortMap.put(80, "www");
        
        return tcpPortMap.freeze();
    }

    /**
     * Integer-keyed twin of createUdpMap with identical pairs, so an update to one UDP table must
     * be copied to the other and to createUdpList.
     */
    private static ImmutableMap<Integer, String> createUdpPortMap() {
        final ImmutableMapBuilder<Integer, String> udpPortMap = new ImmutableMapBuilder<Integer, String>();
        
        udpPortMap.put(512, "biff");
        udpPortMap.put(68, "bootpc");
        udpPortMap.put(67, "bootps");
        udpPortMap.put(9, "discard");
        udpPortMap.put(195, "dnsix");
        udpPortMap.put(53, "domain");
        udpPortMap.put(7, "echo");
        udpPortMap.put(500, "isakmp");
        udpPortMap.put(434, "mobile-ip");
        udpPortMap.put(42, "nameserver");
        udpPortMap.put(138, "netbios-dgm");
        udpPortMap.put(137, "netbios-ns");
        udpPortMap.put(139, "netbios-ss");
        udpPortMap.put(4500, "non500-isakmp");
        udpPortMap.put(123, "ntp");
        udpPortMap.put(496, "pim-auto-rp");
        udpPortMap.put(520, "rip");
        udpPortMap.put(161, "snmp");
        udpPortMap.put(162, "snmptrap");
        udpPortMap.put(111, "sunrpc");
        udpPortMap.put(514, "syslog");
        udpPortMap.put(49, "tacacs");
        udpPortMap.put(517, "talk");
        udpPortMap.put(69, "tftp");
        udpPortMap.put(37, "time");
        udpPortMap.put(513, "who");
        udpPortMap.put(177, "xdmcp");
        
        return udpPortMap.freeze();
    }

    static {
        // Runs once at class initialization, before any getter can return; each create method
        // reads no other field, so the assignment order does not matter.
        filterMap = createFilterMap();
        tcpMap = createTcpMap();
        udpMap = createUdpMap();
        tcpSet = createTcpList();
        udpSet = createUdpList();
        protocolMap = createProtocolMap();
        tcpPortMap = createTcpPortMap();
        udpPortMap = createUdpPortMap();
    }
}
