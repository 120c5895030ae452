package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

/**
 * Base for schedules. All four fields are non-null, and subclasses return new instances instead of
 * mutating.
 */
public abstract class IpSlaSchedule implements Serializable {

    private final String id;
    private final String startTime;
    private final String life;
    private final String ageOut;

    public IpSlaSchedule(String id, String startTime, String life, String ageOut) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(startTime);
        ValidationUtils.checkNull(life);
        ValidationUtils.checkNull(ageOut);
        this.id = id;
        this.startTime = startTime;
        this.life = life;
        this.ageOut = ageOut;
    }

    /**
     * Gets the start-time
     *
     * @return the start-time, ie. pending,after,at, now
     */
    public String getStartTime() {
        return startTime;
    }

    public String getId() {
        return id;
    }

    /**
     * Gets the life of the element
     *
     * @return the life of the element (an integer stored as a string, or forever)
     */
    public String getLife() {
        return life;
    }

    /**
     * Gets the age-out of the element
     *
     * @return the age-out of the element
     */
    public String getAgeOut() {
        return ageOut;
    }

    public boolean isLifeForever() {
        // Exact match only; any other life value, including empty, is not forever.
        if (IpSlaScheduleParams.LIFE_FOREVER.getCliName().equals(this.getLife())) {
            return true;
        }
        return false;
    }

    /**
     * If the schedule is either running or is scheduled to run
     * @return true if the start time is set and not pending, false otherwise
     */
    public boolean isRunning() {
        // An empty start time means unscheduled. Any other value besides "pending" counts as
        // running, including "after" and "at" forms.
        if (!"".equals(getStartTime()) && !IpSlaScheduleParams.START_TIME_PENDING.getCliName().equals(this.getStartTime())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasSpecifiedStartTime() {
        // Only a start time containing ':' is treated as having an explicit time.
        if (getStartTime().contains(":")) {
            return true;
        } else {
            return false;
        }
    }
}
