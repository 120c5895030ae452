/*
 * Hands a ClassPolicy's name, not the object, to the default list renderer, so the label text,
 * colors and border come from Swing; the match count then goes into the tooltip.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists the classes of the PfR policy by name, with the number of DSCP matches as the tooltip.
 */
public class ClassPolicyRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        if (value instanceof ClassPolicy) {
            final ClassPolicy classPolicy = (ClassPolicy) value;
            super.getListCellRendererComponent(list, classPolicy.getName(), index, isSelected, cellHasFocus);
            final int count = classPolicy.getMatches().size();
            // Singular only for exactly one: 0 shows "0 matches", 1 shows "1 match", 3 shows "3
            // matches".
            setToolTipText(count == 1 ? "1 match" : count + " matches");
        } else {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // One renderer component is reused for every cell, so a tooltip set for a class row
            // would otherwise carry over to this one.
            setToolTipText(null);
        }
        return this;
    }
}
