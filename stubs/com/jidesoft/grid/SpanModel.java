// Stand-in for JIDE Grids' SpanModel (commercial, not served by Maven Central): a table model that
// merges cells; CellStyleTable draws a cell covered by a span as one cell across the span's columns.
package com.jidesoft.grid;

public interface SpanModel {

    /** The span covering the cell, or null when the cell stands alone. */
    CellSpan getCellSpanAt(int rowIndex, int columnIndex);

    boolean isCellSpanOn();
}
