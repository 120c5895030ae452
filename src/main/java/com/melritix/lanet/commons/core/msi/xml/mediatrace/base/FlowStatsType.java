/*
 * JAXB enum for flow-stats-type with two constants, TCP and RTP, each keeping its lowercase XML
 * literal.
 */
package com.melritix.lanet.commons.core.msi.xml.mediatrace.base;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "flow-stats-type")
@XmlEnum
public enum FlowStatsType {


    /**
     * Flow statistics for TCP flow
     * 
     */
    @XmlEnumValue("tcp")
    TCP("tcp"),

    /**
     * Flow statistics for UDP/RTP flow
     * 
     */
    @XmlEnumValue("rtp")
    RTP("rtp");
    private final String value;

    FlowStatsType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Lookup is exact and case-sensitive against "tcp" and "rtp", so "udp" or "RTP" falls through
     * to the IllegalArgumentException.
     */
    public static FlowStatsType fromValue(String v) {
        for (FlowStatsType c: FlowStatsType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
