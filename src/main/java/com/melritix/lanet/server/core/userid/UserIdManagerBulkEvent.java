/*
 * Carries one bulk change to users found in LDAP: the change type, the users in a map, and for
 * additions and updates the role to assign and the server they came from. The constructor enforces
 * those per-type requirements, session info is optional, and getLdapUsers hands out the map's
 * values as a fresh list.
 */
package com.melritix.lanet.server.core.userid;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Role;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserIdManagerBulkEvent implements Serializable {

    private final Type type;
    /**
     * Stored as passed, without copying, so changes the caller makes to the map afterwards are
     * seen by getLdapUsers.
     */
    private final Map<String, LdapFoundUser> ldapUsers;
    private final Role role;
    private final String ldapServerId;
    private final SessionInfo sessionInfo;
    private final UserActivitySource userActivitySource;

    /**
     * Role and LDAP server id are required only for added and updated users.
     */
    public UserIdManagerBulkEvent(Type type, Map<String, LdapFoundUser> ldapUsers, Role role, String ldapServerId, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(ldapUsers);
        ValidationUtils.checkNull(userActivitySource);

        // USERS_REMOVED has no case here, so removal events may carry a null role and a null or
        // empty server id.
        switch (type) {
            case USERS_UPDATED:
            case USERS_ADDED:
                ValidationUtils.checkNull(role, "role is null");
                ValidationUtils.checkEmptyString(ldapServerId, "Ldap Server id is null");
                break;
        }
        this.type = type;
        this.ldapUsers = ldapUsers;
        this.role = role;
        this.ldapServerId = ldapServerId;
        this.sessionInfo = sessionInfo;
        this.userActivitySource = userActivitySource;
    }

    public Type getType() {
        return type;
    }

    public List<LdapFoundUser> getLdapUsers() {
        // Builds a new list on each call, so callers may modify it freely; map keys are dropped
        // and order follows the map's iteration order.
        return new ArrayList<>(ldapUsers.values());
    }

    public Role getRole() {
        return role;
    }

    public String getLdapServerId() {
        return ldapServerId;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public UserActivitySource getUserActivitySource() {
        return userActivitySource;
    }

    public enum Type {
        USERS_ADDED,
        USERS_REMOVED,
        USERS_UPDATED
    }
}
