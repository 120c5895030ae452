/*
 * JAXB enum for the schema's ip-protocol type, with two constants that each keep their XML
 * literal.
 */
package com.melritix.lanet.commons.core.msi.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ip-protocol", namespace = "urn:cisco:params:xml:ns:yang:medianet-base")
@XmlEnum
public enum IpProtocol {

    @XmlEnumValue("tcp")
    TCP("tcp"),
    @XmlEnumValue("udp")
    UDP("udp");
    private final String value;

    IpProtocol(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The lookup compares against each literal in turn and is case-sensitive, so "TCP" matches
     * nothing and null never matches.
     */
    public static IpProtocol fromValue(String v) {
        for (IpProtocol c: IpProtocol.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The unmatched input itself becomes the exception message, which is null when null was
        // passed.
        throw new IllegalArgumentException(v);
    }

}
