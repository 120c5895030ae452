/*
 * Immutable, serializable record of one change to the current user, handed to
 * CurrentUserManagerListener. Its Type decides which new/old field pair must be set, and the
 * constructor checks only that pair along with type and username. Fields that do not belong to the
 * type are stored exactly as passed, so they may be null or hold unrelated values.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class CurrentUserManagerEvent implements Serializable {
    public enum Type {
        ROLE_CHANGED,
        DEVICE_ACCESS_CHANGED,
        USING_LDAP_CHANGED,
        DISPLAY_NAME_CHANGED
    }

    private final Type type;
    private final String username;
    private final Role role;
    private final Role oldRole;
    private final UserDeviceAccess userDeviceAccess;
    private final UserDeviceAccess oldUserDeviceAccess;
    private final Boolean usingLdap;
    private final String displayName;
    private final String oldDisplayName;

    /**
     * Runs every validation before any field is assigned: type and username first, then the fields
     * the type demands.
     */
    public CurrentUserManagerEvent(Type type, String username, Role role, Role oldRole, UserDeviceAccess userDeviceAccess,
                                   UserDeviceAccess oldUserDeviceAccess, Boolean usingLdap, String displayName,
                                   String oldDisplayName) {

        ValidationUtils.checkNull(type, "type is null");
        ValidationUtils.checkEmptyString(username, "username is null or empty");

        // ROLE_CHANGED needs both roles, DEVICE_ACCESS_CHANGED both access objects, and
        // DISPLAY_NAME_CHANGED both display names. USING_LDAP_CHANGED falls to default and checks
        // nothing, so usingLdap can be null even for that type.
        switch (type) {
            case ROLE_CHANGED:
                ValidationUtils.checkNull(role, "role is null");
                ValidationUtils.checkNull(oldRole, "oldRole is null");
                break;
            case DEVICE_ACCESS_CHANGED:
                ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");
                ValidationUtils.checkNull(oldUserDeviceAccess, "oldUserDeviceAccess is null");
                break;
            case DISPLAY_NAME_CHANGED:
                // Display names go through checkEmptyString, the same check applied to username
                // above, not checkNull.
                ValidationUtils.checkEmptyString(displayName, "displayName is null");
                ValidationUtils.checkEmptyString(oldDisplayName, "oldDisplayName is null");
                break;
            default:
                break;
        }

        this.type = type;
        this.username = username;
        this.role = role;
        this.oldRole = oldRole;
        this.userDeviceAccess = userDeviceAccess;
        this.oldUserDeviceAccess = oldUserDeviceAccess;
        this.usingLdap = usingLdap;
        this.displayName = displayName;
        this.oldDisplayName = oldDisplayName;
    }

    public Type getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public Role getRole() {
        return role;
    }

    public Role getOldRole() {
        return oldRole;
    }

    public UserDeviceAccess getUserDeviceAccess() {
        return userDeviceAccess;
    }

    public UserDeviceAccess getOldUserDeviceAccess() {
        return oldUserDeviceAccess;
    }

    /**
     * Returns a boxed Boolean that is null whenever the creator passed null, which the constructor
     * allows for every type.
     */
    public Boolean isUsingLdap() {
        return usingLdap;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getOldDisplayName() {
        return oldDisplayName;
    }
}
