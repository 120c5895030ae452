// Stand-in for JIDE Grids' TreeTable (commercial, not served by Maven Central): a SortableTable that
// shows the rows of a TreeTableModel (sorted within their parents by a SortableTreeTableModel). Its
// expandable column draws indentation, tree lines and expand/collapse handles; clicking a handle (or
// double clicking the cell) toggles the row, and the selection stays on its rows across toggles.
package com.jidesoft.grid;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TreeTable extends SortableTable {

    private final EventListenerList treeListeners = new EventListenerList();
    private final TreeTableCellRenderer treeCellRenderer = new TreeTableCellRenderer();
    private int expandableColumn;
    private boolean showTreeLines = true;
    private boolean showsRootHandles = true;
    private boolean doubleClickEnabled = true;
    private boolean selectRowWhenToggling = true;
    private boolean expandAllAllowed = true;
    private boolean exportCollapsedRowsToExcel;
    private boolean expandIconVisible = true;

    public TreeTable() {
        super();
        installKeys();
    }

    public TreeTable(TableModel model) {
        super(model);
        installKeys();
    }

    private void installKeys() {
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0), "expandAllBelow");
        getActionMap().put("expandAllBelow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Row row = getRowAt(getSelectedRow());
                if (expandAllAllowed && row instanceof Expandable) {
                    List<Expandable> subtree = new ArrayList<>();
                    collectExpandables((Expandable) row, subtree);
                    expandRows(subtree, true);
                }
            }
        });
    }

    @Override
    protected ISortableTableModel createSortableTableModel(TableModel model) {
        if (TableModelWrapperUtils.getActualTableModel(model, TreeTableModel.class) != null) {
            return new SortableTreeTableModel<>(model);
        }
        return super.createSortableTableModel(model);
    }

    private TreeTableModel<?> treeModel() {
        return (TreeTableModel<?>) TableModelWrapperUtils.getActualTableModel(getModel(), TreeTableModel.class);
    }

    /** How deep a row sits: 0 for top-level rows. */
    static int levelOf(Node row) {
        int level = 0;
        for (Expandable parent = row.getParent(); parent != null && parent.getParent() != null; parent = parent.getParent()) {
            level++;
        }
        return level;
    }

    public Row getRowAt(int row) {
        return row < 0 ? null : TableModelWrapperUtils.getTreeRowAt(getModel(), row);
    }

    public int getRowIndex(Row row) {
        TreeTableModel<?> model = treeModel();
        int index = model == null ? -1 : model.getRowIndex(row);
        return index < 0 ? -1 : TableModelWrapperUtils.getRowAt(getModel(), index);
    }

    public void setSelectedRow(Row row) {
        int index = row == null ? -1 : getRowIndex(row);
        if (index < 0) {
            clearSelection();
        } else {
            setRowSelectionInterval(index, index);
            scrollRowToVisible(index);
        }
    }

    public int getExpandableColumn() {
        return expandableColumn;
    }

    public void setExpandableColumn(int expandableColumn) {
        this.expandableColumn = expandableColumn;
        repaint();
    }

    public int getIndent() {
        Icon icon = UIManager.getIcon("Tree.expandedIcon");
        return Math.max(12, (icon == null ? 9 : icon.getIconWidth()) + 7);
    }

    public boolean isShowTreeLines() {
        return showTreeLines;
    }

    public void setShowTreeLines(boolean showTreeLines) {
        this.showTreeLines = showTreeLines;
        repaint();
    }

    public boolean isShowsRootHandles() {
        return showsRootHandles;
    }

    public void setShowsRootHandles(boolean showsRootHandles) {
        this.showsRootHandles = showsRootHandles;
        repaint();
    }

    public boolean isExpandIconVisible() {
        return expandIconVisible;
    }

    /** Shows or hides the expand/collapse handles; hidden handles cannot be clicked. */
    public void setExpandIconVisible(boolean expandIconVisible) {
        this.expandIconVisible = expandIconVisible;
        repaint();
    }

    public void setDoubleClickEnabled(boolean doubleClickEnabled) {
        this.doubleClickEnabled = doubleClickEnabled;
    }

    public void setSelectRowWhenToggling(boolean selectRowWhenToggling) {
        this.selectRowWhenToggling = selectRowWhenToggling;
    }

    /** Whether the '*' key expands everything under the selected row. */
    public void setExpandAllAllowed(boolean expandAllAllowed) {
        this.expandAllAllowed = expandAllAllowed;
    }

    public boolean isExportCollapsedRowsToExcel() {
        return exportCollapsedRowsToExcel;
    }

    /** Whether exports (CsvTableScrollPaneUtils) include the rows hidden under collapsed rows. */
    public void setExportCollapsedRowsToExcel(boolean exportCollapsedRowsToExcel) {
        this.exportCollapsedRowsToExcel = exportCollapsedRowsToExcel;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        TableCellRenderer renderer = super.getCellRenderer(row, column);
        if (column != expandableColumn) {
            return renderer;
        }
        treeCellRenderer.setActualCellRenderer(renderer);
        return treeCellRenderer;
    }

    /** The part of a cell left for the value, after the tree handle in the expandable column. */
    public Rectangle getEditorCellRect(int row, int column) {
        Rectangle rect = getCellRect(row, column, false);
        Row node = getRowAt(row);
        if (column == expandableColumn && node != null) {
            int leading = (showsRootHandles ? levelOf(node) + 1 : levelOf(node)) * getIndent();
            rect.x += leading;
            rect.width = Math.max(0, rect.width - leading);
        }
        return rect;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        int row = rowAtPoint(e.getPoint());
        int column = columnAtPoint(e.getPoint());
        Row node = getRowAt(row);
        if (column == expandableColumn && node instanceof Expandable && ((Expandable) node).isExpandable() && e.getButton() == MouseEvent.BUTTON1) {
            Rectangle cell = getCellRect(row, column, false);
            int leading = getEditorCellRect(row, column).x;
            boolean onHandle = e.getX() >= leading - getIndent() && e.getX() < leading && e.getX() >= cell.x;
            if (e.getID() == MouseEvent.MOUSE_PRESSED && onHandle && expandIconVisible) {
                toggle((Expandable) node, !((Expandable) node).isExpanded());
                if (!selectRowWhenToggling) {
                    e.consume();
                }
            } else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2 && doubleClickEnabled && !onHandle && !isEditing()) {
                toggle((Expandable) node, !((Expandable) node).isExpanded());
            }
        }
        super.processMouseEvent(e);
    }

    public void expandRow(int row, boolean expand) {
        Row node = getRowAt(row);
        if (node instanceof Expandable) {
            toggle((Expandable) node, expand);
        }
    }

    public void expandAll() {
        List<Expandable> all = new ArrayList<>();
        if (treeModel() != null) {
            collectExpandables(treeModel().getRoot(), all);
        }
        expandRows(all, true);
    }

    public void collapseAll() {
        List<Expandable> all = new ArrayList<>();
        if (treeModel() != null) {
            collectExpandables(treeModel().getRoot(), all);
        }
        expandRows(all, false);
    }

    public void expandFirstLevel() {
        List<Expandable> top = new ArrayList<>();
        if (treeModel() != null) {
            List<?> rows = treeModel().getRoot().getChildren();
            for (Object row : rows) {
                if (row instanceof Expandable) {
                    top.add((Expandable) row);
                }
            }
        }
        expandRows(top, true);
    }

    /** Opens every shown row that is closed, showing one more level. */
    public void expandNextLevel() {
        List<Expandable> closed = new ArrayList<>();
        for (int i = 0; i < getRowCount(); i++) {
            Row row = getRowAt(i);
            if (row instanceof Expandable && ((Expandable) row).hasChildren() && !((Expandable) row).isExpanded()) {
                closed.add((Expandable) row);
            }
        }
        expandRows(closed, true);
    }

    private static void collectExpandables(Expandable parent, List<Expandable> into) {
        List<?> children = parent.getChildren();
        for (Object child : children) {
            if (child instanceof Expandable) {
                into.add((Expandable) child);
                collectExpandables((Expandable) child, into);
            }
        }
    }

    private void expandRows(List<Expandable> rows, boolean expand) {
        TreeTableModel<?> model = treeModel();
        if (model != null) {
            keepingSelection(() -> model.setExpanded(rows, expand));
        }
    }

    private void toggle(Expandable node, boolean expand) {
        if (node.isExpanded() == expand) {
            return;
        }
        TreeExpansionEvent event = new TreeExpansionEvent(this, pathOf(node));
        try {
            for (TreeWillExpandListener listener : treeListeners.getListeners(TreeWillExpandListener.class)) {
                if (expand) {
                    listener.treeWillExpand(event);
                } else {
                    listener.treeWillCollapse(event);
                }
            }
        } catch (ExpandVetoException vetoed) {
            return;
        }
        keepingSelection(() -> node.setExpanded(expand));
        for (TreeExpansionListener listener : treeListeners.getListeners(TreeExpansionListener.class)) {
            if (expand) {
                listener.treeExpanded(event);
            } else {
                listener.treeCollapsed(event);
            }
        }
    }

    private static TreePath pathOf(Node node) {
        LinkedList<Object> path = new LinkedList<>();
        for (Node current = node; current != null && current.getParent() != null; current = current.getParent()) {
            path.addFirst(current);
        }
        return new TreePath(path.toArray());
    }

    private void keepingSelection(Runnable change) {
        List<Row> selected = new ArrayList<>();
        for (int row : getSelectedRows()) {
            selected.add(getRowAt(row));
        }
        change.run();
        for (Row row : selected) {
            int index = getRowIndex(row);
            if (index >= 0) {
                addRowSelectionInterval(index, index);
            }
        }
    }

    public void addTreeExpansionListener(TreeExpansionListener listener) {
        treeListeners.add(TreeExpansionListener.class, listener);
    }

    public void addTreeWillExpandListener(TreeWillExpandListener listener) {
        treeListeners.add(TreeWillExpandListener.class, listener);
    }
}
