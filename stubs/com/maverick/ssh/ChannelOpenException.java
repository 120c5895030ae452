// Stand-in for com.maverick.ssh.ChannelOpenException from the commercial Maverick Legacy SSH API
// (not served by any Maven repository): wraps the j2ssh-maverick exception for a refused channel.
package com.maverick.ssh;

public class ChannelOpenException extends Exception {

    private final int reason;

    public ChannelOpenException(com.sshtools.ssh.ChannelOpenException cause) {
        super(cause.getMessage(), cause);
        this.reason = cause.getReason();
    }

    public int getReason() {
        return reason;
    }
}
