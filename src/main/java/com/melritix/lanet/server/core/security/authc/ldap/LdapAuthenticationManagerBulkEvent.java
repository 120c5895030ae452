/*
 * Carries one notification about several LDAP users: a required Type telling whether they were
 * added, removed or changed, and a required map from user name to properties. Both arguments are
 * rejected when null.
 */
package com.melritix.lanet.server.core.security.authc.ldap;

import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A change of several LDAP users at once, keyed by user name.
 */
@Immutable
public final class LdapAuthenticationManagerBulkEvent {

    public enum Type {
        USERS_ADDED,
        USERS_REMOVED,
        USERS_SETTINGS_CHANGED
    }

    private final Type type;
    private final Map<String, LdapAuthenticationUserProperties> usersMap;

    public LdapAuthenticationManagerBulkEvent(Type type, Map<String, LdapAuthenticationUserProperties> usersMap) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        } else if (usersMap == null) {
            throw new IllegalArgumentException("usersMap is null");
        }

        this.type = type;
        // Copying into a new HashMap before wrapping means later edits to the caller's map do not
        // show through; only the map is copied, so the property objects are shared.
        this.usersMap = Collections.unmodifiableMap(new HashMap<>(usersMap));
    }

    public Type getType() {
        return type;
    }

    public Map<String, LdapAuthenticationUserProperties> getUsersMap() {
        return usersMap;
    }
}
