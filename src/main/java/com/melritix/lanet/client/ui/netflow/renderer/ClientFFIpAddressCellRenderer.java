/*
 * Renders a table cell holding an FFIpAddress as text and colours it. The text is a resolved name
 * with the address, a mapped name with the address when DNS lookup is enabled in the client
 * preferences, or the bare address, and "-" for any other value or a missing address. The
 * blacklist flag worked out while building the text goes to setTableCellColors, which picks the
 * colours; without ipAddressProperties it instead reuses a blacklist style already set on the
 * underlying style model.
 */
package com.melritix.lanet.client.ui.netflow.renderer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.ui.netflow.device.NFTableColorSettings;
import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class ClientFFIpAddressCellRenderer extends DefaultTableCellRenderer {
    /**
     * Either may be null; name resolution, the DNS preference and the blacklist check run only
     * when both are set, so with either missing the cell shows the bare address and is never
     * flagged here.
     */
    private final ClientPreferences clientPreferences;
    private final IpAddressProperties ipAddressProperties;

    public ClientFFIpAddressCellRenderer(final ClientPreferences clientPreferences,
            final IpAddressProperties ipAddressProperties) {
        this.clientPreferences = clientPreferences;
        this.ipAddressProperties = ipAddressProperties;
    }

    /**
     * Three colour outcomes are tried in order: a blacklist cell style, fixed blacklist colours,
     * then the table's selection or normal colours; each earlier outcome returns before the later
     * ones are reached.
     */
    private void setTableCellColors(JTable table, boolean isBlacklisted, boolean isSelected, int row,
            int column) {
        if (ipAddressProperties == null) {
            TableModel model = table.getModel();
            if (model instanceof SortableTableModel) {
                SortableTableModel sortableTableModel = (SortableTableModel) model;
                // The view row is mapped back to the unsorted model row, and the column is found
                // by name, because cell styles are stored per model cell; after sorting, view row
                // 0 might be model row 7.
                TableModel actualModel = sortableTableModel.getActualModel();
                if (actualModel instanceof StyleTableModel) {
                    StyleTableModel styleTableModel = (StyleTableModel) actualModel;
                    int actualRow = sortableTableModel.getActualRowAt(row);
                    String columnName = table.getColumnName(column);
                    int actualColumn = sortableTableModel.findColumn(columnName);
                    CellStyle cellStyle = styleTableModel.getCellStyleAt(actualRow, actualColumn);
                    // Only a style whose background equals the blacklist colour is copied; any
                    // other style is ignored and the selection or normal colours below apply.
                    if (cellStyle != null && cellStyle.getBackground() != null
                            && cellStyle.getBackground().equals(NFColorConstants.BLACKLIST.getColor())) {
                        this.setForeground(cellStyle.getForeground());
                        this.setBackground(cellStyle.getBackground());
                        return;
                    }
                }
            }
        }
        else {
            if (isBlacklisted) {
                this.setForeground(NFTableColorSettings.BLACKLISTED_TEXT.getDefaultColor());
                this.setBackground(NFTableColorSettings.BLACKLISTED_BACKGROUND.getDefaultColor());
                return;
            }
        }

        if (isSelected) {
            this.setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        }
        else {
            this.setForeground(table.getForeground());
            this.setBackground(table.getBackground());
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        // The same component paints every cell, so icon, text, tooltip and colours are all set on
        // each call to avoid carrying over from the previous cell.
        setIcon(null);
        boolean isBlacklisted = false;
        if (value instanceof FFIpAddress) {
            FFIpAddress ffIpAddress = (FFIpAddress) value;
            IpAddress ipAddress = ffIpAddress.getObjectValue();
            if (ipAddress != null) {
                String ipString = ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
                String ipName = null;
                String mappedName = ffIpAddress.getMappedObjectValue();
                boolean useDnsLookup = false;
                if (clientPreferences != null && ipAddressProperties != null) {
                    useDnsLookup = clientPreferences.getGeneralBooleanPreference("useDnsLookup");
                    ipName = IpNameUtils.getIpName(ipAddress,
                            mappedName, true, ipAddressProperties, clientPreferences);
                }

                // A resolved name wins; the mapped name is used only when no name was resolved, it
                // is non-empty and DNS lookup is on. Example: no resolved name, mapped name "gw"
                // and DNS lookup on give the formatted pair of "gw" and the address, with the
                // address as tooltip.
                if (ipName != null) {
                    setText(IpNameUtils.formatIpNameAndAddress(ipName, ipString));
                    setToolTipText(ipString);
                }
                else {
                    if (mappedName != null && !mappedName.isEmpty() && useDnsLookup) {
                        setText(IpNameUtils.formatIpNameAndAddress(mappedName, ipString));
                        setToolTipText(ipString);
                    }
                    else {
                        setText(ipString);
                        setToolTipText(null);
                    }
                }

                if (clientPreferences != null && ipAddressProperties != null) {
                    isBlacklisted = IpNameUtils.isBlacklisted(ipAddress, ipAddressProperties, clientPreferences);
                }
            }
            else {
                setText("-");
                setToolTipText(null);
            }
        }
        else {
            setText("-");
            setToolTipText(null);
        }
        setTableCellColors(table, isBlacklisted, isSelected, row, column);
        return this;
    }

}
