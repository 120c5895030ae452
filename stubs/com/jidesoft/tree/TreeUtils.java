// Stand-in for JIDE's com.jidesoft.tree.TreeUtils (commercial JIDE Grids, not served by Maven
// Central): expands a JTree, saves and restores its expansion state and selection, and finds nodes.
package com.jidesoft.tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.util.Collections;
import java.util.Enumeration;

public class TreeUtils {

    public static void expandAll(JTree tree) {
        expandAll(tree, true);
    }

    /** Expands (or collapses) every node below the root. */
    public static void expandAll(JTree tree, boolean expand) {
        TreeModel model = tree.getModel();
        if (model != null && model.getRoot() != null) {
            expandAll(tree, new TreePath(model.getRoot()), expand);
        }
    }

    private static void expandAll(JTree tree, TreePath path, boolean expand) {
        TreeModel model = tree.getModel();
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            expandAll(tree, path.pathByAddingChild(model.getChild(node, i)), expand);
        }
        if (expand) {
            tree.expandPath(path);
        } else if (path.getParentPath() != null || tree.isRootVisible()) {
            tree.collapsePath(path);
        }
    }

    public static Enumeration<TreePath> saveExpansionStateByTreePath(JTree tree) {
        Object root = tree.getModel() == null ? null : tree.getModel().getRoot();
        Enumeration<TreePath> expanded = root == null ? null : tree.getExpandedDescendants(new TreePath(root));
        return expanded == null ? Collections.emptyEnumeration() : Collections.enumeration(Collections.list(expanded));
    }

    public static void loadExpansionStateByTreePath(JTree tree, Enumeration<TreePath> expanded) {
        if (expanded != null) {
            while (expanded.hasMoreElements()) {
                tree.expandPath(expanded.nextElement());
            }
        }
    }

    public static TreePath[] saveSelection(JTree tree) {
        return tree.getSelectionPaths();
    }

    public static void loadSelection(JTree tree, TreePath[] selection) {
        if (selection != null) {
            tree.setSelectionPaths(selection);
        }
    }

    /** The first node (depth first) that is, or whose user object is, equal to the given object; null if none. */
    public static Object findTreeNode(JTree tree, Object value) {
        TreeModel model = tree.getModel();
        return model == null || model.getRoot() == null ? null : find(model, model.getRoot(), value);
    }

    private static Object find(TreeModel model, Object node, Object value) {
        if (node.equals(value) || (node instanceof DefaultMutableTreeNode && value != null
                && value.equals(((DefaultMutableTreeNode) node).getUserObject()))) {
            return node;
        }
        for (int i = 0; i < model.getChildCount(node); i++) {
            Object found = find(model, model.getChild(node, i), value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
