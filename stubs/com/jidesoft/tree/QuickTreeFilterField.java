// Stand-in for JIDE's com.jidesoft.tree.QuickTreeFilterField (commercial JIDE Grids, not served by
// Maven Central): a search field over a tree model; its display model shows the nodes whose text
// matches what is typed (with their ancestors and descendants), expanded in the tree.
package com.jidesoft.tree;

import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.grid.AbstractQuickFilterField;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class QuickTreeFilterField extends AbstractQuickFilterField {

    private FilterableTreeModel displayTreeModel;
    private JTree tree;
    private final AbstractFilter<Object> filter = new AbstractFilter<Object>() {
        @Override
        public boolean isValueFiltered(Object node) {
            return !compare(node, getSearchingText());
        }
    };

    public void setTreeModel(TreeModel treeModel) {
        displayTreeModel = new FilterableTreeModel(treeModel);
        displayTreeModel.addFilter(filter);
        applyFilter();
    }

    public FilterableTreeModel getDisplayTreeModel() {
        return displayTreeModel;
    }

    public JTree getTree() {
        return tree;
    }

    /** The tree showing the display model; it is expanded to show the matches after filtering. */
    public void setTree(JTree tree) {
        this.tree = tree;
    }

    @Override
    public void applyFilter() {
        if (displayTreeModel == null) {
            return;
        }
        boolean searching = !getSearchingText().isEmpty();
        displayTreeModel.setFiltersApplied(searching);
        if (searching && tree != null && tree.getModel() == displayTreeModel) {
            TreeUtils.expandAll(tree, true);
        }
        showMatchResult();
    }

    @Override
    protected int getDisplayedCount() {
        Object root = displayTreeModel == null ? null : displayTreeModel.getRoot();
        return root == null ? 0 : displayTreeModel.getChildCount(root);
    }
}
