/*
 * Holds an immutable, serializable record of one change to a user account: the kind of change, the
 * user's name and directory, and before/after values for role, device access, LDAP properties or
 * display name. The constructor first validates type, username and directory, then validates only
 * the fields that the given type needs. Fields for other types are stored as passed and may be
 * null. The getters return the stored values unchanged.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * An event for UserAccountManager.
 *
 */
@Immutable
public final class UserAccountManagerEvent implements Serializable {
    /**
     * USER_ACTIVATED, USER_DEACTIVATED and USER_LDAP_SETTINGS_CHANGED get no per-type checks, so
     * every optional field may be null for them.
     */
    public enum Type {

        USER_ADDED,
        USER_REMOVED,
        USER_ACTIVATED,
        USER_DEACTIVATED,
        USER_ROLE_CHANGED,
        USER_DEVICE_ACCESS_CHANGED,
        USER_LDAP_SETTINGS_CHANGED,
        USER_DISPLAY_NAME_CHANGED
    }

    private final Type type;

    private final String username;

    private final UserDirectory directory;

    /**
     * This field is only valid for the following event types:
     * <ul>
     * <li>USER_ADDED</li>
     * <li>USER_REMOVED</li>
     * <li>USER_ROLE_CHANGED</li>
     * </ul>
     */
    private final Role role;

    /**
     * This field is only valid for the USER_ROLE_CHANGED type.
     */
    private final Role oldRole;

    /**
     * This field is only valid for the following event types:
     * <ul>
     * <li>USER_ADDED</li>
     * <li>USER_REMOVED</li>
     * <li>USER_DEVICE_ACCESS_CHANGED</li>
     * </ul>
     */
    private final UserDeviceAccess userDeviceAccess;

    /**
     * This field is only valid for the USER_DEVICE_ACCESS_CHANGED type.
     */
    private final UserDeviceAccess oldUserDeviceAccess;

    /**
     * Used for ldap event type.
     */
    private final LdapAuthenticationUserProperties ldapUserProperties;

    /**
     * Used for displayname event type.
     */
    private final String displayName;

    /**
     * Paired with displayName; it is validated only when the type is USER_DISPLAY_NAME_CHANGED.
     */
    private final String oldDisplayName;

    public UserAccountManagerEvent(Type type, String username, UserDirectory directory, Role role, Role oldRole, UserDeviceAccess userDeviceAccess, UserDeviceAccess oldUserDeviceAccess, LdapAuthenticationUserProperties ldapUserProperties, String displayName, String oldDisplayName) {
        ValidationUtils.checkNull(type, "type is null");
        ValidationUtils.checkEmptyString(username, "username is null");
        ValidationUtils.checkNull(directory, "directory is null");

        // Each type validates only its own fields. For example, USER_ROLE_CHANGED needs role and
        // oldRole but leaves device access unchecked, while USER_ADDED and USER_REMOVED need role
        // and userDeviceAccess but no old values.
        switch (type) {
        case USER_ADDED:
        case USER_REMOVED:
            ValidationUtils.checkNull(role, "role is null");
            ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");
            break;
        case USER_ROLE_CHANGED:
            ValidationUtils.checkNull(role, "role is null");
            ValidationUtils.checkNull(oldRole, "oldRole is null");
            break;
        case USER_DEVICE_ACCESS_CHANGED:
            ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");
            ValidationUtils.checkNull(oldUserDeviceAccess, "oldUserrDeviceAccess is null");
            break;
        case USER_DISPLAY_NAME_CHANGED:
            ValidationUtils.checkEmptyString(displayName, "displayName is null");
            ValidationUtils.checkEmptyString(oldDisplayName, "oldDisplayName is null");
            break;
        // The remaining types, including USER_LDAP_SETTINGS_CHANGED, add no requirements here.
        default:
            break;
        }

        this.type = type;
        this.username = username;
        this.directory = directory;
        this.role = role;
        this.oldRole = oldRole;
        this.userDeviceAccess = userDeviceAccess;
        this.oldUserDeviceAccess = oldUserDeviceAccess;
        this.ldapUserProperties = ldapUserProperties;
        this.displayName = displayName;
        this.oldDisplayName = oldDisplayName;
    }

    public Type getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public UserDirectory getDirectory() {
        return directory;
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
     * May be null for any type, because the constructor never checks ldapUserProperties.
     */
    public LdapAuthenticationUserProperties getLdapUserProperties() {
        return ldapUserProperties;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * A validated value is guaranteed only for USER_DISPLAY_NAME_CHANGED; other types return
     * whatever was passed, possibly null.
     */
    public String getOldDisplayName() {
        return oldDisplayName;
    }
}
