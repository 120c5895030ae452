/*
 * Renders numeric flow-field values as whole thousands, optionally with locale grouping and a
 * units suffix. Other value types fall back to default table rendering.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class FFBandwidthCellRenderer extends DefaultTableCellRenderer {

  /**
   * When set, the scaled number is formatted with the default locale's grouping separators.
   */
  private boolean useCommas;
  private String units;

  public FFBandwidthCellRenderer(boolean useCommas) {
    this(useCommas, null, true);
  }

  public FFBandwidthCellRenderer(boolean useCommas, boolean alignLeft) {
    this(useCommas, null, alignLeft);
  }

  public FFBandwidthCellRenderer(boolean useCommas, String units) {
    this(useCommas, units, true);
  }

  public FFBandwidthCellRenderer(boolean useCommas, String units, boolean alignLeft) {
    this.useCommas = useCommas;
    this.units = units;

    // Only right alignment is set explicitly; otherwise the label keeps DefaultTableCellRenderer's
    // default alignment.
    if (!alignLeft) {
      setHorizontalAlignment(SwingConstants.RIGHT);
    }
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    if (isSelected) {
      setForeground(table.getSelectionForeground());
      super.setBackground(table.getSelectionBackground());
    } else {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }

    if (null == value) {
      setText("-");
      return this;
    } else if (value instanceof FlexFlowFieldValue) {
      FlexFlowFieldValue<?, ?> ffValue = (FlexFlowFieldValue<?, ?>) value;
      Object rawValue = ffValue.getRawValue();

      if (rawValue instanceof Number) {
        StringBuilder sb = new StringBuilder();
        long longValue = ((Number) rawValue).longValue();
        // Negative values show empty text, zero shows "0", and 1 to 999 show "<1" so that small
        // non-zero amounts never appear as 0.
        if (longValue < 0) {
          setText("");
        } else if (longValue == 0) {
          setText("0");
        } else if (longValue > 0 && longValue < 1000) {
          setText("<1");
        } else {
          if (useCommas) {
            // Divides by 1000 and rounds half up, so 1,234,567 becomes 1235, shown as "1,235" with
            // commas in an English locale. A space and the units follow when units are given.
            sb.append(NumberFormat.getNumberInstance().format(Math.round((float) longValue / 1000)));
          } else {
            sb.append(Math.round((float) longValue / 1000));
          }
          if (units != null) {
            sb.append(" ");
            sb.append(units);
          }

          setText(sb.toString());
        }
      } else {
        setText("-");
      }
    } else {
      // Values that are not flow fields get the parent class's plain toString rendering.
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    return this;
  }
}
