/*
 * Gives the shared cell renderer its own new BarracudaTrafficTypeDisplayFormatter; colours and
 * alignment are inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.BarracudaTrafficTypeDisplayFormatter;

/**
 * Shows Barracuda traffic types through BarracudaTrafficTypeDisplayFormatter.
 */
public class BarracudaTrafficTypeTableCellRenderer extends DisplayFormatterCellRenderer {

    public BarracudaTrafficTypeTableCellRenderer() {
        super(new BarracudaTrafficTypeDisplayFormatter());
    }
}
