/*
 * Lists the comparison operators an ACL port filter can use, each keyed by the text shown to
 * users, and maps that text back to the operator.
 */
package com.melritix.lanet.client.core.acl.model;

public enum AclPortFilter {

    EQUAL("="),
    NOT_EQUAL("not ="),
    GREATER_THAN(">"),
    LESS_THAN("<"),
    RANGE("Range");

    private final String displayName;

    AclPortFilter(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The scan needs an exact text match, so "not =" must include its space and "range" will not
     * match "Range". An unknown label throws IllegalArgumentException.
     */
    public static AclPortFilter getEnumForDisplayName(String displayName) {
        for(AclPortFilter type: values()) {
            if (type.getDisplayName().equals(displayName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No AclPortFilter with name: " + displayName);
    }
}
