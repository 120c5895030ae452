package com.melritix.lanet.client.ui.table;

import java.awt.Color;

/**
 * Abstraction for color usage when rendering table cells
 */
public interface TableCellColor {

    /**
     * These are the colors for an unselected cell. The Selected variants apply while the cell is
     * selected.
     */
    Color getBackgroundColor();

    Color getSelectedBackgroundColor();

    Color getForegroundColor();

    Color getSelectedForegroundColor();

}
