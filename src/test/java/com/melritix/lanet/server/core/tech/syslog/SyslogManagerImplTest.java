/*
 * Sends one syslog message through SyslogManagerImpl to a UDP socket the test opens on the
 * loopback address, then reads a single datagram and checks its priority, timestamp and tail.
 */
package com.melritix.lanet.server.core.tech.syslog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.alerts.notification.SyslogNotifierConfig;
import com.melritix.lanet.commons.syslog.SyslogFacility;
import com.melritix.lanet.commons.syslog.SyslogProtocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The server's syslog notifications leave through the manager's syslog4j client and arrive at a
 * syslog listener as one UDP datagram.
 */
class SyslogManagerImplTest {

    @Test
    void sendMessageReachesUdpListener() throws Exception {
        // Port 0 lets the system pick a free port, which the config then reads back, so parallel
        // runs do not collide.
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // With the timeout, receive throws after ten seconds instead of blocking forever when
            // nothing arrives.
            listener.setSoTimeout(10_000);
            SyslogNotifierConfig config = new SyslogNotifierConfig(true, "127.0.0.1", listener.getLocalPort(), SyslogProtocol.UDP,
                    "%LIVEACTION", SyslogNotifierConfig.ProcessIdFormat.DEVICE_HOSTNAME, SyslogNotifierConfig.TimestampFormat.UTC,
                    SyslogNotifierConfig.HostnameFormat.HOSTNAME, SyslogFacility.LOCAL0);

            SyslogManagerImpl manager = new SyslogManagerImpl();
            try {
                manager.sendMessage(config, new SyslogMessage(2, "router1; Interface down", 0L));
            } finally {
                manager.close();
            }

            // A 2048-byte buffer holds this short message, and any datagram longer than that would
            // be cut off.
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            listener.receive(packet);
            // Only getLength bytes are decoded, so the unused tail of the buffer does not end up
            // in the string.
            String received = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // LOCAL0 (128) with level 2, the message's own time in UTC, then the app name and details.
            assertTrue(received.startsWith("<130>1970-01-01T00:00:00Z "), received);
            assertTrue(received.endsWith("%LIVEACTION: router1; Interface down"), received);
        }
    }
}
