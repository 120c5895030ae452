// Stand-in for JIDE Grids' ValueConverter (commercial, not served by Maven Central): turns a cell
// value into what an export (CsvTableScrollPaneUtils) writes for it.
package com.jidesoft.grid;

import javax.swing.JTable;

public interface ValueConverter {

    /** rowIndex is the table's view row, columnIndex the model column. */
    Object convert(JTable table, Object value, int rowIndex, int columnIndex);
}
