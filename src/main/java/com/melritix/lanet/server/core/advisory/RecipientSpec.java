/*
 * Describes a set of recipients as two deferred functions, one yielding session ids and one
 * yielding usernames, that run against a RecipientResolver only when the spec is resolved. Direct
 * resolution returns what each function yields, or an empty list when that function is null.
 * Indirect resolution expands usernames into their active sessions through the resolver and merges
 * them with the direct sessions in a set, so each session appears once.
 */
package com.melritix.lanet.server.core.advisory;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class RecipientSpec {

    /**
     * Either function may be null, meaning the spec names no recipients of that kind.
     */
    private final Function<RecipientResolver, List<String>> directSessionResolver;
    private final Function<RecipientResolver, List<String>> directUserResolver;

    /**
     * Constructor access is limited to this package, which RecipientSpecs uses to build every
     * spec.
     */
    protected RecipientSpec(Function<RecipientResolver, List<String>> directSessionResolver,
                            Function<RecipientResolver, List<String>> directUserResolver) {
        this.directSessionResolver = directSessionResolver;
        this.directUserResolver = directUserResolver;
    }

    /* direct */

    public List<String> resolveDirectSessions(RecipientResolver recipientResolver) {
        return directSessionResolver != null ? directSessionResolver.apply(recipientResolver) : Collections.emptyList();
    }

    public List<String> resolveDirectUsers(RecipientResolver recipientResolver) {
        return directUserResolver != null ? directUserResolver.apply(recipientResolver) : Collections.emptyList();
    }

    /* indirect */

    public List<String> resolveAsSessions(RecipientResolver recipientResolver) {
        // Users with no active session add nothing here, so offline users drop out of the result.
        Set<String> sessions = new HashSet<>(resolveDirectSessions(recipientResolver));
        for (String username : resolveDirectUsers(recipientResolver)) {
            sessions.addAll(recipientResolver.getActiveSessions(username));
        }
        return new ArrayList<>(sessions);
    }

    /**
     * First element is the merged sessions, second the usernames to address as users.
     */
    public ImmutablePair<List<String>, List<String>> resolveAsSessionsOrUsers(
        RecipientResolver recipientResolver, boolean suppressDuplicates) {
        Set<String> sessions = new HashSet<>(resolveDirectSessions(recipientResolver));
        List<String> users = new ArrayList<>();
        for (String username : resolveDirectUsers(recipientResolver)) {
            List<String> userSessions = recipientResolver.getActiveSessions(username);
            sessions.addAll(userSessions);
            // Example: users u1 (sessions s1, s2) and u2 (none) give sessions {s1, s2}; with
            // suppression users is [u2], without it [u1, u2].
            if (suppressDuplicates && !userSessions.isEmpty()) {
                continue;
            }
            users.add(username);
        }
        return new ImmutablePair<>(new ArrayList<>(sessions), users);
    }

}
