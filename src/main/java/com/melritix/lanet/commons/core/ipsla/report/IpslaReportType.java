/*
 * Enumerates the eight kinds of IPSLA report, each with the display name it returns through
 * Labeled. IpslaReport keeps one as its final type and writes its constant name on export.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import com.melritix.commons.util.Labeled;

public enum IpslaReportType implements Labeled {
    OVERALL_HEALTH                  ("Overall Health"),
    SINGLE_TYPE_HEALTH              ("Single Type Health"),
    SYSTEM_HEALTH                   ("Overall System Health"),
    SINGLE_TEST_TIME_SERIES         ("Single Test Time Series"),
    VIDEO_OPERATION_TIME_SERIES     ("Video Operation Time Series"),
    VIDEO_OPERATION_THRESHOLD       ("Video Operation Threshold"),
    TEST_STATUS                     ("Test Status"),
    TEST_INFO                       ("Test info");

    private final String displayName;

    IpslaReportType(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
