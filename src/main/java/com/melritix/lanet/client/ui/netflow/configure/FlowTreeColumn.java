/*
 * Defines the columns of the flow configuration tree, each with a header title and a tooltip, and
 * maps a title or a column index back to its column. Any lookup that matches no column returns
 * DEVICEINTERFACE_COLUMN instead of null.
 */
package com.melritix.lanet.client.ui.netflow.configure;

public enum FlowTreeColumn {
    SELECTED_COLUMN("Select", "Select one or more devices to configure."),
    DEVICEINTERFACE_COLUMN("Device", "Device"),
    DEVICETYPE_COLUMN("Type",
            "Type used for flow configurations. LiveNX may <br>configure Flexible NetFlow differently<br>depending on this value."),
    IPADDRESS_COLUMN("IP Address", "IP Address"),
    DESCRIPTION_COLUMN("Description", "Description"),
    TAGS_COLUMN("Tags", "Tags"),
    FNF_COLUMN("Traffic Statistics (FNF)", "Traffic Statistics (FNF)"),
    AVC_COLUMN("Application Response Time (AVC)", "Application Response Time (AVC)"),
    MEDIANET_COLUMN("Voice/Video Performance (Medianet)", "Voice/Video Performance (Medianet)"),
    TNF_COLUMN("Traditional", "Traditional NetFlow"),
    CUSTOMFNF_COLUMN("Custom", "Flexible NetFlow settings <br>not configured by LiveNX.");

    private final String title;
    private final String tooltip;

    private FlowTreeColumn(String title, String tooltip) {
        this.title = title;
        this.tooltip = tooltip;
    }

    public String getTitle() {
        return title;
    }

    public String getTooltip() {
        // The html wrapper makes Swing render the tooltip as HTML, so the embedded <br> tags split
        // it into lines.
        return "<html>" + this.tooltip + "</html>";
    }

    /**
     * Linear search with a case-sensitive exact match on the title; a null or unknown title falls
     * through to DEVICEINTERFACE_COLUMN.
     */
    public static FlowTreeColumn getColumn(String title) {
        for (FlowTreeColumn aColumn : values()) {
            if (aColumn.title.equals(title)) {
                return aColumn;
            }
        }
        return DEVICEINTERFACE_COLUMN;
    }

    /**
     * The index is the declaration order, so SELECTED_COLUMN is 0 and CUSTOMFNF_COLUMN is 10;
     * reordering the constants moves the columns.
     */
    public int getIndex() {
        return this.ordinal();
    }

    /**
     * An index outside 0 to 10, such as -1 or 11, returns DEVICEINTERFACE_COLUMN.
     */
    public static FlowTreeColumn getColumn(int columnIndex) {
        for (FlowTreeColumn aColumn : values()) {
            if (aColumn.getIndex() == columnIndex) {
                return aColumn;
            }
        }
        return DEVICEINTERFACE_COLUMN;
    }

}
