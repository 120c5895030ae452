/*
 * Static factories that build RecipientSpec values, either elementary ones from fixed ids, from
 * all sessions or users, from roles or from the calling Shiro subject, or combined ones through
 * and/or. Fixed lists are built when the factory is called, while resolver-based functions query
 * the resolver anew each time the spec is resolved. Current session and user are read from Shiro
 * at factory time, so the spec keeps the caller's identity even if resolved later elsewhere. The
 * combinators treat sessions and users as separate channels and combine each on its own.
 */
package com.melritix.lanet.server.core.advisory;

import com.melritix.commons.function.FunctionUtils;
import com.melritix.lanet.commons.core.user.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;

public final class RecipientSpecs {

    private static final Logger LOGGER = LogManager.getLogger();

    private RecipientSpecs() {
    }

    /* elementary */

    public static RecipientSpec allSessions() {
        // Queried at resolve time, so sessions opened after the spec was built are included.
        Function<RecipientResolver, List<String>> sessionResolver = recipientResolver -> recipientResolver.getActiveSessions();
        return new RecipientSpec(sessionResolver, null);
    }

    public static RecipientSpec allUsers() {
        Function<RecipientResolver, List<String>> userResolver = recipientResolver -> recipientResolver.getUsers();
        return new RecipientSpec(null, userResolver);
    }

    public static RecipientSpec currentSession() {
        Function<RecipientResolver, List<String>> sessionResolver = null;
        // Read now from Shiro; with no session the spec resolves to no sessions and only a warning
        // is logged.
        String sessionId = getCurrentSessionId();
        if (sessionId == null) {
            LOGGER.warn("no current session");
        } else {
            sessionResolver = FunctionUtils.constantFunction(Arrays.asList(sessionId));
        }
        return new RecipientSpec(sessionResolver, null);
    }

    public static RecipientSpec currentUser() {
        Function<RecipientResolver, List<String>> userResolver = null;
        // Same as currentSession: no principal gives a spec with no users; the principal is cast
        // to String, so another principal type throws ClassCastException here.
        String username = getCurrentUsername();
        if (username == null) {
            LOGGER.warn("no current user");
        }
        if (username != null) {
            userResolver = FunctionUtils.constantFunction(Arrays.asList(username));
        }
        return new RecipientSpec(null, userResolver);
    }

    public static RecipientSpec currentRole() {
        Function<RecipientResolver, List<String>> userResolver = null;
        Role role = getCurrentRole();
        if (role == null) {
            LOGGER.warn("no current role");
        } else {
            userResolver = recipientResolver -> recipientResolver.getUsers(role);
        }
        return new RecipientSpec(null, userResolver);
    }

    public static RecipientSpec sessions(String... sessions) {
        // Arrays.asList is a view over the varargs array, so a caller that later changes an array
        // it passed in changes what the spec resolves to.
        Function<RecipientResolver, List<String>> sessionResolver = FunctionUtils.constantFunction(Arrays.asList(sessions));
        return new RecipientSpec(sessionResolver, null);
    }

    public static RecipientSpec users(String... usernames) {
        Function<RecipientResolver, List<String>> userResolver = FunctionUtils.constantFunction(Arrays.asList(usernames));
        return new RecipientSpec(null, userResolver);
    }

    /**
     * Union of the users of each role, one getUsers(role) call per role; a user in two roles
     * appears once, and no roles gives an empty list.
     */
    public static RecipientSpec roles(Role... roles) {
        Function<RecipientResolver, List<String>> userResolver = recipientResolver -> {
            Set<String> usernames = new HashSet<>();
            for (Role role : roles) {
                usernames.addAll(recipientResolver.getUsers(role));
            }
            return new ArrayList<>(usernames);
        };
        return new RecipientSpec(null, userResolver);
    }

    /* logic operations */

    public static RecipientSpec and(RecipientSpec... recipientSpecs) {
        // Intersection per channel, so a spec that names only users has no sessions and empties
        // the session intersection: and(sessions("a","b"), users("u")) resolves to no sessions and
        // no users.
        Function<RecipientResolver, List<String>> sessionResolver = recipientResolver -> {
            // the first spec seeds the intersection
            Set<String> sessions = null;
            for (RecipientSpec spec : recipientSpecs) {
                if (sessions == null) {
                    sessions = new HashSet<>(spec.resolveDirectSessions(recipientResolver));
                } else {
                    sessions.retainAll(spec.resolveDirectSessions(recipientResolver));
                }
            }
            // With no specs at all both channels resolve to empty lists.
            return sessions != null ? new ArrayList<>(sessions) : new ArrayList<>();
        };
        Function<RecipientResolver, List<String>> userResolver = recipientResolver -> {
            Set<String> users = null;
            for (RecipientSpec spec : recipientSpecs) {
                if (users == null) {
                    users = new HashSet<>(spec.resolveDirectUsers(recipientResolver));
                } else {
                    users.retainAll(spec.resolveDirectUsers(recipientResolver));
                }
            }
            return users != null ? new ArrayList<>(users) : new ArrayList<>();
        };
        return new RecipientSpec(sessionResolver, userResolver);
    }

    /**
     * Union per channel; a session and a user are never matched against each other, and no specs
     * gives empty lists.
     */
    public static RecipientSpec or(RecipientSpec... recipientSpecs) {
        Function<RecipientResolver, List<String>> sessionResolver = recipientResolver -> {
            Set<String> sessions = new HashSet<>();
            for (RecipientSpec spec : recipientSpecs) {
                sessions.addAll(spec.resolveDirectSessions(recipientResolver));
            }
            return new ArrayList<>(sessions);
        };
        Function<RecipientResolver, List<String>> userResolver = recipientResolver -> {
            Set<String> users = new HashSet<>();
            for (RecipientSpec spec : recipientSpecs) {
                users.addAll(spec.resolveDirectUsers(recipientResolver));
            }
            return new ArrayList<>(users);
        };
        return new RecipientSpec(sessionResolver, userResolver);
    }

    /* utility methods */

    private static String getCurrentSessionId() {
        // getSession(false) returns null instead of creating a session when none exists.
        final Session session = SecurityUtils.getSubject().getSession(false);
        return session != null ? (String)session.getId() : null;
    }

    private static String getCurrentUsername() {
        final String username = (String) SecurityUtils.getSubject().getPrincipal();
        return username;
    }

    private static Role getCurrentRole() {
        throw new UnsupportedOperationException("not implemented yet");
    }

}
