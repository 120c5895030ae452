// Stand-in for com.maverick.ssh.SshException from the commercial Maverick Legacy SSH API (not
// served by any Maven repository). Carries the reason code of the j2ssh-maverick exception it
// wraps; the codes are the ones MaverickSshExceptionCodes lists.
package com.maverick.ssh;

public class SshException extends Exception {

    private final int reason;

    public SshException(String message, int reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public SshException(com.sshtools.ssh.SshException cause) {
        this(cause.getMessage(), cause.getReason(), cause);
    }

    public int getReason() {
        return reason;
    }
}
