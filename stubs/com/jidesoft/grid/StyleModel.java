// Stand-in for JIDE Grids' StyleModel (commercial, not served by Maven Central): a table model that
// gives CellStyleTable a CellStyle per cell while its cell styles are on.
package com.jidesoft.grid;

public interface StyleModel {

    CellStyle getCellStyleAt(int rowIndex, int columnIndex);

    boolean isCellStyleOn();
}
