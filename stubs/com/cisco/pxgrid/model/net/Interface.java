// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// The network interface of a session's endpoint: its IP addresses and MAC addresses.
package com.cisco.pxgrid.model.net;

import com.cisco.pxgrid.model.core.IPInterfaceIdentifier;

import java.util.ArrayList;
import java.util.List;

public class Interface {

    private final List<IPInterfaceIdentifier> ipIntfIDs = new ArrayList<>();
    private final List<String> macAddresses = new ArrayList<>();

    public List<IPInterfaceIdentifier> getIpIntfIDs() {
        return ipIntfIDs;
    }

    public List<String> getMacAddresses() {
        return macAddresses;
    }
}
