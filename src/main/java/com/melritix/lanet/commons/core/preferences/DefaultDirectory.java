/*
 * Fixed set of default directories, each pairing a constant with the display name shown for it.
 */
package com.melritix.lanet.commons.core.preferences;

public enum DefaultDirectory {

    DIR_NAME_STATUS("Status"),
    DIR_NAME_SNAPSHOT("Snapshots"),
    DIR_NAME_POL("Policy Files"),
    DIR_NAME_EXPORT("Exported Data"),
    DIR_NAME_ACL("ACL Files"),
    DIR_NAME_BACKUP("Backup"),
    DIR_NAME_REPORT("Reports"),
    DIR_NAME_ALERTS("Alerts"),

    DIR_LIVEACTION_CONFIG("Config Files"),
    DIR_LIVEACTION_EXPORT_CONFIG("Exported Config Files"),
    DIR_QOS_AUDIT_HTML_EXPORT("Qos Audit (HTML)"),
    DIR_QOS_AUDIT_CSV_EXPORT("Qos Audit (CSV)")
    ;

    private String displayName;

    DefaultDirectory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Looks up by constant name, not display name, and case must match: "DIR_NAME_POL" gives
     * DIR_NAME_POL, while "Policy Files" or null ends in IllegalArgumentException. It is an
     * instance method, so any constant can serve as receiver.
     */
    public DefaultDirectory getEnumForName(final String name) {
        for (DefaultDirectory dir : DefaultDirectory.values())
            if (dir.name().equals(name))
                return dir;
        throw new IllegalArgumentException("No such default directory: " + name);
    }
}
