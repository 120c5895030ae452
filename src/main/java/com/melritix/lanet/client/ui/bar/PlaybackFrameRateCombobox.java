/*
 * Wraps a non-editable JIDE list combo box whose entries pair a frame rate with display text.
 * addItem wraps each pair in a FrameRateItem, the custom renderer shows only the text, and
 * getSelectedRate reads the number back from the selected entry. Callers place the widget through
 * getComboBox.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class PlaybackFrameRateCombobox {
    ListExComboBox combo = new ListExComboBox();


    public PlaybackFrameRateCombobox() {
        combo.setRenderer(new PlaybackFrameRateRenderer());
        combo.setEditable(false);
    }

    /**
     * Entries appear in insertion order, and nothing rejects a duplicate rate or label.
     */
    public void addItem(double frameRate, String label) {
        FrameRateItem item = new FrameRateItem(frameRate, label);
        combo.addItem(item);
    }

    /**
     * Returns 0 when no entry is selected; otherwise it returns the rate stored by addItem.
     */
    public double getSelectedRate() {
        if (combo == null) {
            return 0;
        } else if (combo.getSelectedItem() != null) {
            // addItem always inserts a FrameRateItem, so the cast matches entries added through
            // it.
            return ((FrameRateItem) combo.getSelectedItem()).getInterval();
        }
        return 0;
    }

    public ListExComboBox getComboBox() {
        return combo;
    }

    /**
     * DefaultListCellRenderer hands back the same label for every cell, so the text and both
     * colors are set on each call. Without the unselected branch, one cell's selection colors
     * would carry over to later cells.
     */
    private class PlaybackFrameRateRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            if (value instanceof FrameRateItem) {
                FrameRateItem item = (FrameRateItem) value;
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
     * Although it extends JLabel, the entry keeps its text in a separate inner JLabel, and the
     * renderer reads only that text.
     */
    private class FrameRateItem extends JLabel {
        private final double rate;
        private final JLabel label;


        private FrameRateItem(double rate, String label) {
            this.label = new JLabel(label);
            this.rate = rate;
        }


        public JLabel getLabel() {
            return label;
        }

        public String getLabelText() {
            return label.getText();
        }

        public double getInterval() {
            return rate;
        }

    }

}
