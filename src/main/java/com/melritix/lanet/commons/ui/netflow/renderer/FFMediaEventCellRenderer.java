/*
 * Gives the shared cell renderer its own plain StringDisplayFormatter; colours and alignment are
 * inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.StringDisplayFormatter;

/**
 * Shows media events through StringDisplayFormatter.
 */
public class FFMediaEventCellRenderer extends DisplayFormatterCellRenderer {

    public FFMediaEventCellRenderer() {
        super(new StringDisplayFormatter());
    }
}
