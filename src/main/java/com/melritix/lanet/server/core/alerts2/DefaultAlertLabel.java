/*
 * Three fixed alert labels, each carrying the display string returned by getDisplayValue.
 */
package com.melritix.lanet.server.core.alerts2;

public enum DefaultAlertLabel {
    CRITICAL("Critical"),
    WARNING("Warning"),
    INFO("Info");

    private String displayValue;

    DefaultAlertLabel(final String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
