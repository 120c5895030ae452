/*
 * Lists nine user-account actions with display labels. Unlike ActivityType, the constructor does
 * not check the label for null, and there is no label-to-constant lookup.
 */
package com.melritix.lanet.server.audit.pojo;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public enum UserActivityType implements Labeled, Serializable {
    USER_ADDED("User Added"),
    USER_REMOVED("User Removed"),
    USER_ROLE_CHANGED("User Role Changed"),
    USER_ACTIVATED("User Activated"),
    USER_DEACTIVATED("User Deactivated"),
    USER_LOCKED_OUT("User Locked out"),
    USER_UNLOCKED_OUT("User Unlocked"),
    USER_DEVICE_ACCESS_CHANGED("User Device Access Changed"),
    OTHER("Other");

    private final String displayName;

    UserActivityType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
