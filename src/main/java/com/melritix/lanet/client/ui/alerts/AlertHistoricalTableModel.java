/*
 * Holds a capped list of historical alerts for a Swing table and flattens each alert into six
 * columns: time, severity, device, group, alert type and details. Alerts are added through
 * addAlert up to maxAlertRecords, and fullLabel becomes visible once the cap is reached. addAlert
 * fires no table events, so whoever fills the model must notify the table afterwards; clearAlerts
 * fires its own change. saveData writes the same cell values that the table shows as
 * comma-separated text.
 */
package com.melritix.lanet.client.ui.alerts;

import com.jidesoft.grid.ToolTipSupport;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.alert.AlertTemplate;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardNameMappings;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerGroup;
import com.melritix.lanet.commons.core.service.ClientPreferences;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class AlertHistoricalTableModel extends AbstractTableModel implements ToolTipSupport {

    /**
     * Starts at 100 unless setMaxRecordSize changes it; lowering it does not trim alerts already
     * held.
     */
    private int maxAlertRecords = 100;
    private JLabel fullLabel;
    /**
     * Insertion order is row order: row r is alerts.get(r).
     */
    private final List<Alert> alerts = new ArrayList<>();
    /**
     * Maps each trigger group to the name shown in the Group column; a group with no entry shows
     * as null.
     */
    private final Map<TriggerGroup, String> triggerNameMapping;
    private final ClientPreferences clientPreferences;

    public AlertHistoricalTableModel(JLabel fullLabel, ClientPreferences clientPreferences) {
        ValidationUtils.checkNull(fullLabel);
        ValidationUtils.checkNull(clientPreferences);
        this.fullLabel = fullLabel;
        triggerNameMapping = AlertsDashboardNameMappings.getAlertTypeNameMap();
        this.clientPreferences = clientPreferences;
    }

    /**
     * Once the list holds maxAlertRecords entries, further alerts are dropped without notice. For
     * example, with the cap at 100, the 100th alert makes fullLabel visible and the 101st is
     * discarded.
     */
    public void addAlert(Alert alert) {
        if (alert == null) {
            throw new IllegalArgumentException("alert is null");
        }
        if (alerts.size() >= maxAlertRecords) {
            return;
        }
        alerts.add(alert);
        fullLabel.setVisible(alerts.size() >= maxAlertRecords);
    }

    /**
     * Only affects later addAlert calls and label checks; it fires no event and leaves the current
     * rows untouched.
     */
    public void setMaxRecordSize(int maxAlertRecords) {
        this.maxAlertRecords = maxAlertRecords;
    }

    public void clearAlerts() {
        alerts.clear();
        fireTableDataChanged();
        // After clearing, the size is 0, so the label is hidden unless the cap is 0 or below.
        fullLabel.setVisible(alerts.size() >= maxAlertRecords);
    }

    public List<Alert> getAlerts() {
        // Returns a copy, so changes made by the caller do not reach the table's rows.
        return new ArrayList<>(alerts);
    }

    public boolean isEmpty() {
        return alerts.isEmpty();
    }

    @Override
    public int getRowCount() {
        return alerts.size();
    }

    @Override
    public int getColumnCount() {
        // Must match the cases in getColumnName and getValueAt; any other index throws there.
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
                // Declaring Date lets the table render and sort the Time column as dates instead
                // of text.
                return Date.class;
            default:
                return String.class;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Alert alert = alerts.get(rowIndex);
        switch (columnIndex) {
            case 0:
                // The alert time is treated as epoch milliseconds, which is the unit
                // java.util.Date expects.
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

    /**
     * This overload returns the Alert object for a row instead of a single cell value.
     */
    public Alert getValueAt(int rowIndex) {
        return alerts.get(rowIndex);
    }

    /**
     * Reads the "Device hostname" field; a value that is not a String becomes null. If the alert
     * has no such field, NoSuchObjectException is caught and an empty string is returned.
     */
    private String getDeviceHostName(Alert alert) {
        if (alert == null) {
            throw new IllegalArgumentException("alert is null");
        }

        try {
            Object hostName = alert.getFieldValue("Device hostname");
            String deviceName = hostName instanceof String ? (String) hostName : null;
            // When the device-name preference is off, only the first dot-separated label is kept,
            // so "core1.lab.local" becomes "core1".
            if (!clientPreferences.getUseDeviceNamePreference()) {
                if (deviceName != null) {
                    String[] splitted = deviceName.split("\\.");
                    // A name made only of dots, such as "...", splits into an empty array; this
                    // check then keeps the name unchanged instead of failing on index 0.
                    if (splitted.length > 0) {
                        deviceName = splitted[0];
                    }
                }
            }

            return deviceName;
        } catch (NoSuchObjectException nsoe) {
            return "";
        }
    }

    /**
     * Builds the Details text. Negative alerts get a "CLEARED: " prefix, then each non-empty
     * template field is written as "name - value", with ";   " between pairs. Hostname and address
     * fields are left out. For example, Interface=Gi0/1 and Utilization=95 give "Interface -
     * Gi0/1;   Utilization - 95".
     */
    public String getAlertDetails(Alert alert) {
        if (alert == null) {
            throw new IllegalArgumentException("alert is null");
        }

        StringBuilder buf = new StringBuilder();
        if (alert.isNegativeAlert()) {
            buf.append("CLEARED: ");
        }

        AlertTemplate template = alert.getTriggerDescriptor().getAlertTemplate();
        List<AlertField> fields = template.getFields();
        // Tracks whether any pair has been written yet, so a separator goes only between written
        // pairs and skipped fields leave no stray separators.
        boolean firstField = true;
        for (int i = 0; i < fields.size(); i++) {
            AlertField<?> field = fields.get(i);
            if (field != null && alert.getFieldValue(i) != null && !field.getName().equals("Device hostname")
                && !field.getName().equals("Device address")) {
                String fieldValueAsString = alert.getFieldValueAsString(i);

                if (!fieldValueAsString.isEmpty()) {
                    if (!firstField) {
                        buf.append(";   ");
                    }
                    buf.append(alert.getFieldName(i)).append(" - ");
                    buf.append(fieldValueAsString.trim());
                    firstField = false;
                }
            }
        }

        return buf.toString();
    }

    /**
     * Writes UTF-8 text: first a header line of column names, then one line per row with cells
     * joined by commas. Lines end with the platform line separator. An IOException is reported in
     * an error dialog over parent instead of being thrown.
     */
    public void saveData(Window parent, File file) {
        try {
            final String lf = System.getProperty("line.separator");

            OutputStream out = new FileOutputStream(file);
            Writer writer = new OutputStreamWriter(out, "utf-8");

            // column headers
            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(getColumnName(c));
                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);

            List<Alert> list = new ArrayList<>();
            list.addAll(alerts);

            for (int r = 0; r < getRowCount(); r++) {

                for (int c = 0; c < getColumnCount(); c++) {
                    // String.valueOf turns a null cell, such as an unmapped group, into the text
                    // "null"; a Date cell is written in Date.toString format.
                    String value = String.valueOf(getValueAt(r, c));
                    // A value containing a comma is wrapped in double quotes so it stays in one
                    // CSV column.
                    if (value.contains(",")) {
                        String newValue = "\"" + value + "\"";
                        value = newValue;
                    }
                    writer.write(value);
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
            // Closing the writer first flushes its buffered characters into the stream before the
            // stream itself is closed.
            writer.close();
            out.close();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public String getToolTipText(int index) {
        // Returning null means no cell in this table shows a tooltip.
        return null;
    }
}
