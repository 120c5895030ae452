// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// Where and as whom a grid connection connects.
package com.cisco.pxgrid;

import javax.net.ssl.SSLContext;

public abstract class Configuration {

    private String[] hosts = new String[0];
    private String userName;
    private SSLContext sslContext;

    public String[] getHosts() {
        return hosts.clone();
    }

    public void setHosts(String[] hosts) {
        this.hosts = hosts.clone();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }
}
