/*
 * Renders a flow collector buffer status as a coloured LED icon with no text, and puts the
 * status's display name in the tooltip. The superclass call first sets colours and default text
 * from the value. This renderer then clears the icon and tooltip and, for a known status, blanks
 * the text and picks the icon: gray for DOWN, green for NORMAL, red for OVERFLOW.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferStatus;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Renders an instance of {@link FlowCollectorBufferStatus}. */
public class FlowCollectorBufferStatusTableCellRenderer extends DefaultTableCellRenderer {

  @Override
  public Component getTableCellRendererComponent(
      final JTable table,
      final Object o,
      final boolean isSelected,
      final boolean hasFocus,
      final int row,
      final int column) {
    final JLabel cellRendererComponent =
        (JLabel)
            super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);
    // One renderer component is reused for every cell, so icon and tooltip are reset first;
    // otherwise a non-status value would keep the icon or tooltip from a previously rendered cell.
    cellRendererComponent.setIcon(null);
    cellRendererComponent.setToolTipText(null);
    if (o instanceof FlowCollectorBufferStatus) {
      final FlowCollectorBufferStatus flowCollectorBufferStatus = (FlowCollectorBufferStatus) o;
      // Only status values lose their text; any other value keeps the text the superclass set.
      cellRendererComponent.setText("");
      cellRendererComponent.setToolTipText(flowCollectorBufferStatus.getDisplayName());
      switch (flowCollectorBufferStatus) {
        case DOWN:
          {
            final Icon icon =
                SDFIconsFactory.getImageIcon(
                    "/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
            cellRendererComponent.setIcon(icon);
            break;
          }
        case NORMAL:
          {
            final Icon icon =
                SDFIconsFactory.getImageIcon(
                    "/com/melritix/lanet/commons/ui/images/status_LED_green.png");
            cellRendererComponent.setIcon(icon);
            break;
          }
        case OVERFLOW:
          {
            final Icon icon =
                SDFIconsFactory.getImageIcon(
                    "/com/melritix/lanet/commons/ui/images/status_LED_red.png");
            cellRendererComponent.setIcon(icon);
            break;
          }
        // A status outside these three cases gets no icon but still has empty text and its
        // tooltip.
        default:
          {
            break;
          }
      }
    }
    return cellRendererComponent;
  }
}
