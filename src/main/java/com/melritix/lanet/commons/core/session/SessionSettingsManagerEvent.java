package com.melritix.lanet.commons.core.session;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Represents a session timeout setting change.
 */
@Immutable
public final class SessionSettingsManagerEvent implements Serializable {

    public enum Type {
        /** The global session timeout interval changed. */
        GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED,
        /** A user session timeout interval changed. */
        USER_SESSION_TIMEOUT_INTERVAL_CHANGED;
    }


    private final Type type;
    private final String username;
    /**
     * For user events, null means the user has no specific timeout.
     */
    private final Long sessionTimeoutInterval;


    /**
     * Creates a new session settings event.
     * @param type The type of the event
     * @param username The name of the user session whose timeout interval changed
     * @param sessionTimeoutInterval The timeout interval
     */
    public SessionSettingsManagerEvent(final Type type,
                                       final String username,
                                       final Long sessionTimeoutInterval) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        // A global change needs an interval and a user change needs a username. The other field is
        // not checked in either case, so a user event may carry a null interval.
        switch (type) {
            case GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED:
                if (sessionTimeoutInterval == null) {
                    throw new IllegalArgumentException("sessionTimeoutInterval is null");
                }
                break;
            case USER_SESSION_TIMEOUT_INTERVAL_CHANGED:
                if (username == null) {
                    throw new IllegalArgumentException("username is null");
                }
                break;
        }

        this.type = type;
        this.username = username;
        this.sessionTimeoutInterval = sessionTimeoutInterval;
    }


    /**
     * Returns the type of this event.
     * @return The type (never null)
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the name of the user session whose timeout interval changed.
     * @return The username
     */
    public String getUsername() {
        // May be null for global timeout events.
        return username;
    }

    /**
     * Returns the timeout interval.
     * If this value is null, the timeout interval is not configured.
     * @return The timeout interval, or null
     */
    public Long getSessionTimeoutInterval() {
        return sessionTimeoutInterval;
    }
}
