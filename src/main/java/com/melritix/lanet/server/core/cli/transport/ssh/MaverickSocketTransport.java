/*
 * Plain TCP socket that the SSH library can use as its transport; it keeps the host string and
 * port it was built with, so it can connect later and make fresh copies.
 */
package com.melritix.lanet.server.core.cli.transport.ssh;

import com.maverick.ssh.SshTransport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MaverickSocketTransport extends Socket implements SshTransport {
    private final String address;
    private final int port;

    public MaverickSocketTransport(String address, int port) throws IOException {
        this.address = address;
        this.port = port;
    }

    public void connect() throws IOException {
        connect(new InetSocketAddress(address, port));
    }

    @Override
    public SshTransport duplicate() throws IOException {
        // The copy is not connected; its user must call connect() first.
        return new MaverickSocketTransport(address, port);
    }

    public String getHost() {
        // Gives the address of the connected peer, or null before the socket connects.
        InetAddress address = getInetAddress();
        return address == null ? null : address.getHostAddress();
    }
}
