package com.melritix.lanet.client.ui.table;

import java.awt.Color;

import javax.swing.Icon;

/**
 * Abstraction for a table cell's value and its visual properties
 * @param <T> raw value class
 */
public interface TableCellValue<T> extends TableValue, Comparable<TableCellValue<T>> {

    /**
     * @return raw cell object value class
     */
    Class<T> getRawValueClass();

    /**
     * @return raw cell object value
     */
    T getRawValue();

    /**
     * @return cell Icon, if any
     */
    Icon getIcon();

    /**
     * @param isSelected true if when the cell is selected for rendering.
     * @return cell foreground color for selected or unselected status
     */
    Color getForegroundColor(boolean isSelected);

    /**
     * @param isSelected true if when the cell is selected for rendering.
     * @return cell background color for selected or unselected status
     */
    Color getBackgroundColor(boolean isSelected);

    /**
     * @return horizontal alignment of the cell content
     */
    int getHorizontalAlignment();

    /**
     * @return cell content displayed in the table
     */
    @Override
    String toString();

}
