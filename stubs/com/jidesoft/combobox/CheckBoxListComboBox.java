// Stand-in for JIDE's com.jidesoft.combobox.CheckBoxListComboBox (commercial JIDE Grids, not served by
// Maven Central): a combo box whose popup is a check box list; the selected item is the array of the
// checked options, shown in the editor separated by "; ".
package com.jidesoft.combobox;

import com.jidesoft.swing.CheckBoxList;

import javax.swing.JScrollPane;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckBoxListComboBox extends ExComboBox {

    private final Object[] options;

    public CheckBoxListComboBox(Object[] options) {
        this.options = options.clone();
        setSelectedItem(new Object[0], false);
        initComboBox();
        setEditable(false);
    }

    @Override
    public PopupPanel createPopupComponent() {
        CheckBoxList list = new CheckBoxList(options);
        list.setSelectedObjects(getSelectedObjects());
        list.getCheckBoxListSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                setHidePopupOnListDataChanged(false);
                setSelectedItem(list.getCheckBoxListSelectedValues());
                setHidePopupOnListDataChanged(true);
            }
        });
        PopupPanel panel = new PopupPanel();
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.setDefaultFocusComponent(list);
        return panel;
    }

    /** The checked options, in option order. */
    @Override
    public Object[] getSelectedObjects() {
        Object selected = getSelectedItem();
        return selected instanceof Object[] ? ((Object[]) selected).clone() : new Object[0];
    }

    /** Checks the options in the array (an array item) and unchecks the others. */
    @Override
    public void setSelectedItem(Object item) {
        List<Object> checked = new ArrayList<>();
        List<Object> wanted = item instanceof Object[] ? Arrays.asList((Object[]) item) : new ArrayList<>();
        for (Object option : options) {
            if (wanted.contains(option)) {
                checked.add(option);
            }
        }
        super.setSelectedItem(checked.toArray());
    }

    @Override
    protected String convertElementToString(Object item) {
        if (item instanceof Object[]) {
            StringBuilder text = new StringBuilder();
            for (Object option : (Object[]) item) {
                text.append(text.length() == 0 ? "" : "; ").append(option);
            }
            return text.toString();
        }
        return super.convertElementToString(item);
    }
}
