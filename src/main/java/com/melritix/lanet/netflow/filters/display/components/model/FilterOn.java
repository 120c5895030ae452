/*
 * Lists the fields a display filter entry can match on. Each constant carries the label returned
 * through Labeled.getDisplayName for display. The declaration order sets each constant's ordinal
 * and the order returned by values(), so inserting or moving a constant changes both for any code
 * that depends on them.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.Labeled;

@SuppressWarnings({"checkstyle:whitespace"})
public enum FilterOn implements Labeled {
    DEVICE("Device"), PROTOCOL_APPLICATION("Protocol/Application"), IP("IP"), DSCP("DSCP"), FLOW_SIZE("Flow Size"), INTERFACE("Interface"), TCP_FLAGS("TCP Flags"), ASN("ASN"), NEXT_HOP_IP("Next Hop IP"), IPV6_FLOW_LABEL("IPv6 Flow Label"), MAC_ADDRESS("MAC Address"), VLAN_ID("VLAN ID"), COUNTRY("Country"), NBAR_APPLICATION("NBAR Application"), SSRC("RTP SSRC"), PACKET_LOSS_COUNT("Packet Loss Count"), LOSS_EVENT_COUNT("Loss Event Count"), JITTER_MEAN("Jitter Mean"), JITTER_MAX("Jitter Max"), JITTER_MIN("Jitter Min"), ROUND_TRIP_TIME("Round Trip Time"), MEAN_MEDIA_BIT_RATE("Mean Media Bit Rate"), SWITCHED_TIME("Switched Time"), DATA_DIRECTION("Data Direction"), DATA_RECORD("Data Record"), FILTER("Filter");

    private final String displayName;

    @Override
    public String getDisplayName() {
        return displayName;
    }

    // Stores the label given in each constant's declaration; it is fixed per constant.
    FilterOn(String displayName) {
        this.displayName = displayName;
    }
};
