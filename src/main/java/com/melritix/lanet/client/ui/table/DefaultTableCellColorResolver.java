/*
 * Supplies the default cell colours, taking the selected or plain background and foreground from
 * TableCellColorImpl's default instance and ignoring the cell value. One shared instance is handed
 * out for any type parameter.
 */
package com.melritix.lanet.client.ui.table;

import java.awt.Color;

public class DefaultTableCellColorResolver implements TableCellColorResolver<Object> {
    private static final DefaultTableCellColorResolver DEFAULT_INSTANCE = new DefaultTableCellColorResolver();

    private DefaultTableCellColorResolver() {
    }

    @SuppressWarnings("unchecked")
    public static <T> TableCellColorResolver<T> getDefaultInstance() {
        // The cast goes through a wildcard because TableCellColorResolver<Object> cannot be cast
        // straight to TableCellColorResolver<T>. It holds because the methods accept any Object.
        return (TableCellColorResolver<T>) (TableCellColorResolver<?>) DEFAULT_INSTANCE;
    }

    @Override
    public Color getBackgroundColor(final Object value, final boolean isSelected) {
        return isSelected ? TableCellColorImpl.getDefaultInstance().getSelectedBackgroundColor() : TableCellColorImpl.getDefaultInstance().getBackgroundColor();
    }

    @Override
    public Color getForegroundColor(final Object value, final boolean isSelected) {
        return isSelected ? TableCellColorImpl.getDefaultInstance().getSelectedForegroundColor() : TableCellColorImpl.getDefaultInstance().getForegroundColor();
    }

    @Override
    public void release() {
    }
}
