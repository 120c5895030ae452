/*
 * Lists the report categories, each with a string value used for lookup and a display name served
 * through Labeled.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.Labeled;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * A general category for a report.
 */
public enum ReportCategory implements Labeled {
    FLOW("flow", "Flow"),
    QOS("qos", "QoS"),
    VIPTELA("viptela", "Viptela"),
    /**
     * IPSLA is the only category whose string value is in capitals. ReportCategoryStringer matches
     * ignoring case, so a lookup of "ipsla" still finds it.
     */
    IPSLA("IPSLA", "IP SLA"),
    ALERT("alert", "Alert"),
    STATUS_HEALTH("status", "Status"),
    TEST("test", "Test"),
    ANALYTICS("analytics", "Analytics");

    private final String stringValue;
    private final String displayName;

    ReportCategory(String v, String displayName) {
        checkNull(v);
        checkNull(displayName);
        this.stringValue = v;
        this.displayName = displayName;
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
