/*
 * Gives the shared cell renderer its own new BasicListDisplayFormatter; colours and alignment are
 * inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.BasicListDisplayFormatter;

/**
 * Shows basic list fields through BasicListDisplayFormatter.
 */
public class FFBasicListCellRenderer extends DisplayFormatterCellRenderer {

    public FFBasicListCellRenderer() {
        super(new BasicListDisplayFormatter());
    }
}
