/*
 * Enumerates six technologies, each with a short display name and a longer description; toString
 * joins them as "displayName - description", and getTechnologyTypeByDisplayName maps a display
 * name back to its constant.
 */
package com.melritix.lanet.commons.ui.technology;

/**
 * Enumeration of technologies with a description of each.
 */
public enum TechnologyType {
    QOS("QoS", "Quality of Service"),
    NETFLOW("Flow", "Flow"),
    ROUTING("Routing", "Routing"),
    NEXT_HOP_ROUTING("Next Hop", "Next Hop Routing"),
    IPSLA("IP SLA", "IP Service Level Aggreement"),
    LAYER2("LAN", "LAN");

    private String displayName;
    private String description;

    TechnologyType(String displayName, String description){
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() { return displayName; }

    /**
     * Scans the constants in declaration order and matches exactly and case-sensitively, so "Next
     * Hop" gives NEXT_HOP_ROUTING, while "next hop" or null ends in IllegalArgumentException.
     */
    public static TechnologyType getTechnologyTypeByDisplayName(String displayName){
        for(TechnologyType technologyType : TechnologyType.values()){
            if (technologyType.getDisplayName().equals(displayName)){
                return technologyType;
            }
        }
        throw new IllegalArgumentException("no such technology type");
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() { return displayName + " - " + description; }
}
