/*
 * JAXB enum for the schema's mb-collect-fail-enum type, whose two literals contain a space.
 */
package com.melritix.lanet.commons.core.msi.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "mb-collect-fail-enum", namespace = "urn:cisco:params:xml:ns:yang:medianet-base")
@XmlEnum
public enum MbCollectFailEnum {

    @XmlEnumValue("NOT SUPPORTED")
    NOT_SUPPORTED("NOT SUPPORTED"),
    @XmlEnumValue("NOT COLLECTED")
    NOT_COLLECTED("NOT COLLECTED");
    private final String value;

    MbCollectFailEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the XML literal, not the constant name: fromValue("NOT SUPPORTED") gives
     * NOT_SUPPORTED, while "NOT_SUPPORTED" or "not supported" reaches the throw below with that
     * string as message.
     */
    public static MbCollectFailEnum fromValue(String v) {
        for (MbCollectFailEnum c: MbCollectFailEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
