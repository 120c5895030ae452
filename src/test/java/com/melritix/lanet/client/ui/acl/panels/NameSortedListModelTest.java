/*
 * Checks that adding an item to the name-sorted list model fires one intervalAdded event whose
 * range is exactly the sorted position of the new item.
 */
package com.melritix.lanet.client.ui.acl.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

class NameSortedListModelTest {

    /** A list view must hear of each added item at the index it was sorted into. */
    @Test
    void addItemTellsListenersWhereTheItemWent() {
        NameSortedListModel model = new NameSortedListModel();
        model.addItem("a");
        model.addItem("c");
        List<ListDataEvent> added = new ArrayList<>();
        model.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                added.add(e);
            }

            public void intervalRemoved(ListDataEvent e) {
            }

            public void contentsChanged(ListDataEvent e) {
            }
        });

        // With a and c already present, b sorts between them, so the event must cover index 1
        // only; index 2 would mean the model reported the append position instead of the sorted
        // one.
        model.addItem("b");

        assertEquals(1, added.size());
        assertEquals(1, added.get(0).getIndex0());
        assertEquals(1, added.get(0).getIndex1());
    }
}
