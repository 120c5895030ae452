/*
 * Lists the ways an information element's value can be interpreted. Each constant carries the
 * label that getDisplayName returns, such as "totalCounter" for TOTAL_COUNTER.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

public enum InfoElementSemantics implements Labeled {

    DEFAULT("default"),
    QUANTITY("quantity"),
    TOTAL_COUNTER("totalCounter"),
    DELTA_COUNTER("deltaCounter"),
    COUNTER("counter"), IDENTIFIER("identifier"), FLAGS("flags"),
    /**
     * @see BasicList
     */
    LIST("list");

    private final String displayName;

    InfoElementSemantics(String displayName) {
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
