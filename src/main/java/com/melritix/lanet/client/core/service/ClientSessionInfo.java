/*
 * Holds the server address, session id and user name of one client session in three final fields
 * set once by the constructor. The constructor rejects a null for any of them, so every getter
 * returns a non-null value, and an instance can be shared between threads without locking.
 */
package com.melritix.lanet.client.core.service;

import net.jcip.annotations.ThreadSafe;

/**
 * Contains data that is associated with the current client session.
 */
@ThreadSafe
public final class ClientSessionInfo {

    private final String serverAddress;
    private final String sessionId;
    private final String username;

    public ClientSessionInfo(String serverAddress, String sessionId, String username) {
        if (serverAddress == null) {
            throw new IllegalArgumentException("serverAddress is null");
        }

        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }

        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }

        this.serverAddress = serverAddress;
        this.sessionId = sessionId;
        this.username = username;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }
}
