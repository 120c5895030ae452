/*
 * Numeric SnmpVar: toLong and toFloat return the variable's long value, or null for a null
 * variable, and toByteArray always returns null.
 */
package com.melritix.lanet.server.core.snmp;

import org.snmp4j.smi.Variable;

public class SnmpVarLong extends SnmpVar {

    public SnmpVarLong(Variable variable) {
        super(variable);
    }

    @Override
    public Long toLong() {
        if (variable != null) {
            return variable.toLong();
        } else {
            return null;
        }
    }

    @Override
    public Float toFloat() {
        if (variable != null) {
            Long longValue = variable.toLong();
            // A float keeps 24 bits of precision, so large counters round, e.g. 16777217 becomes
            // 16777216.0.
            return longValue.floatValue();
        } else {
            return null;
        }
    }


    @Override
    public byte[] toByteArray() {
        return null;
    }

}
