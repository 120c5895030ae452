// Stand-in for JIDE Grids' CellEditorFactory (commercial, not served by Maven Central): makes a new
// cell editor each time CellEditorManager hands one out.
package com.jidesoft.grid;

import javax.swing.CellEditor;

public interface CellEditorFactory {

    CellEditor create();
}
