/*
 * Declares operations on API tokens. It covers issuing, revoking and looking up one token per
 * username, authenticating a token, registering listeners and startup cleanup.
 */
package com.melritix.lanet.server.core.security.authc;

public interface ApiTokenManager {

    void startupCleanup();

    void addApiTokenManagerListener(ApiTokenManagerListener listener);

    void removeApiTokenManagerListener(ApiTokenManagerListener listener);

    boolean authenticate(String token);

    boolean generateApiKey(String username);

    boolean revokeToken(String username);

    String getToken(String username);

    String getUsername(String token);
}
