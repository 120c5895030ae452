/*
 * Gives the shared cell renderer its own new FFQoSHierarchyDisplayFormatter; colours and alignment
 * are inherited from the base class unchanged.
 */
package com.melritix.lanet.commons.ui.netflow.renderer;

import com.melritix.lanet.commons.core.formatter.FFQoSHierarchyDisplayFormatter;

/**
 * Shows QoS class hierarchies through FFQoSHierarchyDisplayFormatter.
 */
public class FFQoSClassHierarchyCellRenderer extends DisplayFormatterCellRenderer {

    public FFQoSClassHierarchyCellRenderer() {
        super(new FFQoSHierarchyDisplayFormatter());
    }
}
