/*
 * Defines the string keys used to pass inputs from ReportScheduler to a ScheduleReportJob through
 * the Quartz job data map. Writer and reader must use the same constant for a value to be found.
 */
package com.melritix.lanet.server.core.schedulereports.scheduler;

/**
 * Contains the parameters that will be given to an instantiated {@code ScheduleReportJob} before execution.
 *
 */
public enum ReportSchedulerParameters {
    EXECUTION_MANAGER("Execution Manager"),
    RESULTS_SERVICES("Job Results Service"),
    NOTIFICATION_SERVICE("Notification Service"),
    SCHEDULING_GROUP("Scheduling Group"),
    SHARING_CONFIG("Sharing Configurations"),
    REPORT_FACTORY("Report Factory"),
    SCHEDULE_FREQUENCY("Frequency"),
    TIMEZONE_CONFIG("Time Zone Configuration"),
    USER("User"),
    SUBJECT("Subject"),
    REPORT_RESULT_FILE_GENERATOR("Report Result File Generator Service"),
    SERVER_NAME_SERVICE("Server Name Service");

    private final String name;

    private ReportSchedulerParameters(String name) {
        this.name = name;
    }

    /**
     * The key is this display-style text, not the constant name. Changing a name changes the map
     * key on both sides.
     */
    public String getName() {
        return name;
    }
};
