package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import net.jcip.annotations.Immutable;

/**
 * This Java Bean holds all dynamic fields for the Alerts table.
 */
@Immutable
public class AlertsRowBean implements TableValueColumnMapper<AlertsRowBean.AlertsTableColumn> {

    /**
     * The time the alert occurred in milliseconds since epoch.
     */
    private final long time;
    /**
     * The severity of the alert.
     */
    private final SyslogSeverity severity;
    /**
     * The device where the alert originates.
     */
    private final String hostName;
    /**
     * The type of alert that occurred.
     */
    private final String type;
    /**
     * The details of the alert.
     */
    private final String details;

    /**
     * severity and hostName are checked only for null, while type and details go through the
     * empty-string check.
     */
    public AlertsRowBean(long time,
                         SyslogSeverity severity,
                         String hostName,
                         String type,
                         String details) {
        // Validate arguments
        ValidationUtils.checkNull(severity);
        ValidationUtils.checkNull(hostName);
        ValidationUtils.checkEmptyString(type);
        ValidationUtils.checkEmptyString(details);

        // Set arguments
        this.time = time;
        this.severity = severity;
        this.hostName = hostName;
        this.type = type;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public String getHostName() {
        return hostName;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public SyslogSeverity getSeverity() {
        return severity;
    }

    @Override
    public Object getColumnValue(AlertsTableColumn columnEnum) {
        ValidationUtils.checkNull(columnEnum);

        switch (columnEnum) {
            case TIME:
                // The long is boxed to a Long for the table model.
                return getTime();
            case SEVERITY:
                return getSeverity();
            case DEVICE:
                return getHostName();
            case TYPE:
                return getType();
            case DETAILS:
                return getDetails();
            default:
                // This branch is reached only if a constant is added to AlertsTableColumn without
                // a matching case here.
                throw new IllegalArgumentException(columnEnum + " is not a currently supported enumeration value");
        }
    }

    @Override
    public Object getColumnValue(int columnModelIndex) {
        // The model index is used as the enum ordinal. An index outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException, and reordering the constants changes which field each
        // index returns.
        return getColumnValue(AlertsTableColumn.values()[columnModelIndex]);
    }

    /**
     * Static columns for the Alerts Table.  The order of these columns must match the order of the
     * fields in the {@link AlertsRowBean}.
     */
    public enum AlertsTableColumn implements Labeled {
        /**
         * The declaration order defines the column model index used by getColumnValue(int).
         */
        TIME("Time"),
        SEVERITY("Severity"),
        DEVICE("Device"),
        TYPE("Type"),
        DETAILS("Details");

        private final String displayName;

        private AlertsTableColumn(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

}
