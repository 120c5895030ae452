/*
 * Drives the NIO telnet transport against a local server socket that plays the device. The device
 * sends a run of option offers the transport does not handle, then a prompt, and only the prompt
 * text may reach the reader.
 */
package com.melritix.lanet.server.core.cli.transport.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class NioTelnetTransportTest {

    /** Offers of options the transport does not handle are skipped, and the data after them is read. */
    @Test
    void unhandledOptionOffersAreSkipped() throws Exception {
        // Port 0 lets the system pick a free port, which the transport then reaches on loopback.
        try (ServerSocket server = new ServerSocket(0)) {
            NioTelnetTransport transport = new NioTelnetTransport();
            transport.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 5000);
            try (Socket device = server.accept()) {
                OutputStream out = device.getOutputStream();
                // Each offer is three bytes, and several come back to back before any text.
                for (int i = 0; i < 7; i++) {
                    out.write(new byte[] {(byte) 255, (byte) 251, 99}); // IAC WILL 99
                }
                out.write("Router>".getBytes());
                out.flush();

                StringBuffer received = new StringBuffer();
                long end = System.currentTimeMillis() + 5000;
                // A single read may return only part of the data, so reads repeat until the seven
                // characters of "Router>" arrive or five seconds pass.
                while (received.length() < 7 && System.currentTimeMillis() < end) {
                    transport.read(received, 100, 500);
                }

                assertEquals("Router>", received.toString());
            } finally {
                // Closing in finally releases the transport even when the assertion fails.
                transport.close();
            }
        }
    }
}
