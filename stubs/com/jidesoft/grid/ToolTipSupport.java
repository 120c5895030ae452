// Stand-in for JIDE Grids' ToolTipSupport (commercial, not served by Maven Central): a table model
// that gives JideTable the header tooltip of each column.
package com.jidesoft.grid;

public interface ToolTipSupport {

    String getToolTipText(int columnIndex);
}
