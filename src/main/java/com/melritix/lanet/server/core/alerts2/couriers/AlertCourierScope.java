/*
 * Two courier scopes, each carrying a display string that is checked by checkEmptyString when the
 * enum initializes.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.util.ValidationUtils;

public enum AlertCourierScope {
    GLOBAL("global"),
    SCOPED("scoped");

    private final String displayValue;

    AlertCourierScope(String displayValue) {
        ValidationUtils.checkEmptyString(displayValue);
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return this.displayValue;
    }
}
