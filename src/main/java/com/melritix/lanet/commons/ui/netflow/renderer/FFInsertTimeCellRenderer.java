package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.TimeDisplayFormatter;

/**
 * Shows the insert time of an entry through TimeDisplayFormatter.
 */
public class FFInsertTimeCellRenderer extends DisplayFormatterCellRenderer {

    public FFInsertTimeCellRenderer() {
        super(new TimeDisplayFormatter());
    }
}
