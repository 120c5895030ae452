// Stand-in for JIDE Grids' DefaultStyleTableModel (commercial, not served by Maven Central): a
// DefaultTableModel that keeps a CellStyle per cell, set with setCellStyle.
package com.jidesoft.grid;

import javax.swing.table.DefaultTableModel;
import java.util.HashMap;
import java.util.Map;

public class DefaultStyleTableModel extends DefaultTableModel implements StyleTableModel {

    private final Map<Long, CellStyle> styles = new HashMap<>();

    public void setCellStyle(int rowIndex, int columnIndex, CellStyle style) {
        styles.put(((long) rowIndex << 32) | columnIndex, style);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        return styles.get(((long) rowIndex << 32) | columnIndex);
    }

    @Override
    public boolean isCellStyleOn() {
        return !styles.isEmpty();
    }
}
