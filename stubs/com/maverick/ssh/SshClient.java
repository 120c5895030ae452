// Stand-in for com.maverick.ssh.SshClient from the commercial Maverick Legacy SSH API (not served
// by any Maven repository): one connected client of the served j2ssh-maverick library.
package com.maverick.ssh;

public class SshClient {

    private final com.sshtools.ssh.SshClient client;

    SshClient(com.sshtools.ssh.SshClient client) {
        this.client = client;
    }

    /** Returns 1 complete, 2 failed, 3 further authentication required, 4 cancelled. */
    public int authenticate(com.sshtools.ssh.SshAuthentication authentication) throws SshException {
        try {
            return client.authenticate(authentication);
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        }
    }

    public SshSession openSessionChannel() throws SshException, ChannelOpenException {
        try {
            return new SshSession(client.openSessionChannel());
        } catch (com.sshtools.ssh.SshException e) {
            throw new SshException(e);
        } catch (com.sshtools.ssh.ChannelOpenException e) {
            throw new ChannelOpenException(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void disconnect() {
        client.disconnect();
    }
}
