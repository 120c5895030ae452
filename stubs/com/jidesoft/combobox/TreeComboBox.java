// Stand-in for JIDE's com.jidesoft.combobox.TreeComboBox (commercial JIDE Grids, not served by Maven
// Central): a combo box whose popup is a tree; clicking a node whose path is a valid selection makes
// that TreePath the selected item.
package com.jidesoft.combobox;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class TreeComboBox extends ExComboBox {

    private TreeModel treeModel;
    private TreeCellRenderer cellRenderer;

    public TreeComboBox(TreeModel treeModel) {
        this.treeModel = treeModel;
        initComboBox();
    }

    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
        setSelectedItem(null);
    }

    /** The renderer of the nodes in the popup tree. */
    public void setCellRenderer(TreeCellRenderer cellRenderer) {
        this.cellRenderer = cellRenderer;
    }

    /** The renderer that gives the text of the selected path in the editor. */
    public void setRenderer(ListCellRenderer renderer) {
        setComboRenderer(renderer);
    }

    /** Whether a path may become the selection; any by default. */
    protected boolean isValidSelection(TreePath path) {
        return true;
    }

    @Override
    protected String convertElementToString(Object item) {
        if (item instanceof TreePath && getComboRenderer() == null) {
            return String.valueOf(((TreePath) item).getLastPathComponent());
        }
        return super.convertElementToString(item);
    }

    @Override
    public PopupPanel createPopupComponent() {
        JTree tree = new JTree(treeModel);
        if (cellRenderer != null) {
            tree.setCellRenderer(cellRenderer);
        }
        if (getSelectedItem() instanceof TreePath) {
            tree.setSelectionPath((TreePath) getSelectedItem());
            tree.scrollPathToVisible((TreePath) getSelectedItem());
        }
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null && isValidSelection(path)) {
                    setSelectedItem(path);
                }
            }
        });
        PopupPanel panel = new PopupPanel();
        JScrollPane scroll = new JScrollPane(tree);
        scroll.setPreferredSize(new java.awt.Dimension(Math.max(200, getWidth()), 250));
        panel.add(scroll, BorderLayout.CENTER);
        panel.setDefaultFocusComponent(tree);
        return panel;
    }
}
