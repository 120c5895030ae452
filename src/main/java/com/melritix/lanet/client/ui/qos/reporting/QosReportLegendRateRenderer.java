/*
 * Renders the QoS legend table's rate cells as right-aligned whole numbers with no icon. It
 * colours a row orange when the legend held in model column 0 at the same row index reports drops.
 * Values that are not Double or Float, and negative values, show as "---".
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.client.ui.qos.interfce.QosBaseLegend;
import com.melritix.lanet.client.ui.qos.interfce.QosBaseLegendRow;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class QosReportLegendRateRenderer extends DefaultTableCellRenderer {
    private NumberFormat nf = NumberFormat.getInstance();

    public QosReportLegendRateRenderer() {}

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Clear the stored unselected colour so orange from an earlier row does not carry over.
        setForeground(null);
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        String rate = formatRate(value);

        Object obj = table.getModel().getValueAt(row, 0);
        // Only objects whose class is exactly QosBaseLegendRow qualify; a subclass such as
        // QosPercentileLegendRow fails this test and keeps the colour set by the superclass call.
        if (obj != null && obj.getClass() == QosBaseLegendRow.class) {
            QosBaseLegendRow legendRow = (QosBaseLegendRow) obj;
            if (legendRow.getLegend() instanceof QosBaseLegend) {
                QosBaseLegend legend = legendRow.getLegend();
                if (legend.hasDrop()) {
                    label.setForeground(Color.orange);
                } else {
                    label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                }
            }
        }

        label.setIcon(null);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setText(rate);
        return label;
    }

    public String formatRate(Object value) {
        String s = "---";
        Double d = null;
        if (value instanceof Double) {
            d = (Double) value;
        }
        if (value instanceof Float) {
            d = ((Float) value).doubleValue();
        }
        if (d != null) {
            // The shared formatter is reset to zero fraction digits on every call, so 1234.6
            // rounds to 1235 (grouped as the default locale does) and 0.4 rounds to 0, which the
            // checks below replace with "<1".
            nf.setMaximumFractionDigits(0);
            nf.setMinimumFractionDigits(0);
            s = "" + nf.format(d);
            if (d < 0) {
                s = "---";
            } else if (d.doubleValue() == 0) {
                s = "0";
            } else if (d < 1) {
                s = "<1";
            }
        }

        return s;
    }

}
