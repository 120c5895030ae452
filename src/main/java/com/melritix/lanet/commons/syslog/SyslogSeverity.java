/*
 * Syslog severities EMERGENCY (0) through DEBUG (7), each with a label, level and id, plus static
 * lookups from a label or an id back to a constant.
 */
package com.melritix.lanet.commons.syslog;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public enum SyslogSeverity implements Labeled, Serializable {
    EMERGENCY("Emergency", 0, 0),
    ALERT("Alert", 1, 1),
    CRITICAL("Critical", 2, 2),
    ERROR("Error", 3, 3),
    WARNING("Warning", 4, 4),
    NOTICE("Notice", 5, 5),
    INFO("Info", 6, 6),
    DEBUG("Debug", 7, 7);

    private final String label;
    private final int level;
    private int uniqueId;

    SyslogSeverity(String label, int level, int uniqueId) {
        this.label = label;
        this.level = level;
        this.uniqueId = uniqueId;
    }

    public String getDisplayName() {
        return this.label;
    }

    public int getLevel() {
        return this.level;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    /**
     * Exact, case-sensitive label match in declaration order; "error" or a null argument finds
     * nothing and returns null.
     */
    public static SyslogSeverity getEnumFromDisplayName(String displayName) {
        for (SyslogSeverity value : values()) {
            if (value.getDisplayName().equals(displayName))
                return value;
        }
        //In case there is no match found, return null.
        return null;
    }

    /**
     * Every id equals its level, so 3 returns ERROR; ids outside 0–7, such as 8, return null, so
     * callers must check the result.
     */
    public static SyslogSeverity getEnumFromId(int uniqueId)
    {
        for(SyslogSeverity value : values())
        {
            if (value.getUniqueId()==uniqueId)
                return value;
        }
        //In case there is no match found, return null.
        return null;
    }

}
