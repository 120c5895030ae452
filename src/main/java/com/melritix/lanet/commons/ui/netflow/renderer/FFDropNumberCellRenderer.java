/*
 * Renders flow field counts in a Swing table cell after dividing the raw number by 1000, so a raw
 * 1,499 shows as "1" and 1,500 as "2". The constructors only store the grouping flag and an
 * optional units suffix, and they switch to right alignment when left alignment is not requested.
 * Everything else happens per cell in getTableCellRendererComponent. Values that are not flow
 * field values fall back to the plain default rendering of the superclass.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPositiveIntegerValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPositiveLongValue;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class FFDropNumberCellRenderer extends DefaultTableCellRenderer {

  /**
   * When true, the scaled number is grouped with the default locale's NumberFormat; otherwise it
   * is appended as a bare long.
   */
  private boolean useCommas;
  /**
   * Appended after a single space when not null; the constructors without a units argument pass
   * null, so no suffix is shown.
   */
  private String units;

  public FFDropNumberCellRenderer(boolean useCommas) {
    this(useCommas, null, true);
  }

  public FFDropNumberCellRenderer(boolean useCommas, boolean alignLeft) {
    this(useCommas, null, alignLeft);
  }

  public FFDropNumberCellRenderer(boolean useCommas, String units) {
    this(useCommas, units, true);
  }

  public FFDropNumberCellRenderer(boolean useCommas, String units, boolean alignLeft) {
    this.useCommas = useCommas;
    this.units = units;

    if (!alignLeft) {
      setHorizontalAlignment(SwingConstants.RIGHT);
    }
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    // The selected branch calls super.setBackground because DefaultTableCellRenderer's own
    // setBackground stores the color as the unselected background, which would carry the selection
    // color into later cells rendered through the superclass fallback.
    if (isSelected) {
      setForeground(table.getSelectionForeground());
      super.setBackground(table.getSelectionBackground());
    }
    else {
      setForeground(table.getForeground());
      setBackground(table.getBackground());
    }

    if (value == null) {
      setText("-");
    } else {
      if (!(value instanceof FlexFlowFieldValue)) {
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      }

      // Positive integer and long field types whose object value is negative show an empty cell
      // instead of a number.
      if(value instanceof FFPositiveIntegerValue) {
        FFPositiveIntegerValue temp = (FFPositiveIntegerValue)value;

        final Integer tempValue = temp.getObjectValue();
        if(tempValue.intValue() < 0) {
          setText("");
          return this;
        }
      }
      if(value instanceof FFPositiveLongValue) {
        FFPositiveLongValue temp = (FFPositiveLongValue)value;

        final Long tempValue = temp.getObjectValue();
        if(tempValue.longValue() < 0) {
          setText("");
          return this;
        }
      }

      final FlexFlowFieldValue<?,?> ffValue = (FlexFlowFieldValue<?, ?>) value;
      final Object rawValue = ffValue.getRawValue();
      if (rawValue instanceof Number) {

        final StringBuilder sb = new StringBuilder();
        final long intValue = ((Number) rawValue).longValue();
        // Math.round on the quotient rounds half up, so 2,500 becomes 3. A raw value of -1000
        // gives exactly -1 in the check below and leaves the cell empty.
        final long recovertedValue = Math.round(((Number) rawValue).longValue() / 1000.0d);

        if((intValue / 1000.0f) == -1) {
          setText("");
          return this;
        }

        // Raw values from 1 to 999 would round to 0 or 1, so they show as "<1" without units; a
        // raw 0 goes to the else branch and shows "0".
        if ((intValue) > 0 && intValue < 1000) {
          setText("<1");
        }
        else {
          if(useCommas) {
            sb.append(NumberFormat.getNumberInstance().format(recovertedValue));
          } else {
            sb.append(recovertedValue);
          }
          if (units != null) {
            sb.append(" ");
            sb.append(units);
          }

          setText(sb.toString());
        }
      } else {
        // A flow field whose raw value is not a Number shows "-".
        setText("-");
      }
    }

    return this;
  }

}
