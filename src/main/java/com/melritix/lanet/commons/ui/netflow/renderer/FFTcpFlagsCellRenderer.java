/*
 * Gives the shared cell renderer its own new TcpFlagsDisplayFormatter; colours and alignment are
 * inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.TcpFlagsDisplayFormatter;

/**
 * Shows TCP flags through TcpFlagsDisplayFormatter.
 */
public class FFTcpFlagsCellRenderer extends DisplayFormatterCellRenderer {

    public FFTcpFlagsCellRenderer() {
        super(new TcpFlagsDisplayFormatter());
    }
}
