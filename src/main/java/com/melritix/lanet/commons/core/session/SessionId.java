package com.melritix.lanet.commons.core.session;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Represents the sessionId associated with a user session.
 */
@Immutable
public class SessionId implements Serializable {

    private final String sessionIdString;

    /**
     * Null is rejected here so that equals and hashCode can read the string without checks.
     */
    public SessionId(final String sessionIdString) {
        if (sessionIdString == null) {
            throw new IllegalArgumentException("sessionIdString is null");
        }
        this.sessionIdString = sessionIdString;
    }

    /**
     * Returns the session id.
     * @return The unique session id for the session (never null)
     */
    public String getSessionIdString() {
        return sessionIdString;
    }

    @Override
    public String toString() {
        return "SessionId[" + sessionIdString + "]";
    }

    @Override
    public boolean equals(final Object o) {
        // A null argument fails instanceof and returns false; subclasses compare by their id
        // string.
        if (!(o instanceof SessionId)) {
            return false;
        }
        final SessionId si = (SessionId) o;
        return this.sessionIdString.equals(si.sessionIdString);
    }

    @Override
    public int hashCode() {
        return this.sessionIdString.hashCode();
    }
}
