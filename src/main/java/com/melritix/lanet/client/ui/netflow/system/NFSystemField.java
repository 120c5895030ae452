/*
 * Names the flow table's columns and their header text; code elsewhere uses each constant's
 * ordinal as its column index, so the declaration order matters.
 */
package com.melritix.lanet.client.ui.netflow.system;

public enum NFSystemField {
    FILTER_MATCH_COLOR("Color"),
    PROTOCOL("Protocol"),
    SRC_IP ("Src IP" ),
    SRC_PORT ("Src Port"),
    SRC_COUNTRY ("Src Country"),
    DST_IP ("Dst IP"),
    DST_PORT ("Dst Port"),
    DST_COUNTRY ("Dst Country"),
    APPLICATION_NAME("App Name"),
    DSCP ("DSCP"),
    TOTAL_BYTES ("Total Bytes"),
    TOTAL_FLOWS ("Flow Record Count"),
    ALL_IP ("IP")
    ;

    private String displayName;

    public String getDisplayName()
    {
        return displayName;
    }

    NFSystemField(String displayName)
    {
        this.displayName = displayName;
    }
}
