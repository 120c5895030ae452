/*
 * Bundles a display formatter with a Swing table cell renderer, both checked for null at
 * construction and never replaced afterwards because the fields are final, so the getters always
 * hand back the same two instances.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;

import java.io.Serializable;

import javax.swing.table.DefaultTableCellRenderer;

public class FlexFlowTemplateFieldViewComponents implements Serializable {
    private final DisplayFormatter displayFormatter;
    private final DefaultTableCellRenderer cellRenderer;

    public FlexFlowTemplateFieldViewComponents(final DisplayFormatter displayFormatter, final DefaultTableCellRenderer cellRenderer) {
        ValidationUtils.checkNull(displayFormatter);
        ValidationUtils.checkNull(cellRenderer);
        this.displayFormatter = displayFormatter;
        this.cellRenderer = cellRenderer;
    }

    public DisplayFormatter getDisplayFormatter() {
        return displayFormatter;
    }

    public DefaultTableCellRenderer getCellRenderer() {
        return cellRenderer;
    }
}
