/*
 * Captures one poll result as an immutable value: the constructor checks the OID and instant with
 * ValidationUtils.checkNull and wraps any var bind as an ImmutableSnmpVarBind. The OidPollResult
 * getters then read value and syntax through that wrapper. OidPollResultRecord.fromPoll turns an
 * instance into a stored record for a device.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpType;
import com.melritix.lanet.server.core.snmp.ImmutableSnmpVarBind;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * One live poll of an OID on a device: the requested OID, the local time of the poll, the device
 * uptime in milliseconds and a snapshot of the var bind that came back. Without a var bind the
 * value and syntax are null.
 */
@Immutable
public class OidPollResultImpl implements OidPollResult, Serializable {

    private final Oid oid;
    private final Instant instant;
    private final long systemUpTime;
    private final ImmutableSnmpVarBind snmpVarBind;

    public OidPollResultImpl(Oid oid, Instant instant, long systemUpTime, SnmpVarBind snmpVarBind) {
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkNull(instant);
        this.oid = oid;
        this.instant = instant;
        this.systemUpTime = systemUpTime;
        // A null var bind stays null rather than being wrapped, which is the case getValue and
        // getSyntax turn into null results.
        this.snmpVarBind = snmpVarBind != null ? new ImmutableSnmpVarBind(snmpVarBind) : null;
    }

    @Override
    public Oid getOid() {
        return oid;
    }

    @Override
    public Instant getInstant() {
        return instant;
    }

    @Override
    public long getSystemUpTime() {
        return systemUpTime;
    }

    @Override
    public Number getValue() {
        return snmpVarBind != null ? snmpVarBind.getValue() : null;
    }

    @Override
    public SnmpType getSyntax() {
        return snmpVarBind != null ? snmpVarBind.getSyntax() : null;
    }

    /**
     * Outside the OidPollResult interface; returns the wrapped var bind itself, or null when none
     * was given.
     */
    public ImmutableSnmpVarBind getSnmpVarBind() {
        return snmpVarBind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OidPollResultImpl that = (OidPollResultImpl) o;
        // Uptime is a primitive compared with ==; the other fields go through Objects.equals, so
        // two results with no var bind can still be equal.
        return systemUpTime == that.systemUpTime &&
                Objects.equals(oid, that.oid) &&
                Objects.equals(instant, that.instant) &&
                Objects.equals(snmpVarBind, that.snmpVarBind);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal results always share a hash code.
        return Objects.hash(oid, instant, systemUpTime, snmpVarBind);
    }

    @Override
    public String toString() {
        return "OidPollResultImpl{" +
                "oid=" + oid +
                ", instant=" + instant +
                ", systemUpTime=" + systemUpTime +
                ", snmpVarBind=" + snmpVarBind +
                '}';
    }
}
