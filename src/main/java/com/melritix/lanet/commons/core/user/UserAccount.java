/*
 * Immutable value holding one user's name, directory, role, activation flag, device access, LDAP
 * properties and display name. Each set method returns this when the value is unchanged, or else a
 * new account that differs only in that field. Callers must keep the returned object.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class UserAccount implements Serializable {

    private final String username;

    /**
     * Not validated by the constructor, so it may be null.
     */
    private final UserDirectory directory;

    private final Role role;

    private final boolean activated;

    private final UserDeviceAccess deviceAccess;

    /**
     * May be null; USER_ADDED events create accounts with null here.
     */
    private final LdapAuthenticationUserProperties ldapUserProperties;

    private final String displayName;

    public UserAccount(String username, UserDirectory directory, Role role, boolean activated, UserDeviceAccess  deviceAccess, LdapAuthenticationUserProperties ldapUserProperties, String displayName) {

        // username, role, deviceAccess and displayName are validated. directory and
        // ldapUserProperties are not.
        ValidationUtils.checkEmptyString(username, "username is null or empty");
        ValidationUtils.checkNull(role, "role is null");
        ValidationUtils.checkNull(deviceAccess, "directory is null");
        ValidationUtils.checkEmptyString(displayName, "displayName is null");

        this.username = username;
        this.directory = directory;
        this.role = role;
        this.activated = activated;
        this.deviceAccess = deviceAccess;
        this.ldapUserProperties = ldapUserProperties;
        this.displayName = displayName;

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

    public UserAccount setRole(Role role) {

        // A null role is never equal, so the call reaches the constructor, which rejects a null
        // role.
        if (this.role.equals(role)) {

            return this;

        }

        return new UserAccount(username, directory, role, activated, deviceAccess, ldapUserProperties, displayName);

    }

    public boolean isActivated() {

        return activated;

    }

    public UserAccount setActivated(boolean activated) {

        // Compared as primitives: setActivated(true) on an active account returns the same
        // instance.
        if (this.activated == activated) {

            return this;

        }

        return new UserAccount(username, directory, role, activated, deviceAccess, ldapUserProperties, displayName);

    }

    public UserDeviceAccess getDeviceAccess() {

        return deviceAccess;

    }

    public UserAccount setDeviceAccess(UserDeviceAccess deviceAccess) {

        // Uses equals of UserDeviceAccess. A null argument leads to the constructor's null check.
        if (this.deviceAccess.equals(deviceAccess)) {

            return this;

        }

        return new UserAccount(username, directory, role, activated, deviceAccess, ldapUserProperties, displayName);

    }

    public LdapAuthenticationUserProperties getLdapUserProperties() {

        return ldapUserProperties;

    }

    public UserAccount setLdapUserProperties(LdapAuthenticationUserProperties userProperties) {

        // Objects.equals treats two nulls as equal, so clearing already-empty properties returns
        // this.
        if (Objects.equals(ldapUserProperties, userProperties)) {

            return this;

        }

        return new UserAccount(username, directory, role, activated, deviceAccess, userProperties, displayName);

    }

    public String getDisplayName() {

        return displayName;

    }

    public UserAccount setDisplayName(String displayName) {

        // A null or empty argument is not equal to the stored non-empty name, so the constructor
        // rejects it.
        if (this.displayName.equals(displayName)) {

            return this;

        }

        return new UserAccount(username, directory, role, activated, deviceAccess, ldapUserProperties, displayName);

    }

}
