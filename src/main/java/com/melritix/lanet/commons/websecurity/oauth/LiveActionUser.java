package com.melritix.lanet.commons.websecurity.oauth;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The user on whose behalf a request (for example a report run) is made. The username may be
 * null when the request came without an authenticated session. Two users are equal when their
 * usernames are.
 */
@Immutable
public final class LiveActionUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;

    public LiveActionUser(final String username) {
        this.username = username;
    }

    /**
     * @return the username, or null if the user is not known
     */
    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LiveActionUser)) {
            return false;
        }
        return Objects.equals(username, ((LiveActionUser) o).username);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(username);
    }

    @Override
    public String toString() {
        return "LiveActionUser{" + username + "}";
    }
}
