// Stand-in for JIDE's com.jidesoft.list.FilterableCheckBoxList (commercial JIDE Grids, not served by
// Maven Central): a JIDE Common CheckBoxList over a filtering list model that keeps each element's
// check mark while filtering hides and shows it again.
package com.jidesoft.list;

import com.jidesoft.swing.CheckBoxList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import java.util.HashSet;
import java.util.Set;

public class FilterableCheckBoxList extends CheckBoxList {

    private final Set<Object> checked = new HashSet<>();
    private boolean restoring;

    public FilterableCheckBoxList(ListModel model) {
        super(model);
        getCheckBoxListSelectionModel().addListSelectionListener(e -> {
            if (!restoring && !e.getValueIsAdjusting()) {
                remember();
            }
        });
        model.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                restore();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                restore();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                restore();
            }
        });
    }

    private void remember() {
        ListModel<?> model = getModel();
        for (int i = 0; i < model.getSize(); i++) {
            if (getCheckBoxListSelectionModel().isSelectedIndex(i)) {
                checked.add(model.getElementAt(i));
            } else {
                checked.remove(model.getElementAt(i));
            }
        }
    }

    private void restore() {
        restoring = true;
        try {
            ListModel<?> model = getModel();
            getCheckBoxListSelectionModel().clearSelection();
            for (int i = 0; i < model.getSize(); i++) {
                if (checked.contains(model.getElementAt(i))) {
                    getCheckBoxListSelectionModel().addSelectionInterval(i, i);
                }
            }
        } finally {
            restoring = false;
        }
    }
}
