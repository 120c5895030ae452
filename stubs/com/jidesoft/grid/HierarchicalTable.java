// Stand-in for JIDE Grids' HierarchicalTable (commercial, not served by Maven Central): a JideTable
// whose rows, when opened (expandRow or a double click), grow to show below them a child component
// built by its HierarchicalTableComponentFactory from the HierarchicalTableModel's child value.
package com.jidesoft.grid;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HierarchicalTable extends JideTable {

    private HierarchicalTableComponentFactory componentFactory;
    private boolean singleExpansion;
    private Map<Integer, Component> children;
    private Map<Integer, Integer> baseHeights;

    public HierarchicalTable(TableModel model) {
        super(model);
        children = new HashMap<>();
        baseHeights = new HashMap<>();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0) {
                    if (isExpanded(row)) {
                        collapseRow(row);
                    } else {
                        expandRow(row);
                    }
                }
            }
        });
    }

    public void setComponentFactory(HierarchicalTableComponentFactory componentFactory) {
        this.componentFactory = componentFactory;
    }

    /** When set, opening a row closes the row opened before. */
    public void setSingleExpansion(boolean singleExpansion) {
        this.singleExpansion = singleExpansion;
    }

    public boolean isExpanded(int row) {
        return children.containsKey(row);
    }

    public void expandRow(int row) {
        TableModel model = getModel();
        if (isExpanded(row) || componentFactory == null || !(model instanceof HierarchicalTableModel)
                || row < 0 || row >= getRowCount()) {
            return;
        }
        HierarchicalTableModel hierarchical = (HierarchicalTableModel) model;
        if (!hierarchical.isExpandable(row) || !hierarchical.hasChild(row)) {
            return;
        }
        if (singleExpansion) {
            for (int open : new ArrayList<>(children.keySet())) {
                collapseRow(open);
            }
        }
        Component child = componentFactory.createChildComponent(this, hierarchical.getChildValueAt(row), row);
        if (child != null) {
            int base = getRowHeight(row);
            children.put(row, child);
            add(child);
            setRowHeight(row, base);
            revalidate();
        }
    }

    public void collapseRow(int row) {
        Component child = children.remove(row);
        if (child != null) {
            remove(child);
            Integer base = baseHeights.remove(row);
            setRowHeight(row, base != null ? base : getRowHeight());
            componentFactory.destroyChildComponent(this, child, row);
            revalidate();
            repaint();
        }
    }

    /** The height asked for is that of the row's cells; an opened row adds its child's height. */
    @Override
    public void setRowHeight(int row, int rowHeight) {
        Component child = children == null ? null : children.get(row);
        if (child == null) {
            super.setRowHeight(row, rowHeight);
        } else {
            baseHeights.put(row, rowHeight);
            super.setRowHeight(row, rowHeight + child.getPreferredSize().height);
        }
    }

    @Override
    public void doLayout() {
        super.doLayout();
        if (children != null) {
            for (Map.Entry<Integer, Component> entry : children.entrySet()) {
                Rectangle rect = getCellRect(entry.getKey(), 0, true);
                int base = baseHeights.getOrDefault(entry.getKey(), getRowHeight());
                entry.getValue().setBounds(0, rect.y + base, getWidth(), rect.height - base);
            }
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        if (children != null) {
            for (int open : new ArrayList<>(children.keySet())) {
                collapseRow(open);
            }
        }
        super.tableChanged(e);
    }
}
