// Stand-in for com.maverick.ssh.SshTransport from the commercial Maverick Legacy SSH API (not
// served by any Maven repository). The served open j2ssh-maverick library does the SSH work, so
// this is its transport type with duplicate() narrowed to this package's type.
package com.maverick.ssh;

import java.io.IOException;

public interface SshTransport extends com.sshtools.ssh.SshTransport {

    @Override
    SshTransport duplicate() throws IOException;
}
