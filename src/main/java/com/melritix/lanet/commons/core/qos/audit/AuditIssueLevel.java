/*
 * Three severity levels for an audit issue, each carrying a capitalised display name.
 */
package com.melritix.lanet.commons.core.qos.audit;

public enum AuditIssueLevel {
    INFO("Info"),
    WARN("Warn"),
    ALERT("Alert");

    private String displayName;

    private AuditIssueLevel(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
