// Stand-in for JIDE Dashboard's Dashboard (commercial, not served by Maven Central): one page of gadget
// components laid out in columns (GadgetContainers), with draggable dividers when its GadgetManager
// makes columns resizable. Written from the callers.
package com.jidesoft.dashboard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import com.jidesoft.swing.JideSplitPane;

public class Dashboard extends JPanel {

    private final List<GadgetContainer> columns = new ArrayList<>();
    private String key;
    private String title;
    private GadgetManager gadgetManager;

    public Dashboard() {
        super(new BorderLayout());
        setColumnCount(1);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The tab title: the title set, else the name, else the key. */
    public String getTitle() {
        if (title != null) {
            return title;
        }
        return getName() != null ? getName() : key;
    }

    public void setTitle(String title) {
        this.title = title;
        if (gadgetManager != null) {
            gadgetManager.dashboardRenamed(this);
        }
    }

    /** Sets the number of columns; gadget components of dropped columns move to the last column kept. */
    public void setColumnCount(int count) {
        if (count < 1) {
            throw new IllegalArgumentException("count must be at least 1: " + count);
        }
        while (columns.size() < count) {
            columns.add(new GadgetContainer());
        }
        while (columns.size() > count) {
            GadgetContainer dropped = columns.remove(columns.size() - 1);
            GadgetContainer last = columns.get(columns.size() - 1);
            for (Component c : dropped.getComponents()) {
                last.add(c);
            }
        }
        layoutColumns();
    }

    int getColumnCount() {
        return columns.size();
    }

    public GadgetContainer getGadgetContainer(int column) {
        return columns.get(column);
    }

    /** The gadget components of all columns, column by column. */
    public GadgetComponent[] getGadgetComponents() {
        List<GadgetComponent> components = new ArrayList<>();
        for (GadgetContainer column : columns) {
            for (Component c : column.getComponents()) {
                if (c instanceof GadgetComponent) {
                    components.add((GadgetComponent) c);
                }
            }
        }
        return components.toArray(new GadgetComponent[0]);
    }

    void setGadgetManager(GadgetManager manager) {
        gadgetManager = manager;
        layoutColumns();
    }

    GadgetManager getGadgetManager() {
        return gadgetManager;
    }

    private void layoutColumns() {
        removeAll();
        boolean resizable = gadgetManager != null && gadgetManager.isColumnResizable();
        if (columns.size() > 1 && resizable) {
            JideSplitPane split = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
            split.setProportionalLayout(true);
            for (GadgetContainer column : columns) {
                split.addPane(column);
            }
            add(split, BorderLayout.CENTER);
        } else {
            JPanel grid = new JPanel(new GridLayout(1, columns.size(), 8, 0));
            grid.setOpaque(false);
            for (GadgetContainer column : columns) {
                grid.add(column);
            }
            add(grid, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }
}
