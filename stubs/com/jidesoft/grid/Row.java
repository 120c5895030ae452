// Stand-in for JIDE Grids' Row (commercial, not served by Maven Central): one row of a
// TreeTableModel, giving the cell values by column.
package com.jidesoft.grid;

public interface Row extends Node {

    Object getValueAt(int columnIndex);

    void setValueAt(Object value, int columnIndex);

    boolean isCellEditable(int columnIndex);

    Class<?> getCellClassAt(int columnIndex);
}
