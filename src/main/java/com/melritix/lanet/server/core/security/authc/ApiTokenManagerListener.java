/*
 * Callback through which ApiTokenManagerImpl delivers ApiTokenManagerEvent objects to registered
 * listeners.
 */
package com.melritix.lanet.server.core.security.authc;

public interface ApiTokenManagerListener {
    void apiTokenManagerEvent(ApiTokenManagerEvent event);
}
