// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// States of an ISE session.
package com.cisco.pxgrid.model.net;

public enum SessionState {
    STARTED,
    AUTHENTICATED,
    POSTURED,
    DISCONNECTED;

    public String value() {
        return name();
    }
}
