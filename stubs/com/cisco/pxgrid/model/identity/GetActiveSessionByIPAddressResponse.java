// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// Answer to GetActiveSessionByIPAddressRequest; the session is null when there is none.
package com.cisco.pxgrid.model.identity;

import com.cisco.pxgrid.model.net.Session;

public class GetActiveSessionByIPAddressResponse {

    private Session session;

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }
}
