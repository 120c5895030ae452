// Stand-in for com.maverick.ssh.SshSession from the commercial Maverick Legacy SSH API (not served
// by any Maven repository): a session channel of the served j2ssh-maverick library.
package com.maverick.ssh;

import java.io.InputStream;
import java.io.OutputStream;

public class SshSession {

    private final com.sshtools.ssh.SshSession session;

    SshSession(com.sshtools.ssh.SshSession session) {
        this.session = session;
    }

    public boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height) throws SshException {
        try {
            return session.requestPseudoTerminal(term, cols, rows, width, height);
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    public boolean startShell() throws SshException {
        try {
            return session.startShell();
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    public void changeTerminalDimensions(int cols, int rows, int width, int height) throws SshException {
        try {
            session.changeTerminalDimensions(cols, rows, width, height);
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    public InputStream getInputStream() throws com.sshtools.ssh.SshIOException {
        return session.getInputStream();
    }

    public OutputStream getOutputStream() throws com.sshtools.ssh.SshIOException {
        return session.getOutputStream();
    }

    public void close() {
        session.close();
    }
}
