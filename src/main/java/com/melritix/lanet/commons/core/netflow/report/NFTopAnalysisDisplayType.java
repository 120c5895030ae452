package com.melritix.lanet.commons.core.netflow.report;

/**
 * Defines how NetFlow Top Analysis reports will display data.
 *
 */
public enum NFTopAnalysisDisplayType {

	/** Top records with unique IP -port pairs sorted by Start time */
	UNIQUE ("Time Sorted - Unique Flows"),

	/** Top records with non unique IP - port pairs sorted by Start time*/
	RAW ("Time Sorted - Raw Flows"),

	/** Top records sorted by byte count */
	SORTED("Byte Sorted");

	private String displayName;

    private NFTopAnalysisDisplayType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The display name must match exactly. An unknown or null name returns null.
     */
    public static NFTopAnalysisDisplayType getDisplayType(String displayTypeName) {
        for (NFTopAnalysisDisplayType displayType : values()) {
            if (displayType.getDisplayName().equals(displayTypeName)) {
                return displayType;
            }
        }
        return null;
    }
}
