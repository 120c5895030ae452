/*
 * Defines the three columns of the color-mapping summary table, each with its header text,
 * editable flag, view class and default width.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

public enum NFSystemDashField {
    /**
     * Declaration order is column order, because NFSystemDashTableModel indexes values() by column
     * number.
     */
    FILTER_COLOR("Color Mapping", false, ResolvedColorMappingDefinitionAlternateLabelWrapper.class, 30),
    AGG_BYTES("Displayed Bytes", false, Long.class, 50),
    AGG_FLOWS("Displayed Flows", false, Integer.class, 50);

    private final String headerName;
    private final boolean isEditable;
    private final Class<? extends Object> viewClass;
    private final int defaultWidth;

    NFSystemDashField(String headerName,
                      boolean isEditable,
                      Class<? extends Object> viewClass,
                      int defaultWidth) {
        this.headerName = headerName;
        this.isEditable = isEditable;
        this.viewClass = viewClass;
        this.defaultWidth = defaultWidth;
    }

    public String getHeaderName() {
        return headerName;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public Class<? extends Object> getViewClass() {
        return viewClass;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }
}
