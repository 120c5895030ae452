/*
 * String-valued SnmpVar with no numeric conversions. toByteArray gives the raw bytes of an
 * OctetString and null for any other variable, such as an IpAddress.
 */
package com.melritix.lanet.server.core.snmp;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class SnmpVarString extends SnmpVar {

    public SnmpVarString(Variable variable) {
        super(variable);
    }

    @Override
    public Long toLong() {
        return null;
    }

    @Override
    public Float toFloat() {
        return null;
    }

    @Override
    public byte[] toByteArray() {
        if (variable instanceof OctetString) {
            return ((OctetString) variable).toByteArray();
        } else {
            return null;
        }
    }

}
