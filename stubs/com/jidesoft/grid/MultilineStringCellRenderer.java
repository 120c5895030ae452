// Stand-in for JIDE Grids' MultilineStringCellRenderer (commercial, not served by Maven Central):
// shows a String cell over several lines, wrapping at word boundaries.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public class MultilineStringCellRenderer extends JTextArea implements TableCellRenderer {

    public MultilineStringCellRenderer() {
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setText(value == null ? "" : value.toString());
        setFont(table.getFont());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }
}
