// Stand-in for JIDE's com.jidesoft.tree.FilterableTreeModel (commercial JIDE Grids, not served by
// Maven Central): a layer over a tree model (same node objects) that, while its filters are applied,
// shows the nodes every filter accepts together with their ancestors and descendants.
package com.jidesoft.tree;

import com.jidesoft.filter.Filter;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterableTreeModel implements TreeModel {

    private final TreeModel actualModel;
    private final EventListenerList listeners = new EventListenerList();
    private final List<Filter> filters = new ArrayList<>();
    private final Map<Object, Boolean> matches = new IdentityHashMap<>();
    private final Map<Object, List<Object>> shownChildren = new IdentityHashMap<>();
    private final Set<Object> wholeSubtree = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean filtersApplied;

    public FilterableTreeModel(TreeModel actualModel) {
        this.actualModel = actualModel;
        actualModel.addTreeModelListener(new TreeModelListener() {
            @Override
            public void treeNodesChanged(TreeModelEvent e) {
                forward(e, 0);
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
                forward(e, 1);
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
                forward(e, 2);
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                forward(e, 3);
            }
        });
    }

    public TreeModel getActualModel() {
        return actualModel;
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
        if (filtersApplied) {
            refresh();
        }
    }

    public void setFiltersApplied(boolean apply) {
        filtersApplied = apply;
        refresh();
    }

    private boolean filtering() {
        return filtersApplied && !filters.isEmpty();
    }

    /** Forgets what was shown and tells the listeners the whole tree may have changed. */
    public void refresh() {
        matches.clear();
        shownChildren.clear();
        wholeSubtree.clear();
        Object root = getRoot();
        if (root != null) {
            fire(3, new TreeModelEvent(this, new TreePath(root)));
        }
    }

    private void forward(TreeModelEvent e, int kind) {
        if (filtering()) {
            refresh();
        } else {
            fire(kind, new TreeModelEvent(this, e.getTreePath(), e.getChildIndices(), e.getChildren()));
        }
    }

    private void fire(int kind, TreeModelEvent event) {
        for (TreeModelListener listener : listeners.getListeners(TreeModelListener.class)) {
            switch (kind) {
                case 0: listener.treeNodesChanged(event); break;
                case 1: listener.treeNodesInserted(event); break;
                case 2: listener.treeNodesRemoved(event); break;
                default: listener.treeStructureChanged(event);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean accepts(Object node) {
        for (Filter filter : filters) {
            if (filter.isValueFiltered(node)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the node or one of its descendants passes the filters. */
    private boolean subtreeMatches(Object node) {
        Boolean result = matches.get(node);
        if (result == null) {
            result = accepts(node);
            for (int i = 0; !result && i < actualModel.getChildCount(node); i++) {
                result = subtreeMatches(actualModel.getChild(node, i));
            }
            matches.put(node, result);
        }
        return result;
    }

    private List<Object> children(Object parent) {
        List<Object> shown = shownChildren.get(parent);
        if (shown == null) {
            shown = new ArrayList<>();
            boolean all = !filtering() || wholeSubtree.contains(parent) || (parent != getRoot() && accepts(parent));
            for (int i = 0; i < actualModel.getChildCount(parent); i++) {
                Object child = actualModel.getChild(parent, i);
                if (all || subtreeMatches(child)) {
                    shown.add(child);
                    if (all && filtering()) {
                        wholeSubtree.add(child);
                    }
                }
            }
            shownChildren.put(parent, shown);
        }
        return shown;
    }

    @Override
    public Object getRoot() {
        return actualModel.getRoot();
    }

    @Override
    public Object getChild(Object parent, int index) {
        return children(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return children(parent).size();
    }

    @Override
    public boolean isLeaf(Object node) {
        return actualModel.isLeaf(node);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        actualModel.valueForPathChanged(path, newValue);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return children(parent).indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(TreeModelListener.class, listener);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(TreeModelListener.class, listener);
    }
}
