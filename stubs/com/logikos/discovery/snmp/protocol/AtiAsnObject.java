// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// A value of a variable binding, typed by its SNMP syntax.
package com.logikos.discovery.snmp.protocol;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public abstract class AtiAsnObject {

    /** Null for SNMP exceptions (noSuchObject, noSuchInstance, endOfMibView) and for Null values. */
    static AtiAsnObject of(Variable variable) {
        if (variable == null || variable.isException()) {
            return null;
        } else if (variable instanceof Integer32) {
            return new AtiAsnInteger(variable.toInt());
        } else if (variable instanceof UnsignedInteger32 || variable instanceof Counter64) {
            return new AtiAsnUnsInteger(variable.toLong());
        } else if (variable instanceof OID) {
            return new AtiAsnObjectId(((OID) variable).getValue());
        } else if (variable instanceof org.snmp4j.smi.Null) {
            return null;
        }
        // OCTET STRING, IpAddress and Opaque: text as snmp4j renders it (dotted for addresses,
        // plain text when printable, colon-separated hex otherwise).
        return new AtiAsnOctets(variable.toString());
    }
}
