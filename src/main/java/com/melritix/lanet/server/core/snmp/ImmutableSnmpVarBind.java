/*
 * Holds a fixed copy of one SNMP variable binding: its oid, exception flag, type, numeric value
 * and string form, taken either from a mutable SnmpVarBind or given directly. Equality and hashing
 * cover all five fields, so two copies of the same binding compare equal.
 */
package com.melritix.lanet.server.core.snmp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpType;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ImmutableSnmpVarBind implements Serializable {

    private final Oid oid;
    private final boolean isException;
    private final SnmpType syntax;
    private final Number value;
    private final String stringValue;

    /**
     * The oid and exception flag are read from the bind, and the type and number from its
     * variable. The string form is read from the bind itself, so it is kept even when the variable
     * is null.
     */
    public ImmutableSnmpVarBind(SnmpVarBind bind) {
        if (bind == null) {
            throw new IllegalArgumentException("bind is null");
        }

        this.oid = bind.getOid();
        this.isException = bind.isException();

        SnmpVar snmpVar = bind.getVariable();
        if (snmpVar != null) {
            this.syntax = snmpVar.getType();
            this.value = getNumber(snmpVar);
        } else {
            // A bind without a variable gets a null type and a null number instead of failing.
            this.syntax = null;
            this.value = null;
        }

        this.stringValue = bind.getVariableString();
    }

    /**
     * Only the oid is checked here; syntax, value and stringValue may each be null, as they are
     * for a bind that has no variable.
     */
    public ImmutableSnmpVarBind(final Oid oid, SnmpType syntax, Number value, String stringValue, final boolean isException) {
        ValidationUtils.checkNull(oid);

        this.oid = oid;
        this.syntax = syntax;
        this.value = value;
        this.stringValue = stringValue;
        this.isException = isException;
    }

    public Oid getOid() {
        return oid;
    }

    public Number getValue() {
        return value;
    }

    public String getVariableString() {
        return stringValue;
    }

    public SnmpType getSyntax() {
        return syntax;
    }

    public boolean isException() {
        return isException;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImmutableSnmpVarBind that = (ImmutableSnmpVarBind) o;
        // Every field takes part here, and hashCode uses the same fields, so equal instances
        // always produce equal hashes.
        return isException == that.isException &&
                Objects.equals(oid, that.oid) &&
                syntax == that.syntax &&
                Objects.equals(value, that.value) &&
                Objects.equals(stringValue, that.stringValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(oid, isException, syntax, value, stringValue);
    }

    @Override
    public String toString() {
        return "ImmutableSnmpVarBind{" +
                "oid=" + oid +
                ", isException=" + isException +
                ", syntax=" + syntax +
                ", value=" + value +
                ", stringValue='" + stringValue + '\'' +
                '}';
    }

    /**
     * Both branches return var.toLong(), so every variable type goes through the same numeric
     * conversion. The constructor only calls this with a non-null variable.
     */
    private static Number getNumber(SnmpVar var) {
        ValidationUtils.checkNull(var);

        if (var instanceof SnmpVarLong) {
            return var.toLong();
        } else {
            return var.toLong();
        }
    }
}
