package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.Labeled;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists Labeled items by their display names rather than their toString. Other items show as
 * usual.
 */
public class LabeledListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        final Object shown = value instanceof Labeled ? ((Labeled) value).getDisplayName() : value;
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
