/*
 * Holds a custom OID sample in the form kept after polling, tied to a device serial. Records are
 * built either directly or by fromPoll, which takes a live OidPollResultImpl and the device it was
 * polled on and copies its instant, OID, uptime, syntax and value. Both value getters return the
 * same field, one of them for the OidPollResult interface.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpType;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A stored custom OID sample: what was polled on which device, when, at which device uptime, and
 * the polled value with its syntax.
 */
@Immutable
public class OidPollResultRecord implements OidPollResult, Serializable {

    private final Instant instant;
    private final Oid oid;
    private final DeviceSerial deviceSerial;
    private final long systemUpTime;
    private final SnmpType syntax;
    private final Number polledValue;

    /**
     * Instant, OID and device serial are checked with ValidationUtils.checkNull; syntax and
     * polledValue are stored unchecked, since a poll that got no var bind yields null for both.
     */
    public OidPollResultRecord(Instant instant, Oid oid, DeviceSerial deviceSerial, long systemUpTime, SnmpType syntax, Number polledValue) {
        ValidationUtils.checkNull(instant);
        ValidationUtils.checkNull(oid);
        ValidationUtils.checkNull(deviceSerial);
        this.instant = instant;
        this.oid = oid;
        this.deviceSerial = deviceSerial;
        this.systemUpTime = systemUpTime;
        this.syntax = syntax;
        this.polledValue = polledValue;
    }

    /**
     * Record of a live poll on the given device.
     */
    public static OidPollResultRecord fromPoll(DeviceSerial deviceSerial, OidPollResultImpl pollResult) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(pollResult);
        // For a poll result whose var bind was null, getSyntax and getValue return null, so the
        // record carries null syntax and polledValue while OID, instant and uptime are still
        // filled in.
        return new OidPollResultRecord(pollResult.getInstant(), pollResult.getOid(), deviceSerial, pollResult.getSystemUpTime(),
                pollResult.getSyntax(), pollResult.getValue());
    }

    @Override
    public Instant getInstant() {
        return instant;
    }

    @Override
    public Oid getOid() {
        return oid;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public long getSystemUpTime() {
        return systemUpTime;
    }

    @Override
    public SnmpType getSyntax() {
        return syntax;
    }

    public Number getPolledValue() {
        return polledValue;
    }

    /**
     * Same field as getPolledValue, returned under the interface's name.
     */
    @Override
    public Number getValue() {
        return polledValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OidPollResultRecord that = (OidPollResultRecord) o;
        // All six fields must match, and getClass means a record never equals an OidPollResultImpl
        // even when OID, instant, uptime and value agree. Syntax is compared with ==, the other
        // objects with Objects.equals.
        return systemUpTime == that.systemUpTime &&
                Objects.equals(instant, that.instant) &&
                Objects.equals(oid, that.oid) &&
                Objects.equals(deviceSerial, that.deviceSerial) &&
                syntax == that.syntax &&
                Objects.equals(polledValue, that.polledValue);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares.
        return Objects.hash(instant, oid, deviceSerial, systemUpTime, syntax, polledValue);
    }

    @Override
    public String toString() {
        return "OidPollResultRecord{" +
                "instant=" + instant +
                ", oid=" + oid +
                ", deviceSerial=" + deviceSerial +
                ", systemUpTime=" + systemUpTime +
                ", syntax=" + syntax +
                ", polledValue=" + polledValue +
                '}';
    }
}
