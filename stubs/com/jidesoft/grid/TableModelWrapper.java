// Stand-in for JIDE Grids' TableModelWrapper (commercial, not served by Maven Central): a table
// model layered over another one (sorting, filtering), which it exposes.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper {

    TableModel getActualModel();
}
