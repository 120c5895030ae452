// Stand-in for JIDE Grids' NestedTableHeader (commercial, not served by Maven Central): a table
// header that draws TableColumnGroup titles in rows above the column titles, each spanning the
// shown columns of its group.
package com.jidesoft.grid;

import javax.swing.CellRendererPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Each column's group path comes from the first added group giving a non-empty one. Height is one
 * row per level of the deepest path plus one, each row as tall as the tallest title, at least 16
 * pixels. Painting goes left to right, drawing each group once, at its depth, from its first
 * column across later members, then each column title down to the bottom.
 */
public class NestedTableHeader extends JTableHeader {

    private final List<TableColumnGroup> groups = new ArrayList<>();
    private final CellRendererPane rendererPane = new CellRendererPane();

    public NestedTableHeader(TableColumnModel model) {
        super(model);
        add(rendererPane);
    }

    public void addColumnGroup(TableColumnGroup group) {
        groups.add(group);
        revalidate();
        repaint();
    }

    private List<TableColumnGroup> pathTo(TableColumn column) {
        for (TableColumnGroup group : groups) {
            List<TableColumnGroup> path = group.pathTo(column);
            if (!path.isEmpty()) {
                return path;
            }
        }
        return new ArrayList<>();
    }

    private int levels() {
        int levels = 0;
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            levels = Math.max(levels, pathTo(getColumnModel().getColumn(i)).size());
        }
        return levels;
    }

    private int rowHeight() {
        int height = 0;
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            height = Math.max(height, renderer(getColumnModel().getColumn(i).getHeaderValue(), i).getPreferredSize().height);
        }
        return Math.max(height, 16);
    }

    private Component renderer(Object value, int column) {
        TableColumn tableColumn = column >= 0 ? getColumnModel().getColumn(column) : null;
        TableCellRenderer renderer = tableColumn != null && tableColumn.getHeaderRenderer() != null
                ? tableColumn.getHeaderRenderer() : getDefaultRenderer();
        return renderer.getTableCellRendererComponent(getTable(), value, false, false, -1, column);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        size.height = rowHeight() * (levels() + 1);
        return size;
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (groups.isEmpty()) {
            super.paintComponent(g);
            return;
        }
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        int rowHeight = rowHeight();
        int levels = levels();
        Set<TableColumnGroup> painted = new LinkedHashSet<>();
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            TableColumn column = getColumnModel().getColumn(i);
            Rectangle cell = getHeaderRect(i);
            List<TableColumnGroup> path = pathTo(column);
            for (int level = 0; level < path.size(); level++) {
                TableColumnGroup group = path.get(level);
                if (painted.add(group)) {
                    Rectangle span = groupRect(group, i);
                    rendererPane.paintComponent(g, renderer(group.getName(), -1), this, span.x, level * rowHeight, span.width, rowHeight, true);
                }
            }
            int top = path.size() * rowHeight;
            rendererPane.paintComponent(g, renderer(column.getHeaderValue(), i), this, cell.x, top, cell.width, (levels + 1) * rowHeight - top, true);
        }
    }

    /** The x range of the group's shown columns, starting at the first one. */
    private Rectangle groupRect(TableColumnGroup group, int firstColumn) {
        Rectangle rect = getHeaderRect(firstColumn);
        List<TableColumn> members = group.getColumns();
        for (int i = firstColumn + 1; i < getColumnModel().getColumnCount(); i++) {
            if (members.contains(getColumnModel().getColumn(i))) {
                rect = rect.union(getHeaderRect(i));
            }
        }
        return rect;
    }
}
