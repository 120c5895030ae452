// Stand-in for JIDE Grids' TableStyleProvider (commercial, not served by Maven Central): gives a
// CellStyleTable a style per cell from the table's point of view (for example row stripes).
package com.jidesoft.grid;

import javax.swing.JTable;

public interface TableStyleProvider {

    CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex);
}
