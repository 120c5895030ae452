/*
 * JAXB enum for host-stats-type with a single constant whose XML literal contains a space.
 */
package com.melritix.lanet.commons.core.msi.xml.mediatrace.base;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "host-stats-type")
@XmlEnum
public enum HostStatsType {


    /**
     * Network interface statistics
     * 
     */
    @XmlEnumValue("NETWORK STATISTICS")
    NETWORK_STATISTICS("NETWORK STATISTICS");
    private final String value;

    HostStatsType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Only the exact string "NETWORK STATISTICS" succeeds. For example, "NETWORK_STATISTICS" or
     * null loops once without a match and throws IllegalArgumentException.
     */
    public static HostStatsType fromValue(String v) {
        for (HostStatsType c: HostStatsType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
