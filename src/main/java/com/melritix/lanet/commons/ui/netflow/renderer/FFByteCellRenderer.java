/*
 * Gives the shared cell renderer its own new BytesExportDisplayFormatter; colours and alignment
 * are inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.BytesExportDisplayFormatter;

/**
 * Shows byte counts through BytesExportDisplayFormatter.
 */
public class FFByteCellRenderer extends DisplayFormatterCellRenderer {

    public FFByteCellRenderer() {
        super(new BytesExportDisplayFormatter());
    }
}
