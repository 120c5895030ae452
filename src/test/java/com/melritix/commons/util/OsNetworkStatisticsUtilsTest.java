/*
 * Checks that OsNetworkStatisticsUtils picks the right line from iptables and UDP socket table
 * output when another line holds the searched port inside a longer number or in another column.
 */
package com.melritix.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OsNetworkStatisticsUtilsTest {

    @Test
    void iptablesRuleForAPortIsNotTakenFromALongerPort() {
        // The 8080 rule comes first and begins with the same text as the 80 rule, so only the
        // second rule's 20 packets are the right answer.
        String output = "Chain INPUT (policy ACCEPT 0 packets, 0 bytes)\n"
                + "    pkts      bytes target     prot opt in     out     source               destination\n"
                + "      10     1000 ACCEPT     udp  --  *      *       0.0.0.0/0            0.0.0.0/0            udp dpt:8080\n"
                + "      20     2000 ACCEPT     udp  --  *      *       0.0.0.0/0            0.0.0.0/0            udp dpt:80\n";
        assertEquals(20, OsNetworkStatisticsUtils.parseIPTablesOutput(output, "udp dpt:80 ").getPackets());
    }

    @Test
    void udpProcLineIsMatchedOnTheLocalPortOnly() {
        String output = "   sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode ref pointer drops\n"
                + "  1: 0100007F:D431 0100007F:0050 01 00000000:00000000 00:00000000 00000000  1000        0 111 2 0000000000000000 7\n"
                + "  2: 00000000:0050 00000000:0000 07 00000000:00000000 00:00000000 00000000     0        0 222 2 0000000000000000 3\n";
        assertEquals("222", OsNetworkStatisticsUtils.parseUdpProcOutput(output, ":0050").getInode());
    }
}
