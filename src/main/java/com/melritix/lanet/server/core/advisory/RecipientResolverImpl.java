/*
 * Tracks which user owns each live session in a concurrent map and answers recipient queries from
 * it: all active sessions, the sessions of one user, the distinct active users and role-filtered
 * users. Sessions enter and leave through addSession and removeSession, queries over all known
 * users go to the UserManager, and both the active-user and all-user lists can pass through
 * filterByRole, which asks the UserManager for each user's role. Lists built from the map are
 * fresh copies, so callers can change them without touching the map.
 */
package com.melritix.lanet.server.core.advisory;

import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
final class RecipientResolverImpl implements RecipientResolver {

    private static final Logger LOGGER = LogManager.getLogger();

    private final UserManager userManager;
    /**
     * Key is the session id and value the username; several sessions may map to the same user, and
     * neither side is ever null because addSession rejects nulls.
     */
    private final Map<String, String> sessionUserMap = new ConcurrentHashMap<>();

    public RecipientResolverImpl(UserManager userManager) {
        if (userManager == null) {
            throw new IllegalArgumentException("userManager is null");
        }
        this.userManager = userManager;
    }

    public void addSession(String sessionId, String username) {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        // An existing session id is silently rebound to the new username.
        sessionUserMap.put(sessionId, username);
    }

    public void removeSession(String sessionId) {
        // ConcurrentHashMap rejects a null key, so removeSession(null) throws NullPointerException
        // rather than IllegalArgumentException.
        sessionUserMap.remove(sessionId);
    }

    @Override
    public boolean isActiveSession(String sessionId) {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }
        return sessionUserMap.containsKey(sessionId);
    }

    @Override
    public List<String> getActiveSessions() {
        // Snapshot of the keys at call time, in no defined order.
        return new ArrayList<>(sessionUserMap.keySet());
    }

    @Override
    public List<String> getActiveSessions(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        List<String> sessionIds = new ArrayList<>();
        // Linear scan over every session, since the map is keyed by session and has no reverse
        // index.
        for (Map.Entry<String, String> entry : sessionUserMap.entrySet()) {
            if (entry.getValue().equals(username)) {
                sessionIds.add(entry.getKey());
            }
        }
        return sessionIds;
    }

    @Override
    public String getUserForSession(String sessionId) {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }
        return sessionUserMap.get(sessionId);
    }

    @Override
    public List<String> getActiveUsers() {
        // The HashSet collapses users with several sessions, e.g. {s1→alice, s2→alice, s3→bob}
        // yields alice and bob once each, in no set order.
        return new ArrayList<>(new HashSet<>(sessionUserMap.values()));
    }

    @Override
    public List<String> getActiveUsers(Role... roles) {
        return filterByRole(getActiveUsers(), roles);
    }

    @Override
    public List<String> getUsers() {
        return userManager.getUsers();
    }

    @Override
    public List<String> getUsers(Role... roles) {
        return filterByRole(getUsers(), roles);
    }

    /**
     * Keeps the usernames whose role, fetched one by one from the UserManager, is in the given
     * roles.
     */
    private List<String> filterByRole(Collection<String> usernames, Role... roles) {
        if (usernames == null) {
            throw new IllegalArgumentException("usernames is null");
        }
        // No roles means nobody matches, not everybody.
        if (roles.length == 0) {
            return Collections.emptyList();
        }
        // Duplicate roles collapse in the EnumSet, which also makes the per-user contains check
        // cheap.
        Set<Role> roleSet = EnumSet.noneOf(Role.class);
        roleSet.addAll(Arrays.asList(roles));
        List<String> filtered = new ArrayList<>();
        for (String user : usernames) {
            try {
                if (roleSet.contains(userManager.getRole(user))) {
                    filtered.add(user);
                }
            } catch (NoSuchUserException nsue) {
                LOGGER.warn("no such user: " + user, nsue);
            }
        }
        return filtered;
    }

}
