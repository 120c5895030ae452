// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// An ISE session: who is on which endpoint, in what state, as of when.
package com.cisco.pxgrid.model.net;

import com.cisco.pxgrid.model.core.User;

import java.util.Calendar;

public class Session {

    private String gid;
    private User user;
    private Interface anInterface;
    private SessionState state;
    private Calendar lastUpdateTime;
    private String endpointProfile;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Interface getInterface() {
        return anInterface;
    }

    public void setInterface(Interface anInterface) {
        this.anInterface = anInterface;
    }

    public SessionState getState() {
        return state;
    }

    public void setState(SessionState state) {
        this.state = state;
    }

    public Calendar getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Calendar lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getEndpointProfile() {
        return endpointProfile;
    }

    public void setEndpointProfile(String endpointProfile) {
        this.endpointProfile = endpointProfile;
    }
}
