package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.FFNumberDisplayFormatter;

/**
 * Shows medianet numbers through FFNumberDisplayFormatter, which shows invalid medianet values as N/A.
 */
public class FFMedianetNumberCellRenderer extends DisplayFormatterCellRenderer {

    public FFMedianetNumberCellRenderer() {
        super(new FFNumberDisplayFormatter(true, ""));
    }
}
