// Stand-in for JIDE Grids' TreeTableCellRenderer (commercial, not served by Maven Central): the
// renderer of a TreeTable's expandable column; it wraps the actual cell renderer's component in a
// TreeExpandablePanel indented to the row's level.
package com.jidesoft.grid;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public class TreeTableCellRenderer implements TableCellRenderer {

    private final TreeExpandablePanel panel = new TreeExpandablePanel();
    private TableCellRenderer actualCellRenderer;

    public TableCellRenderer getActualCellRenderer() {
        return actualCellRenderer;
    }

    public void setActualCellRenderer(TableCellRenderer actualCellRenderer) {
        this.actualCellRenderer = actualCellRenderer;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        TableCellRenderer actual = actualCellRenderer != null ? actualCellRenderer : table.getDefaultRenderer(table.getColumnClass(column));
        Component component = actual.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (!(table instanceof TreeTable)) {
            return component;
        }
        TreeTable treeTable = (TreeTable) table;
        Row node = treeTable.getRowAt(row);
        int level = node == null ? 0 : TreeTable.levelOf(node);
        int handles = treeTable.isShowsRootHandles() ? level + 1 : level;
        Icon handle = null;
        if (handles > 0 && treeTable.isExpandIconVisible() && node instanceof Expandable && ((Expandable) node).isExpandable()) {
            handle = UIManager.getIcon(((Expandable) node).isExpanded() ? "Tree.expandedIcon" : "Tree.collapsedIcon");
        }
        boolean[] continuing = new boolean[handles];
        Node current = node;
        for (int i = handles - 1; i >= 0 && current != null; i--) {
            continuing[i] = current.getNextSibling() != null;
            current = current.getParent();
        }
        panel.configure(component, treeTable.getIndent(), handles * treeTable.getIndent(), handle, continuing, treeTable.isShowTreeLines());
        return panel;
    }
}
