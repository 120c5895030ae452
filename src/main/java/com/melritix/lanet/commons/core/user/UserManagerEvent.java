/*
 * Describes one change to one user, with the new and, where relevant, old role, device access and
 * display name. The constructor always requires type, username and directory, then checks only the
 * fields that the given type needs, so other fields may be null. equals and hashCode compare type,
 * username, roles, device accesses and display names, but ignore directory, session and activity
 * source.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * A class to describe an event in the user manager (user added, removed, role changed...)
 */
@Immutable
public final class UserManagerEvent implements Serializable {

    public enum Type {
        USER_ADDED,
        USER_REMOVED,
        USER_ROLE_CHANGED,
        USER_DEVICE_ACCESS_CHANGED,
        USER_DISPLAY_NAME_CHANGED,
    }

    private final Type type;
    private final String username;
    private final UserDirectory directory;
    private final Role role;
    private final Role oldRole;
    private final UserDeviceAccess userDeviceAccess;
    private final UserDeviceAccess oldUserDeviceAccess;
    private final String displayName;
    private final String oldDisplayName;
    private final SessionInfo sessionInfo;
    private final UserActivitySource userActivitySource;

    /**
     * sessionInfo and userActivitySource are not checked, so either may be null; getSessionInfo
     * callers already have to handle that.
     */
    public UserManagerEvent(final Type type, final String username, final UserDirectory directory,
            final Role role, final Role oldRole,
            final UserDeviceAccess userDeviceAccess, final UserDeviceAccess oldUserDeviceAccess,
            final String displayName, final String oldDisplayName, final SessionInfo sessionInfo,
            final UserActivitySource userActivitySource) {

        ValidationUtils.checkNull(type, "type is null");
        ValidationUtils.checkEmptyString(username, "username is null");
        ValidationUtils.checkNull(directory, "directory is null");

        // Each case enforces only the values its change needs; for example USER_ROLE_CHANGED
        // requires role and oldRole but accepts a null userDeviceAccess. With no default branch, a
        // new Type constant passes with just the three common checks above.
        switch (type) {
            // Added and removed share one case: both carry the user's current role and device
            // access, with no old values required.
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
                ValidationUtils.checkNull(oldUserDeviceAccess, "oldUserDeviceAccess is null");
                break;
            // Both names must be non-empty, so a rename from or to an empty name cannot be
            // reported with this type.
            case USER_DISPLAY_NAME_CHANGED:
                ValidationUtils.checkEmptyString(displayName, "displayName is null or empty");
                ValidationUtils.checkEmptyString(oldDisplayName, "oldDisplayName is null or empty");
                break;
        }

        this.type = type;
        this.username = username;
        this.directory = directory;
        this.role = role;
        this.oldRole = oldRole;
        this.userDeviceAccess = userDeviceAccess;
        this.oldUserDeviceAccess = oldUserDeviceAccess;
        this.displayName = displayName;
        this.oldDisplayName = oldDisplayName;
        this.sessionInfo = sessionInfo;
        this.userActivitySource = userActivitySource;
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

    public String getDisplayName() {
        return this.displayName;
    }

    public String getOldDisplayName() {
        return this.oldDisplayName;
    }

    /**
     * The session info related to the event. Not all events have a session info, therefore
     * this field may be null.
     * 
     * @return the session info related to the event
     */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public UserActivitySource getUserActivitySource() {
        return userActivitySource;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so events equal under equals get
        // equal hashes. Directory, sessionInfo and userActivitySource are excluded from both, so
        // two events differing only in those have equal hashes.
        int prime = 31;
        int result = 1;
        result = prime * result + ((oldRole == null) ? 0 : oldRole.hashCode());
        result = prime * result + ((oldUserDeviceAccess == null) ? 0 : oldUserDeviceAccess.hashCode());
        result = prime * result + ((role == null) ? 0 : role.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((userDeviceAccess == null) ? 0 : userDeviceAccess.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((oldDisplayName == null) ? 0 : oldDisplayName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class is final, so this check gives the same result as instanceof would, apart from
        // null, which is handled above.
        if (getClass() != obj.getClass())
            return false;
        UserManagerEvent other = (UserManagerEvent) obj;
        // Roles are compared with == here rather than equals, so two role values are treated as
        // the same only if they are the same object.
        if (oldRole != other.oldRole)
            return false;
        // Device access, username and display names use a null-safe equals: both null counts as a
        // match, and exactly one null counts as a difference.
        if (oldUserDeviceAccess == null) {
            if (other.oldUserDeviceAccess != null)
                return false;
        }
        else if (!oldUserDeviceAccess.equals(other.oldUserDeviceAccess))
            return false;
        if (role != other.role)
            return false;
        if (type != other.type)
            return false;
        if (userDeviceAccess == null) {
            if (other.userDeviceAccess != null)
                return false;
        }
        else if (!userDeviceAccess.equals(other.userDeviceAccess))
            return false;
        if (username == null) {
            if (other.username != null)
                return false;
        }
        else if (!username.equals(other.username))
            return false;
        if (oldDisplayName == null) {
            if (other.oldDisplayName != null)
                return false;
        }
        else if (!oldDisplayName.equals(other.oldDisplayName))
            return false;
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        }
        else if (!displayName.equals(other.displayName))
            return false;
        // Reached only when all eight compared fields match; for example, two USER_REMOVED events
        // for the same user with the same role and access but from different sessions are equal.
        return true;
    }
}
