/*
 * Lists the gadget kinds NFGadget can build, each carrying the display name used as its title.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.netflow;

public enum NFGadgetType {
    INTERFACE("Flow");

    private final String name;

    NFGadgetType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
