/*
 * Lists the three kinds of QoS object, each with a display name and a numeric id used by
 * typeFromId to turn stored type numbers back into constants.
 */
package com.melritix.lanet.server.core.qos;

import java.io.Serializable;

public enum QosObjectsType implements Serializable{
    POLICY("POLICY", 1),
    CLASS("CLASS", 2),
    MATCH_STATEMENT("MATCH_STATEMENT", 3);

    private String displayName;
    private int objectId;

    private QosObjectsType(String displayName, int objectId) {
        this.displayName = displayName;
        this.objectId = objectId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getTypeId() {
        return objectId;
    }

    /**
     * Scans all constants for a matching id: 2 gives CLASS, while any id other than 1, 2 or 3
     * throws IllegalArgumentException.
     */
    public static QosObjectsType typeFromId(int id) {
        for (QosObjectsType type : values()) {
            if (type.objectId == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("no qos objects type for id: " + id);
    }
}
