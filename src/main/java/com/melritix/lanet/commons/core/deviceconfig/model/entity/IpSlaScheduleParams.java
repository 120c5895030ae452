/*
 * Pairs each IP SLA schedule keyword with a display name and the CLI name used in commands. The
 * at-date and at-time entries share the CLI name "at", so the CLI name alone cannot tell them
 * apart.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

/**
 * A helper enum to keep track of the valid ip sla schedule parameters
 */
public enum IpSlaScheduleParams {

    START_TIME_PENDING("pending", "pending"),
    START_TIME_NOW("now", "now"),
    START_TIME_AT_DATE("at date", "at"),
    START_TIME_AT_TIME("at time", "at"),
    START_TIME_AFTER("after", "after"),
    LIFE_FOREVER("forever", "forever");

    private final String displayName;
    private final String cliName;

    IpSlaScheduleParams(String displayName, String cliName) {
        this.displayName = displayName;
        this.cliName = cliName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getCliName() {
        return this.cliName;
    }

}
