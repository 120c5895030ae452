// Stand-in for JIDE's com.jidesoft.tree.AbstractTreeModel (commercial JIDE Grids, not served by Maven
// Central): a TreeModel base that keeps the listeners; subclasses give the nodes.
package com.jidesoft.tree;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeModel implements TreeModel {

    private final EventListenerList listeners = new EventListenerList();

    @Override
    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(TreeModelListener.class, listener);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(TreeModelListener.class, listener);
    }

    /** The nodes hold their own values; this tells the listeners that the node at the path changed. */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        TreeModelEvent event = path.getParentPath() == null ? new TreeModelEvent(this, path)
                : new TreeModelEvent(this, path.getParentPath(), new int[]{getIndexOfChild(path.getParentPath().getLastPathComponent(), path.getLastPathComponent())},
                new Object[]{path.getLastPathComponent()});
        for (TreeModelListener listener : listeners.getListeners(TreeModelListener.class)) {
            listener.treeNodesChanged(event);
        }
    }
}
