package com.melritix.lanet.server.core.tech.reporting;

/**
 * This enum holds definitions for the various parameters used by the job.
 * This is useful so the parameters are defined in a central location so
 * they are spelled correctly throughout the code.
 *
 */
public enum ReportScheduleJobParams {
    /**
     * Each name is a job data map key, so renaming one loses values stored under the old key.
     */
    REPORT("Report"),
    REPORT_NAME("Report Name"),
    SERVICES("Services"),
    SCHEDULE_TYPE("Schedule Type"),
    COLLATION_GROUP("Collation Group");

    private final String name;

    private ReportScheduleJobParams(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
