/*
 * Lists the protocols an ACL rule can name, each labelled with the full protocol name, and maps
 * such a label back to its constant.
 */
package com.melritix.lanet.client.core.acl.model;

public enum AclProtocolType {

    TCP("Transmission Control Protocol"),
    UDP("User Datagram Protocol"),
    ICMP("Internet Control Message Protocol");

    private final String displayName;

    AclProtocolType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The lookup compares against the full names rather than the constant names, so "TCP" throws
     * IllegalArgumentException while "Transmission Control Protocol" returns TCP.
     */
    public static AclProtocolType getEnumForDisplayName(String displayName) {
        for(AclProtocolType type: values()) {
            if (type.getDisplayName().equals(displayName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No ACL Protocol Type with name: " + displayName);
    }

}
