/*
 * Combo box model that can mark items unselectable; setSelectedItem then quietly ignores those
 * items and keeps the current selection.
 */
package com.melritix.lanet.client.ui.alerts;

import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

public class UnselectableElementsModel extends DefaultComboBoxModel {
    private final Set<Object> unselectableItems = new HashSet<>();

    public void setUnselectable(Object item) {
        unselectableItems.add(item);
    }

    public void setSelectable(Object item) {
        unselectableItems.remove(item);
    }

    public boolean isSelectable(Object item) {
        return !unselectableItems.contains(item);
    }

    @Override
    public void setSelectedItem(Object item) {
        // Membership uses the items' equals and hashCode through the HashSet.
        if (isSelectable(item)) {
            super.setSelectedItem(item);
        }
    }
}
