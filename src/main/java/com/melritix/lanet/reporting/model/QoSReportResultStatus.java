/*
 * Lists the five stages of a QoS report run, each carrying a readable sentence that toString
 * returns in place of the constant's name.
 */
package com.melritix.lanet.reporting.model;

public enum QoSReportResultStatus {
    NOT_STARTED("NOT_STARTED"),
    RUNNING("RUNNING"),
    COMPLETED("COMPLETED"),
    FAILED("FAILED"),
    CANCELLED("CANCELLED");

    /**
     * Filled once by the constructor; name() and valueOf still use the constant name, so only
     * toString gives this text, surrounding spaces included.
     */
    private String status;
    private static final String STATUS_NOT_STARTED = " The report has not started ";
    private static final String STATUS_RUNNING = " The report is running ";
    private static final String STATUS_COMPLETED = " The report has completed ";
    private static final String STATUS_FAILED = " The report failed to run ";
    private static final String STATUS_CANCELLED = " The report was cancelled";

    /**
     * Each constant passes its own name, so one case-insensitive branch always matches; a string
     * matching none would leave status null.
     */
    QoSReportResultStatus(String enumType) {
        if (enumType.equalsIgnoreCase("NOT_STARTED")) {
            this.status = STATUS_NOT_STARTED;
        } else if (enumType.equalsIgnoreCase("RUNNING")) {
            this.status = STATUS_RUNNING;
        } else if (enumType.equalsIgnoreCase("COMPLETED")) {
            this.status = STATUS_COMPLETED;
        } else if (enumType.equalsIgnoreCase("FAILED")) {
            this.status = STATUS_FAILED;
        } else if (enumType.equalsIgnoreCase("CANCELLED")) {
            this.status = STATUS_CANCELLED;
        }

    }

    @Override
    public String toString() {
        return this.status;
    }
}
