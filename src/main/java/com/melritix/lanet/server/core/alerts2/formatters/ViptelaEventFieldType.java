/*
 * Lists the columns of the Viptela events table. Each constant carries a display label and, as its
 * type string, the simple name of String, Date or Number. The alarm formatter keys row cells by
 * each constant's name() and passes the constants themselves as table columns. Column order there
 * follows first appearance in the data, not the order declared here.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import java.util.Date;

public enum ViptelaEventFieldType {
    SYSTEM_IP("System IP", String.class.getSimpleName()),
    DATE_TIME("Date & Time", Date.class.getSimpleName()),
    EVENT_NAME("Event Name", String.class.getSimpleName()),
    COMPONENT("Component", String.class.getSimpleName()),
    SEVERITY("Severity Level", String.class.getSimpleName()),
    HOSTNAME("Hostname", String.class.getSimpleName()),
    VPN_ID("VPN ID", Number.class.getSimpleName()),
    PEER("Peer", String.class.getSimpleName()),
    BGP_NEW_STATE("BGP New State", String.class.getSimpleName()),
    LOCAL_ADDRESS("Local Address", String.class.getSimpleName()),
    LOCAL_ROUTER_ID("Local Router ID", String.class.getSimpleName()),
    PEER_ROUTER_ID("Peer Router ID", String.class.getSimpleName()),
    ;

    private String label;
    private String type;

    ViptelaEventFieldType(String label, String type) {
        this.label = label;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }
}
