// Stand-in for JIDE's com.jidesoft.list.SortableListModel (commercial JIDE Grids, not served by Maven
// Central): a layer over a list model that, once sort() is called, shows the elements in ascending
// order (by the set comparator, else by JIDE Common's ObjectComparatorManager) and keeps them sorted
// as the wrapped model changes.
package com.jidesoft.list;

import com.jidesoft.comparator.ObjectComparatorManager;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import java.util.Arrays;
import java.util.Comparator;

public class SortableListModel extends AbstractListModel<Object> {

    private final ListModel<?> actualModel;
    private Comparator comparator;
    private boolean sorted;
    private Integer[] indexes = new Integer[0];

    public SortableListModel(ListModel<?> actualModel) {
        this.actualModel = actualModel;
        actualModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                update();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                update();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                update();
            }
        });
        update();
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    /** Sorts the elements now and from then on. */
    public void sort() {
        sorted = true;
        update();
    }

    @SuppressWarnings("unchecked")
    private void update() {
        int old = indexes.length;
        indexes = new Integer[actualModel.getSize()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        if (sorted) {
            Comparator<Object> order = comparator != null ? comparator : ObjectComparatorManager::compare;
            Arrays.sort(indexes, (a, b) -> {
                Object x = actualModel.getElementAt(a);
                Object y = actualModel.getElementAt(b);
                return x == null || y == null ? (x == y ? 0 : x == null ? -1 : 1) : order.compare(x, y);
            });
        }
        int max = Math.max(old, indexes.length);
        if (max > 0) {
            fireContentsChanged(this, 0, max - 1);
        }
    }

    /** The index in the wrapped model of a shown element. */
    public int getActualIndexAt(int index) {
        return indexes[index];
    }

    @Override
    public int getSize() {
        return indexes.length;
    }

    @Override
    public Object getElementAt(int index) {
        return actualModel.getElementAt(indexes[index]);
    }
}
