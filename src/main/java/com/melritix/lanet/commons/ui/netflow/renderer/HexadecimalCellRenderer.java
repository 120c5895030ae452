/*
 * Gives the shared cell renderer its own new HexadecimalDisplayFormatter; colours and alignment
 * are inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.HexadecimalDisplayFormatter;

/**
 * Shows values in hexadecimal through HexadecimalDisplayFormatter.
 */
public class HexadecimalCellRenderer extends DisplayFormatterCellRenderer {

    public HexadecimalCellRenderer() {
        super(new HexadecimalDisplayFormatter());
    }
}
