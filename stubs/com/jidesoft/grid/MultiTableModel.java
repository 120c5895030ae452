// Stand-in for JIDE Grids' MultiTableModel (commercial, not served by Maven Central): a table model
// whose columns TableScrollPane splits into a row header table, the main table and a footer table.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface MultiTableModel extends TableModel {

    int REGULAR_COLUMN = 0;
    int HEADER_COLUMN = 1;
    int FOOTER_COLUMN = 2;

    /** One of REGULAR_COLUMN, HEADER_COLUMN or FOOTER_COLUMN. */
    int getColumnType(int columnIndex);

    /** Which main table the column goes to when there are several; 0 for the first. */
    int getTableIndex(int columnIndex);
}
