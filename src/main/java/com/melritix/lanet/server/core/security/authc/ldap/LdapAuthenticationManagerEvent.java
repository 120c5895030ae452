/*
 * Carries one notification about either the LDAP settings or a single user, told apart by Type.
 * The constructor checks only the fields the chosen type needs, so the fields for the other kind
 * may be null, and getters return them as given.
 */
package com.melritix.lanet.server.core.security.authc.ldap;

import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;

import net.jcip.annotations.Immutable;

/**
 * A change of the LDAP settings (with the old and new properties) or of one LDAP user (with the
 * user name and, unless removed, the user's properties).
 */
@Immutable
public final class LdapAuthenticationManagerEvent {

    public enum Type {
        AUTHENTICATION_PROPERTIES_CHANGED,
        USER_ADDED,
        USER_REMOVED,
        USER_SETTINGS_CHANGED
    }

    private final Type type;
    private final LdapAuthenticationProperties authenticationProperties;
    /**
     * May be null even for AUTHENTICATION_PROPERTIES_CHANGED, since the constructor never checks
     * it.
     */
    private final LdapAuthenticationProperties oldAuthenticationProperties;
    private final String username;
    /**
     * Never checked, so it may be null for any type, as with a removed user.
     */
    private final LdapAuthenticationUserProperties userProperties;

    /**
     * The type is always required. AUTHENTICATION_PROPERTIES_CHANGED needs the new properties, and
     * every other type needs a user name. For example, (USER_REMOVED, null, null, "u1", null) is
     * accepted, while (USER_ADDED, props, null, null, null) throws because the user name is null.
     */
    public LdapAuthenticationManagerEvent(Type type, LdapAuthenticationProperties authenticationProperties,
            LdapAuthenticationProperties oldAuthenticationProperties, String username, LdapAuthenticationUserProperties userProperties) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        } else if (type == Type.AUTHENTICATION_PROPERTIES_CHANGED && authenticationProperties == null) {
            throw new IllegalArgumentException("authenticationProperties is null");
        } else if (type != Type.AUTHENTICATION_PROPERTIES_CHANGED && username == null) {
            throw new IllegalArgumentException("username is null");
        }

        this.type = type;
        this.authenticationProperties = authenticationProperties;
        this.oldAuthenticationProperties = oldAuthenticationProperties;
        this.username = username;
        this.userProperties = userProperties;
    }

    public Type getType() {
        return type;
    }

    public LdapAuthenticationProperties getAuthenticationProperties() {
        return authenticationProperties;
    }

    public LdapAuthenticationProperties getOldAuthenticationProperties() {
        return oldAuthenticationProperties;
    }

    public String getUsername() {
        return username;
    }

    public LdapAuthenticationUserProperties getUserProperties() {
        return userProperties;
    }
}
