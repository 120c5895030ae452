/*
 * Connects to a device over SSH by passing the host, port, username and password to an
 * AbstractSshTransport, which does the login. The base class drives the flow: connect opens the
 * log and calls doConnect, and close calls doClose before closing the log. read and write go
 * through the same transport object the base class holds. Connection state, local address and
 * login banner all come from the transport; only the remote address is kept here.
 */
package com.melritix.lanet.server.core.cli.session;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.server.core.cli.transport.ssh.AbstractSshTransport;
import com.melritix.lanet.server.core.cli.transport.ssh.MaverickSshTransport;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * CiscoSshSession implements the AbstractConnectionSession interface using
 * the SSH protocol.
 */
public class CiscoSshSession extends AbstractConnectionSession {

    /**
     * Same object as the base class's transport, typed as AbstractSshTransport for the SSH connect
     * and banner calls.
     */
    private final AbstractSshTransport ssh;
    private final String username;
    private final String password;
    private final String address;
    private final int port;


    /**
     * Constructs an CiscoSshSession for the specified host, port, username,
     * and password which logs to the specified log file directory.
     */
    public CiscoSshSession(String address, int port, String username, String password, File logFileDir) {
        // Each session gets its own new MaverickSshTransport.
        this(address, port, username, password, new MaverickSshTransport(), logFileDir);
    }

    public CiscoSshSession(String address, int port, String username, String password, AbstractSshTransport transport) {
        this(address, port, username, password, transport, null);
    }

    /**
     * Constructs an CiscoSshSession for the specified host, port, username,
     * and password using the specified SSH transport.
     */
    public CiscoSshSession(String address, int port, String username, String password, AbstractSshTransport transport, File logFileDir) {
        super(transport, logFileDir);

        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        // Ports 0 and 65535 are both accepted; only values outside that range are rejected.
        if ((port < 0) || (port > 65535)) {
            throw new IllegalArgumentException("port number out of range");
        }
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
        if (transport == null) {
            throw new IllegalArgumentException("transport is null");
        }

        // Commands over SSH end with a bare carriage return, replacing the base CRLF default.
        newlineSuffix = "\r";

        ssh = transport;
        this.address = address;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    // Implementations of abstract AbstractConnectionSession methods

    @Override
    public void doConnect(long timeout) throws IOException, IOTimeoutException, AlreadyConnectedException, AuthenticationException, IncompatibleCliException {
        // A zero timeout passes this check and is handed to the transport unchanged.
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout is negative");
        }
        // Check to see if we are already connected.
        if (isConnected()) {
            throw new AlreadyConnectedException();
        }

        try {
            // Building the InetSocketAddress resolves the name; an unresolved host is reported as
            // IncompatibleCliException.
            InetSocketAddress socketAddress = new InetSocketAddress(address, port);
            if (socketAddress.isUnresolved()) {
                throw new IncompatibleCliException("Unable to resolve hostname: " + address);
            }
            ssh.connect(socketAddress, timeout, username, password);
        } catch (IOException ioe) {
            // In the case of an error, we should
            // close the transport.
            try {
                // After any IOException from connect, the transport is closed and the original
                // exception rethrown. A NullPointerException from close is replaced by an
                // IOException suggesting a wrong port, and the original error is lost.
                ssh.close();
            } catch (NullPointerException npe) {
                throw new IOException("Unable to connect to remote host. Is the port number correct?");
            }
            throw ioe;
        }
    }

    @Override
    protected void doClose() throws IOException {
        // Counts are zeroed even when not connected; the transport is closed only while it reports
        // a connection.
        super.resetByteCounts();
        if (isConnected()) {
            ssh.close();
        }
    }

    @Override
    public boolean isConnected() {
        return ssh.isConnected();
    }

    @Override
    public String getRemoteAddress() {
        return address;
    }

    /**
     * Unlike the base accessors, these check the connection first and throw NotConnectedException
     * when it is down.
     */
    @Override
    public InetAddress getLocalAddress() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return ssh.getLocalAddress();
    }

    /**
     * The banner is fetched from the transport on every call, not stored in this session.
     */
    @Override
    public String getLoginBanner() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return ssh.getLoginBanner();
    }
}
