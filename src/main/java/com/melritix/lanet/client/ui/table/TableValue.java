package com.melritix.lanet.client.ui.table;

/**
 * Abstraction for any table cell related value
 */
public interface TableValue {

    /**
     * This is the text shown for the value in the table.
     */
    String getText();

    /**
     * Called when the value is not in use and/or its OS resources can be released.
     */
    void release();

}
