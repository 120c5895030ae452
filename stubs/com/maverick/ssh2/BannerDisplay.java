// Stand-in for com.maverick.ssh2.BannerDisplay from the commercial Maverick Legacy SSH API (not
// served by any Maven repository); j2ssh-maverick calls it with the server's login banner.
package com.maverick.ssh2;

public interface BannerDisplay extends com.sshtools.ssh2.BannerDisplay {
}
