// Stand-in for JIDE Grids' AbstractRow (commercial, not served by Maven Central): a read-only row
// with a parent link; subclasses supply getValueAt and may allow editing.
package com.jidesoft.grid;

import java.util.List;

public abstract class AbstractRow implements Row {

    private Expandable parent;

    @Override
    public Expandable getParent() {
        return parent;
    }

    @Override
    public void setParent(Expandable parent) {
        this.parent = parent;
    }

    @Override
    public Node getNextSibling() {
        return sibling(1);
    }

    @Override
    public Node getPreviousSibling() {
        return sibling(-1);
    }

    private Node sibling(int offset) {
        if (parent == null) {
            return null;
        }
        List<?> siblings = parent.getChildren();
        int position = siblings.indexOf(this);
        int index = position + offset;
        return position >= 0 && index >= 0 && index < siblings.size() ? (Node) siblings.get(index) : null;
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
        throw new UnsupportedOperationException(getClass().getName() + " is read-only");
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return false;
    }

    /** By default the column class of the model holding the row. */
    @Override
    public Class<?> getCellClassAt(int columnIndex) {
        TreeTableModel<?> model = TreeTableModel.modelOf(this);
        return model == null ? Object.class : model.getColumnClass(columnIndex);
    }

    /** Tells the tree table model holding this row that one of its cells changed. */
    public void cellUpdated(int columnIndex) {
        TreeTableModel<?> model = TreeTableModel.modelOf(this);
        if (model != null) {
            int row = model.getRowIndex(this);
            if (row >= 0) {
                model.fireTableCellUpdated(row, columnIndex);
            }
        }
    }
}
