/*
 * Wraps one SNMP4J VariableBinding. It exposes the OID as the project's Oid type and the value as
 * an SnmpVar chosen by syntax. Octet strings and IP addresses become SnmpVarString, null and
 * exception values become null, and every other syntax becomes SnmpVarLong. isException and
 * isEndOfMibView report the library's exception markers without converting the value.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.lanet.commons.core.snmp.Oid;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

@Immutable
public final class SnmpVarBind {
    private static final Logger LOGGER = LogManager.getLogger();

    private final VariableBinding bind;

    /**
     * Package-private. A null binding is rejected here, so the other methods can dereference bind
     * without checks.
     */
    SnmpVarBind(VariableBinding bind) {
        if (bind == null) {
            throw new IllegalArgumentException("bind is null");
        }
        this.bind = bind;
    }

    /**
     * Builds a new Oid from the OID's arcs on every call.
     */
    public Oid getOid() {
        return new Oid(bind.getOid().toIntArray());
    }

    public SnmpVar getVariable() {
        // Exception markers return null here. getSnmpVar would also return null for the three
        // exception syntaxes, so the result is the same either way.
        if (bind.getVariable().isException()) {
            return null;
        }
        return getSnmpVar(bind.getVariable());
    }

    /**
     * Needs no exception check: getSnmpVar returns null for exception and null syntaxes, so this
     * then returns null.
     */
    public String getVariableString() {
        SnmpVar var = getSnmpVar(bind.getVariable());
        if (var != null) {
            return var.toString();
        } else {
            return null;
        }
    }

    public boolean isException() {
        return bind.getVariable().isException();
    }

    public boolean isEndOfMibView() {
        // True only for endOfMibView; noSuchObject and noSuchInstance give false.
        return bind.getSyntax() == SMIConstants.EXCEPTION_END_OF_MIB_VIEW;
    }

    @Override
    public String toString() {
        return bind.getOid() + " " + bind.getVariable();
    }

    /**
     * Counter64 goes to SnmpVarLong, like the default case. A null Variable returns null.
     */
    private static SnmpVar getSnmpVar(Variable var) {
        if (var != null) {
            switch (var.getSyntax()) {
                case SMIConstants.SYNTAX_OCTET_STRING:
                case SMIConstants.SYNTAX_IPADDRESS:
                    return new SnmpVarString(var);
                case SMIConstants.SYNTAX_COUNTER64:
                    return new SnmpVarLong(var);
                case SMIConstants.EXCEPTION_NO_SUCH_OBJECT:
                case SMIConstants.EXCEPTION_NO_SUCH_INSTANCE:
                case SMIConstants.EXCEPTION_END_OF_MIB_VIEW:
                case SMIConstants.SYNTAX_NULL:
                    return null;
                // all other syntaxes are treated as numeric values
                case SMIConstants.SYNTAX_INTEGER:
                case SMIConstants.SYNTAX_COUNTER32:
                case SMIConstants.SYNTAX_GAUGE32:
                case SMIConstants.SYNTAX_OPAQUE:
                case SMIConstants.SYNTAX_OBJECT_IDENTIFIER:
                case SMIConstants.SYNTAX_TIMETICKS:
                default:
                    return new SnmpVarLong(var);
            }
        }
        return null;
    }
}
