// Stand-in for com.maverick.ssh.PasswordAuthentication from the commercial Maverick Legacy SSH API
// (not served by any Maven repository); the served j2ssh-maverick password method does the work.
package com.maverick.ssh;

public class PasswordAuthentication extends com.sshtools.ssh.PasswordAuthentication {
}
