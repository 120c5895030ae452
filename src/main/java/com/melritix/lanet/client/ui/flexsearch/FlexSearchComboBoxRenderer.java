package com.melritix.lanet.client.ui.flexsearch;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists earlier flex searches. The whole search is the tooltip, since long searches are cut off
 * at the width of the combo box.
 */
public class FlexSearchComboBoxRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        final String text = value == null ? "" : value.toString();
        setToolTipText(text.isEmpty() ? null : text);
        return this;
    }
}
