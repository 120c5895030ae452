/*
 * Builds a number formatter with true and an empty string, the same arguments the medianet number
 * renderer uses; alignment stays default.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.FFNumberDisplayFormatter;

/**
 * Shows medianet packet rates through FFNumberDisplayFormatter.
 */
public class FFMedianetPacketRateCellRenderer extends DisplayFormatterCellRenderer {

    public FFMedianetPacketRateCellRenderer() {
        super(new FFNumberDisplayFormatter(true, ""));
    }
}
