/*
 * Renders numeric rate cells right-aligned as text, either as whole numbers or as a percentage of
 * the interface speed, and colors the text orange when the row's legend reports drops. The
 * renderer reads the legend row from column 0 of the model at the same row index, and formatRate
 * turns the cell value into the shown string.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.ui.preferences.UnitType;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class QosLegendRateRenderer extends DefaultTableCellRenderer
{
    /**
     * Interface speed as text; it is parsed again on every percentage format.
     */
    private String speed;
    
    private UnitType unitType;
    
    /**
     * One formatter is shared by all calls, so each branch sets its fraction digits before
     * formatting.
     */
    private NumberFormat nf;
    
    public QosLegendRateRenderer(String interfaceSpeed, UnitType unitType) {
        super();
        nf = NumberFormat.getInstance();
        ValidationUtils.checkNull(interfaceSpeed);
        ValidationUtils.checkNull(unitType);
        
        this.speed = interfaceSpeed;
        this.unitType = unitType;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        String rate = formatRate(value);
        Object obj = table.getModel().getValueAt(row, 0);
        // Only values whose class is exactly QosBaseLegendRow are recolored; anything else keeps
        // the foreground set by the superclass.
        if (obj != null && obj.getClass() == QosBaseLegendRow.class) {
            QosBaseLegendRow<?> legendRow = (QosBaseLegendRow<?>) obj;
            if (legendRow.getLegend() instanceof QosBaseLegend) {
                QosBaseLegend legend = (QosBaseLegend) legendRow.getLegend();
                if (legend.hasDrop()) {
                    label.setForeground(Color.orange);
                } else {
                    label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                }
            }
        }
        
        // The icon is cleared because the same label is reused for every cell.
        label.setIcon(null);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setText(rate);
        return label;
    }
    
    public String formatRate(Object value) {
        String s = "---";
        
        // Only Double and Float values are formatted; anything else, null included, shows ---.
        Double d = null;
        if (value instanceof Double)
            d = (Double) value;
        if (value instanceof Float)
            d = ((Float)value).doubleValue();

        if (d != null) {
            if (unitType == UnitType.Percentage) {
                if (d == null || d < 0) {
                    return s;
                }

				try {
					float interSpeed = Float.parseFloat(speed);
					// The value is divided by speed/1000 and multiplied by 100: with speed
					// "100000" and value 25, 25 / 100 * 100 gives 25.00. Results above 100 show
					// n/a, as does a speed string that is not a number.
					d = (d / ((interSpeed) / 1000)) * 100;
					nf.setMaximumFractionDigits(2);
					nf.setMinimumFractionDigits(2);
					if (d > 100) {
						s = "n/a";
					} else {
						s = "" + nf.format(d);
					}
				} catch (NumberFormatException ex) {
					s = "n/a";
				}
            } else {
                nf.setMaximumFractionDigits(0);
                nf.setMinimumFractionDigits(0);
                s = "" + nf.format(d);
                
                // The formatted string is then overridden: negatives show ---, exactly zero shows
                // 0, and values between 0 and 1, which would otherwise round with no fraction
                // digits, show <1; 0.4 gives <1 while 1234.6 gives 1235 with locale grouping.
                if (d < 0) {
                    s = "---";
                } else if (d == 0) {
                    s = "0";
                } else if (d < 1) {
                    s = "<1";
                }
            }
        }
        
        return s;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }
}
