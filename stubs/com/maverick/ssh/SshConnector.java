// Stand-in for com.maverick.ssh.SshConnector from the commercial Maverick Legacy SSH API (not
// served by any Maven repository). Connections are made by the served j2ssh-maverick connector,
// which speaks SSH2 only.
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Context;

public class SshConnector {

    /** Bit of the supported-versions mask that stands for SSH2. */
    private static final int SSH2 = 2;

    private final com.sshtools.ssh.SshConnector connector;
    private int supportedVersions = SSH2;

    private SshConnector(com.sshtools.ssh.SshConnector connector) {
        this.connector = connector;
    }

    public static SshConnector createInstance() throws SshException {
        try {
            return new SshConnector(com.sshtools.ssh.SshConnector.createInstance());
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    /** Takes a mask of protocol versions (1 = SSH1, 2 = SSH2); only SSH2 can be connected. */
    public void setSupportedVersions(int supportedVersions) {
        this.supportedVersions = supportedVersions;
    }

    public Ssh2Context getContext(int version) throws SshException {
        checkSsh2(version);
        try {
            return new Ssh2Context(connector.getContext());
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    public SshClient connect(com.sshtools.ssh.SshTransport transport, String username) throws SshException {
        return connect(transport, username, false);
    }

    public SshClient connect(com.sshtools.ssh.SshTransport transport, String username, boolean buffered)
            throws SshException {
        checkSsh2(supportedVersions);
        try {
            return new SshClient(connector.connect(transport, username, buffered));
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    private static void checkSsh2(int versions) throws SshException {
        if ((versions & SSH2) == 0) {
            throw new SshException("Only SSH2 is supported", com.sshtools.ssh.SshException.UNSUPPORTED_ALGORITHM, null);
        }
    }
}
