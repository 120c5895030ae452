// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// Query for the active session of one IP address.
package com.cisco.pxgrid.model.identity;

import com.cisco.pxgrid.model.core.IPInterfaceIdentifier;

public class GetActiveSessionByIPAddressRequest {

    private IPInterfaceIdentifier ipInterface;

    public IPInterfaceIdentifier getIpInterface() {
        return ipInterface;
    }

    public void setIpInterface(IPInterfaceIdentifier ipInterface) {
        this.ipInterface = ipInterface;
    }
}
