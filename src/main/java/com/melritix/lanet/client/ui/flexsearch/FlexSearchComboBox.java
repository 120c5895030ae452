/*
 * Editable combo box that lists saved searches, with a FlexSearchComboBoxEditor around the search
 * text field as its editor. It registers with FlexSearchHistoryManager and rebuilds its items on
 * each history update. It hides its own dropdown whenever the hints popup is about to appear, so
 * the two popups never overlap.
 */
package com.melritix.lanet.client.ui.flexsearch;

import com.jidesoft.swing.JideComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class FlexSearchComboBox extends JideComboBox implements FlexSearchHistoryListener, PopupMenuListener {

    private final FlexSearchTextField flexSearchTextField;

    private final FlexSearchComboBoxEditor editor;
    private List<String> searchHistory;

    private boolean updatingHistory = false;

    public FlexSearchComboBox(FlexSearchTextField flexSearchTextField, List<String> searchHistory) {
        this.flexSearchTextField = flexSearchTextField;
        this.searchHistory = searchHistory;

        setEditable(true);

        editor = new FlexSearchComboBoxEditor(this.flexSearchTextField);
        setEditor(editor);

        this.flexSearchTextField.addHintPopupListener(this);

        // Inserting each entry at index 0 reverses the order, so the last entry from getHistory
        // ends up at the top.
        for (String history : FlexSearchHistoryManager.getHistory()) {
            insertItemAt(history, 0);
        }

        addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Picking a history item moves focus to the text field; updatingHistory suppresses
                // this while the items are rebuilt in code.
                if (e.getStateChange() == ItemEvent.SELECTED && !updatingHistory) {
                    FlexSearchComboBox.this.flexSearchTextField.focus();
                }
            }
        });

        FlexSearchHistoryManager.addFlexSearchHistoryListener(this);
    }
    
    public FlexSearchComboBox(FlexSearchTextField flexSearchTextField) {
    	this(flexSearchTextField, new ArrayList<String>());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling clears any typed search before the field and editor are disabled.
        if (!enabled) {
            flexSearchTextField.setText("");
        }
        flexSearchTextField.setEnabled(enabled);
        editor.setEnabled(enabled);
    }

    public void close() {
        // Counterpart to the registration in the constructor, so this combo stops receiving
        // history updates.
        FlexSearchHistoryManager.removeFlexSearchHistoryListener(this);
    }

    @Override
    public void flexSearchHistoryUpdated(List<String> _searchHistory) {
        updatingHistory = true;
        // The text is read before removeAllItems so it can be selected again once the new items
        // are in.
        String currentSearch = flexSearchTextField.getText();
        removeAllItems();
        for (String history : FlexSearchHistoryManager.getHistory()) {
            insertItemAt(history, 0);
        }
        super.setSelectedItem(currentSearch);
        updatingHistory = false;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Fired for the hints popup, so an open history dropdown closes as hints appear.
        if (isPopupVisible()) {
            hidePopup();
        }
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }

}
