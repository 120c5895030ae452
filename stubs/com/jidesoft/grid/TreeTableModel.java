// Stand-in for JIDE Grids' TreeTableModel (commercial, not served by Maven Central): a table model
// whose rows are a tree of Row objects under a hidden root; it shows the rows whose ancestors are
// all expanded, in depth-first order, and refreshes itself when rows are added, removed or toggled.
package com.jidesoft.grid;

import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TreeTableModel<T extends Row> extends AbstractTableModel
        implements MultiTableModel, ContextSensitiveTableModel {

    private final Root root = new Root(this);
    private final List<T> rows = new ArrayList<>();
    private int quiet;

    public TreeTableModel() {
    }

    public TreeTableModel(List<? extends T> rows) {
        setOriginalRows(rows);
    }

    /** The model whose hidden root is an ancestor of the node, or null if the node is in no model. */
    static TreeTableModel<?> modelOf(Node node) {
        Node top = node;
        while (top != null && top.getParent() != null) {
            top = top.getParent();
        }
        return top instanceof Root ? ((Root) top).model : null;
    }

    public Expandable getRoot() {
        return root;
    }

    @SuppressWarnings("unchecked")
    public List<T> getOriginalRows() {
        List<?> children = root.getChildren();
        return (List<T>) children;
    }

    public void setOriginalRows(List<? extends T> originalRows) {
        List<?> oldRows = root.getChildren();
        for (Object old : oldRows) {
            ((Node) old).setParent(null);
        }
        root.setChildren(originalRows);
    }

    /** The rows shown now, in display order. */
    public List<T> getRows() {
        return Collections.unmodifiableList(rows);
    }

    public T getRowAt(int rowIndex) {
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public int getRowIndex(Row row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    /** Adds a top-level row and returns where it shows. */
    public int addRow(T row) {
        root.addChild(row);
        return getRowIndex(row);
    }

    /**
     * Adds a row where the row shown at rowIndex is: before it under the same parent when asSibling,
     * else as its first child. An index past the shown rows adds a top-level row at the end.
     */
    public int addRow(int rowIndex, T row, boolean asSibling) {
        T anchor = getRowAt(rowIndex);
        if (anchor == null) {
            return addRow(row);
        }
        if (asSibling) {
            Expandable parent = anchor.getParent();
            List<?> siblings = parent.getChildren();
            parent.addChild(siblings.indexOf(anchor), row);
        } else if (anchor instanceof Expandable) {
            ((Expandable) anchor).addChild(0, row);
        } else {
            throw new IllegalArgumentException("the row at " + rowIndex + " cannot have children");
        }
        return getRowIndex(row);
    }

    public void removeRow(T row) {
        Expandable parent = row.getParent();
        if (parent != null) {
            parent.removeChild(row);
        }
    }

    public void removeRow(int rowIndex) {
        T row = getRowAt(rowIndex);
        if (row != null) {
            removeRow(row);
        }
    }

    public void expandRow(T row, boolean expand) {
        if (row instanceof Expandable) {
            ((Expandable) row).setExpanded(expand);
        }
    }

    public void expandAll() {
        quiet++;
        try {
            expandBelow(root);
        } finally {
            quiet--;
        }
        refresh();
    }

    /** Expands or collapses the given rows with one refresh at the end. */
    void setExpanded(List<? extends Expandable> nodes, boolean expand) {
        quiet++;
        try {
            for (Expandable node : nodes) {
                node.setExpanded(expand);
            }
        } finally {
            quiet--;
        }
        refresh();
    }

    private void expandBelow(Expandable parent) {
        List<?> children = parent.getChildren();
        for (Object child : children) {
            if (child instanceof Expandable) {
                Expandable node = (Expandable) child;
                if (node.hasChildren()) {
                    node.setExpanded(true);
                }
                expandBelow(node);
            }
        }
    }

    /** Recomputes the shown rows from the tree and tells the listeners. */
    public void refresh() {
        if (quiet > 0) {
            return;
        }
        rows.clear();
        collect(root);
        fireTableDataChanged();
    }

    @SuppressWarnings("unchecked")
    private void collect(Expandable parent) {
        List<?> children = parent.getChildren();
        for (Object child : children) {
            rows.add((T) child);
            if (child instanceof Expandable && ((Expandable) child).isExpanded()) {
                collect((Expandable) child);
            }
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        return row == null ? null : row.getValueAt(columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        if (row != null) {
            row.setValueAt(value, columnIndex);
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        return row != null && row.isCellEditable(columnIndex);
    }

    @Override
    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        T row = getRowAt(rowIndex);
        Class<?> type = row == null ? null : row.getCellClassAt(columnIndex);
        return type != null ? type : getColumnClass(columnIndex);
    }

    @Override
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        return EditorContext.DEFAULT_CONTEXT;
    }

    @Override
    public int getColumnType(int columnIndex) {
        return REGULAR_COLUMN;
    }

    @Override
    public int getTableIndex(int columnIndex) {
        return 0;
    }

    /** The hidden, always expanded parent of the top-level rows. */
    private static final class Root extends DefaultExpandableRow {
        private final TreeTableModel<?> model;

        Root(TreeTableModel<?> model) {
            this.model = model;
        }

        @Override
        public boolean isExpanded() {
            return true;
        }
    }
}
