/*
 * Pairs an AuditIssueLevel with a summary text; it has no setters and does not override equals, so
 * list lookups such as contains match only the same instance.
 */
package com.melritix.lanet.commons.core.qos.audit;

import java.io.Serializable;

public class AuditIssue implements Serializable {
    private AuditIssueLevel level;
    private String issueSummary;

    public AuditIssue(AuditIssueLevel level, String issueSummary) {
        this.level = level;
        this.issueSummary = issueSummary;
    }

    public AuditIssueLevel getLevel() {
        return level;
    }

    public String getIssueSummary() {
        return issueSummary;
    }
}
