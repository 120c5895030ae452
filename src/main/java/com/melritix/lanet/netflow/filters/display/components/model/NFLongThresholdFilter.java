/*
 * Threshold filter whose value is a Long. It supplies the two parsing hooks that
 * AbstractNFThresholdFilter uses to convert between the threshold value string and its value.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.RelationalMatchType;

public class NFLongThresholdFilter extends AbstractNFThresholdFilter<Long> {

    private NFLongThresholdFilter() {
        super();
    }

    private NFLongThresholdFilter(RelationalMatchType matchType, String valueString, String valueUnitsString) {
        super(matchType, valueString, valueUnitsString);
    }

    public static NFLongThresholdFilter newInstance() {
        return new NFLongThresholdFilter();
    }

    public static NFLongThresholdFilter newInstance(RelationalMatchType matchType, String valueString, String valueUnitsString) {
        return new NFLongThresholdFilter(matchType, valueString, valueUnitsString);
    }

    public static NFLongThresholdFilter newInstance(NFLongThresholdFilter thresholdFilter) {
        ValidationUtils.checkNull(thresholdFilter);
        // Copies through the match type, the value string and the units string, so the copy parses
        // its value again.
        return new NFLongThresholdFilter(thresholdFilter.getRelationalMatchType(), thresholdFilter.getThresholdValueString(), thresholdFilter.getThresholdValueUnitsString());
    }

    @Override
    protected Long parseStringToValue() {
        // Any failure, such as "1.5", "12k" or a null string, yields null instead of throwing; a
        // signed input such as "-5" parses to -5.
        try {
            return Long.valueOf(this.getThresholdValueString());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected String parseValueToString() {
        // A missing value becomes the empty string, so the method never returns null.
        Long value = this.getThresholdValue();
        if (value != null) {
            return value.toString();
        } else {
            return "";
        }
    }

}
