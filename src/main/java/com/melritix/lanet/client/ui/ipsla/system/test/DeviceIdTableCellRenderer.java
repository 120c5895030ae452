package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a device cell by system name or host name, as the user's device name preference says.
 * Installed as the column's editor too, it keeps the cell read-only, so the DeviceId in the cell is
 * never replaced by typed text.
 */
public class DeviceIdTableCellRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {

    private static final long serialVersionUID = 1L;

    private final ClientPreferences clientPreferences;
    private final DefaultTableCellRenderer label = new DefaultTableCellRenderer();
    private Object editedValue;

    public DeviceIdTableCellRenderer(ClientPreferences clientPreferences) {
        ValidationUtils.checkNull(clientPreferences);
        this.clientPreferences = clientPreferences;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        final Object shown = value instanceof DeviceId
                ? DeviceIdListCellRenderer.getDeviceName((DeviceId) value, clientPreferences) : value;
        return label.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
    }

    /** Device cells are never edited. */
    @Override
    public boolean isCellEditable(EventObject e) {
        return false;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        editedValue = value;
        return getTableCellRendererComponent(table, value, true, true, row, column);
    }

    /** The cell's own DeviceId, unchanged. */
    @Override
    public Object getCellEditorValue() {
        return editedValue;
    }
}
