/*
 * Keeps at most 100 alerts, oldest first, as a six-column Swing table model and can write them to
 * a CSV file. addAlerts drops the oldest rows to make room, appends the newest arrivals and fires
 * row events. The removal methods fire a deletion per row. Each cell is derived from the alert:
 * time, severity name, device host name, group name mapped from the trigger group, trigger name
 * and a details string built from the alert's template fields. saveData reads through
 * getColumnName and getValueAt, so the file holds the same text the table shows.
 */
package com.melritix.lanet.client.ui.ipsla.dashboard;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.alert.AlertTemplate;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringEscapeUtils;

public class AlertsTableModel extends AbstractTableModel {
    /**
     * Cap on rows held; addAlerts trims and truncates so the list never grows past it.
     */
    private static final int MAX_ALERT_RECORDS = 100;

    private final List<Alert> alerts = new ArrayList<>();
    /**
     * Looks up the Group column text by trigger group; a group with no entry shows null.
     */
    private Map<TriggerGroup, String> triggerNameMapping = AlertsDashboardNameMappings.getAlertTypeNameMap();

    // A notification that one or more new alerts was received.
    public void addAlerts(List<Alert> newAlerts) {
        if (newAlerts == null) {
            throw new IllegalArgumentException("alerts is null");
        }

        if (newAlerts.isEmpty()) {
            return;  // nothing to do!
        }

        // remove as many old alerts as necessary to make room for new ones
        int currentCount = this.alerts.size();
        int newCount = newAlerts.size();
        int totalCount = currentCount + newCount;
        // Example: 90 held and 30 new gives 120, so min(90, 20) = 20 rows go from the front, then
        // 30 are added for 100. With 20 held and 150 new, all 20 go and only 100 new ones are
        // added. Nothing is removed when the list is empty.
        if (totalCount > MAX_ALERT_RECORDS && currentCount > 0) {
            int removeCount = Math.min(currentCount, totalCount - MAX_ALERT_RECORDS);
            for (int i = 0; i < removeCount; i++) {
                this.alerts.remove(0);
            }
            // Oldest rows sit at the front, so the deleted range is always 0 to removeCount - 1.
            this.fireTableRowsDeleted(0, removeCount - 1);
        }

        // add only the newest alerts that fit (should we somehow attempt to free up enough room so that we can visualize all new alerts?)
        int addCount = Math.min(newCount, MAX_ALERT_RECORDS);
        // A batch larger than the cap keeps only its last 100 elements; for 150 new alerts the
        // copy starts at index 50.
        int startIndex = newCount - addCount;
        for (int i = startIndex; i < newCount; i++) {
            this.alerts.add(newAlerts.get(i));
        }
        // The appended rows are the last addCount rows of the list.
        this.fireTableRowsInserted(this.alerts.size() - addCount, this.alerts.size() - 1);

        // Fired after the row events, so listeners also refresh every row.
        fireTableDataChanged();
    }

    public int getMaxAlertRecords() {
        return MAX_ALERT_RECORDS;
    }

    /**
     * An index out of range throws from the list before any event is fired.
     */
    public void removeAlert(int index) {
        this.alerts.remove(index);
        this.fireTableRowsDeleted(index, index);
    }

    public void removeAlerts(int[] indices) {
        if (indices == null) {
            throw new IllegalArgumentException("indices is null");
        }

        if (indices.length > 0) {
            // Sorts the caller's array in place, then removes from the highest index down so each
            // removal leaves the smaller indices still valid. For example, [5, 2] becomes [2, 5]
            // and row 5 is removed before row 2.
            Arrays.sort(indices);
            for (int i = indices.length - 1; i >= 0; i--) {
                int index = indices[i];
                this.alerts.remove(index);
                this.fireTableRowsDeleted(index, index);
            }
        }
    }

    public void clearAlerts() {
        this.alerts.clear();
        this.fireTableDataChanged();
    }

    public List<Alert> getAlerts() {
        // Returns a copy, so changes to the returned list do not change the model.
        return new ArrayList<>(this.alerts);
    }

    public boolean isEmpty() {
        return this.alerts.isEmpty();
    }

    @Override
    public int getRowCount() {
        return this.alerts.size();
    }

