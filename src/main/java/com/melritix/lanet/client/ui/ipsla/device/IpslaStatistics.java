/*
 * Statistics an IP SLA chart can plot, each with its label for display.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import java.io.Serializable;

public enum IpslaStatistics implements Serializable {

    LATENCY("Latency"),
    JITTER("Jitter"),
    LOSS("Packet Loss"),
    MOS("MOS"),
    RTT("Round Trip Time");

    /**
     * Text shown to users; it can differ from the constant's name, as with LOSS.
     */
    private String displayName;

    private IpslaStatistics(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

}
