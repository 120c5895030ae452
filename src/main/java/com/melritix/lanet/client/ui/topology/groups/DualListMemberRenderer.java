/*
 * Renders each list entry as an opaque label showing the value's toString text. It uses the list's
 * normal or selection colors depending on whether the entry is selected.
 */
package com.melritix.lanet.client.ui.topology.groups;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The Dual list member renderer.
 */
public class DualListMemberRenderer extends JLabel implements ListCellRenderer {

    /* (non-Javadoc)
     * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
     */
    @Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        // A new label is built on every call; this renderer's own label is not reused.
        JLabel nameLabel = new JLabel();
		// Indents the text 5 pixels from the left, with 1 pixel above and below.
		nameLabel.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 0));

        if (value != null) {
            nameLabel.setText(value.toString());
        } else {
        	// A null value shows as an empty cell.
        	nameLabel.setText("");
        }

        Color bgColor = list.getBackground();
        Color fgColor = list.getForeground();

        if (isSelected) {
            bgColor = list.getSelectionBackground();
            fgColor = list.getSelectionForeground();
        }

        nameLabel.setForeground(fgColor);
        nameLabel.setBackground(bgColor);
        // JLabel is transparent by default, so without this the chosen background would not be
        // painted.
        nameLabel.setOpaque(true);

        return nameLabel;
    }
}
