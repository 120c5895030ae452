// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// Names a capability (service) published on the grid, such as "SessionDirectory".
package com.cisco.pxgrid;

public class CapabilityRef {

    private final String name;

    public CapabilityRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
