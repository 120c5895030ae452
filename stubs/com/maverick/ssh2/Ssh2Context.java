// Stand-in for com.maverick.ssh2.Ssh2Context from the commercial Maverick Legacy SSH API (not
// served by any Maven repository): the SSH2 settings of one connector, held by j2ssh-maverick.
package com.maverick.ssh2;

public class Ssh2Context {

    private final com.sshtools.ssh2.Ssh2Context context;

    public Ssh2Context(com.sshtools.ssh2.Ssh2Context context) {
        this.context = context;
    }

    public void setBannerDisplay(BannerDisplay bannerDisplay) {
        context.setBannerDisplay(bannerDisplay);
    }
}
