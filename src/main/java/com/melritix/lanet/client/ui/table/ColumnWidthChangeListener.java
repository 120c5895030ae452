/*
 * Callback that receives a class name string, a column's enum identifier, and that column's old
 * and new width.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.Labeled;

/**
 * Listener for column width changes
 */
public interface ColumnWidthChangeListener<T extends Enum<T> & Labeled> {
   public void columnWidthChanged(String className, T columnIdentifier, int oldWidth, int newWidth);
}
