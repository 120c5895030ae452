/*
 * Replaces DefaultTableCellRenderer's text with the formatter's string while still picking
 * selection or normal colours for each cell. One instance is reused for every cell it draws, so
 * each call resets both colours and text.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell value as the text its display formatter gives for the default locale.
 */
public class DisplayFormatterCellRenderer extends DefaultTableCellRenderer {

    private final DisplayFormatter displayFormatter;

    public DisplayFormatterCellRenderer(DisplayFormatter displayFormatter) {
        ValidationUtils.checkNull(displayFormatter);
        this.displayFormatter = displayFormatter;
    }

    /**
     * @param horizontalAlignment a SwingConstants alignment, e.g. 0 (CENTER)
     */
    public DisplayFormatterCellRenderer(DisplayFormatter displayFormatter, int horizontalAlignment) {
        this(displayFormatter);
        setHorizontalAlignment(horizontalAlignment);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Colours are set on every call because the same component draws all cells; otherwise a
        // selected row's colours would carry into the next cell.
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            super.setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        // The super method is not called, so its focus border and default value-to-text step are
        // skipped; the value, null included, goes to the formatter as given.
        setText(displayFormatter.getDisplayString(value, Locale.getDefault()));
        return this;
    }
}
