// Stand-in for JIDE Grids' IconCellRenderer (commercial, not served by Maven Central): shows an Icon
// cell as the icon, centred, without text.
package com.jidesoft.grid;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import java.awt.Component;

public class IconCellRenderer extends DefaultTableCellRenderer {

    public IconCellRenderer() {
        setHorizontalAlignment(CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        setIcon(value instanceof Icon ? (Icon) value : null);
        setText(value instanceof Icon || value == null ? "" : value.toString());
        return this;
    }
}
