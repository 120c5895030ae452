// Stand-in for JIDE Grids' BooleanCheckBoxCellRenderer (commercial, not served by Maven Central):
// shows a Boolean cell as a centred check box in the table's colours.
package com.jidesoft.grid;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public class BooleanCheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {

    public BooleanCheckBoxCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(false);
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setSelected(Boolean.TRUE.equals(value));
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setEnabled(table.isEnabled());
        return this;
    }
}
