/*
 * Catalog of LAN report kinds, each with a display name, a title, a unit (empty when the report
 * has none) and the params class used with it. The display name also serves as a key: canned
 * report names and the exported reportType value come from it, and getEnumFromDisplayName maps it
 * back to the type.
 */
package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

public enum LanReportType implements Labeled {

    BANDWIDTH("Access Port Bandwidth", "Access Port Bandwidth", "Kbps", LanReportParams.class),
    DROPS("Access Port Drops", "Access Port Drops", "", LanReportParams.class),

    /**
     * The state report pairs with StpStateReportParams, which StpStateReport uses.
     */
    SPANNING_TREE_STATE("Spanning Tree State", "Spanning Tree State", "", StpStateReportParams.class),;

    private final String displayName;
    private final String reportTitle;
    private final String unit;

    private final Class<?> reportParamsClass;

    private LanReportType(String displayName, String reportTitle, String unit, Class<?> reportParamsClass) {
        this.displayName = displayName;
        this.reportTitle = reportTitle;
        this.unit = unit;
        this.reportParamsClass = reportParamsClass;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public String getUnit() {
        return unit;
    }

    public Class<?> getReportParamsClass() {
        return reportParamsClass;
    }

    public static LanReportType getEnumFromDisplayName(String displayName) {
        // The input goes through checkEmptyString before the search. Matching is exact and
        // case-sensitive, so "Access Port Drops" returns DROPS, and an unknown name throws
        // IllegalArgumentException.
        ValidationUtils.checkEmptyString(displayName);
        for (LanReportType type : LanReportType.values()) {
            if (type.getDisplayName().equals(displayName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unable to retrieve report type with given display name: " + displayName);
    }

}
