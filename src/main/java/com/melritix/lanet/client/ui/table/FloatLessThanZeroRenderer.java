package com.melritix.lanet.client.ui.table;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A {@link DefaultTableCellRenderer} that implements the following formatting rules for a {@link
 * Float} value that it renders:
 *
 * <ul>
 *   <li>If the value is {@code null}, then the value is not formatted, and a {@code "--"} symbol is
 *       printed
 *   <li>If the value is negative, then an empty string is printed.
 *   <li>If the value is 0, then a {@code "0"} string is printed without any decimal places.
 *   <li>If the value is positive but less than 1, then a {@code "<1"} symbol is printed.
 *   <li>Otherwise, the value is printed without decimal places with grouping separators
 * </ul>
 */
public class FloatLessThanZeroRenderer extends DefaultTableCellRenderer {

  @Override
  public Component getTableCellRendererComponent(
      final JTable table,
      final Object value,
      final boolean isSelected,
      final boolean hasFocus,
      final int row,
      final int column) {
    // The super call runs first so that the selection colours and font apply. The alignment and
    // text are then overridden.
    final Component c =
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    ((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);

    // A non-null value that is not a Float keeps the text set by the super call.
    if (value == null) {
      ((JLabel) c).setText("--");
    } else if (value instanceof Float) {
      final Float f = (Float) value;
      ((JLabel) c).setText(formatFloat(f));
    }
    return c;
  }

  /** Formats a float value for display. */
  private String formatFloat(final Float f) {
    if (f == null) {
      return "--";
    }

    // Negative values are shown blank.
    if (f < 0f) {
      return "";
    }

    if (f == 0f) {
      return "0";
    }

    // For example, 0.4 gives "<1". NaN fails every check here and reaches the formatter.
    if (f < 1f) { // f > 0f here, since negative values and zero are already handled.
      return "<1";
    }

    // A new default-locale instance is built per call. Digits are grouped and rounded half-even,
    // so 1234.6 gives "1,235" in an English locale and 2.5 gives "2".
    final NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(0);
    nf.setMinimumFractionDigits(0);
    return "" + nf.format(f);
  }
}
