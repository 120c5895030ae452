// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// Receives session changes published by the SessionDirectory capability.
package com.cisco.pxgrid.stub.identity;

import com.cisco.pxgrid.model.net.Session;

public interface SessionDirectoryNotification {

    void onChange(Session session);
}
