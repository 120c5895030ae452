package com.melritix.lanet.client.ui.table;

import java.awt.Color;

/**
 * Custom table cell colors provider
 * @param <T> raw value class
 */
public interface TableCellColorResolver<T> {

    /**
     * Called when <code>TableCellValue.getBackgroundColor(boolean)</code> is invoked.
     * @param rawValue raw value of the cell, may be null
     * @param isSelected true if when the cell is selected for rendering.
     * @return cell background color for selected or unselected status
     */
    Color getBackgroundColor(T rawValue, boolean isSelected);

    /**
     * Called when <code>TableCellValue.getForegroundColor(boolean)</code> is invoked.
     * @param rawValue raw value of the cell, may be null
     * @param isSelected true if when the cell is selected for rendering.
     * @return cell foreground color for selected or unselected status
     */
    Color getForegroundColor(T rawValue, boolean isSelected);

    /**
     * Called when the resolver is not in use anymore and/or its OS resources can be released.
     */
    void release();

}
