// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// The user of a session.
package com.cisco.pxgrid.model.core;

public class User {

    private String name;
    private String adUserResolvedDNs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getADUserResolvedDNs() {
        return adUserResolvedDNs;
    }

    public void setADUserResolvedDNs(String adUserResolvedDNs) {
        this.adUserResolvedDNs = adUserResolvedDNs;
    }
}
