/*
 * Pairs a retrieved SNMP value with its SNMP type.
 */
package com.melritix.lanet.commons.core.snmp;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable public final class SnmpObject implements Serializable {

    private final Object value;
    private final SnmpType type;

    /**
     * Neither argument is checked, so the value or the type may be null.
     */
    public SnmpObject(Object value, SnmpType type) {
        this.value = value;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public SnmpType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SnmpType[value=" + value + ", type=" + type + "]";
    }
}
