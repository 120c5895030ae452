/*
 * Kinds of alert source field, each with the default human-readable label that the two-argument
 * base constructor copies into a field.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

public enum AlertDisplaySourceFieldType
{
    DEVICE("Device"),
    INTERFACE("Interface"),
    SITE_PAIR("Site Pair"),
    FIVE_TUPLE("Conversation"),
    OID_INDEX("OID Index"),
    SITE("Site"),
    OMNI_PEEK("Packet Inspection"),
    NODE("Node"),
    REPORT("Event"),
    TEXT("Text");

    private final String label;

    AlertDisplaySourceFieldType(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }
}
