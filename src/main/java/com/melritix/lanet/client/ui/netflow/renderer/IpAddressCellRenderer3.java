/*
 * Renders a table cell holding an IpAddressNameWrapper as the mapped name with the address as
 * tooltip, or as the bare address when no name is mapped, and "-" for anything else; parse returns
 * comparable text for a value without painting it. When built with ClientServices, the renderer
 * checks the blacklist through IpNameUtils and paints blacklisted cells with fixed colours. When
 * built without, it instead reuses a blacklist style already set on the underlying style model.
 */
package com.melritix.lanet.client.ui.netflow.renderer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.device.NFTableColorSettings;
import com.melritix.lanet.client.ui.table.ToStringParserTableCellRenderer;
import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.melritix.lanet.commons.core.device.IpAddressNameWrapper;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpAddressCellRenderer3 extends DefaultTableCellRenderer implements ToStringParserTableCellRenderer {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ClientServices services;

    /**
     * Leaves services null, which skips the blacklist lookup and makes setTableCellColors read
     * cell styles from the table model instead.
     */
    public IpAddressCellRenderer3() {
        services = null;
    }

    public IpAddressCellRenderer3(final ClientServices services) {
        this.services = services;
    }

    /**
     * Colour precedence: a blacklist cell style when services is null, fixed blacklist colours
     * when services is set and the address is blacklisted, otherwise the table's selection or
     * normal colours.
     */
    private void setTableCellColors(JTable table, boolean isBlacklisted, boolean isSelected, int row,
            int column) {
        if (services == null) {
            TableModel model = table.getModel();
            if (model instanceof SortableTableModel) {
                SortableTableModel sortableTableModel = (SortableTableModel) model;
                TableModel actualModel = sortableTableModel.getActualModel();
                if (actualModel instanceof StyleTableModel) {
                    StyleTableModel styleTableModel = (StyleTableModel) actualModel;
                    // Sorting reorders view rows, so the row is mapped back to the model row whose
                    // style is stored; with ten rows sorted in reverse, view row 0 could be model
                    // row 9.
                    int actualRow = sortableTableModel.getActualRowAt(row);
                    String columnName = table.getColumnName(column);
                    int actualColumn = sortableTableModel.findColumn(columnName);
                    CellStyle cellStyle = styleTableModel.getCellStyleAt(actualRow, actualColumn);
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
        // This single component paints every cell, so icon, text and tooltip are reset on each
        // call.
        setIcon(null);

        boolean isBlacklisted = false;
        if (value != null && value instanceof IpAddressNameWrapper) {
            IpAddressNameWrapper ipWrapper = (IpAddressNameWrapper) value;

            if (services != null) {
                IpAddressProperties ipAddressProperties = services.getIpAddressProperties();
                // The blacklist flag is set only with services present; otherwise it stays false
                // and colours come from the model's cell style.
                isBlacklisted = IpNameUtils.isBlacklisted(ipWrapper.getIpAddress(), ipAddressProperties, services.getClientPreferences());
            }

            String ipString = ipWrapper.getIpAddress().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
            // No DNS preference is consulted here; any mapped name on the wrapper is shown in
            // place of the address.
            if (ipWrapper.hasMappedName()) {
                setText(ipWrapper.getMappedName());
                setToolTipText(ipString);
            }
            else {
                setText(ipString);
                setToolTipText(null);
            }
        }
        else {
            setText(getNullValueString());
            setToolTipText(null);
        }

        setTableCellColors(table, isBlacklisted, isSelected, row, column);
        return this;
    }

    @Override
    public String getNullValueString() {
        return "-";
    }

    @Override
    public String parse(Object value) throws Exception {
        // Gives the mapped name when present, else the wrapper formatted with COMPRESS_ZEROS, and
        // for any non-wrapper or null value the same "-" placeholder the cell shows.
        if (value != null && value instanceof IpAddressNameWrapper) {
            IpAddressNameWrapper ipWrapper = (IpAddressNameWrapper) value;
            if (ipWrapper.hasMappedName()) {
                return ipWrapper.getMappedName();
            }
            else {
                return ipWrapper.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
            }
        }
        return getNullValueString();
    }

}
