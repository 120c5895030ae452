/*
 * Enum of true/false display-string pairs; each constant stores its two strings in a frozen map
 * keyed by Boolean, and getDisplayString picks the entry for the given primitive, so YES_NO
 * returns "Yes" or "No".
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

public enum BooleanType {
    YES_NO("Yes", "No");

    private final Map<Boolean, String> displayStringMap;

    BooleanType(String trueString, String falseString) {
        ValidationUtils.checkNull(trueString);
        ValidationUtils.checkNull(falseString);

        ImmutableMapBuilder<Boolean, String> mapBuilder = new ImmutableMapBuilder<Boolean, String>();
        mapBuilder.put(Boolean.TRUE, trueString);
        mapBuilder.put(Boolean.FALSE, falseString);
        this.displayStringMap = mapBuilder.freeze();
    }

    public String getDisplayString(boolean value) {
        return this.displayStringMap.get(Boolean.valueOf(value));
    }

}
