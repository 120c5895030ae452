/*
 * Immutable event telling listeners that a user's API key changed. The constructor requires a type
 * and, for USER_API_KEY_CHANGED, a username, while the key itself may be null.
 */
package com.melritix.lanet.server.core.security.authc;

import net.jcip.annotations.Immutable;

@Immutable
public class ApiTokenManagerEvent {

    public enum Type {
        USER_API_KEY_CHANGED
    }

    private final Type type;
    private final String username;
    private final String apiKey;

    public ApiTokenManagerEvent(Type type, String username, String apiKey) {
        if (type == null)
            throw new IllegalArgumentException("type is null");
        // ApiTokenManagerImpl passes a null key when a token is revoked and the new token when one
        // is generated.
        if (type == Type.USER_API_KEY_CHANGED && username == null)
            throw new IllegalArgumentException("username is null");

        this.type = type;
        this.username = username;
        this.apiKey = apiKey;
    }

    public Type getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getApiKey() {
        return apiKey;
    }

}
