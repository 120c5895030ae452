package com.melritix.lanet.commons.core.netflow.report;

/**
 * Defines the different types of charts that may be generated in reports.
 *
 */
public enum ChartType {

	/** Time series chart */
	TIME_SERIES ("Time Series"),

	/** Aggregation chart */
	AGGREGATION ("Aggregation");

	private String displayName;

    private ChartType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The display name must match exactly, including case. An unknown or null name returns null.
     */
    public static ChartType getChartType(String chartTypeName) {
        for (ChartType chartType : values()) {
            if (chartType.getDisplayName().equals(chartTypeName)) {
                return chartType;
            }
        }
        return null;
    }
}
