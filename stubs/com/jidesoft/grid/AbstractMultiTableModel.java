// Stand-in for JIDE Grids' AbstractMultiTableModel (commercial, not served by Maven Central): the
// AbstractTableModel base for MultiTableModel implementations; subclasses give the column types.
package com.jidesoft.grid;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractMultiTableModel extends AbstractTableModel implements MultiTableModel {
}
