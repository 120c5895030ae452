// Stand-in for JIDE Grids' AbstractExpandableRow (commercial, not served by Maven Central): a row
// with an ordered child list and an expanded flag; structural changes refresh the owning TreeTableModel.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * Every structural change and every expand toggle here refreshes the whole owning TreeTableModel,
 * unlike JIDE, whose rows report child changes to the model as row-level inserted or deleted
 * events.
 */
public abstract class AbstractExpandableRow extends AbstractRow implements ExpandableRow {

    private List<Object> children = new ArrayList<>();
    private boolean expanded;

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            treeChanged();
        }
    }

    @Override
    public boolean isExpandable() {
        return hasChildren();
    }

    @Override
    public boolean hasChildren() {
        List<?> current = getChildren();
        return current != null && !current.isEmpty();
    }

    @Override
    public int getChildrenCount() {
        List<?> current = getChildren();
        return current == null ? 0 : current.size();
    }

    @Override
    public Object getChildAt(int index) {
        List<?> current = getChildren();
        return current.get(index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ExpandableRow> List<T> getChildren() {
        return (List<T>) (List<?>) children;
    }

    @Override
    public void setChildren(List<?> newChildren) {
        children = newChildren == null ? new ArrayList<>() : new ArrayList<>(newChildren);
        for (Object child : children) {
            ((Node) child).setParent(this);
        }
        treeChanged();
    }

    @Override
    public Row addChild(Row child) {
        return addChild(getChildrenCount(), child);
    }

    @Override
    public Row addChild(int index, Row child) {
        children().add(index, child);
        child.setParent(this);
        treeChanged();
        return child;
    }

    @Override
    public void addChildren(int index, List<? extends Row> newChildren) {
        children().addAll(index, newChildren);
        for (Row child : newChildren) {
            child.setParent(this);
        }
        treeChanged();
    }

    @Override
    public boolean removeChild(Row child) {
        boolean removed = children().remove(child);
        if (removed) {
            child.setParent(null);
            treeChanged();
        }
        return removed;
    }

    /** Removes every child, detaching each from this row. */
    public void removeAllChildren() {
        List<Object> list = children();
        if (list.isEmpty()) {
            return;
        }
        for (Object child : list) {
            ((Node) child).setParent(null);
        }
        list.clear();
        treeChanged();
    }

    /** The list to change: the one a subclass's getChildren() hands out, else our own. */
    @SuppressWarnings("unchecked")
    private List<Object> children() {
        List<?> current = getChildren();
        List<Object> list = (List<Object>) current;
        return list != null ? list : children;
    }

    private void treeChanged() {
        TreeTableModel<?> model = TreeTableModel.modelOf(this);
        if (model != null) {
            model.refresh();
        }
    }
}
