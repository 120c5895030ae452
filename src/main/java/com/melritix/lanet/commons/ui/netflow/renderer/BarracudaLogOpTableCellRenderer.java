/*
 * Gives the shared cell renderer its own new BarracudaLogOpDisplayFormatter; colours and alignment
 * are inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.BarracudaLogOpDisplayFormatter;

/**
 * Shows Barracuda log operations through BarracudaLogOpDisplayFormatter.
 */
public class BarracudaLogOpTableCellRenderer extends DisplayFormatterCellRenderer {

    public BarracudaLogOpTableCellRenderer() {
        super(new BarracudaLogOpDisplayFormatter());
    }
}
