/*
 * Wraps another table cell renderer so each rendered cell also gets a tooltip. The wrapped
 * renderer builds the component, either from the cell value or from a value derived from it. A
 * tooltip function applied to the raw cell value then sets the tooltip text on that component or,
 * for a tree expandable panel, on the renderer inside it.
 */
package com.melritix.commons.debug.tools.profiler.viewer;

import com.jidesoft.grid.TreeExpandablePanel;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

class TooltipTableCellRenderer extends DefaultTableCellRenderer {

   /**
    * The renderer.
    */
   private final TableCellRenderer renderer;

   /**
    * The tooltip extractor.
    */
   private final Function<Object, String> extractTooltip;

   /**
    * The extractor of the underlying value passed to renderer.getTableCellRendererComponent()
    */
   private final Function<Object, Object> extractDelegateValue;


   public TooltipTableCellRenderer(TableCellRenderer renderer, Function<Object, String> extractTooltip) {
      this(renderer, extractTooltip, null);
   }

   public TooltipTableCellRenderer(TableCellRenderer renderer,
                                   Function<Object, String> extractTooltip,
                                   Function<Object, Object> extractDelegateValue)
   {
      ValidationUtils.checkNull(renderer);
      ValidationUtils.checkNull(extractTooltip);
      this.renderer = renderer;
      this.extractTooltip = extractTooltip;
      // A null delegate-value extractor is allowed and means the cell value reaches the wrapped
      // renderer unchanged.
      this.extractDelegateValue = extractDelegateValue;
   }

   @Override
   public Component getTableCellRendererComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row,
                                                 int column)
   {
      Object delegateValue = (extractDelegateValue != null ? extractDelegateValue.apply(value) : value);
      Component component = renderer.getTableCellRendererComponent(table, delegateValue, isSelected, hasFocus, row, column);

      // The tooltip is computed from the original cell value, not from the delegate value, so the
      // tooltip function always sees what the table passed in.
      String tooltip = extractTooltip.apply(value);
      // A null tooltip skips setting altogether, so the component keeps whatever tooltip text it
      // already carried.
      if (tooltip != null) {
         if (component instanceof JComponent) {
            ((JComponent) component).setToolTipText(tooltip);
         } else if (component instanceof TreeExpandablePanel) {
            TreeExpandablePanel tep = (TreeExpandablePanel) component;
            // The panel holds the real renderer component, so the tooltip goes there; nothing is
            // set if that inner component is not a JComponent.
            Component actual = tep.getActualRenderer();

            if (actual instanceof JComponent) {
               ((JComponent) actual).setToolTipText(tooltip);
            }
         }
      }

      return component;
   }

}
