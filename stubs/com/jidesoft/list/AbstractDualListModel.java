// Stand-in for JIDE's com.jidesoft.list.AbstractDualListModel (commercial JIDE Grids, not served by
// Maven Central): a list model whose selection (the elements a DualList shows on the right) is kept
// in a ListSelectionModel; subclasses give the elements.
package com.jidesoft.list;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.event.ListSelectionListener;
import java.util.stream.IntStream;

public abstract class AbstractDualListModel extends AbstractListModel<Object> implements DualListModel {

    private final DefaultListSelectionModel selection = new DefaultListSelectionModel();

    @Override
    public void addSelectionInterval(int index0, int index1) {
        selection.addSelectionInterval(index0, index1);
    }

    @Override
    public void removeSelectionInterval(int index0, int index1) {
        selection.removeSelectionInterval(index0, index1);
    }

    @Override
    public void clearSelection() {
        selection.clearSelection();
    }

    @Override
    public boolean isSelectedIndex(int index) {
        return selection.isSelectedIndex(index);
    }

    @Override
    public int[] getSelectedIndices() {
        return IntStream.range(0, getSize()).filter(selection::isSelectedIndex).toArray();
    }

    @Override
    public void addListSelectionListener(ListSelectionListener listener) {
        selection.addListSelectionListener(listener);
    }

    @Override
    public void removeListSelectionListener(ListSelectionListener listener) {
        selection.removeListSelectionListener(listener);
    }
}
