/*
 * Wraps an SNMP4J Variable and converts it for callers. Subclasses decide the numeric, float and
 * byte conversions, while this base class gives the text form and the SnmpType mapped from the
 * variable's SMI syntax. A null variable yields null text and the NULLOBJ type. An exception value
 * such as noSuchObject yields null text.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpType;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public abstract class SnmpVar {
    /**
     * May be null; both private helpers check for it.
     */
    protected final Variable variable;


    public SnmpVar(Variable variable) {
        this.variable = variable;
    }

    public abstract Long toLong();

    public abstract Float toFloat();

    public abstract byte[] toByteArray();

    @Override
    public String toString() {
        return getStringFromVar();
    }

    public SnmpType getType() {
        return getSnmpType();
    }

    /**
     * OIDs are reformatted through Oid.format from their integer arcs. TimeTicks become the raw
     * tick count as decimal text, e.g. "12345" rather than the library's duration text. The
     * remaining syntaxes use the variable's own toString.
     */
    private String getStringFromVar() {
        if (variable == null || variable.isException()) {
            return null;
        }

        switch (variable.getSyntax()) {
            case SMIConstants.SYNTAX_INTEGER:
            case SMIConstants.SYNTAX_GAUGE32:
            case SMIConstants.SYNTAX_OPAQUE:
            case SMIConstants.SYNTAX_COUNTER32:
            case SMIConstants.SYNTAX_COUNTER64:
            case SMIConstants.SYNTAX_IPADDRESS:
            case SMIConstants.SYNTAX_OCTET_STRING:
                return variable.toString();
            case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
                Oid oid = new Oid(((OID) variable).toIntArray());
                return oid.format();
            case SMIConstants.SYNTAX_TIMETICKS:
                Long time = variable.toLong();
                return time + "";
            case SMIConstants.SYNTAX_NULL:
            default:
                return variable.toString();
        }
    }


    /**
     * Any syntax not listed, including exception syntaxes, maps to UNKNOWN. Besides SYNTAX_NULL,
     * only a null variable maps to NULLOBJ.
     */
    private SnmpType getSnmpType() {
        if (variable != null) {
            switch (variable.getSyntax()) {
                case SMIConstants.SYNTAX_INTEGER:
                    return SnmpType.INTEGER;
                case SMIConstants.SYNTAX_COUNTER32:
                    return SnmpType.COUNTER;
                case SMIConstants.SYNTAX_GAUGE32:
                    return SnmpType.GAUGE;
                case SMIConstants.SYNTAX_OPAQUE:
                    return SnmpType.OPAQUE;
                case SMIConstants.SYNTAX_COUNTER64:
                    return SnmpType.COUNTER64;
                case SMIConstants.SYNTAX_IPADDRESS:
                    return SnmpType.IPADDRESS;
                case SMIConstants.SYNTAX_NULL:
                    return SnmpType.NULLOBJ;
                case SMIConstants.SYNTAX_OCTET_STRING:
                    return SnmpType.OCTET_STRING;
                case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
                    return SnmpType.OBJID;
                case SMIConstants.SYNTAX_TIMETICKS:
                    return SnmpType.TIMETICKS;
                default:
                    return SnmpType.UNKNOWN;
            }
        } else {
            return SnmpType.NULLOBJ;
        }
    }
}