    @Override
    public int getColumnCount() {
        // Must match the cases handled by getColumnName and getValueAt.
        return 6;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Time";
            case 1:
                return "Severity";
            case 2:
                return "Device";
            case 3:
                return "Group";
            case 4:
                return "Alert Type";
            case 5:
                return "Details";
            default:
                throw new RuntimeException("no such column: " + columnIndex);
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                // Column 0 holds Date objects, so the table can render and sort it as a date
                // rather than as text.
                return Date.class;
            default:
                return String.class;
        }
    }

    /**
     * Overload that returns the whole alert for a row, not a single cell.
     */
    public Alert getValueAt(int rowIndex) {
        return this.alerts.get(rowIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Alert alert = this.alerts.get(rowIndex);
        switch (columnIndex) {
            case 0:
                // The alert time is passed to Date as milliseconds since the epoch.
                return new Date(alert.getTime());
            case 1:
                return alert.getSyslogSeverity().getDisplayName();
            case 2:
                return getDeviceHostName(alert);
            case 3:
                return triggerNameMapping.get(alert.getTriggerDescriptor().getGroup());
            case 4:
                return alert.getTriggerDescriptor().getName();
            case 5:
                return getAlertDetails(alert);
            default:
                throw new RuntimeException("no such column: " + columnIndex);
        }
    }

    private String getDeviceHostName(Alert alert) {
        if (alert == null) {
            throw new IllegalArgumentException("alert is null");
        }

        try {
            // Returns null if the field value is not a String, and an empty string if the alert
            // has no such field.
            Object hostName = alert.getFieldValue("Device hostname");
            return (hostName instanceof String) ? (String) hostName : null;
        } catch (NoSuchObjectException nsoe) {
            return "";
        }
    }


    public String getAlertDetails(Alert alert) {
        if (alert == null) {
            throw new IllegalArgumentException("alert is null");
        }

        StringBuilder buf = new StringBuilder();

        // Negative alerts are marked as cleared ahead of the field list.
        if (alert.isNegativeAlert()) {
            buf.append("CLEARED: ");
        }

        AlertTemplate template = alert.getTriggerDescriptor().getAlertTemplate();
        List<AlertField> fields = template.getFields();
        boolean firstField = true;

        // Loops by index because getFieldValueAsString and getFieldName look fields up by their
        // position in the template.
        for (int i = 0; i < fields.size(); i++) {
            AlertField<?> field = fields.get(i);

            // display all fields except host name and host address
            if (field == null || field.getName().equals("Device hostname") || field.getName().equals("Device address")) {
                continue;
            }

            String fieldValueAsString = alert.getFieldValueAsString(i);

            // Empty values are left out along with their separator; fields A = "1", B = "" and C =
            // " x " give "A - 1;   C - x".
            if (!fieldValueAsString.isEmpty()) {
                if (!firstField) {
                    buf.append(";   ");
                }
                buf.append(alert.getFieldName(i)).append(" - ");
                buf.append(fieldValueAsString.trim());
                firstField = false;
            }
        }

        return buf.toString();
    }


    public void saveData(Window parent, File file) {

        // Try-with-resources closes the writer and the stream, and text is encoded as UTF-8.
        try (OutputStream out = new FileOutputStream(file);
             Writer writer = new OutputStreamWriter(out, "utf-8")) {
            String lf = System.getProperty("line.separator");

            // column headers
            for (int c = 0; c < getColumnCount(); c++) {
                // Headers are written without escaping; the fixed names contain no commas or
                // quotes.
                writer.write(getColumnName(c));
                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);

            List<Alert> list = new ArrayList<>();
            list.addAll(this.alerts);

            // data rows
            for (int r = 0; r < getRowCount(); r++) {
                for (int c = 0; c < getColumnCount(); c++) {
                    // String.valueOf turns a null cell, such as an unmapped group, into "null";
                    // dates are written in Date.toString form.
                    String value = String.valueOf(getValueAt(r, c));
                    // Values that contain a comma, quote or line break are wrapped in quotes, with
                    // inner quotes doubled. All other values are written as they are.
                    writer.write(StringEscapeUtils.escapeCsv(value));
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }

        } catch (IOException e) {
            // An I/O failure is shown in an error dialog, and the caller gets no exception.
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
        }
    }

}
