/*
 * Holds a named list of reports together with a modified flag that callers set and read. The list
 * reference is stored as given, so changes made through it or to it are seen by every holder of
 * this group.
 */
package com.melritix.lanet.commons.core.tech.reporting;

import com.melritix.lanet.commons.core.report.CustomReport;

import java.io.Serializable;
import java.util.List;

public class CollationGroup implements Serializable {
    private final List<CustomReport> reports;
    private final String groupName;
    /**
     * Starts false and changes only through setModified; nothing here sets it when the report list
     * changes.
     */
    private boolean isModified;

    public CollationGroup(String groupName, List<CustomReport> reports) {
        this.reports = reports;
        this.groupName = groupName;
    }

    public List<CustomReport> getReports() {
        return reports;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }
}
