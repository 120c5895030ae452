/*
 * Defines two configuration actions, import and reset, each with a display label checked at
 * construction. Unlike the label enums beside it, it has no reverse lookup from label to constant.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.commons.util.ValidationUtils;

public enum SystemConfigurationActivityType {
    IMPORT("Import Configuration"),
    RESET("Reset Configuration");

    private final String displayName;

    SystemConfigurationActivityType(String displayName) {
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
