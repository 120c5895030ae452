/*
 * Table cell color resolver that ignores both the cell value and the selection flag and returns
 * the background and foreground of one fixed TableCellColor.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.TableCellColor;
import com.melritix.lanet.client.ui.table.TableCellColorResolver;

import java.awt.Color;

public class FixedTableCellColorResolver<T> implements TableCellColorResolver<T> {
    private final TableCellColor tableCellColor;

    public FixedTableCellColorResolver(TableCellColor tableCellColor) {
        ValidationUtils.checkNull(tableCellColor);
        this.tableCellColor = tableCellColor;
    }

    @Override
    public Color getBackgroundColor(T value, boolean isSelected) {
        return tableCellColor.getBackgroundColor();
    }

    @Override
    public Color getForegroundColor(T value, boolean isSelected) {
        return tableCellColor.getForegroundColor();
    }

    /**
     * Holds no listeners or helpers of its own, so there is nothing to release.
     */
    @Override
    public void release() {}
}
