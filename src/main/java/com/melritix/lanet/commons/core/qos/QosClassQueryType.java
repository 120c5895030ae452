/*
 * Names the three kinds of class query, pre-policy, post-policy and dropped, each with a display
 * label.
 */
package com.melritix.lanet.commons.core.qos;

/**
 * Represents the class query types.
 */
public enum QosClassQueryType {
    PRE_POLICY("Pre-policy"), POST_POLICY("Post-policy"), DROPPED("Dropped");

    private final String queryType;

    private QosClassQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getDisplayName() {
        return queryType;
    }

    /**
     * Linear, case-sensitive match on the label: "Dropped" gives DROPPED, while "DROPPED" or null
     * throws IllegalArgumentException.
     */
    public static QosClassQueryType getQosClassQueryType(String displayName) {
        for (QosClassQueryType type : values()) {
            if (type.getDisplayName().equals(displayName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid display name: " + displayName);
    }
}
