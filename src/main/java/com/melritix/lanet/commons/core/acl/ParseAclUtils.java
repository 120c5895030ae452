/*
 * Turns ACL protocol and service keywords into their numeric values. Each table is a HashMap built
 * on first request inside a static synchronized getter, so concurrent first calls contend for the
 * class lock and only one of them fills the map. The public lookups read a table and throw
 * NoSuchObjectException when the name is absent. The tables invert the number-to-name tables in
 * AclValues, and the filter table pairs spelled-out comparison words with the same short codes.
 */
package com.melritix.lanet.commons.core.acl;

import com.melritix.commons.ex.NoSuchObjectException;

import java.util.HashMap;
import java.util.Map;

public final class ParseAclUtils {

    /**
     * All four tables stay null until their getter first runs, and are never replaced after that.
     */
    private static Map<String, String> aclFilterMap;
    private static Map<String, Integer> protocolMap;
    private static Map<String, Integer> tcpPortMap;
    private static Map<String, Integer> udpPortMap;

    /**
     * Fills one table both ways, comparison words to short codes and codes back, with range mapped
     * to itself; locking on the class makes the null check and the fill one step, so two first
     * callers cannot both build it.
     */
    private synchronized static Map<String, String> getFilterMap() {
        if (aclFilterMap == null) {
            aclFilterMap = new HashMap<String, String>();

            aclFilterMap.put("equals", "eq");
            aclFilterMap.put("not equal", "neq");
            aclFilterMap.put("greater than", "gt");
            aclFilterMap.put("less than", "lt");

            //inverse
            aclFilterMap.put("eq", "equals");
            aclFilterMap.put("neq", "not equal");
            aclFilterMap.put("gt", "greater than");
            aclFilterMap.put("lt", "less than");
            aclFilterMap.put("range", "range");
        }

        return aclFilterMap;
    }

    /**
     * Lookup is exact and case-sensitive: "tcp" returns 6, while "TCP" or null throws, since
     * HashMap.get yields null for an absent or null key.
     */
    public static int getProtocolNumber(final String name) throws NoSuchObjectException {
        final Integer protocol = getProtocolMap().get(name);

        // The null check must come before the return, which unboxes the Integer and would
        // otherwise throw NullPointerException.
        if (protocol == null)
            throw new NoSuchObjectException("no protocol with name: " + name);

        return protocol;
    }

    /**
     * Example: "www" returns 80. Names are keys here, so cmd and syslog both resolve to 514
     * without conflict.
     */
    public static int getTcpPortNumber(final String name) throws NoSuchObjectException {
        final Integer port = getTcpPortMap().get(name);

        if (port == null)
            throw new NoSuchObjectException("no tcp port with name: " + name);

        return port;
    }

    /**
     * Tables are separate per protocol, so "www" throws here even though the TCP lookup knows it,
     * and "biff" gives 512 here but fails in getTcpPortNumber.
     */
    public static int getUdpPortNumber(final String name) throws NoSuchObjectException {
        final Integer port = getUdpPortMap().get(name);

        if (port == null)
            throw new NoSuchObjectException("no udp port with name: " + name);

        return port;
    }

    /**
     * The field is assigned before its entries are added, but every reader goes through this
     * synchronized getter, so no caller sees it half filled.
     */
    private synchronized static Map<String, Integer> getProtocolMap() {
        if (protocolMap == null) {
            protocolMap = new HashMap<String, Integer>();

            protocolMap.put("icmp", 1);
            protocolMap.put("igmp", 2);
            protocolMap.put("ipinip", 4);
            protocolMap.put("tcp", 6);
            protocolMap.put("udp", 17);
            protocolMap.put("gre", 47);
            protocolMap.put("esp", 50);
            protocolMap.put("ahp", 51);
            protocolMap.put("eigrp", 88);
            protocolMap.put("ospf", 89);
            protocolMap.put("nos", 94);
            protocolMap.put("pim", 103);
            protocolMap.put("pcp", 108);
        }

        return protocolMap;
    }

    /**
     * Holds the inverse of AclValues.createTcpPortMap; both name entries for 514 survive here
     * because the names differ.
     */
    private synchronized static Map<String, Integer> getTcpPortMap() {
        if (tcpPortMap == null) {
            tcpPortMap = new HashMap<String, Integer>();

            tcpPortMap.put("bgp", 179);
            tcpPortMap.put("chargen", 19);
            tcpPortMap.put("cmd", 514);
            tcpPortMap.put("connectedapps-plain", 15001);
            tcpPortMap.put("connectedapps-tls", 15002);
            tcpPortMap.put("daytime", 13);
            tcpPortMap.put("discard", 9);
            tcpPortMap.put("domain", 53);
            tcpPortMap.put("echo", 7);
            tcpPortMap.put("exec", 512);
            tcpPortMap.put("finger", 79);
            tcpPortMap.put("ftp", 21);
            tcpPortMap.put("ftp-data", 20);
            tcpPortMap.put("gopher", 70);
            tcpPortMap.put("hostname", 101);
            tcpPortMap.put("ident", 113);
            tcpPortMap.put("irc", 194);
            tcpPortMap.put("klogin", 543);
            tcpPortMap.put("kshell", 544);
            tcpPortMap.put("login", 513);
            tcpPortMap.put("lpd", 515);
            tcpPortMap.put("msrpc", 135);
            tcpPortMap.put("nntp", 119);
            tcpPortMap.put("pim-auto-rp", 496);
            tcpPortMap.put("pop2", 109);
            tcpPortMap.put("pop3", 110);
            tcpPortMap.put("smtp", 25);
            tcpPortMap.put("sunrpc", 111);
            tcpPortMap.put("syslog", 514);
            tcpPortMap.put("tacacs", 49);
            tcpPortMap.put("talk", 517);
            tcpPortMap.put("telnet", 23);
            tcpPortMap.put("time", 37);
            tcpPortMap.put("uucp", 540);
            tcpPortMap.put("whois", 43);
            tcpPortMap.put("www", 80);
        }

        return tcpPortMap;
    }

    /**
     * Mirrors AclValues.createUdpPortMap in reverse; a name added to one table needs adding to the
     * other to keep lookups in both directions consistent.
     */
    private synchronized static Map<String, Integer> getUdpPortMap() {
        if (udpPortMap == null) {
            udpPortMap = new HashMap<String, Integer>();

            udpPortMap.put("biff", 512);
            udpPortMap.put("bootpc", 68);
            udpPortMap.put("bootps", 67);
            udpPortMap.put("discard", 9);
            udpPortMap.put("dnsix", 195);
            udpPortMap.put("domain", 53);
            udpPortMap.put("echo", 7);
            udpPortMap.put("isakmp", 500);
            udpPortMap.put("mobile-ip", 434);
            udpPortMap.put("nameserver", 42);
            udpPortMap.put("netbios-dgm", 138);
            udpPortMap.put("netbios-ns", 137);
            udpPortMap.put("netbios-ss", 139);
            udpPortMap.put("non500-isakmp", 4500);
            udpPortMap.put("ntp", 123);
            udpPortMap.put("pim-auto-rp", 496);
            udpPortMap.put("rip", 520);
            udpPortMap.put("snmp", 161);
            udpPortMap.put("snmptrap", 162);
            udpPortMap.put("sunrpc", 111);
            udpPortMap.put("syslog", 514);
            udpPortMap.put("tacacs", 49);
            udpPortMap.put("talk", 517);
            udpPortMap.put("tftp", 69);
            udpPortMap.put("time", 37);
            udpPortMap.put("who", 513);
            udpPortMap.put("xdmcp", 177);
        }

        return udpPortMap;
    }
}
