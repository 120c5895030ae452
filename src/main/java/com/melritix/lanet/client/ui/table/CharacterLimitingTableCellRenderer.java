/*
 * Renders text cells, cutting anything longer than a set number of characters. The superclass call
 * sets the colors, border and font first, and the label's text is then replaced by the possibly
 * shortened value.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CharacterLimitingTableCellRenderer extends DefaultTableCellRenderer {

   private final int maxCharacters;
   private final String nullString;

   public CharacterLimitingTableCellRenderer(int maxCharacters, String nullString) {
      ValidationUtils.checkNull(nullString);
      this.maxCharacters = maxCharacters;
      this.nullString = nullString;
   }

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      final JLabel cellRendererComponent = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The cell value must be a String or null. Null shows nullString, which is subject to the
      // same length limit.
      String text = (String) value;
      if (text==null) {
         text = nullString;
      }
      if (text.length() > maxCharacters) {
         // Keeps the first maxCharacters characters and appends four dots, so with a limit of 10 a
         // 15-character text becomes 14 characters.
         text = text.substring(0, maxCharacters) + "....";
      }
      cellRendererComponent.setText(text);
      return cellRendererComponent;
   }
}
