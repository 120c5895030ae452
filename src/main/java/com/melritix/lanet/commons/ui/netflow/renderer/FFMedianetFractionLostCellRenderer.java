/*
 * Gives the shared cell renderer its own new MedianetFractionLostDisplayFormatter; colours and
 * alignment are inherited from the base class unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.MedianetFractionLostDisplayFormatter;

/**
 * Shows the medianet fraction lost through MedianetFractionLostDisplayFormatter.
 */
public class FFMedianetFractionLostCellRenderer extends DisplayFormatterCellRenderer {

    public FFMedianetFractionLostCellRenderer() {
        super(new MedianetFractionLostDisplayFormatter());
    }
}
