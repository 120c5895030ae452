/*
 * Lists the two ACL directions, each paired with a display label; getEnumForDisplayName maps a
 * label back to its constant.
 */
package com.melritix.lanet.client.core.acl.model;

public enum AclDirection {

    SOURCE("Source"),
    DESTINATION("Destination");

    private final String displayName;

    AclDirection(String displayname) {
        displayName = displayname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static AclDirection getEnumForDisplayName(String displayName) {
        for(AclDirection type: values()) {
            if (type.getDisplayName().equals(displayName)) {
                return type;
            }
        }
        // Matching is exact and case-sensitive, so "source" fails. Any unmatched label, including
        // null, throws instead of returning null.
        throw new IllegalArgumentException("No Acl Direction with name: " + displayName);
    }
}
