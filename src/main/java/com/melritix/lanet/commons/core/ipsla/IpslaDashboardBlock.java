/*
 * Mutable tally of pass, warning and fail counts for one period with optional start and end times.
 * Callers either add to the counts through the increment methods or overwrite them through the
 * setters, and toString prints the period and the counts.
 */
package com.melritix.lanet.commons.core.ipsla;

import java.io.Serializable;

public class IpslaDashboardBlock implements Serializable {

    private long passCount;
    private long warningCount;
    private long failCount;
    /**
     * Boxed, so an unset period stays null; toString then prints "Period=null-null".
     */
    private Long start;
    private Long end;


    public IpslaDashboardBlock() {
        passCount = 0;
        warningCount = 0;
        failCount = 0;

    }


    public long getPassCount() {
        return passCount;
    }

    public long getWarningCount() {
        return warningCount;
    }

    public long getFailCount() {
        return failCount;
    }

    /**
     * Despite its name, this returns the period start.
     */
    public Long getDate() {
        return start;
    }

    public Long getEnd() {
        return end;
    }

    public void incrementPassCount(long passCount) {
        this.passCount += passCount;
    }

    public void incrementWarningCount(long warningCount) {
        this.warningCount += warningCount;
    }

    public void incrementFailCount(long failCount) {
        this.failCount += failCount;
    }

    /**
     * end is a primitive parameter, so here only start can be set to null.
     */
    public void setPeriod(Long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "Period=" + start + "-" + end + ", Pass=" + passCount + ", Warning=" + warningCount + ", Fail="
                + failCount;
    }

    public void setPassCount(long passCount) {
        this.passCount = passCount;
    }

    public void setWarningCount(long warningCount) {
        this.warningCount = warningCount;
    }

    /**
     * This sets failCount, the same field that getFailCount reads.
     */
    public void setErrorCount(long failCount) {
        this.failCount = failCount;
    }
}
