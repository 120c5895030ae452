/*
 * Holds the fixed display filter names and the name tests that sort a filter into alerting,
 * standard uneditable or obsolete groups, plus a row count for obsolete top-N names. Every test
 * uses exact, case-sensitive String.equals called on the argument, so a null name raises
 * NullPointerException and "alerting: voice" matches nothing.
 */
package com.melritix.lanet.netflow.filters.display;

public class StandardNetflowFilterNames {

    //TODO: Standardize #Flows filters
    @Deprecated public static final String TOP_TEN_NETFLOWS = "Top Ten NetFlows";
    @Deprecated public static final String ALL_NETFLOWS = "All NetFlows";
    @Deprecated public static final String TOP_TEN_FLOWS = "Top Ten Flows Per Device";
    @Deprecated public static final String TOP_10_FLOWS = "Top 10 Flows Per Device";
    @Deprecated public static final String TOP_20_FLOWS = "Top 20 Flows Per Device";
    @Deprecated public static final String TOP_40_FLOWS = "Top 40 Flows Per Device";
    @Deprecated public static final String TOP_50_FLOWS = "Top 50 Flows Per Device";

    public static final String AD_HOC_FILTER = "[ad hoc filter]";

    public static final String VOICE_VIDEO_FILTER = "Alerting: Voice and Video";
    public static final String VOICE_FOR_ALERTING_FILTER = "Alerting: Voice";
    public static final String CRITICAL_TRAFFIC_FILTER = "Alerting: Critical Traffic";

    /**
     * True for exactly the three "Alerting:" names declared just above; any other name, including
     * the ad hoc name, gives false.
     */
    public static boolean isUsedForAdvancedAlerts(String filterName) {

        return filterName.equals(VOICE_VIDEO_FILTER) || filterName.equals(VOICE_FOR_ALERTING_FILTER) || filterName.equals(CRITICAL_TRAFFIC_FILTER);
    }


    public static final String NO_DISPLAY_FILTERING = "No Display Filtering";
    @Deprecated public static final String UNNAMED_FILTER = "(unnamed filter)";

    /**
     * Only NO_DISPLAY_FILTERING counts as a standard uneditable name.
     */
    public static boolean isStandardUneditableFilterName(String filterName) {
        return filterName.equals(NO_DISPLAY_FILTERING);
    }

    /**
     * All seven deprecated top and all-flows names count as obsolete, so a name that passes here
     * can be handed to deriveTopNFromObsoleteFilterName.
     */
    public static boolean isObsoleteUneditableFilterName(String filterName) {
        return filterName.equals(TOP_TEN_NETFLOWS) ||
                filterName.equals(ALL_NETFLOWS) ||
                filterName.equals(TOP_TEN_FLOWS) ||
                filterName.equals(TOP_10_FLOWS) ||
                filterName.equals(TOP_20_FLOWS) ||
                filterName.equals(TOP_40_FLOWS) ||
                filterName.equals(TOP_50_FLOWS);
    }

    /**
     * Four names map to the count in their text, e.g. "Top 40 Flows Per Device" gives 40; every
     * other name, obsolete or not, falls through to 200.
     */
    public static int deriveTopNFromObsoleteFilterName(String filterName) {

        if (filterName.equals(TOP_10_FLOWS)) {
            return 10;
        }
        else if (filterName.equals(TOP_20_FLOWS)) {
            return 20;
        }
        else if (filterName.equals(TOP_40_FLOWS)) {
            return 40;
        }
        else if (filterName.equals(TOP_50_FLOWS)) {
            return 50;
        }

        return 200; //Default for names without a known count
    }
}
