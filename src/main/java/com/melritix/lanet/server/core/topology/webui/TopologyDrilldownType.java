package com.melritix.lanet.server.core.topology.webui;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * The supported topology drilldown types.
 */
public enum TopologyDrilldownType {

    /**
     * This drilldown will list the information in a paged report.
     */
    REPORT("Report"),
    /**
     * This drill down will display a sankey chart.
     */
    SANKEY("Sankey"),
    /**
     * This dll down will show useful meta data on the selected edge.
     */
    STATUS("Status"),
    /**
     * This drill down will launch OmniPeek.
     */
    OMNI_PEEK("OmniPeek");

    private final String displayName;

    /**
     * Every constant must supply a display name.
     */
    TopologyDrilldownType(String displayName) {
        checkNull(displayName);
        this.displayName = displayName;
    }

    /**
     * The display name for the drilldown.
     *
     * @return the display name.
     */
    public String getDisplayName() {
        // This is the user-facing label and may differ from the constant name, for example
        // OMNI_PEEK is shown as "OmniPeek".
        return displayName;
    }
}
