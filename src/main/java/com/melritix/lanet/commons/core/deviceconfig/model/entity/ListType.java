/*
 * Names the two separators a list may use and looks up a constant from its separator text.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;

public enum ListType {
    COMMA_SEPARATED(","),
    SPACE_SEPARATED(" ");

    private final String separator;

    ListType(String separator) {
        ValidationUtils.checkNull(separator);
        this.separator = separator;
    }

    public String getDelimiter() {
        return separator;
    }

    public static ListType getEnumFromDelimiter(String separator) {
        ValidationUtils.checkEmptyString(separator);
        for (ListType type : ListType.values()) {
            // The match is exact, so a comma gives COMMA_SEPARATED, while a comma followed by a
            // space throws IllegalArgumentException.
            if (type.separator.equals(separator)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown separator: " + separator);
    }
}
