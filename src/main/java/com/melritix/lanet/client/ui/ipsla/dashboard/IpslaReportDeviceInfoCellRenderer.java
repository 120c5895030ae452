package com.melritix.lanet.client.ui.ipsla.dashboard;

import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The device column of IP SLA report tables: the device's system name, with its address as the
 * tooltip. A device with no historical information is null and shows as "Unknown".
 */
public class IpslaReportDeviceInfoCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setFont(ReportViewConstants.TABLE_FONT);
        if (value instanceof HistoricalDeviceInfo2) {
            final HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) value;
            setText(deviceInfo.getDeviceSystemName());
            setToolTipText(deviceInfo.getDeviceAddress() == null ? null : String.valueOf(deviceInfo.getDeviceAddress()));
        } else {
            setText(value == null ? "Unknown" : value.toString());
            setToolTipText(null);
        }
        return this;
    }
}
