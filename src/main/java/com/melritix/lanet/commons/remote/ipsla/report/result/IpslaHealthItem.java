package com.melritix.lanet.commons.remote.ipsla.report.result;

import java.io.Serializable;

/**
 * IP SLA health counts over some period: the operation attempts last reported by the device, and
 * how many results were normal (passed), in warning or in error. The records are all results
 * counted, whichever state they were in.
 */
public class IpslaHealthItem implements Serializable {

    private int attempts;
    private int passCount;
    private int warningCount;
    private int errorCount;

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getPassCount() {
        return passCount;
    }

    public void setPassCount(int passCount) {
        this.passCount = passCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(int warningCount) {
        this.warningCount = warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Derived from the three counts, e.g. 5 normal, 2 warning and 1 error make 8 records.
     */
    public int getRecords() {
        return passCount + warningCount + errorCount;
    }
}
