/*
 * Describes one addition or removal for a single user name, with an optional role, LDAP
 * properties, display name, session and activity source. Only the type and the user name are
 * validated, and every field is fixed at construction.
 */
package com.melritix.lanet.server.core.userid;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Role;

import java.io.Serializable;

/**
 * A value class that encapsulates information about a user id event
 * for a particular username.
 */
public final class UserIdManagerEvent implements Serializable {

    private final Type type;
    private final String userName;
    private final Role role;
    private final LdapAuthenticationUserProperties ldapUserProperties;
    private final String displayName;
    private final SessionInfo sessionInfo;
    private final UserActivitySource userActivitySource;

    public UserIdManagerEvent(Type type, String userName, Role role, LdapAuthenticationUserProperties ldapUserProperties, String displayName,
                              SessionInfo sessionInfo, UserActivitySource userActivitySource) {
        // Nothing else is checked, so even a USER_ADDED event may carry a null role, unlike the
        // bulk event, which requires a role for additions.
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkNull(type);
        this.type = type;
        this.userName = userName;
        this.role = role;
        this.ldapUserProperties = ldapUserProperties;
        this.displayName = displayName;
        this.sessionInfo = sessionInfo;
        this.userActivitySource = userActivitySource;
    }

    public Type getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public Role getRole() {
        return role;
    }

    public LdapAuthenticationUserProperties getLdapUserProperties() {
        return ldapUserProperties;
    }

    public String getDisplayName() {
        return displayName;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public UserActivitySource getUserActivitySource() {
        return userActivitySource;
    }

    /**
     * Single-user events only cover addition and removal; there is no update value as there is in
     * the bulk event type.
     */
    public enum Type {
        USER_ADDED,
        USER_REMOVED
    }
}
