/*
 * Shows flow IP address fields as text with compressed zeros and colors the cell, keeping the cell
 * style colors of blacklisted addresses even when the row is selected.
 * getTableCellRendererComponent sets the icon, text and tooltip first. It then calls
 * setTableCellColors, which reads the JIDE style model behind a sortable wrapper to choose between
 * the blacklist colors and the table's normal or selection colors.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class FFIpAddressCellRenderer extends DefaultTableCellRenderer {

    /**
     * The blacklist lookup runs only when the table model is a SortableTableModel wrapping a
     * StyleTableModel; any other model goes straight to the normal colors.
     */
    private void setTableCellColors(JTable table, boolean isSelected, int row, int column) {
        // Blacklisted addresses keep the colors of their cell style
        final TableModel model = table.getModel();
        if (model instanceof SortableTableModel) {
            final SortableTableModel sortableTableModel = (SortableTableModel) model;
            final TableModel actualModel = sortableTableModel.getActualModel();
            if (actualModel instanceof StyleTableModel) {
                final StyleTableModel styleTableModel = (StyleTableModel) actualModel;
                // The view row is mapped to the underlying model row, and the column is found by
                // name in the sortable model, so the right cell style is read after sorting.
                final int actualRow = sortableTableModel.getActualRowAt(row);
                final String columnName = table.getColumnName(column);
                final int actualColumn = sortableTableModel.findColumn(columnName);

                final CellStyle cellStyle = styleTableModel.getCellStyleAt(actualRow, actualColumn);

                // Only a style whose background equals the blacklist color wins; returning here
                // skips the selection colors below.
                if (cellStyle != null && cellStyle.getBackground() != null &&
                        cellStyle.getBackground().equals(NFColorConstants.BLACKLIST.getColor())) {

                    setForeground(cellStyle.getForeground());
                    setBackground(cellStyle.getBackground());

                    return;
                }
            }
        }

        if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        }
        else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        // One renderer instance paints every cell, so the icon and tooltip are cleared on each
        // call to keep values from a previous cell from showing.
        setIcon(null);

        if (value instanceof FFIpAddress) {
            FFIpAddress ffIpAddress = (FFIpAddress) value;

            IpAddress ipAddress = ffIpAddress.getObjectValue();

            // A field with no address, or any value that is not an FFIpAddress, shows "-".
            if (ipAddress != null) {
                String ipString = ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);

                setText(ipString);
                setToolTipText(null);
            } else {
                setText("-");
                setToolTipText(null);
            }
        } else {
            setText("-");
            setToolTipText(null);
        }

        setTableCellColors(table, isSelected, row, column);

        return this;
    }

}
