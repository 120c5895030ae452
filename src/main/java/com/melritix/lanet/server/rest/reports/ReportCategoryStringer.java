package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;

public class ReportCategoryStringer implements Stringer<ReportCategory> {

    /**
     * values() returns a new array on every call, so the array is read once and kept.
     */
    private static final ReportCategory[] ALL_TYPES = ReportCategory.values();

    public Class<ReportCategory> getType() {
        return ReportCategory.class;
    }

    @Override
    public String toString(ReportCategory t) {
        return t.getStringValue();
    }

    /**
     * Scans the categories in declaration order and returns the first whose string value equals s
     * ignoring case, so "FLOW" and "flow" both give FLOW. A null or unmatched string raises
     * ConversionException.
     */
    @Override
    public ReportCategory fromString(String s) throws ConversionException {
        for (ReportCategory reportCategory: ALL_TYPES) {
            if (reportCategory.getStringValue().equalsIgnoreCase(s)) {
                return reportCategory;
            }
        }
        throw new ConversionException(s + " is NOT a valid ReportCategories.");
    }
}
