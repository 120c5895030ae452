/*
 * Static helpers that read the username, role and session id from a Shiro subject and convert
 * roles to and from their enum names.
 */
package com.melritix.lanet.commons.core.session;

import com.melritix.lanet.commons.core.user.Role;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

public class SessionUtils {

    private SessionUtils() {
        // static-only class
    }


    public static String getUsernameOrNull(final Subject subject) {
        if (subject == null) {
            throw new IllegalArgumentException("subject is null");
        }
        // Any exception from the principal lookup or the String cast, such as a non-String
        // principal, yields null.
        try {
            return (String)subject.getPrincipal();
        } catch (Exception e) {
            return null;
        }
    }

    public static Role getRoleOrNull(final Subject subject) {
        if (subject == null) {
            throw new IllegalArgumentException("subject is null");
        }
        // Checks roles in Role declaration order and returns the first the subject holds, so with
        // several roles the earliest declared wins.
        for (Role role : Role.values()) {
            if (subject.hasRole(getRoleString(role))) {
                return role;
            }
        }

        return null;
    }


    public static SessionId getSessionIdOrNull(final Subject subject) {
        if (subject == null) {
            throw new IllegalArgumentException("subject is null");
        }
        // Passing false reads an existing session without creating one.
        final Session session = subject.getSession(false);
        if (session != null) {
            final String id = (String)session.getId();
            return new SessionId(id);
        }
        return null;
    }

    public static String getRoleString(final Role role) {
        if (role == null) {
            throw new IllegalArgumentException("role is null");
        }
        return role.name();
    }


    public static Role getRoleFromString(final String roleString) {
        if (roleString == null) {
            throw new IllegalArgumentException("roleString is null");
        }
        // Inverse of getRoleString; an unknown name makes valueOf throw.
        return Role.valueOf(roleString);
    }
}
