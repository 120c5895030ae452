// Stand-in for JIDE Grids' ContextSensitiveTableModel (commercial, not served by Maven Central): a
// table model that names, per cell, the value class and the editor context that JideTable uses to
// pick editors and renderers from CellEditorManager / CellRendererManager.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface ContextSensitiveTableModel extends TableModel {

    EditorContext getEditorContextAt(int rowIndex, int columnIndex);

    Class<?> getCellClassAt(int rowIndex, int columnIndex);
}
