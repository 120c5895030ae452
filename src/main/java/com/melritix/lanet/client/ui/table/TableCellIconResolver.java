package com.melritix.lanet.client.ui.table;

import javax.swing.Icon;

/**
 * Custom table cell icons provider
 * @param <T> raw value class
 */
public interface TableCellIconResolver<T> {

    /**
     * Called when <code>TableCellValue.getIcon()</code> is invoked.
     * @param rawValue raw value of the cell, may be null
     * @return cell Icon
     */
    Icon getIcon(T rawValue);

    /**
     * Called when the resolver is not in use anymore and/or its OS resources can be released.
     */
    void release();

}
