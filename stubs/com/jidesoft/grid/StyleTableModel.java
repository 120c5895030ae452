// Stand-in for JIDE Grids' StyleTableModel (commercial, not served by Maven Central): a TableModel
// that is also a StyleModel.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface StyleTableModel extends TableModel, StyleModel {
}
