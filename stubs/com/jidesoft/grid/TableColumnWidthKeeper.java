// Stand-in for JIDE Grids' TableColumnWidthKeeper (commercial, not served by Maven Central): keeps
// the column widths of a JideTable across the column rebuilds that model structure changes cause.
package com.jidesoft.grid;

import javax.swing.JTable;

public interface TableColumnWidthKeeper {

    void saveColumnWidths(JTable table);

    void restoreColumnWidths(JTable table);
}
