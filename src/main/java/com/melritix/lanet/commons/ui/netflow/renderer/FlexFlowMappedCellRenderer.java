/*
 * Gives the shared cell renderer its own new FlexFlowFieldMappedDisplayFormatter; colours and
 * alignment are inherited from the base class.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.FlexFlowFieldMappedDisplayFormatter;

/**
 * Shows mapped flex flow values through FlexFlowFieldMappedDisplayFormatter.
 */
public class FlexFlowMappedCellRenderer extends DisplayFormatterCellRenderer {

    public FlexFlowMappedCellRenderer() {
        super(new FlexFlowFieldMappedDisplayFormatter());
    }
}
