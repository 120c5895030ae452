// Stand-in for JIDE's com.jidesoft.list.DualListModel (commercial JIDE Grids, not served by Maven
// Central): the elements of a DualList and which of them are selected (shown in the right list).
package com.jidesoft.list;

import javax.swing.ListModel;
import javax.swing.event.ListSelectionListener;

public interface DualListModel extends ListModel<Object> {

    void addSelectionInterval(int index0, int index1);

    void removeSelectionInterval(int index0, int index1);

    void clearSelection();

    boolean isSelectedIndex(int index);

    int[] getSelectedIndices();

    void addListSelectionListener(ListSelectionListener listener);

    void removeListSelectionListener(ListSelectionListener listener);
}
