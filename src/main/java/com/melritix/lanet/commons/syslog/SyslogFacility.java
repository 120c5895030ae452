/*
 * Syslog facilities as labeled constants, each pairing a display label with the numeric code that
 * a syslog priority is built from.
 */
package com.melritix.lanet.commons.syslog;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public enum SyslogFacility implements Labeled, Serializable {
    KERNEL("Kernel", 0),
    USER("User", 8),
    MAIL("Mail", 16),
    DAEMON("System Daemon", 24),
    AUTH("Authorization", 32),
    SYSLOG("Syslog", 40),
    LPR("Line Printer", 48),
    NEWS("Network News", 56),
    UUCP("UUCP", 64),
    CRON("Cron", 72),
    AUTHPRIV("Authorization/Privacy", 80),
    FTP("FTP", 88),
    LOCAL0("Local 0", 128),
    LOCAL1("Local 1", 136),
    LOCAL2("Local 2", 144),
    LOCAL3("Local 3", 152),
    LOCAL4("Local 4", 160),
    LOCAL5("Local 5", 168),
    LOCAL6("Local 6", 176),
    LOCAL7("Local 7", 184);

    private String label;
    /**
     * Each value is the facility number times eight, so adding a severity level (0–7) yields the
     * priority: LOCAL0 (128) plus ERROR (3) gives 131.
     */
    private int value;

    SyslogFacility(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public String getDisplayName() {
        return this.label;
    }

    public int getValue() {
        return value;
    }

}
