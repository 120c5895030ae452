package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.FFNumberDisplayFormatter;

import javax.swing.SwingConstants;

/**
 * Shows counts with FFNumberDisplayFormatter, grouped when useCommas is set and right-aligned unless alignLeft is set.
 */
public class FFNumberCellRenderer extends DisplayFormatterCellRenderer {

    public FFNumberCellRenderer(boolean useCommas, boolean alignLeft) {
        super(new FFNumberDisplayFormatter(useCommas, ""));
        if (!alignLeft) {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }
}
