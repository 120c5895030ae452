/*
 * Holds one user's account record: username, directory, role, activation and lockout flags, device
 * access, LDAP properties and display name. Each set method calls the constructor with every
 * current field plus one new value and returns that new instance, so the receiver is never changed
 * and every copy passes the same validation. Directory and LDAP properties have no set method, so
 * changing them means calling the constructor directly.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Entity object for user information.
 */
@Immutable
public final class UserInfo implements Serializable {

    private final String username;
    private final UserDirectory directory;
    private final Role role;
    private final boolean activated;
    private final boolean lockedOut;
    private final UserDeviceAccess userDeviceAccess;
    private final LdapAuthenticationUserProperties ldapUserProperties;
    private final String displayName;

    /**
     * Only username, role, userDeviceAccess and displayName are validated; directory and
     * ldapUserProperties are stored unchecked and may be null, and because every set method goes
     * through here a copy can carry a null directory forward.
     */
    public UserInfo(final String username, final UserDirectory directory, final Role role,
            final boolean activated, final boolean lockedOut, final UserDeviceAccess userDeviceAccess,
            final LdapAuthenticationUserProperties ldapUserProperties, final String displayName) {

        // The messages name null or empty strings, so a blank username or displayName fails here
        // and also in setUsername and setDisplayName.
        ValidationUtils.checkEmptyString(username, "username is null or empty");
        ValidationUtils.checkNull(role, "role is null");
        ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");
        ValidationUtils.checkEmptyString(displayName, "displayName is null or empty");

        this.username = username;
        this.directory = directory;
        this.role = role;
        this.activated = activated;
        this.lockedOut = lockedOut;
        this.userDeviceAccess = userDeviceAccess;
        this.ldapUserProperties = ldapUserProperties;
        this.displayName = displayName;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns a copy and leaves this one as it was: after copy = info.setUsername("bob"),
     * info.getUsername() still returns the old name and copy returns "bob"; an empty name fails in
     * the constructor instead.
     */
    public UserInfo setUsername(final String username) {
        return new UserInfo(username, directory, role, activated, lockedOut, userDeviceAccess, ldapUserProperties,
                displayName);
    }

    /**
     * @return the role
     */
    public Role getRole() {
        return role;
    }

    public UserInfo setRole(final Role role) {
        return new UserInfo(username, directory, role, activated, lockedOut, userDeviceAccess, ldapUserProperties,
                displayName);
    }

    /**
     * @return the activated
     */
    public boolean isActivated() {
        return activated;
    }

    public UserInfo setActivated(final boolean activated) {
        return new UserInfo(username, directory, role, activated, lockedOut, userDeviceAccess, ldapUserProperties,
                displayName);
    }

    /**
     * @return the lockedOut
     */
    public boolean isLockedOut() {
        return lockedOut;
    }

    /**
     * Locking a user out therefore means replacing the stored UserInfo with the returned object;
     * the old one keeps lockedOut as it was.
     */
    public UserInfo setLockedOut(final boolean lockedOut) {
        return new UserInfo(username, directory, role, activated, lockedOut, userDeviceAccess, ldapUserProperties,
                displayName);
    }

    /**
     * @return the deviceAccess
     */
    public UserDeviceAccess getUserDeviceAccess() {
        return userDeviceAccess;
    }

    public UserInfo setUserDeviceAccess(final UserDeviceAccess userDeviceAccess) {
        return new UserInfo(username, directory, role, activated, lockedOut, userDeviceAccess, ldapUserProperties,
                displayName);
    }

    /**
     * @return the directory
     */
    public UserDirectory getDirectory() {
        // Returns whatever the constructor received, which may be null.
        return directory;
    }

    /**
     * @return the ldapUserProperties
     */
    public LdapAuthenticationUserProperties getLdapUserProperties() {
        return ldapUserProperties;
    }

    /**
     * @return the friendly name of this user
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * A null or empty name throws from the constructor rather than returning a copy.
     */
    public UserInfo setDisplayName(final String displayName) {
        return new UserInfo(username, directory, role, activated, lockedOut, userDeviceAccess, ldapUserProperties,
                displayName);
    }
}
