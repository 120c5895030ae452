/*
 * SSH implementation of the connection transport, offering a character-stream interface to an
 * interactive shell on a remote device. connect must run first: it opens a socket, runs the SSH
 * handshake under a socket timeout, and authenticates by password. It then opens a session with a
 * vt100 pseudo terminal and a shell, and wraps the session streams in a latin1 reader and writer.
 * read polls the reader until data arrives, the timeout passes or a cancel is requested; write
 * sends and flushes; close tears down the session and client. The ssh field doubles as the
 * connection state that the other methods check.
 */
package com.melritix.lanet.server.core.cli.transport.ssh;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshSession;
import com.maverick.ssh2.BannerDisplay;
import com.maverick.ssh2.Ssh2Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaverickSshTransport extends AbstractSshTransport {
    private final static Logger LOGGER = LogManager.getLogger();

    private MaverickSocketTransport transport;
    private SshClient ssh;
    private SshSession session;
    private InputStreamReader inputBuffer;
    private OutputStreamWriter outputBuffer;

    private InetAddress localAddress;
    /**
     * Reset at each connect, then filled by the banner callback while the handshake runs; it stays
     * empty if the server sends no banner.
     */
    private String loginBanner = "";

    /**
     * Shared between read and cancelOperation, which may run on different threads. read clears it
     * on entry and stops polling once it is set.
     */
    private final AtomicBoolean readCancelled = new AtomicBoolean(false);

    @Override
    public void connect(InetSocketAddress address, long timeout, String username, String password)
        throws IOException, AlreadyConnectedException, IOTimeoutException, AuthenticationException {

        try {
            loginBanner = "";
            localAddress = null;

            SshConnector connector = SshConnector.createInstance();
            connector.setSupportedVersions(3);

            Ssh2Context context = connector.getContext(2);
            context.setBannerDisplay(new BannerDisplay() {
                public void displayBanner(String s) {
                    loginBanner = s;
                }
            });

            transport = new MaverickSocketTransport(address.getAddress().getHostAddress(), address.getPort());
            transport.connect(); //connect() wraps connect(InetSocketAddress)
            // This timeout bounds only the handshake below. It is reset to zero, meaning no
            // timeout, once the handshake succeeds, so later shell reads rely on read's own
            // polling timeout.
            transport.setSoTimeout((int) timeout);

            try {
                ssh = connector.connect(transport, username, true);
            } catch (SshException se) {
                // A handshake failure is wrapped as an IOException with the readable code; the
                // outer IOException catch then releases the client or socket and rethrows it.
                final MaverickSshExceptionCodes errorCode = MaverickSshExceptionCodes.fromSshException(se);
                throw new IOException("Connect failed: " + errorCode.toString(), se);
            }

            // Turn off the timeout
            transport.setSoTimeout(0);
            localAddress = transport.getLocalAddress();

            PasswordAuthentication pwd = new PasswordAuthentication();
            pwd.setUsername(username);
            pwd.setPassword(password);
            int result = ssh.authenticate(pwd);

            // Results 2, 3 and 4 are treated as failure and end the connection; any other result
            // goes on to open the shell.
            if (result == 2
                || result == 3
                || result == 4) {
                ssh.disconnect();
                LOGGER.info("Could not negotiate SSH connection with," + address.getAddress().getHostAddress() + " result = " + result);
                throw new AuthenticationException("Could not negotiate SSH connection with device, result = " + result);
            }
        } catch (SshException ex) {
            // The raw socket is closed directly only when no client was created. Setting ssh to
            // null makes isConnected report false afterwards.
            if (ssh != null) {
                ssh.disconnect();
            } else if (transport != null) {
                transport.close();
            }
            ssh = null;
            final MaverickSshExceptionCodes errorCode = MaverickSshExceptionCodes.fromSshException(ex);
            throw new IOException("Ssh Exception occurred: " + errorCode.toString(), ex);
        } catch (IOException ioe) {
            if (ssh != null) {
                ssh.disconnect();
            } else if (transport != null) {
                transport.close();
            }
            ssh = null;
            throw ioe;
        }

        try {
            session = ssh.openSessionChannel();

            // Requests an 80 by 24 vt100 terminal; setWindowSize can change its size later.
            final boolean isRequestTerm = session.requestPseudoTerminal("vt100", 80, 24, 0, 0);
            if (!isRequestTerm) {
                ssh.disconnect();
                LOGGER.info("Request of pseudo terminal failed to " + transport.getLocalAddress());
                throw new IOException("Request of pseudo terminal failed to " + transport.getLocalAddress());
            }
            final boolean isStartShell = session.startShell();
            if (!isStartShell) {
                ssh.disconnect();
                LOGGER.info("start shell failed to " + transport.getLocalAddress());
                throw new IOException("start shell failed to " + transport.getLocalAddress());
            }
        } catch (SshException ex) {
            ssh.disconnect();
            final MaverickSshExceptionCodes errorCode = MaverickSshExceptionCodes.fromSshException(ex);
            throw new IOException("Ssh Exception occurred: " + errorCode.toString(), ex);
        } catch (ChannelOpenException ex) {
            ssh.disconnect();
            throw new IOException(ex);
        }

        // The stream wrappers use the base class's latin1 decoder and encoder, so each byte maps
        // to exactly one char on reading.
        inputBuffer = new InputStreamReader(session.getInputStream(), decoder);
        outputBuffer = new OutputStreamWriter(session.getOutputStream(), encoder);
    }

    @Override
    public void close() {
        // The session is closed before the client is disconnected. Nulling both makes isConnected
        // false and makes a repeated close do nothing.
        if (session != null) {
            session.close();
            session = null;
        }
        if (ssh != null) {
            ssh.disconnect();
            ssh = null;
        }
    }

    @Override
    public int read(StringBuffer buf, int maxChars, long timeout) throws IOException, NotConnectedException {
        // maxChars sizes the char array; zero is accepted but reads no characters.
        if (maxChars < 0) {
            throw new IllegalArgumentException("maxChars is less than zero");
        }

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        char[] buffer = new char[maxChars];
        int bytesRead = 0;

        // With timeout 0 the end time is never checked. With timeout 500, for example, the read
        // gives up at the first check more than 500 ms after entry, polling every 10 ms until
        // then.
        long endTime = System.currentTimeMillis() + timeout;
        // Clearing the flag here means a cancel issued before this call has no effect on it.
        readCancelled.set(false);
        while (!readCancelled.get()) {
            //Leave if we are non-blocking and there is nothing for us
            if (timeout < 0 && !inputBuffer.ready()) {
                return 0;
            }

            // Leave if we are a timeout based read and passed our timeout
            if ((timeout > 0) && (System.currentTimeMillis() > endTime)) {
                return 0;
            }
            // ready() is checked first, so the reader is called only when data is waiting.
            if (inputBuffer.ready()) {
                bytesRead = inputBuffer.read(buffer, 0, maxChars);
            }

            // -1 marks the end of the session stream and is reported as an IOException rather than
            // returned as a count.
            if (bytesRead == -1) { //if we return -1, let the caller know
                throw new IOException("Error reading data from socket.");
            }

            // Break out if we have read something
            if (bytesRead > 0) {
                break;
            }

            //Sleep a little until more data comes in.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // something has interrupted our sleep, get out now
                break;
            }
        }

        // Cancellation and interrupt both leave bytesRead at 0, so nothing is appended and the
        // caller gets 0, exactly as on a timeout.
        if (bytesRead > 0) {
            buf.append(buffer, 0, bytesRead);
        }

        return bytesRead;
    }

    @Override
    public void write(String data, long timeout) throws IOException, NotConnectedException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        // The timeout argument is not used; flush pushes the writer's buffered chars into the
        // session stream at once.
        outputBuffer.write(data);
        outputBuffer.flush();
    }

    @Override
    public boolean isConnected() {
        if (ssh == null) {
            return false;
        }

        // A null client, as after close or a failed handshake, gives false at once; otherwise the
        // client's own state decides.
        return ssh.isConnected();
    }

    @Override
    public InetAddress getLocalAddress() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        // Captured right after the handshake, so it remains available for the life of the
        // connection.
        return this.localAddress;
    }

    @Override
    public String getLoginBanner() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return loginBanner;
    }

    @Override
    public boolean setWindowSize(int rows, int cols, int height, int width) throws NotConnectedException, IOException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        try {
            // The library call takes columns before rows and width before height, so the arguments
            // are reordered. A success always returns true, and a failure surfaces as an
            // IOException.
            session.changeTerminalDimensions(cols, rows, width, height);
        } catch (SshException e) {
            throw new IOException(e);
        }
        return true;
    }

    @Override
    public void cancelOperation() throws IOException {
        // If the socket no longer reports itself connected, it is closed outright. Otherwise only
        // the flag is set, which stops a read in progress at its next loop check.
        if (transport != null) {
            if (!transport.isConnected()) {
                transport.close();
            } else {
                readCancelled.set(true);
            }
        }
    }

}
