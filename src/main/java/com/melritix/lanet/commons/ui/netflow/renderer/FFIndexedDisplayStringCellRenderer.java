/*
 * Gives the shared cell renderer its own new IndexedStringDisplayFormatter; colours and alignment
 * are inherited unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.IndexedStringDisplayFormatter;

/**
 * Shows indexed display strings through IndexedStringDisplayFormatter.
 */
public class FFIndexedDisplayStringCellRenderer extends DisplayFormatterCellRenderer {

    public FFIndexedDisplayStringCellRenderer() {
        super(new IndexedStringDisplayFormatter());
    }
}
