/*
 * Models an immutable schedule for a single IpSla, taking its id from that IpSla and adding a
 * recurring flag. Each setter returns a new instance that keeps the IpSla and every other field.
 * setId always throws, because the id cannot differ from the IpSla's id.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * Is an immutable ip sla schedule for a single ip sla test
 * <id> <startTime> <life> <ageout> <recurring>
 */
public class IpSlaScheduleEntity extends IpSlaSchedule implements Serializable {

    private final IpSla ipsla;
    private final boolean isForever;
    private final boolean isRecurring;

    public IpSlaScheduleEntity(IpSla ipsla) {
        // Defaults to starting now and running forever, with an empty age-out and no recurrence.
        this(ipsla, IpSlaScheduleParams.START_TIME_NOW.getCliName(), IpSlaScheduleParams.LIFE_FOREVER.getCliName(), "", false);
    }

    public IpSlaScheduleEntity(IpSla ipsla, String startTime, String life, String ageOut, boolean isRecurring) {
        // The id comes from ipsla.getId(), so a null ipsla fails with NullPointerException before
        // any field is set.
        super(ipsla.getId(), startTime, life, ageOut);
        this.ipsla = ipsla;
        this.isRecurring = isRecurring;
        // isForever is true when life is forever, as isLifeForever reads it.
        this.isForever = isLifeForever();
    }

    public boolean isForever() {
        return this.isForever;
    }

    public IpSlaScheduleEntity setStartTime(String startTime) {
        return new IpSlaScheduleEntity(ipsla, startTime, this.getLife(), getAgeOut(), this.isRecurring);
    }

    public IpSlaScheduleEntity setId(String id) {
        throw new UnsupportedOperationException("The id cannot be set because the id belongs to an ipsla test.");
    }

    public IpSlaScheduleEntity setLife(String life) {
        return new IpSlaScheduleEntity(ipsla, this.getStartTime(), life, this.getAgeOut(), this.isRecurring);
    }

    public IpSlaScheduleEntity setAgeOut(String ageOut) {
        return new IpSlaScheduleEntity(ipsla, this.getStartTime(), this.getLife(), ageOut, this.isRecurring);
    }

    public boolean isRecurring() {
        return this.isRecurring;
    }

    public IpSlaScheduleEntity setRecurring(boolean isRecurring) {
        return new IpSlaScheduleEntity(this.ipsla, this.getStartTime(), this.getLife(), this.getAgeOut(), isRecurring);
    }

    public IpSla getIpsla() {
        return this.ipsla;
    }

    public IpSlaScheduleEntity startNow() {
        return setStartTime(IpSlaScheduleParams.START_TIME_NOW.getCliName());
    }

    public IpSlaScheduleEntity stop() {
        // Sets the start time to "pending", which isRunning reports as not running.
        return setStartTime(IpSlaScheduleParams.START_TIME_PENDING.getCliName());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getAgeOut() == null) ? 0 : getAgeOut().hashCode());
        result = prime * result + ((ipsla == null) ? 0 : ipsla.hashCode());
        result = prime * result + ((getLife() == null) ? 0 : getLife().hashCode());
        result = prime * result + ((getStartTime() == null) ? 0 : getStartTime().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        IpSlaScheduleEntity other = (IpSlaScheduleEntity)obj;
        // isForever is not compared because it follows from life; the id is covered by ipsla, from
        // which it is taken.
        if (Objects.equals(getAgeOut(), other.getAgeOut()) && ipsla.equals(other.ipsla) && getLife().equals(other.getLife()) && getStartTime().equals(other.getStartTime()) && this.isRecurring == other.isRecurring) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Shows only the id and isForever; start time, age-out and recurrence do not appear in the
        // output.
        return "IpSlaScheduleEntity[" +
            "id=" + this.getId() +
            ',' +
            "isForever=" + isForever +
            "]";
    }
}
