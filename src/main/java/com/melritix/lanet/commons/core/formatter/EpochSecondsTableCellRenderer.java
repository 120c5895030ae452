/*
 * Swing table renderer that lets DefaultTableCellRenderer set up colours, font and border for the
 * cell, then replaces its text with the formatted epoch-seconds value.
 */
package com.melritix.lanet.commons.core.formatter;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a time stamp in seconds since the epoch as a UTC date through EpochSecondsDisplayFormatter.
 */
public class EpochSecondsTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * One formatter per renderer, reused for every cell it paints.
     */
    private final EpochSecondsDisplayFormatter displayFormatter = new EpochSecondsDisplayFormatter();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Uses the JVM default locale, not any locale set on the table.
        setText(displayFormatter.getDisplayString(value, Locale.getDefault()));
        return component;
    }
}
