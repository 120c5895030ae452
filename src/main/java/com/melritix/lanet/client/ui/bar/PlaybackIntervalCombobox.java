/*
 * Builds a fixed-size, non-editable JIDE combo box of playback intervals in milliseconds, each
 * shown by its label. addItem wraps value and text in an IntervalItem, the renderer displays the
 * text, and getSelectedInterval returns the selected millisecond value. getComboBox exposes the
 * widget for layout.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class PlaybackIntervalCombobox {
    ListExComboBox combo = new ListExComboBox();

    public PlaybackIntervalCombobox() {
        combo.setRenderer(new PlaybackIntervalRenderer());
        // Fixes the preferred size at 90 by 30 pixels, whatever the label length.
        combo.setPreferredSize(new Dimension(90, 30));
        combo.setEditable(false);
    }

    public void addItem(long millisecondInterval, String label) {
        IntervalItem item = new IntervalItem(millisecondInterval, label);
        combo.addItem(item);
        // Copying the preferred size into the minimum after each insert keeps layouts from
        // squeezing the box below 90 by 30.
        combo.setMinimumSize(combo.getPreferredSize());
    }

    /**
     * Yields 0 when no entry is selected; otherwise it yields the millisecond value stored by
     * addItem.
     */
    public long getSelectedInterval() {
        if (combo == null) {
            return 0;
        } else if (combo.getSelectedItem() != null) {
            return ((IntervalItem) combo.getSelectedItem()).getInterval();
        }
        return 0;
    }

    public ListExComboBox getComboBox() {
        return combo;
    }

    /**
     * The renderer reuses itself for every cell, so the foreground and background are reset on
     * each call. This keeps one cell's selection colors from carrying into the next cell.
     */
    public class PlaybackIntervalRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            if (value instanceof IntervalItem) {
                IntervalItem item = (IntervalItem) value;
                setText(item.getLabelText());
            } else {
                setText(value.toString());
            }
            if (isSelected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }
            return this;
        }
    }

    /**
     * The value is read through getInterval, and the visible text through getLabelText from the
     * inner JLabel, not from this label's own text.
     */
    public class IntervalItem extends JLabel {
        private final long interval;
        private final JLabel label;

        private IntervalItem(long interval, String label) {
            this.label = new JLabel(label);
            this.interval = interval;
        }

        public JLabel getLabel() {
            return label;
        }

        public String getLabelText() {
            return label.getText();
        }

        public long getInterval() {
            return interval;
        }
    }

}
