// Stand-in for JIDE Grids' HierarchicalTableModel (commercial, not served by Maven Central): a table
// model whose rows can open a child component (built from getChildValueAt) in a HierarchicalTable.
package com.jidesoft.grid;

public interface HierarchicalTableModel {

    boolean hasChild(int rowIndex);

    boolean isExpandable(int rowIndex);

    boolean isHierarchical(int rowIndex);

    Object getChildValueAt(int rowIndex);
}
