/*
 * Gives the shared cell renderer its own new PortDisplayFormatter; colours and alignment are
 * inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.PortDisplayFormatter;

/**
 * Shows transport ports through PortDisplayFormatter.
 */
public class FFPortCellRenderer extends DisplayFormatterCellRenderer {

    public FFPortCellRenderer() {
        super(new PortDisplayFormatter());
    }
}
